/*
 * Lets the user search a remote service for either a drug allergy or a current medication, chosen
 * by boolean intent extras, and returns the picked item to the caller as an activity result. Each
 * edit of the search field goes through the text watcher, which starts a background SearchTask
 * once at least three characters are typed and the text no longer contains the previous filter.
 * That task merges parsed hits into shared result lists, each guarded by its own lock. filterList
 * then copies those lists plus the rows already shown, keeps case-insensitive substring matches
 * and installs a fresh adapter on the list view. Tapping a row finishes with either the item's
 * fields or a duplicate flag when the caller's selection already holds it.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPrescriptionSearchActivity extends BaseActivity {

    AutoCompleteTextView searchField;
    ListView listView;
    ImageButton cancelButton;
    /**
     * Holds the last search text of three or more characters that was passed to filterList, or
     * null. A new search starts only when the current text no longer contains it: typing "aspi"
     * after "asp" reuses cached hits, while deleting back to "asp" searches again.
     */
    String lastFilter;

    ArrayAdapter<FormValue> drugAllergyAdapter;
    ArrayAdapter<CurrentMedication> medicationAdapter;

    /**
     * Accumulates hits from every SearchTask started on this screen. These lists are written on
     * background threads and copied on the main thread, and both sides hold the list itself as the
     * lock.
     */
    private List<FormValue> drugAllergyResults = new ArrayList<>();
    private List<CurrentMedication> medicationResults = new ArrayList<>();
    /**
     * Items the caller already picked, received through intent extras. The object lists feed the
     * duplicate checks and the name lists drive the tick mark on each row.
     */
    private List<FormValue> selectedDrugAllergies = new ArrayList<>();
    private List<String> selectedDrugAllergyNames = new ArrayList<>();
    private List<CurrentMedication> selectedMedications = new ArrayList<>();
    private List<String> selectedMedicationNames = new ArrayList<>();

    /**
     * Mode flags taken from the launching intent. Every branch tests isDrugAllergy first, so that
     * mode wins if both flags are set.
     */
    boolean isDrugAllergy = false;
    boolean isCurrentMedication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_e_prescription_search);
        setTitle("");

        searchField = (AutoCompleteTextView) findViewById(R.id.autoCompleteSearchField);
        listView = (ListView) findViewById(R.id.listView);
        cancelButton = (ImageButton) findViewById(R.id.search_cancel_button);

        isDrugAllergy = getIntent().getBooleanExtra("isDrugAllergies", false);
        isCurrentMedication = getIntent().getBooleanExtra("isCurrentMedication", false);
        if (isDrugAllergy) {
            // These unchecked casts replace the empty default lists with whatever the caller
            // serialized under these keys.
            selectedDrugAllergies = (List<FormValue>) getIntent().getSerializableExtra("drugAllergyList");
            selectedDrugAllergyNames = (List<String>) getIntent().getSerializableExtra("drugAllergyListNames");
        }
        if (isCurrentMedication) {
            selectedMedicationNames = (List<String>) getIntent().getSerializableExtra("currentMedicationListNames");
            selectedMedications = (List<CurrentMedication>) getIntent().getSerializableExtra("currentMedicationList");
        }

        // These placeholder adapters give filterList, the text watcher and the click listener a
        // non-null adapter before the first search. Within this class the list view only receives
        // an adapter from filterList.
        setDrugAllergyAdapter(new ArrayList<>());
        setMedicationAdapter(new ArrayList<>());
        searchField.addTextChangedListener(textWatcher);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isDrugAllergy) {
                    returnDrugAllergy(drugAllergyAdapter.getItem(position));
                }
                else if (isCurrentMedication) {
                    returnMedication(medicationAdapter.getItem(position));
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher's empty branch, which empties the adapter,
                // hides this button and shows the three-character hint again.
                searchField.setText("");
            }
        });
    }

    /**
     * Builds one row for either adapter, reusing convertView when Android supplies one. Drug
     * allergies are shown and matched by their value, medications by their label, and the tick
     * shows when that text is among the caller's selected names.
     */
    private View createRowView(int position, View convertView, ViewGroup parent, List<?> items){
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.list_layout_selected_eprescriptions, null);
        }

        TextView selectedEPrescriptionText = (TextView) convertView.findViewById(R.id.selectedEPrescription);
        ImageView tickEP = (ImageView) convertView.findViewById(R.id.tick_eprescription);
        if (isDrugAllergy) {
            selectedEPrescriptionText.setText(((FormValue) items.get(position)).getValue());
            for(int i=0;i<selectedDrugAllergyNames.size();i++){
                if(selectedDrugAllergyNames.contains(((FormValue) items.get(position)).getValue())){
                    tickEP.setVisibility(View.VISIBLE);
                }else{
                    tickEP.setVisibility(View.GONE);
                }
            }
        } else if (isCurrentMedication) {
            selectedEPrescriptionText.setText(((CurrentMedication) items.get(position)).getLabel());
            for(int i=0;i<selectedMedicationNames.size();i++){
                if(selectedMedicationNames.contains(((CurrentMedication) items.get(position)).getLabel())){
                    tickEP.setVisibility(View.VISIBLE);
                }else{
                    tickEP.setVisibility(View.GONE);
                }
            }
        }

        // The theme is applied to every row, recycled ones included.
        ThemeHelper.applyAppTheme(this, convertView);
        return convertView;
    }

    private void setMedicationAdapter(final List<CurrentMedication> items){
        // The anonymous adapter captures items, so getView reads the same list the adapter was
        // built over. The built-in layout passed here is never used for display, because getView
        // always returns createRowView's row.
        medicationAdapter = new ArrayAdapter<CurrentMedication>(
                this, android.R.layout.simple_list_item_1, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createRowView(position, convertView, parent, items);
            }
        };
    }

    private void setDrugAllergyAdapter(final List<FormValue> items){
        drugAllergyAdapter = new ArrayAdapter<FormValue>(
                this, R.layout.list_layout_selected_eprescriptions, R.id.selectedEPrescription, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return createRowView(position, convertView, parent, items);
            }
        };
    }

    /**
     * Matches on the label, ignoring case, so "Aspirin" counts as a duplicate of an earlier
     * "ASPIRIN".
     */
    public boolean containsMedication(CurrentMedication currentMedication) {
        for (int i =0; i < selectedMedications.size(); i++) {
            if (currentMedication.getLabel().equalsIgnoreCase(selectedMedications.get(i).getLabel())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the value, ignoring case, against the allergies the caller passed in.
     */
    public boolean containsDrugAllergy(FormValue value) {
        for (int i = 0; i < selectedDrugAllergies.size(); i++) {
            if (value.getValue().equalsIgnoreCase(selectedDrugAllergies.get(i).getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes with RESULT_OK in both cases, so the caller must check the duplicate flag before
     * reading the other extras. The two drug ids and the rxcui come back from the note, countText
     * and totalText fields that SearchTask filled from the same resource keys.
     */
    public void returnMedication(CurrentMedication currentMedication)
    {
        Intent intent = new Intent();
        if (containsMedication(currentMedication)) {
            intent.putExtra(getString(R.string.duplicateERx), true);
        } else {
            intent.putExtra(getString(R.string.name_eprescription), currentMedication.getLabel());
            intent.putExtra(getString(R.string.lexiGenDrugId), currentMedication.getNote());
            intent.putExtra(getString(R.string.lextDrugSynId), currentMedication.getCountText());
            intent.putExtra(getString(R.string.rxcui), currentMedication.getTotalText());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Follows the same pattern as returnMedication. The name, code and code type come from the
     * value, label and count that SearchTask parsed.
     */
    public void returnDrugAllergy(FormValue value)
    {
        Intent intent = new Intent();
        if (containsDrugAllergy(value)) {
            intent.putExtra(getString(R.string.duplicateERx), true);
        } else {
            intent.putExtra(getString(R.string.name_eprescription), value.getValue());
            intent.putExtra(getString(R.string.code_drug_allergy_name), value.getLabel());
            intent.putExtra(getString(R.string.code_type_drug_allergy_name), value.getCount());
            intent.putExtra(getString(R.string.rxcui), value.getCodeNumber());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String strValue = searchField.getText().toString();

            // This test runs before filterList overwrites lastFilter, so it compares the new text
            // with the previous text.
            if((lastFilter == null || !strValue.contains(lastFilter)) && strValue.length() >= 3) {
                new SearchTask(strValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            // Empty text clears the current adapter's rows and leaves the cached result lists
            // untouched, so later typing can still match them.
            if (strValue.isEmpty()) {
                findViewById(R.id.enter3Characters).setVisibility(View.VISIBLE);

                if (isDrugAllergy) {
                    drugAllergyAdapter.clear();
                    drugAllergyAdapter.notifyDataSetChanged();
                } else if (isCurrentMedication) {
                    medicationAdapter.clear();
                    medicationAdapter.notifyDataSetChanged();
                }

                cancelButton.setVisibility(View.GONE);
            } else {
                filterList(strValue);
                findViewById(R.id.enter3Characters).setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Rebuilds the visible list from the cached search results and, for text of three or more
     * characters, the rows currently shown. A new adapter is created over the filtered list each
     * time rather than updating the old one.
     */
    public void filterList(String strValue) {
        if (isDrugAllergy) {
            List<FormValue> results = new ArrayList<>();
            List<FormValue> filterList = new ArrayList<>();
            synchronized (drugAllergyResults) {
                // Copying under the lock lets a running SearchTask keep adding hits while this
                // method filters its private copy.
                filterList.addAll(drugAllergyResults);
            }
            if (strValue.length() >= 3) {
                // Merging the shown rows keeps earlier matches even if they are not in the cache.
                // contains, which relies on the item's equals, keeps them from being added twice.
                for(int i=0; i < drugAllergyAdapter.getCount();i++){
                    FormValue result = drugAllergyAdapter.getItem(i);
                    if(!filterList.contains(result)){
                        filterList.add(result);
                    }
                }
                lastFilter = strValue;
                // The old adapter is emptied before it is replaced by the one built below.
                drugAllergyAdapter.clear();
            } else {
                // Resetting the filter for short text means the next text of three or more
                // characters always starts a search.
                lastFilter = null;
            }
            for (FormValue result : filterList) {
                // Both sides are lowercased with the fixed US locale. For example, "asp" keeps
                // "Aspirin", but "aspx" drops it.
                if (strValue.length() <= result.getValue().length() && result.getValue().toLowerCase(Locale.US).contains(strValue.toLowerCase(Locale.US))) {
                    results.add(result);
                }
            }
            setDrugAllergyAdapter(results);
            listView.setAdapter(drugAllergyAdapter);
            drugAllergyAdapter.notifyDataSetChanged();
        } else if (isCurrentMedication) {
            List<CurrentMedication> results = new ArrayList<>();
            List<CurrentMedication> filterList = new ArrayList<>();
            synchronized (medicationResults) {
                filterList.addAll(medicationResults);
            }

            if (strValue.length() >= 3) {
                for(int i=0; i < medicationAdapter.getCount();i++){
                    CurrentMedication result = medicationAdapter.getItem(i);
                    if(!filterList.contains(result)){
                        filterList.add(result);
                    }
                }
                lastFilter = strValue;
                medicationAdapter.clear();
            } else {
                lastFilter = null;
            }
            for (CurrentMedication result: filterList) {
                if (strValue.length() <= result.getLabel().length() && result.getLabel().toLowerCase(Locale.US).contains(strValue.toLowerCase(Locale.US))) {
                    results.add(result);
                }
            }
            setMedicationAdapter(results);
            listView.setAdapter(medicationAdapter);
            medicationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches matches for one query off the main thread. onPreExecute and onPostExecute run on the
     * main thread and toggle the progress indicator around the request.
     */
    public class SearchTask extends AsyncTask<Void, Void, Boolean>
    {
        private String query;

        public SearchTask(String searchText)
        {
            query = searchText;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success = true;
            String modifier = "";

            // The endpoint is the application's base URL plus a path resource chosen by mode.
            if (isDrugAllergy) {
                modifier = WelleLorApplication.baseUrl + getString(R.string.url_eprescription_drug_allergy);
            } else if (isCurrentMedication) {
                modifier = WelleLorApplication.baseUrl + getString(R.string.url_eprescription_current_medication);
            }

            // The query is URL-encoded and appended.
            String urlParams = "?q=" + Uri.encode(query);
            JSONObject result = HttpRequest.getJsonFlagged(EPrescriptionSearchActivity.this, modifier + urlParams, true);

            // A null response reports failure, which makes onPostExecute clear lastFilter.
            if (result == null) {
                return false;
            }
            try {
                // A missing object or "Items" key throws JSONException, which marks the search as
                // failed. Any hits added before the exception stay cached.
                JSONArray valueArray = result.getJSONObject(getString(R.string.object)).getJSONArray("Items");

                for (int i=0; i < valueArray.length(); i++) {
                    JSONObject itemJson = valueArray.getJSONObject(i);
                    if (isDrugAllergy) {
                        FormValue value = new FormValue();
                        value.setValue(itemJson.optString(getString(R.string.name_eprescription)));
                        value.setLabel(itemJson.optString(getString(R.string.code_drug_allergy_name)));
                        value.setCount(itemJson.optInt(getString(R.string.code_type_drug_allergy_name)));
                        value.setCode(itemJson.optString(getString(R.string.rxcui)));
                        // Duplicates are skipped according to the item's equals, so repeated
                        // searches do not grow the cache with copies.
                        synchronized (drugAllergyResults) {
                            if (!drugAllergyResults.contains(value)) {
                                drugAllergyResults.add(value);
                            }
                        }
                    } else if (isCurrentMedication) {
                        CurrentMedication currentMedication = new CurrentMedication();
                        currentMedication.setLabel(itemJson.optString(getString(R.string.name_eprescription)));
                        currentMedication.setNote(itemJson.optString(getString(R.string.lexiGenDrugId)));
                        currentMedication.setCountText(itemJson.optString(getString(R.string.lextDrugSynId)));
                        currentMedication.setTotalText(itemJson.optString(getString(R.string.rxcui)));
                        synchronized (medicationResults) {
                            if (!medicationResults.contains(currentMedication)) {
                                medicationResults.add(currentMedication);
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean result)
        {
            // Hides the progress indicator before refiltering with whatever text the field holds
            // now, which may differ from this task's query.
            HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), false);
            if (isDrugAllergy) {
                drugAllergyAdapter.notifyDataSetChanged();
            } else if (isCurrentMedication) {
                medicationAdapter.notifyDataSetChanged();
            }
            // Filters by the text currently in the search field.
            String current = searchField.getText().toString();
            if (!current.isEmpty()) {
                filterList(current);
            }
            // A failed search leaves lastFilter unset so the next change searches again.
            if (!result) {
                lastFilter = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), true);
        }
    }
}
