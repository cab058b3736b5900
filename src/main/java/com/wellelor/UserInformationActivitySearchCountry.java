/*
 * An Android screen that lets the user pick a country name or a dial code from a filterable list
 * and returns the choice to the activity that launched it. A static map from country name to dial
 * code is filled from the bundled country_codes.json asset. It is filled lazily by getCountryCode
 * and again each time the screen is created. onCreate reads the search type from the launching
 * intent and builds a sorted list of either resource country names or distinct dial codes. It then
 * wires a click handler that returns the selection and finishes, and a text watcher that narrows
 * the list as the user types.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.drmolescope.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInformationActivitySearchCountry extends BaseActivity {

    /**
     * Normalized in onCreate so that any value other than 1 becomes 0; the click handler and the
     * search field setup both branch on it.
     */
    private int searchType;

    /**
     * Taken from the launching intent's country_code_type extra (-1 when absent) and echoed back
     * in the result only in dial code mode.
     */
    private int countryCodeType;

    /**
     * The full sorted list that filtering reads from; it is never narrowed, so clearing the search
     * text shows every entry again.
     */
    private List<String> countryNames;

    /**
     * Replaced by a new adapter on each keystroke, and the click handler reads whichever adapter
     * is current.
     */
    private ArrayAdapter countryAdapter;

    /**
     * Shared by all instances and null until loadCountryCodes first runs; a duplicate name in the
     * JSON keeps the last dial code read.
     */
    private static HashMap<String, String> countryCodes;

    /**
     * Looks up an exact name match and falls back to "+0" when the name is absent, for example an
     * empty selection or a name spelled differently in the resource array than in the JSON.
     */
    public static String getCountryCode(Context context, String countryName){

        // load the country codes lazily on first use
        if(countryCodes == null){
            loadCountryCodes(context);
        }

        String countryCode = countryCodes.get(countryName);
        if(countryCode == null) countryCode = "+0";

        return countryCode;
    }

    public static void loadCountryCodes(Context context){
        try {
            // The map is replaced before anything is read, so a failed load leaves it empty rather
            // than null and later lookups return "+0".
            countryCodes = new HashMap<>();

            InputStream inputStream = context.getAssets().open("country_codes.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder buf = new StringBuilder();
            String line = null;
            try {
                // Lines are rejoined with newlines; if a read fails partway, the partial text is
                // still parsed below and usually ends in the JSONException branch.
                while ((line = in.readLine()) != null)
                    buf.append(line).append("\n");

            } catch (IOException e) {
                String errorMessage = "caught IOException at setCountryCodeList reading the country_code.json in SetCountryCodeList. Exception is: " + e.getMessage();
                final int errorId = -1;
                AppLogger.logWarning(context, e, UserInformationActivitySearchCountry.class, errorMessage,
                        errorId, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
            finally {
                try{
                    // Closing in finally runs whether or not reading succeeded; a close failure is
                    // only logged and parsing still proceeds.
                    inputStream.close();
                }
                catch (IOException e) {
                    String errorMessage = "caught IOException while closing InputStream instance in SetCountryCodeList. Exception is: " + e.getMessage();
                    final int errorId = -1;
                    AppLogger.logWarning(context, e, UserInformationActivitySearchCountry.class, errorMessage,
                            errorId, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
                }
            }

            try {
                String jsonString = buf.toString();
                JSONArray jsonArray = new JSONArray(jsonString);
                // Each element must be an object with both name and dial_code strings; an element
                // missing either is skipped by the inner catch without stopping the loop.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject countryJson = jsonArray.getJSONObject(i);
                        String name = countryJson.getString("name");
                        String code = countryJson.getString("dial_code");
                        countryCodes.put(name, code);
                    } catch (JSONException e) {
                        /** ignore invalid items within JSON object */
                    }
                }
            }
            catch(JSONException e){
                String errorMessage = "caught JSONException while creating country codes JSONArray at SetCountryCodeList. Exception is: " + e.getLocalizedMessage();
                final int errorId = -1;
                AppLogger.logWarning(context, e, UserInformationActivitySearchCountry.class, errorMessage,
                        errorId, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        } catch (IllegalStateException | IOException e) {
            String errorMessage = "caught IllegalStateException | IOException at SetCountryCodeList in " +
                    "USerInformationActivitySearchCountry.java. Exception is: " + e.getLocalizedMessage();
            AppLogger.logWarning(context, e, UserInformationActivitySearchCountry.class, errorMessage,
                    -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_information_search_country);

        // Reloads the map on every creation even if getCountryCode already filled it, because the
        // dial code list below reads its values.
        loadCountryCodes(this);

        findViewById(R.id.back_button).setVisibility(View.GONE);
        findViewById(R.id.done_button).setVisibility(View.GONE);
        findViewById(R.id.search_cancel_button).setVisibility(View.GONE);

        Intent intent = getIntent();
        // 0 searches country names, 1 searches dial codes
        searchType = intent.getIntExtra(getString(R.string.type), 0); //No search type means search for country
        countryCodeType = intent.getIntExtra("country_code_type", -1);
        if(searchType != 1){
            searchType = 0; //default is search for country
        }

        if(searchType == 0){
        countryNames = new ArrayList<>(Arrays.<String>asList(getResources().getStringArray(R.array.countries)));
        }
        else {// user is searching for a dial code
            countryNames = new ArrayList<>();
            // The set drops dial codes shared by several countries, so each code appears once;
            // sorting then orders them as plain strings, e.g. "+1" before "+20" before "+3".
            HashSet<String> countryCodeValues = new HashSet<>(countryCodes.values());
            countryNames.addAll(countryCodeValues);
        }

        Collections.sort(countryNames);

        // In the skin app, list these five countries first.
        if(WelleLorApplication.isSkinApp() && (searchType == 0)){
            String country_australia = getString(R.string.country_australia);
            String country_new_zealand = getString(R.string.country_new_zealand);
            String country_us = getString(R.string.country_united_states);
            String country_uk = getString(R.string.country_united_kingdom);
            String country_canada = getString(R.string.country_canada);

            // remove deletes only the first match, and the inserts below add each name even if it
            // was not present, so these five names end up at positions 0 to 4.
            countryNames.remove(country_australia);
            countryNames.remove(country_new_zealand);
            countryNames.remove(country_us);
            countryNames.remove(country_uk);
            countryNames.remove(country_canada);

            countryNames.add(0, country_australia);
            countryNames.add(1, country_new_zealand);
            countryNames.add(2, country_us);
            countryNames.add(3, country_uk);
            countryNames.add(4, country_canada);
        }

        countryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, countryNames);
        final ListView listView = findViewById(R.id.listView);
        listView.setAdapter(countryAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                Intent intent = new Intent();
                // The position refers to the current adapter, which after typing holds the
                // filtered list rather than countryNames.
                Object countryObject = countryAdapter.getItem(position);
                String selectedValue = "";
                if(countryObject != null) selectedValue = countryObject.toString();
                if(searchType == 0){
                    // country search
                    intent.putExtra(getString(R.string.country), selectedValue);
                    intent.putExtra(getString(R.string.country_code), getCountryCode(UserInformationActivitySearchCountry.this, selectedValue));
                }
                else if(searchType == 1){
                    // dial code search
                    intent.putExtra((getString(R.string.country_code)), selectedValue);
                    intent.putExtra("country_code_type", countryCodeType);
                }

                // The chosen value goes back to the launching activity as a RESULT_OK intent.
                setResult(RESULT_OK, intent);
                UserInformationActivitySearchCountry.this.finish();
            }
        });

        //Setup text field for typed search or country search or country code search
        final EditText searchField = findViewById(R.id.searchField);

        if(searchType == 1){
            // searching by country code.
            searchField.setHint(R.string.form_country_code_hint);
            // Phone input type brings up a keypad suited to entering dial codes such as "+44".
            searchField.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = searchField.getText().toString();
                // The length check skips entries shorter than the query, which could not contain
                // it anyway.
                int textLength = s.length();
                List<String> tempCountries = new ArrayList<>();

                for (String country : countryNames) {
                    if (textLength <= country.length()) {
                        // compare the String in EditText with Element in country
                        if (country.toLowerCase(Locale.US).contains(currentText.toLowerCase(Locale.US))) {
                            tempCountries.add(country);
                        }
                    }
                }

                // A fresh adapter is stored in the field so the click handler sees the filtered
                // rows; an empty query matches every entry.
                countryAdapter = new ArrayAdapter<>(UserInformationActivitySearchCountry.this, android.R.layout.simple_list_item_1, tempCountries);
                listView.setAdapter(countryAdapter);
            }
        });
    }
}
