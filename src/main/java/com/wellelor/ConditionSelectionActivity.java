/*
 * Lets the user pick a skin condition from a server-supplied list shown as a grid, then either
 * returns the choice to the caller or forwards it to the body-map flow. onCreate calls
 * refreshConditions, which shows a progress indicator and runs loadConditions in the background.
 * That fills the parallel key and label lists, translates the labels from resource arrays, and
 * posts the outcome back to the UI thread. showConditions then either skips the screen or builds
 * the grid adapter. Taps and typing in the "other" cell update selectedKey and selectedValue and
 * enable Next, which calls proceedWithCondition.
 */
package com.wellelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionSelectionActivity extends BaseActivity {

    GridView conditionsGrid;
    ConditionAdapter adapter; // grid items adapter
    Button nextButton;

    /**
     * conditionKeys and conditionValues are parallel, so index i in both describes the same grid
     * cell; they are cleared and filled together, and the adapter's count comes from
     * conditionKeys.
     */
    List<String> conditionKeys;
    List<String> conditionValues;
    /**
     * Holds the currently highlighted cell. selectConditionView removes the old entry before
     * adding the new one, so the list never grows past one view.
     */
    List<View> selectedViews;

    /**
     * These start empty rather than null so that the equals checks in the adapter and in
     * putSpotTypeExtra never see null; they are the values proceedWithCondition sends on.
     */
    String selectedValue;
    String selectedKey;
    /**
     * Taken from the incoming intent, or set to the only option when there is just one; when it
     * matches a loaded key, the screen is skipped.
     */
    String previousCondition;

    Toolbar toolbar;

    public ConditionSelectionActivity(){
        this.selectedValue = "";
        this.selectedKey = "";
        this.conditionKeys = new ArrayList<>();
        this.conditionValues = new ArrayList<>();
        this.selectedViews = new ArrayList<>();
    }

    /**
     * Runs on a background thread and expects a JSON object whose array holds two-element arrays
     * of [key, label]; optString turns a missing element into an empty string. A null response, or
     * any exception such as a missing array, leaves success false. Either way the outcome is
     * posted to the UI thread.
     */
    private void loadConditions(){
        boolean success = false;
        String requestUrl = WelleLorApplication.baseUrl + getString(R.string.url_condition_list);

        try {
            // make a Request and receive JsonObject
            JSONObject jresult = HttpRequest.getJson(this, requestUrl); // get json
            if (jresult != null){
                // parse json object
                JSONArray conditions = jresult.getJSONArray(getString(R.string.object));

                // Clearing happens only after a response has been parsed, so a retry replaces the
                // entries instead of appending duplicates.
                conditionKeys.clear();
                conditionValues.clear();

                for (int i = 0; i < conditions.length(); i++) {
                    JSONArray jsonCondition = conditions.getJSONArray(i);
                    String key = jsonCondition.optString(0);
                    String value = jsonCondition.optString(1);
                    value = this.translateCondition(key, value);
                    conditionKeys.add(key);
                    conditionValues.add(value);
                }
                success = true;
            }

        } catch (Exception ex) {
            AppLogger.logException(this, ex, getClass(),"Exception: " + ex.getMessage(), "", AppLogger.ActionType.read, "", requestUrl);
        }

        // The lambda can only capture an effectively final variable, hence the copy.
        final boolean finalSuccess = success;

        runOnUiThread(() -> onConditionsLoaded(finalSuccess));

    }
    private void refreshConditions(){
        HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), true);
        ThemeHelper.runInBackground(this, () -> loadConditions());
    }

    /**
     * Does a linear search of the condition_keys resource array and returns the label at the same
     * index in condition_values. If no key matches, the server's label is kept. For example, a key
     * equal to names[2] yields labels[2].
     */
    private String translateCondition(String key, String value){
        String[] names = getResources().getStringArray(R.array.condition_keys);
        String[] labels = getResources().getStringArray(R.array.condition_values);
        String translated = value;

        for (int i = 0; i < names.length; i++){
            if (key.equals(names[i])){
                translated = labels[i];
                break;
            }

        }
        AppLogger.logInfo(this, String.format("Skin condition %s %s %s", key, value, translated));
        return translated;
    }

    private void onConditionsLoaded(final boolean success){
        showConditions(success);
    }

    /**
     * A predefined cell stores its own key and label only while the "other" text is empty. Once
     * text has been typed, any tap selects "other" with that text as the value. For example, after
     * typing "rash", tapping any cell gives key "other" and value "rash".
     */
    private void onConditionClicked(AdapterView<?> parent, View view, int position, long id){
        // update selected bg
        selectConditionView(view, selectedViews);
        if (!conditionKeys.get(position).equalsIgnoreCase("other") && adapter.text.equalsIgnoreCase("")) {
            selectedValue = conditionValues.get(position);
            selectedKey = conditionKeys.get(position);
        } else {
            selectedValue = adapter.text;
            selectedKey = "other";
        }

        nextButton.setEnabled(true); // enable Next button
    }

    private void onNextClicked(View v) {
        proceedWithCondition();
    }

    private void onRetryCancelled(DialogInterface dialog, int which){
        finish();
    }

    private void proceedWithCondition() {

        Intent navIntent;
        Intent intent = getIntent();
        // Only a launching intent whose request_data extra equals 102 gets the result handed back;
        // a missing extra reads as 0 and leads to the body map.
        boolean returnResult = intent != null && getIntent().getIntExtra(getString(R.string.request_data), 0) == 102;
        if (returnResult)
            navIntent = new Intent();
        else
            navIntent = new Intent(this, BodyMapActivity.class);


        // Both branches receive identical extras, so the caller and the body-map screen read the
        // same keys.
        putSpotTypeExtra(selectedKey, navIntent);
        navIntent.putExtra(getString(R.string.selectedConditionKey), selectedKey);
        navIntent.putExtra(getString(R.string.selectedConditionValue), selectedValue);
        // Forwarding the earlier choice tells the next screen which condition was preselected.
        if (previousCondition != null)
            navIntent.putExtra(getString(R.string.previous), previousCondition);

        ActivityNavigator.addTimeSlotExtra(this, navIntent);

        SpotNavigator.trackSkinConditionSelected();

        // In the result branch the activity finishes here, so the extra finish call in
        // showConditions has no further effect.
        if (returnResult) {
            setResult(RESULT_OK, navIntent);
            finish();
        } else {
            ActivityNavigator.startBodyMapSubmission(this, navIntent);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_condition_selection);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ThemeHelper.styleToolbar(this, toolbar);
        }

        // The load result is posted to the UI thread, so it runs only after onCreate has looked up
        // the grid and the button below.
        refreshConditions();

        conditionsGrid = findViewById(R.id.conditionsGridView);
        nextButton = findViewById(R.id.nextActivityButton);
        conditionsGrid.setOnItemClickListener((parent, view, position, id) ->
                onConditionClicked(parent, view, position, id));
        nextButton.setOnClickListener(v -> onNextClicked(v));

    }

    /**
     * Maps the key to a spot type: 0 for skin growth, 1 for hair loss, and 2 for anything else,
     * including an empty key or "other".
     */
    public void putSpotTypeExtra(String selectedKey, Intent intent) {
        if (selectedKey.equals(getString(R.string.skin_condition_skin_growth))){
            intent.putExtra(getString(R.string.intent_spot_type), 0);
        }else if (selectedKey.equals(getString(R.string.skin_condition_hair_loss))){
            intent.putExtra(getString(R.string.intent_spot_type), 1);
        }else{
            intent.putExtra(getString(R.string.intent_spot_type), 2);
        }
    }

    /**
     * First restores the previously highlighted cell's outlined style and dark text, then gives
     * the new view the filled background and white text. The view passed in must contain
     * conditionTextView, either as itself or as a descendant.
     */
    public void selectConditionView(View view, List<View> selectedViews){

        if (selectedViews.size() > 0) {
            ThemeHelper.setOutlinedStyle(this, (TextView) selectedViews.get(0).findViewById(R.id.conditionTextView));
            ((TextView) selectedViews.get(0).findViewById(R.id.conditionTextView))
                    .setTextColor(getApplicationContext().getResources().getColor(R.color.black_transparent));
            selectedViews.remove(0);
        }

        view.findViewById(R.id.conditionTextView).setBackgroundResource(R.drawable.button_background);
        ((TextView)view.findViewById(R.id.conditionTextView))
                .setTextColor(getApplicationContext().getResources().getColor(R.color.white));
        selectedViews.add(view);

        ThemeHelper.applyAppTheme(this, view);
    }

    /**
     * Always hides the progress indicator first. On failure it shows a dialog whose action
     * finishes the activity.
     */
    public void showConditions(boolean success){
        HttpRequest.setProgressVisible(findViewById(R.id.swipeRefreshLayout), false);
        if (!success){
            buildClickDialog(getString(R.string.error_try_again), "", (dialog, which) -> onRetryCancelled(dialog, which));
            return;
        }

        previousCondition = getIntent().getStringExtra(getString(R.string.selectedConditionKey));

        // a single option other than 'other' is selected automatically
        if (conditionKeys.size() == 1 && !conditionKeys.get(0).equals(getString(R.string.field_option_other)))
            previousCondition = conditionKeys.get(0);

        // The earlier selection is applied only if it is still among the loaded keys; its label is
        // read from the same index.
        if (previousCondition != null
                && conditionKeys.contains(previousCondition)) {
            selectedKey = previousCondition;
            int prevIndex = conditionKeys.indexOf(selectedKey);
            selectedValue = conditionValues.get(prevIndex);
        }

        // With no conditions, or with a preselected one, the user is sent straight on. An empty
        // list does this with an empty key, which maps to spot type 2.
        if (conditionKeys.size() == 0 || previousCondition != null){
            proceedWithCondition();
            finish();
            return;
        }

        toolbar.setVisibility(View.VISIBLE);

        conditionsGrid.setVisibility(View.VISIBLE);
        // set up adapter, this needs condition list
        adapter = new ConditionAdapter(this);
        conditionsGrid.setAdapter(adapter);
    }

    /**
     * An inner adapter that reads the activity's lists and selection fields. text is the typed
     * "other" entry, shared by every cell, and onConditionClicked also reads it.
     */
    public class ConditionAdapter extends BaseAdapter {

        private final Context context;
        TextView textView;
        EditText editText;
        String text = "";

        public ConditionAdapter(Context context){
            this.context = context;
        }

        @Override public int getCount(){ return conditionKeys.size(); }

        /**
         * Items carry no data; the click handler works from the position alone.
         */
        @Override public Object getItem(int position){ return null; }

        @Override public long getItemId(int position){ return 0; }

        /**
         * Recycles convertView when it is given one. textView and editText are reassigned to the
         * cell currently being bound.
         */
        @Override public View getView(int position, final View convertView, ViewGroup parent){
            View gridView = convertView;
            if (convertView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                gridView = inflater.inflate(R.layout.each_condition_selection_item_layout, parent, false);
            }

            editText = gridView.findViewById(R.id.conditionEditText);
            textView = gridView.findViewById(R.id.conditionTextView);

            // Any key equal to "other", ignoring case, gets an editable field instead of a label.
            if (!conditionKeys.get(position).equalsIgnoreCase("other")) {
                editText.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);

                // Moves a parenthesised part onto its own line, so "Acne (mild)" becomes "Acne "
                // followed by "(mild)" on the next line.
                String displayValue = conditionValues.get(position).replace("(", "\n(");
                textView.setText(displayValue);

                // Rebinding the selected cell, for example after scrolling, reapplies its
                // highlight.
                if (selectedKey.equals(conditionKeys.get(position)))
                    selectConditionView(gridView, selectedViews);
                else {
                    ThemeHelper.setOutlinedStyle(context, textView);
                    textView.setTextColor(getResources().getColor(R.color.black_transparent));
                }
            } else { // 'other'
                textView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                if (text.equalsIgnoreCase("")) {
                    editText.setHint(conditionValues.get(position));
                    editText.setHintTextColor(context.getResources().getColor(R.color.black_transparent));
                }
                else
                    editText.setText(text);
                ThemeHelper.setOutlinedStyle(context, editText);
            }

            final TextView cellTextView = textView;
            // A watcher is attached only to newly inflated cells, so recycled views do not collect
            // extra watchers.
            if (convertView == null) editText.addTextChangedListener(new TextWatcher() {
                // Editing switches the selection to the other key from resources, and Next is
                // enabled only while the text is non-empty.
                public void afterTextChanged(Editable s) {
                    text = s.toString();
                    selectedValue = text;
                    selectedKey = getString(R.string.field_option_other);
                    nextButton.setEnabled(!s.toString().isEmpty());
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Highlights the text view that was captured when this cell was bound.
                    selectConditionView(cellTextView, selectedViews);
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    text = editText.getText().toString();
                }
            });
            return gridView;
        }
    }


}
