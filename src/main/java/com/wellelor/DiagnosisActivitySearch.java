/*
 * Lets the user pick or type a diagnosis type and hands it back to the caller as an activity
 * result. The master list diagnoses starts from DiagnosisRepository and grows with server search
 * results. Each text change filters it into a freshly built adapter; a change that does not extend
 * the last filtered query also starts a DiagnosisSearchTask, which merges its results and
 * re-filters with whatever the field holds when it finishes. A list tap, the done button and the
 * keyboard's done or enter action all end in returnDiagnosis, which hides the keyboard and
 * finishes with name, id and type extras.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisActivitySearch extends BaseActivity implements View.OnClickListener {

  private ListView resultsList;
  private EditText searchField;
  private ArrayAdapter<NamedItem> resultsAdapter;
  /**
   * Master list of known diagnoses; server results are appended to it, and an empty search field
   * resets it to the repository's types.
   */
  private List<NamedItem> diagnoses;
  /**
   * Last filter of two or more characters passed to filterDiagnoses, or null after a shorter one;
   * the watcher uses it to skip server searches for queries that only narrow it.
   */
  private String lastQuery;

  private TextWatcher searchTextWatcher = new TextWatcher() {

    public void afterTextChanged(Editable s) {
    }

    public void beforeTextChanged(CharSequence s, int start,
        int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start,
        int before, int count) {

      // Example: with lastQuery "ac", a field of "acn" contains it, so only local filtering runs;
      // changing the field to "ro" does not contain it and has two characters, so a search starts
      // as well.
      String query = DiagnosisActivitySearch.this.searchField.getText().toString();
      if (DiagnosisActivitySearch.this.lastQuery == null || !query.contains(DiagnosisActivitySearch.this.lastQuery)) {
        // Query does not narrow the last one, so search the server
        if (query.length() >= 2) {
          // Runs on the thread pool, so overlapping searches run in parallel. Each task re-filters
          // with the text in the field when it finishes.
          new DiagnosisSearchTask(query).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
      // An empty field clears the visible list, drops merged server results by reloading diagnoses
      // from the repository, and hides the cancel button.
      if (query.isEmpty()) {
        DiagnosisActivitySearch.this.resultsAdapter.clear();
        DiagnosisActivitySearch.this.resultsAdapter.notifyDataSetChanged();
        DiagnosisActivitySearch.this.diagnoses = DiagnosisRepository.getInstance(DiagnosisActivitySearch.this).getDiagnosisTypes();
        findViewById(R.id.search_cancel_button).setVisibility(View.GONE);
      } else {
        DiagnosisActivitySearch.this.filterDiagnoses(query);
        findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Matches the typed name, trimmed and ignoring case, against diagnoses, and on a match copies
   * the stored id and spelling into item. With several matches the last one wins; with none, item
   * keeps its id and untrimmed text. Example: "acne " matching stored "Acne" comes back as "Acne"
   * with that entry's id.
   */
  private NamedItem fillFromExisting(NamedItem item) {
    if (diagnoses != null) {
      for (NamedItem diag : diagnoses) {
        if (diag.getName().equalsIgnoreCase(item.getName().trim())) {
          item.setId(diag.getId());
          item.setName(diag.getName());
        }
      }
    }
    return item;
  }

  /**
   * ArrayAdapter keeps the given list as its storage, so clear and add on resultsAdapter change
   * that list; getView labels each row with getName instead of the item's toString.
   */
  private void setResultsAdapter(final List<NamedItem> items) {
    resultsAdapter = new ArrayAdapter<NamedItem>(this,
        android.R.layout.simple_list_item_1, items) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        NamedItem diag = items.get(position);

        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(diag.getName());

        return view;
      }
    };
  }

  private void returnDiagnosis(NamedItem diagnosis) {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    Intent data = new Intent();
    data.putExtra(getString(R.string.diagnosis_type_name), diagnosis.getName());
    data.putExtra(getString(R.string.diagnosis_type_id), diagnosis.getId());
    // The type extra passed in by the caller is returned unchanged, or R.id.primary when none was
    // given.
    data.putExtra(getString(R.string.type), getIntent().getIntExtra(getString(R.string.type), R.id.primary));
    setResult(RESULT_OK, data);
    finish();
  }

  /**
   * Fetches matching diagnoses from the server on a pool thread and merges them into diagnoses on
   * the UI thread; the progress indicator is shown in onPreExecute and hidden in onPostExecute.
   */
  public class DiagnosisSearchTask extends AsyncTask<Void, Void, Boolean> {

    private String query;
    private List<NamedItem> fetched = new ArrayList<NamedItem>();

    public DiagnosisSearchTask(String query) {
      this.query = query;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean isFetched = false;
      String url = WelleLorApplication.baseUrl + getString(R.string.url_diagnosis_search);
      // Uri.encode escapes the query so spaces and other reserved characters survive inside the q
      // parameter.
      String fullUrl = url + "?q=" + Uri.encode(query);

      JSONObject json = HttpRequest.getJson(DiagnosisActivitySearch.this, fullUrl);

      if (json != null) {
        try {
          // The results array sits under the object key; name, id and category are copied into
          // each NamedItem, category is stored as its index, and optInt reads a missing id or
          // category as 0.
          JSONArray results = json.getJSONArray(getString(R.string.object));

          for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.getJSONObject(i);
            NamedItem diagnosis = new NamedItem();
            diagnosis.setName(item.optString(getString(R.string.diagnosis_type_name)));
            diagnosis.setId(item.optInt(getString(R.string.diagnosis_type_id)));
            diagnosis.setIndex(item.optInt(getString(R.string.diagnosis_type_category)));

            fetched.add(diagnosis);
          }
          isFetched = true;
        } catch (JSONException e) {
          // A JSONException stops parsing, but items added to fetched before it remain and are
          // still merged, since onPostExecute does not look at the result.
          isFetched = false;
        }
      }
      return isFetched;
    }

    protected void onPostExecute(Boolean result) {
      HttpRequest.setProgressVisible(DiagnosisActivitySearch.this.findViewById(R.id.swipeRefreshLayout), false);
      // Duplicates are skipped by List.contains, which relies on NamedItem's equality; if an empty
      // query reset diagnoses while the request ran, the results go into the reset list.
      for (NamedItem diagnosis : fetched) {
        if (!diagnoses.contains(diagnosis)) {
          diagnoses.add(diagnosis);
        }
      }
      resultsAdapter.notifyDataSetChanged();
      // Re-filters with the field's current text rather than this task's query, because the user
      // may have kept typing; an empty field is left as the watcher cleared it.
      String current = searchField.getText().toString();
      if (!current.isEmpty()) {
        filterDiagnoses(current);
      }
    }

    protected void onPreExecute() {
      // set progress bar visible
      HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), true);
    }
  }

  /**
   * Candidates are diagnoses plus, for filters of two or more characters, any shown items that
   * diagnoses lacks. Those items are copied out before the adapter is cleared, because clearing
   * empties its backing list. Shorter filters reset lastQuery to null, so the next query of two or
   * more characters searches the server.
   */
  public void filterDiagnoses(String filter) {
    List<NamedItem> totalList = new ArrayList<NamedItem>();
    totalList.addAll(diagnoses);
    if (filter.length() >= 2) {
      for (int i = 0; i < resultsAdapter.getCount(); i++) {
        NamedItem item = resultsAdapter.getItem(i);
        if (!totalList.contains(item)) {
          totalList.add(item);
        }
      }
      lastQuery = filter;
      resultsAdapter.clear();
    } else {
      lastQuery = null;
    }
    List<NamedItem> filteredList = new ArrayList<NamedItem>();
    for (NamedItem diagnosis : totalList) {
      // Names shorter than the filter cannot contain it and are skipped; matching is a
      // case-insensitive substring test under Locale.US. Example: filter "AC" keeps "Acne" and
      // "Rosacea" but skips "A".
      if (filter.length() <= diagnosis.getName().length()) {
        if (diagnosis.getName().toLowerCase(Locale.US).contains(filter.toLowerCase(Locale.US))) {
          filteredList.add(diagnosis);
        }
      }
    }
    // A new adapter is built over filteredList and attached on every call, replacing the previous
    // one.
    setResultsAdapter(filteredList);
    resultsList.setAdapter(resultsAdapter);
    resultsAdapter.notifyDataSetChanged();

  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.done_button) {
      String diagnosisName = getIntent().getStringExtra(getString(R.string.diagnosis_type_name));
      int diagnosisId = getIntent().getIntExtra(getString(R.string.diagnosis_type_id), -1);
      NamedItem newDiagnosis = new NamedItem();
      // A preselected diagnosis from the caller is returned as it is only while the field still
      // shows its exact name; any edited text goes back with id -1, unless fillFromExisting finds
      // a stored name that matches.
      if (diagnosisId > 0 && diagnosisName != null && !diagnosisName.equals("") && !diagnosisName.equals("null") &&
          diagnosisName.equals(searchField.getText().toString())) {
        newDiagnosis.setName(diagnosisName);
        newDiagnosis.setId(diagnosisId);
      } else {
        newDiagnosis.setName(searchField.getText().toString());
        newDiagnosis.setId(-1);
        newDiagnosis = fillFromExisting(newDiagnosis);
      }
      returnDiagnosis(newDiagnosis);
    } else if (v.getId() == R.id.back_button) {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
      onBackPressed();
    } else if (v.getId() == R.id.search_cancel_button) {
      // Clearing the text fires the watcher's empty-query branch, which resets the list and hides
      // this button.
      searchField.setText("");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_information_search_country);
    resultsList = findViewById(R.id.listView);

    diagnoses = DiagnosisRepository.getInstance(this).getDiagnosisTypes();
    // The adapter gets a copy, so clearing the adapter later does not empty diagnoses itself.
    setResultsAdapter(new ArrayList<NamedItem>(diagnoses));

    resultsList.setAdapter(resultsAdapter);
    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NamedItem diagnosis = resultsAdapter.getItem(position);
        returnDiagnosis(diagnosis);
      }
    });

    searchField = findViewById(R.id.searchField);
    searchField.setHint(R.string.addDiagnosis);

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, and IME_NULL as reported for an Enter key press, both return the typed text. A
        // stored id is reused only when diagnoses contains an equal NamedItem, unlike the
        // case-insensitive name match the done button uses. Returning true consumes every editor
        // action.
        if (actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_NULL) {
          NamedItem diagnosis = new NamedItem();
          diagnosis.setName(searchField.getText().toString());
          diagnosis.setId(-1);
          if (diagnoses.contains(diagnosis)) {
            NamedItem newDiag = diagnoses.get(diagnoses.indexOf(diagnosis));
            diagnosis.setName(newDiag.getName());
            diagnosis.setId(newDiag.getId());
          }
          returnDiagnosis(diagnosis);
        }
        return true;
      }
    });

    int diagnosisId = getIntent().getIntExtra(getString(R.string.diagnosis_type_id), -1);
    String diagnosisName = getIntent().getStringExtra(getString(R.string.diagnosis_type_name));
    // A valid preselected diagnosis from the intent fills the field, is added to diagnoses, and is
    // shown as the only list row.
    if (diagnosisId > 0 &&
        diagnosisName != null &&
        !diagnosisName.equals("") &&
        !diagnosisName.equals("null")) {
      NamedItem selectedDiagnosis = new NamedItem();
      selectedDiagnosis.setName(diagnosisName);
      selectedDiagnosis.setId(diagnosisId);
      searchField.setText(diagnosisName);
      findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);
      diagnoses.add(selectedDiagnosis);
      resultsAdapter.clear();
      resultsAdapter.add(selectedDiagnosis);
      resultsAdapter.notifyDataSetChanged();
    }

    // The watcher is attached only after the field has been prefilled, so the setText above starts
    // no search and no filtering.
    searchField.addTextChangedListener(searchTextWatcher);
    Button doneButton = findViewById(R.id.done_button);
    Button backButton = findViewById(R.id.back_button);
    ImageButton searchCancelButton = findViewById(R.id.search_cancel_button);
    doneButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    searchCancelButton.setOnClickListener(this);
  }

}
