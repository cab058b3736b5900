/*
 * Collects a patient's drug allergies, current medications and preferred pharmacy, each allergy
 * and medication section answered through a Yes/No toggle pair. onCreateView reads the launching
 * intent, restores saved answers in the patient flow and then wires the listeners. Entries are
 * added through startActivityForResult with request codes 1, 2 and 3, and onActivityResult appends
 * each result to a pair of parallel lists: one of objects, one of names. In the patient flow every
 * change is pushed at once through submitPrescriptions, which serialises the answers to JSON on
 * sessionPatient and runs a GroupLoadTask. Outside it, the register button runs submitForm, which
 * validates the answers and, for a new registration, finishes with the lists in a result intent.
 */
package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  EPrescriptionFragment extends Fragment implements Serializable {

    private View rootView;
    /**
     * Drug allergy objects, kept index-aligned with drugAllergyNames (the list the list view
     * shows), because a row removal deletes the same index from both lists.
     */
    private List<FormValue> drugAllergies = new ArrayList<>();
    private List<String> drugAllergyNames = new ArrayList<>();
    /**
     * Medication objects, paired index by index with currentMedicationNames in the same way as the
     * drug allergy lists.
     */
    private List<CurrentMedication> currentMedications = new ArrayList<>();
    private List<String> currentMedicationNames = new ArrayList<>();
    /**
     * Read from the launching intent in onCreateView. When true, sessionPatient is loaded there
     * and each change to the form is saved immediately rather than on register.
     */
    private boolean isPatientFlow;
    private boolean isNewPatientRegistration;
    LinearLayout addDrugAllergyButtonLayout, addCurrentMedicationButtonLayout, preferredPharmacyLayout;
    ToggleButton yesDrugAllergiesButton, noDrugAllergiesButton;
    ToggleButton yesCurrentMedicationButton, noCurrentMedicationButton;
    TextView pharmacyInformationTextView;
    private ListView drugAllergyListView, currentMedicationListView;
    private Button searchPharmacyButton,registerButton,editButton;
    /**
     * Defaults to -1 when the launching intent has no patientID extra; it is only forwarded to the
     * pharmacy search.
     */
    private int patientId;
    Patient sessionPatient;
    PatientDatabaseHandler patientDatabase;
    /**
     * Set by showSelectedPharmacy from the maps result; when non-null, submitPrescriptions writes
     * a pharmacy JSON object and submitForm returns it in the result intent.
     */
    PlaceAddress selectedPharmacy;
    private String city, postalCode;
    /**
     * Launch intent flag. It makes the pharmacy section visible, makes a pharmacy required in
     * validateForm, and supplies the country in hideUnavailableSections when there is no session
     * patient.
     */
    private boolean fromUnitedStates;

    /**
     * True for Yes with at least one entry, the case in which submitPrescriptions serialises the
     * section's list.
     */
    private boolean isCheckedWithItems(CompoundButton button, List<?> itemList) {
        return button.isChecked() && itemList.size() > 0;
    }

    /**
     * True for Yes with nothing added; submitPrescriptions then stores the literal "null", which
     * loadSavedEntries treats as no entries.
     */
    private boolean isCheckedWithoutItems(CompoundButton button, List<?> itemList) {
        return button.isChecked() && itemList.size() == 0;
    }

    /**
     * Request code 3 routes the maps result back through onActivityResult to showSelectedPharmacy;
     * the extras repeat the values onCreateView read from this activity's own intent.
     */
    private void openPharmacySearch() {
        Intent intent = new Intent(getActivity(), MapsActivity.class);
        intent.putExtra("NewPatientRegistration", isNewPatientRegistration);
        intent.putExtra("patientID", patientId);
        intent.putExtra("city", city);
        intent.putExtra("postalCode", postalCode);
        startActivityForResult(intent, 3);
    }

    /**
     * Both toggles of the pair share this handler, so it also runs for the button being unchecked;
     * updateSectionVisibility reads the current state of both buttons and ignores isChecked.
     */
    private void onDrugAllergyToggled(CompoundButton button, boolean isChecked) {
        updateSectionVisibility(yesDrugAllergiesButton, noDrugAllergiesButton, addDrugAllergyButtonLayout,
                drugAllergyListView, drugAllergyNames, rootView.findViewById(R.id.drugAllergyTextView));
    }

    private void onCurrentMedicationToggled(CompoundButton button, boolean isChecked) {
        updateSectionVisibility(yesCurrentMedicationButton, noCurrentMedicationButton, addCurrentMedicationButtonLayout,
                currentMedicationListView, currentMedicationNames, rootView.findViewById(R.id.currentMedicationTextView));
    }

    private void onRegisterClicked(View view) {
        submitForm();
    }

    /**
     * The register button's enabled state follows the terms check box.
     */
    private void onTermsChecked(CompoundButton button, boolean isChecked) {
        registerButton.setEnabled(isChecked);
    }

    /**
     * With Yes checked, this shows the add button and, if there are names, the list. With No
     * checked and an empty backing list, it hides both at once; with entries, it first asks in a
     * non-cancelable dialog. With neither checked nothing changes. The two sections are told apart
     * by titleTextView's id.
     */
    private void updateSectionVisibility(CompoundButton yesButton, CompoundButton noButton, View addButtonLayout,
                                         View listView, List<?> itemList, TextView titleTextView) {
        if (yesButton.isChecked()) {
            addButtonLayout.setVisibility(View.VISIBLE);

            if (itemList.size() > 0) { // Check if the item list is not empty
                listView.setVisibility(View.VISIBLE);
            }
        } else if (noButton.isChecked()) {
            // Check if the corresponding list is empty before showing the alert dialog
            if ((titleTextView.getId() == R.id.drugAllergyTextView && drugAllergies.size() == 0) ||
                    (titleTextView.getId() == R.id.currentMedicationTextView && currentMedications.size() == 0)) {
                // If the list is empty, hide the views right away
                titleTextView.setError(null);
                addButtonLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                // In the patient flow the No answer is saved at once; with No checked and an empty
                // list, submitPrescriptions stores an empty JSON array, "[]".
                if (isPatientFlow) {
                    submitPrescriptions(false);
                }
            } else {
                // If the list is not empty, show the alert dialog
                String deletionTitle = "", deletionMessage = "";

                if (titleTextView.getId() == R.id.drugAllergyTextView) {
                    deletionTitle = getString(R.string.drug_allergy_delete_title);
                    deletionMessage = getString(R.string.drug_allergy_delete_message);
                } else if (titleTextView.getId() == R.id.currentMedicationTextView) {
                    deletionTitle = getString(R.string.current_medication_delete_title);
                    deletionMessage = getString(R.string.current_medication_delete_message);
                }

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                alertBuilder.setTitle(deletionTitle);
                alertBuilder.setMessage(deletionMessage);
                alertBuilder.setCancelable(false);

                alertBuilder.setPositiveButton(
                        getString(R.string.yes_text),
                        new DialogInterface.OnClickListener() {
                            // Confirming hides the section. The lists are emptied here only in the
                            // patient flow, where the answer is saved straight away; outside it,
                            // submitForm empties the list of a section answered No when
                            // registering.
                            public void onClick(DialogInterface dialog, int id) {
                                titleTextView.setError(null);
                                addButtonLayout.setVisibility(View.GONE);
                                listView.setVisibility(View.GONE);
                                if (isPatientFlow) {
                                    if (titleTextView.getId() == R.id.drugAllergyTextView) {
                                        drugAllergies.clear();
                                        drugAllergyNames.clear();
                                    } else if (titleTextView.getId() == R.id.currentMedicationTextView) {
                                        currentMedications.clear();
                                        currentMedicationNames.clear();
                                    }
                                    submitPrescriptions(false);
                                }
                            }
                        });

                alertBuilder.setNeutralButton(
                        getString(R.string.no_text),
                        new DialogInterface.OnClickListener() {
                            // Declining keeps the entries and passes selection 0 to the host
                            // activity, with the section's Yes button first; nothing happens when
                            // the host is not an EPrescriptionActivity.
                            public void onClick(DialogInterface dialog, int id) {
                                notifyActivityToggle(true, (titleTextView.getId() == R.id.drugAllergyTextView) ? yesDrugAllergiesButton : yesCurrentMedicationButton, (titleTextView.getId() == R.id.drugAllergyTextView) ? noDrugAllergiesButton : noCurrentMedicationButton);
                            }
                        });

                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Makes the first occurrence of the textResId string inside text clickable, so that it opens
     * the urlResId string in the activity's web view. It is skipped when the host is not a
     * BaseActivity or text lacks the link text. Example: link text of length 5 found at index 20
     * gives a span from 20 to 25.
     */
    private void addLinkSpan(String text, int textResId, SpannableString spannableString, int urlResId) {
        Context context = getContext();
        String linkText = getString(textResId);

        if (context instanceof BaseActivity && text.contains(linkText)) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Cancels the widget's deferred input events so that the same tap on the link
                    // is not also run as the check box's own click.
                    widget.cancelPendingInputEvents();
                    ((BaseActivity) context).showWebView(getString(urlResId), true);
                }
            },
                    text.indexOf(linkText),
                    text.indexOf(linkText) + linkText.length(),
                    0);
        }
    }

    /**
     * Each load call returns an int, and a result of 1 hides the matching section. The pharmacy
     * lookup takes a country: the session patient's, else the United States string when
     * fromUnitedStates, else an empty string. The e-prescription title is hidden only when both
     * the allergy and medication sections are hidden.
     */
    private void hideUnavailableSections(PrescriptionSettings latestPatientProfile) {
        if (latestPatientProfile != null) {
            int perfectHealthForDrugAllergies = latestPatientProfile.loadAllergies(getContext());
            int perfectHealthForCurrentMedication = latestPatientProfile.loadMedications(getContext());

            String country = "";
            if (sessionPatient != null) {
                country = sessionPatient.getCountry();
            } else if (fromUnitedStates) {
                country = getString(R.string.united_states);
            }

            int perfectHealthForPharmacy = latestPatientProfile.loadPharmacy(getContext(), country);

            if (perfectHealthForDrugAllergies == 1) {
                rootView.findViewById(R.id.drug_allergy_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.drugAllergyListView).setVisibility(View.GONE);
                rootView.findViewById(R.id.add_drug_allergy_button).setVisibility(View.GONE);
            }

            if (perfectHealthForCurrentMedication == 1) {
                rootView.findViewById(R.id.current_medication_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.currentMedicationListView).setVisibility(View.GONE);
                rootView.findViewById(R.id.add_current_medications_button).setVisibility(View.GONE);
            }

            if (perfectHealthForDrugAllergies == 1 && perfectHealthForCurrentMedication == 1) {
                rootView.findViewById(R.id.ePrescriptionTitle).setVisibility(View.GONE);
            }

            if (perfectHealthForPharmacy == 1) {
                rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the form has an error, so callers go ahead on false. Every section is
     * checked, without stopping at the first error, so all title errors show together. A pharmacy
     * is required only when fromUnitedStates, and it counts as chosen once
     * pharmacyInformationTextView has any text.
     */
    private boolean validateForm() {
        boolean check = false;

        if (isSectionInvalid(yesDrugAllergiesButton, noDrugAllergiesButton, drugAllergies)) {
            ((TextView) rootView.findViewById(R.id.drugAllergyTextView)).setError(getContext().getString(R.string.error_user_registration));
            check = true;
        }
        if (isSectionInvalid(yesCurrentMedicationButton, noCurrentMedicationButton, currentMedications)) {
            ((TextView) rootView.findViewById(R.id.currentMedicationTextView)).setError(getContext().getString(R.string.error_user_registration));
            check = true;
        }
        if (pharmacyInformationTextView.getText().toString().isEmpty() && fromUnitedStates) {
            ((TextView) rootView.findViewById(R.id.prefferedPharmacyTitleTextView)).setError(getContext().getString(R.string.error_user_registration));
            check = true;
        }

        return check;
    }

    /**
     * Example: neither toggle checked is invalid, and Yes with zero entries is invalid. No is
     * valid whatever the list holds.
     */
    private boolean isSectionInvalid(CompoundButton yesButton, CompoundButton noButton, List<?> itemList) {
        return (!yesButton.isChecked() && !noButton.isChecked()) || (yesButton.isChecked() && itemList.size() == 0);
    }

    /**
     * Runs before hideUnavailableSections in onCreateView, so a pharmacy result of 1 there can
     * still hide the section shown here. sessionPatient is only loaded in the patient flow, so the
     * country test applies only there.
     */
    private void updatePharmacyVisibility() {
        if (fromUnitedStates || (sessionPatient != null && sessionPatient.getCountry().equalsIgnoreCase(getString(R.string.united_states)))) {
            rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.pharmacyLocationLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Writes the current answers to sessionPatient, then starts GroupLoadTask with each section's
     * live list or null. For each section: Yes with entries, or No, stores the list as a JSON
     * array; Yes with no entries stores "null"; with neither toggle checked the stored string is
     * left unchanged. Requires sessionPatient to be set.
     */
    protected void submitPrescriptions(boolean redirect) {
        List<FormValue> drugs = drugAllergies;
        List<CurrentMedication> items = currentMedications;

        if (drugs != null && (isCheckedWithItems(yesDrugAllergiesButton, drugs) || noDrugAllergiesButton.isChecked())) {
            JSONArray drugAllergyArray = new JSONArray();
            try {
                // The JSON keys come from string resources, and loadSavedEntries reads them back
                // with the same resources, so renaming a key on one side alone stops saved entries
                // from being restored.
                for (int i = 0; i < drugAllergies.size(); i++) {
                    JSONObject drugAllergyObject = new JSONObject();
                    drugAllergyObject.put(getContext().getString(R.string.name_eprescription), drugAllergies.get(i).getValue());
                    drugAllergyObject.put(getContext().getString(R.string.code_drug_allergy_name), drugAllergies.get(i).getLabel());
                    drugAllergyObject.put(getContext().getString(R.string.code_type_drug_allergy_name), drugAllergies.get(i).getCount());
                    drugAllergyObject.put(getContext().getString(R.string.rxcui), drugAllergies.get(i).getCodeNumber());
                    drugAllergyArray.put(drugAllergyObject);
                }
            } catch (JSONException e) {
                // A JSONException ends the loop, but the array built up to that point is still
                // stored below.
                e.printStackTrace();
            }
            sessionPatient.setDrugAllergyItemsString(drugAllergyArray.toString());
        } else {
            if (isCheckedWithoutItems(yesDrugAllergiesButton, drugAllergies)) {
                sessionPatient.setDrugAllergyItemsString("null");
            }
            // drugs reaches GroupLoadTask as null whenever this section has neither Yes with
            // entries nor No.
            drugs = null;
        }

        if (items != null && (isCheckedWithItems(yesCurrentMedicationButton, items) || noCurrentMedicationButton.isChecked())) {
            JSONArray currentMedicationArray = new JSONArray();
            try {
                // Uses the same field-to-key mapping as onActivityResult and loadSavedEntries:
                // label, note, countText and totalText.
                for (int i = 0; i < currentMedications.size(); i++) {
                    JSONObject currentMedicationObject = new JSONObject();
                    currentMedicationObject.put(getContext().getString(R.string.name_eprescription), currentMedications.get(i).getLabel());
                    currentMedicationObject.put(getContext().getString(R.string.lexiGenDrugId), currentMedications.get(i).getNote());
                    currentMedicationObject.put(getContext().getString(R.string.lextDrugSynId), currentMedications.get(i).getCountText());
                    currentMedicationObject.put(getContext().getString(R.string.rxcui), currentMedications.get(i).getTotalText());
                    currentMedicationArray.put(currentMedicationObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sessionPatient.setCurrentMedicationString(currentMedicationArray.toString());
        } else {
            if (isCheckedWithoutItems(yesCurrentMedicationButton, currentMedications)) {
                sessionPatient.setCurrentMedicationString("null");
            }
            items = null;
        }

        // The pharmacy is written only when one was picked while this fragment was open; otherwise
        // the patient's stored pharmacy string stays as it was.
        JSONObject pharmacyObject = new JSONObject();
        if (selectedPharmacy != null) {
            try {
                pharmacyObject.put(getString(R.string.address1), selectedPharmacy.getCity());
                pharmacyObject.put(getString(R.string.city_name), selectedPharmacy.getState());
                pharmacyObject.put(getString(R.string.pharmacy_latitude), selectedPharmacy.getLatitude());
                pharmacyObject.put(getString(R.string.pharmacy_longitude), selectedPharmacy.getLongitude());
                pharmacyObject.put(getString(R.string.pharmacyID), selectedPharmacy.getStreet());
                pharmacyObject.put(getString(R.string.pharmacyPrimaryPhone), selectedPharmacy.getLine1());
                pharmacyObject.put(getString(R.string.state_name), selectedPharmacy.getCountry());
                pharmacyObject.put(getString(R.string.store_name), selectedPharmacy.getLine2());
                pharmacyObject.put(getString(R.string.zip_code), selectedPharmacy.getZipCode());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sessionPatient.setPharmacyString(pharmacyObject.toString());
        }

        // The host intent's overview_update flag is handed to GroupLoadTask together with
        // redirect.
        boolean fromOverview = getActivity().getIntent().getBooleanExtra(getString(R.string.overview_update), false);
        HttpRequest.executeTask(getActivity(), new GroupLoadTask(getActivity(), sessionPatient, null,
                (ProgressBar) rootView.findViewById(R.id.progressBar), drugs, items, fromOverview, redirect));
    }

    /**
     * Ignores its argument and reads the sessionPatient field, which must be set before this
     * is called.
     */
    protected void loadSavedData(Patient latestPatientProfile) {
        // Types 1, 2 and 3 restore drug allergies, medications and pharmacy; each reads its own
        // string from sessionPatient, independently of the others.
        loadSavedEntries(1);
        loadSavedEntries(2);
        loadSavedEntries(3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the add drug allergy button. A result flagged as a duplicate
        // is dropped. Missing extras fall back to count -1 and rxcui 0, which is stored as the
        // string "0".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (!data.getBooleanExtra(getString(R.string.duplicateERx), false)) {
                FormValue drugAllergy = new FormValue();
                drugAllergy.setValue(data.getStringExtra(getString(R.string.name_eprescription)));
                drugAllergy.setLabel(data.getStringExtra(getString(R.string.code_drug_allergy_name)));
                drugAllergy.setCount(data.getIntExtra(getString(R.string.code_type_drug_allergy_name), -1));
                drugAllergy.setCode(String.valueOf(data.getIntExtra(getString(R.string.rxcui), 0)));
                drugAllergies.add(drugAllergy);
                drugAllergyNames.add(data.getStringExtra(getString(R.string.name_eprescription)));
                ((TextView) rootView.findViewById(R.id.drugAllergyTextView)).setError(null);
                // populateList builds a fresh adapter over the names list and shows it, so the new
                // row appears without any other refresh.
                populateList(drugAllergyNames, drugAllergyListView, 1);

                if (isPatientFlow) {
                    submitPrescriptions(false);
                }
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (!data.getBooleanExtra(getString(R.string.duplicateERx), false)) {
                // CurrentMedication fields hold the name in label, lexiGenDrugId in note,
                // lextDrugSynId in countText and rxcui in totalText. submitPrescriptions and
                // loadSavedEntries use the same mapping.
                CurrentMedication currentMedication = new CurrentMedication();
                currentMedication.setLabel(data.getStringExtra(getString(R.string.name_eprescription)));
                currentMedication.setNote(data.getStringExtra(getString(R.string.lexiGenDrugId)));
                // The int extras are kept as strings, the form in which loadSavedEntries reads
                // them back with getString.
                currentMedication.setCountText(String.valueOf(data.getIntExtra(getString(R.string.lextDrugSynId), 0)));
                currentMedication.setTotalText(String.valueOf(data.getIntExtra(getString(R.string.rxcui), 0)));
                currentMedications.add(currentMedication);
                currentMedicationNames.add(data.getStringExtra(getString(R.string.name_eprescription)));
                ((TextView) rootView.findViewById(R.id.currentMedicationTextView)).setError(null);
                populateList(currentMedicationNames, currentMedicationListView, 2);

                if (isPatientFlow) {
                    submitPrescriptions(false);
                }
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // Request code 3 comes from openPharmacySearch. The pharmacy title error is cleared in
            // both branches, even when the region is unsupported and no pharmacy was chosen.
            if (!data.getBooleanExtra("PharmacyNotAvailable", false)) {
                showSelectedPharmacy(data);
            } else {
                Toast.makeText(getContext(), getString(R.string.error_not_available_region), Toast.LENGTH_SHORT).show();
            }
            ((TextView) rootView.findViewById(R.id.prefferedPharmacyTitleTextView)).setError(null);
        }
    }

    /**
     * In the patient flow with an attached activity, back is consumed (returns true). The activity
     * finishes with RESULT_OK only when validateForm finds no error, so an incomplete form stays
     * open with its errors shown. Otherwise false lets the caller handle back.
     */
    public boolean handleBackPressed() {
        Activity activity = getActivity();
        if (isPatientFlow && activity != null) {
            if (!validateForm()) {
                Intent resultIntent = new Intent();
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call makes a new adapter over the given list itself, not a copy, so removals in the
     * adapter change the fragment's names list. caseNumber 1 or 2 picks the dialog texts and which
     * object list removeItem trims.
     */
    public void populateList(List<String> itemName, ListView list, int caseNumber) {

        EPrescriptionListAdapter listAdapter = new EPrescriptionListAdapter(itemName, getContext(), caseNumber);
        list.setVisibility(View.VISIBLE);
        list.setAdapter(listAdapter);
        ListHeightUtil.setListViewHeightToContent(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows one row per name with a remove button; each removal is confirmed in a dialog before
     * both parallel lists are shortened.
     */
    public class EPrescriptionListAdapter extends BaseAdapter {

        private List<String> items;
        private Context context;
        private List<String> selectedItems = new ArrayList<>();
        private int listType;
        boolean selectable = false;

        public EPrescriptionListAdapter(List<String> items, Context context, int listType) {
            this.items = items;
            this.context = context;
            this.listType = listType;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed by position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when there is one, and inflates a new row without a parent
            // otherwise.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_eprescription_layout, null);
            }
            ((TextView) convertView.findViewById(R.id.eachItemTextView)).setText(items.get(position));
            ((ImageButton) convertView.findViewById(R.id.removeImageButton)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one bound to this row; after each removal a new adapter
                    // rebinds the rows, so positions match the shortened lists.
                    String title = "";
                    String message = "";
                    if (listType == 1) {
                        title = getString(R.string.drug_allergy_delete_title);
                        message = getString(R.string.drug_allergy_delete_message);
                    } else if (listType == 2) {
                        title = getString(R.string.current_medication_delete_title);
                        message = getString(R.string.current_medication_delete_message);
                    }
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                    alertBuilder.setTitle(title);
                    alertBuilder.setMessage(message);
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(
                            getString(R.string.yes_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Removes the name from the list shared with the fragment, and
                                    // removeItem then deletes the same index from the object list.
                                    // Example: names [A, B, C]; removing B at position 1 also
                                    // removes drugAllergies.get(1), leaving both lists holding A
                                    // and C.
                                    items.remove(position);
                                    notifyDataSetChanged();
                                    removeItem(listType, position);
                                    // In the patient flow the removal is saved at once; if it
                                    // leaves Yes with no entries, submitPrescriptions stores
                                    // "null".
                                    if (isPatientFlow) {
                                        submitPrescriptions(false);
                                    }
                                }
                            });

                    alertBuilder.setNeutralButton(
                            getString(R.string.no_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
            });
            return convertView;
        }

        /**
         * lType 1 is drug allergies and 2 is medications. The names list was already shortened by
         * the caller, so repopulating only swaps in a new adapter over it.
         */
        protected void removeItem(int lType, int index) {
            if (lType == 1) {
                drugAllergies.remove(index);
                populateList(drugAllergyNames, drugAllergyListView, 1);
            } else if (lType == 2) {
                currentMedications.remove(index);
                populateList(currentMedicationNames, currentMedicationListView, 2);
            }
        }
    }

    /**
     * Requires a PlaceAddress extra under the selected_pharmacy key. The summary replaces the
     * search button, and its non-empty text satisfies validateForm's pharmacy check.
     */
    public void showSelectedPharmacy(Intent data) {
        getView().findViewById(R.id.preferredPharmacyLocationLayout).setVisibility(View.VISIBLE);
        // Looks up the same view id the field was bound to in onCreateView, so this local and the
        // field refer to one view.
        TextView pharmacyInformationTextView = getView().findViewById(R.id.pharmacyInformationTextView);

        preferredPharmacyLayout.setVisibility(View.VISIBLE);
        searchPharmacyButton.setVisibility(View.GONE);

        selectedPharmacy = (PlaceAddress) data.getSerializableExtra(getString(R.string.selected_pharmacy));

        String pharmacyInfo = "";
        pharmacyInfo += selectedPharmacy.getLine2();
        pharmacyInfo += "\n";
        pharmacyInfo += selectedPharmacy.getCity();
        pharmacyInfo += ", " + selectedPharmacy.getState();
        pharmacyInfo += ",\n";
        pharmacyInfo += selectedPharmacy.getCountry() + " " +
                selectedPharmacy.getZipCode();
        pharmacyInfo += ", United States";

        pharmacyInformationTextView.setText(pharmacyInfo);
        if (isPatientFlow) {
            submitPrescriptions(false);
        }
    }

    /**
     * The register section and terms are set up only outside the patient flow, where answers are
     * not saved per change; in the patient flow the button's parent keeps its layout visibility.
     */
    public void setupRegisterButton() {
        ViewParent parent = registerButton.getParent();
        if (!isPatientFlow && parent instanceof View) {
            ((View) parent).setVisibility(View.VISIBLE);
            registerButton.setOnClickListener(this::onRegisterClicked);
            setupTermsText();
        }
    }

    /**
     * Maps true to 0 and false to 1 for the host's setToggleSelection, passing the Yes and No
     * buttons in the given order; it does nothing for any other host.
     */
    protected void notifyActivityToggle(boolean selection, ToggleButton toggleButton1, ToggleButton toggleButton2) {
        if (getActivity() instanceof EPrescriptionActivity) {
            ((EPrescriptionActivity) getActivity()).setToggleSelection(selection ? 0 : 1, toggleButton1, toggleButton2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_e_prescription, container, false);

        // All launch settings come from the host activity's intent, so the fragment must be
        // attached before its view is created.
        isPatientFlow = getActivity().getIntent().getBooleanExtra(getString(R.string.intent_parent_class_patient), false);
        isNewPatientRegistration = getActivity().getIntent().getBooleanExtra("NewPatientRegistration", false);
        city = getActivity().getIntent().getStringExtra("city");
        patientId = getActivity().getIntent().getIntExtra("patientID", -1);
        postalCode = getActivity().getIntent().getStringExtra("postalCode");
        fromUnitedStates = getActivity().getIntent().getBooleanExtra("fromUnitedStates", false);

        yesDrugAllergiesButton = rootView.findViewById(R.id.yesDrugAllergiesButton);
        noDrugAllergiesButton = rootView.findViewById(R.id.noDrugAllergiesButton);
        yesCurrentMedicationButton = rootView.findViewById(R.id.yesCurrentMedicationButton);
        noCurrentMedicationButton = rootView.findViewById(R.id.noCurrentMedicationButton);
        addDrugAllergyButtonLayout = rootView.findViewById(R.id.add_drug_allergy_button);
        addCurrentMedicationButtonLayout = rootView.findViewById(R.id.add_current_medications_button);
        preferredPharmacyLayout = rootView.findViewById(R.id.preferredPharmacyLocationLayout);
        drugAllergyListView = rootView.findViewById(R.id.drugAllergyListView);
        currentMedicationListView = rootView.findViewById(R.id.currentMedicationListView);
        searchPharmacyButton = rootView.findViewById(R.id.searchAPharmacyButton);
        registerButton = rootView.findViewById(R.id.registerButton);
        editButton = rootView.findViewById(R.id.editButton);
        pharmacyInformationTextView = rootView.findViewById(R.id.pharmacyInformationTextView);

        PrescriptionSettings latestPatientProfile = null;

        // sessionPatient is loaded only in the patient flow. Every path into
        // submitPrescriptions is guarded by isPatientFlow, so it is never reached with a null
        // patient.
        if (isPatientFlow) {
            // Saved answers are restored before the toggle listeners are attached below, so
            // setChecked(true) in loadSavedEntries does not run updateSectionVisibility or trigger
            // another save.
            patientDatabase = new PatientDatabaseHandler(getContext());
            sessionPatient = SessionState.loadPatient(getContext(), patientDatabase);
            loadSavedData(sessionPatient);
            latestPatientProfile = new PrescriptionSettings().loadFirst(getContext());
        }

        // Visibility is decided first so that hideUnavailableSections can override it afterwards.
        updatePharmacyVisibility();
        if (latestPatientProfile != null) {
            hideUnavailableSections(latestPatientProfile);
        }

        setupRegisterButton();

        yesDrugAllergiesButton.setOnCheckedChangeListener((button, isChecked) ->
                onDrugAllergyToggled(button, isChecked));

        noDrugAllergiesButton.setOnCheckedChangeListener((button, isChecked) ->
                onDrugAllergyToggled(button, isChecked));

        yesCurrentMedicationButton.setOnCheckedChangeListener((button, isChecked) ->
                onCurrentMedicationToggled(button, isChecked));

        noCurrentMedicationButton.setOnCheckedChangeListener((button, isChecked) ->
                onCurrentMedicationToggled(button, isChecked));

        // Request code 1 is handled in onActivityResult; the current object and name lists go
        // along as Serializable extras.
        addDrugAllergyButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EPrescriptionSearchActivity.class);
                intent.putExtra("isPrescriptionFragment", true);
                intent.putExtra("isDrugAllergies", true);
                intent.putExtra("drugAllergyList", (java.io.Serializable) drugAllergies);
                intent.putExtra("drugAllergyListNames", (java.io.Serializable) drugAllergyNames);
                startActivityForResult(intent, 1);
            }
        });

        // Request code 2, with the current medication lists as extras.
        addCurrentMedicationButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EPrescriptionSearchActivity.class);
                intent.putExtra("isPrescriptionFragment", true);
                intent.putExtra("isCurrentMedication", true);
                intent.putExtra("currentMedicationList", (java.io.Serializable) currentMedications);
                intent.putExtra("currentMedicationListNames", (java.io.Serializable) currentMedicationNames);
                startActivityForResult(intent, 2);
            }
        });

        searchPharmacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPharmacySearch();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPharmacySearch();
            }
        });

        return rootView;
    }

    /**
     * Outside the skin app the check box text is empty, but the box is still shown and still
     * controls the register button.
     */
    public void setupTermsText() {
        String terms;
        if (WelleLorApplication.isSkinApp()) {
            terms = String.format(getString(R.string.skinapp_login_checkbox), getString(R.string.login_terms), getString(R.string.login_privacy_policy));
        } else {
            terms = "";
        }
        SpannableString termsSpannable = new SpannableString(terms);
        addLinkSpan(terms, R.string.login_terms, termsSpannable, R.string.url_terms);
        addLinkSpan(terms, R.string.login_privacy_policy, termsSpannable, R.string.url_privacy);

        CheckBox checkBox = rootView.findViewById(R.id.termAndConditionCheckBox);
        checkBox.setText(termsSpannable);
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        checkBox.setOnCheckedChangeListener((button, isChecked) ->
                onTermsChecked(button, isChecked));
        checkBox.setVisibility(View.VISIBLE);
    }

    // entryType: 1 = drug allergies, 2 = current medications, 3 = preferred pharmacy
    protected void loadSavedEntries(int entryType) {
        // Entries are appended to the lists, so each type must be loaded once into empty lists. A
        // stored "null" or empty string means no entries. A non-empty array checks Yes and asks
        // the host to select Yes; an empty array asks it to select No.
        if (entryType == 1) {
            String drugAllergyEntries = sessionPatient.getDrugAllergyItemsString();
            if (drugAllergyEntries != null) {
                try {
                    if (!drugAllergyEntries.equalsIgnoreCase("null") && !drugAllergyEntries.equalsIgnoreCase("")) {
                        JSONArray drugAllergyArray = new JSONArray(drugAllergyEntries);
                        for (int i = 0; i < drugAllergyArray.length(); i++) {
                            FormValue formValue = new FormValue();
                            formValue.setValue(drugAllergyArray.getJSONObject(i).getString(getContext().getString(R.string.name_eprescription)));
                            formValue.setLabel(drugAllergyArray.getJSONObject(i).getString(getContext().getString(R.string.code_drug_allergy_name)));
                            formValue.setCount(drugAllergyArray.getJSONObject(i).getInt(getContext().getString(R.string.code_type_drug_allergy_name)));
                            formValue.setCode(drugAllergyArray.getJSONObject(i).getString(getContext().getString(R.string.rxcui)));
                            drugAllergies.add(formValue);
                            drugAllergyNames.add(formValue.getValue());
                        }

                        if (drugAllergyNames.size() > 0) {  // Check if there are items in the list
                            populateList(drugAllergyNames, drugAllergyListView, 1);
                            addDrugAllergyButtonLayout.setVisibility(View.VISIBLE);

                            yesDrugAllergiesButton.setChecked(true);

                            notifyActivityToggle(true, yesDrugAllergiesButton, noDrugAllergiesButton);
                        } else {
                            notifyActivityToggle(false, yesDrugAllergiesButton, noDrugAllergiesButton);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure is printed; entries parsed before it stay in the lists, but
                    // they are not shown, because populateList runs only after the loop.
                    e.printStackTrace();
                }
            }
        } else if (entryType == 2) {
            String currentMedicationEntries = sessionPatient.getCurrentMedicationString();
            if (currentMedicationEntries != null) {
                try {
                    if (!currentMedicationEntries.equalsIgnoreCase("null") && !currentMedicationEntries.equalsIgnoreCase("")) {
                        JSONArray medicationArray = new JSONArray(currentMedicationEntries);
                        for (int i = 0; i < medicationArray.length(); i++) {
                            CurrentMedication currentMedication = new CurrentMedication();
                            currentMedication.setLabel(medicationArray.getJSONObject(i).getString(getContext().getString(R.string.name_eprescription)));
                            currentMedication.setCountText(medicationArray.getJSONObject(i).getString(getContext().getString(R.string.lextDrugSynId)));
                            currentMedication.setNote(medicationArray.getJSONObject(i).getString(getContext().getString(R.string.lexiGenDrugId)));
                            currentMedication.setTotalText(medicationArray.getJSONObject(i).getString(getContext().getString(R.string.rxcui)));
                            currentMedications.add(currentMedication);
                            currentMedicationNames.add(currentMedication.getLabel());
                        }

                        if (currentMedicationNames.size() > 0) {  // Check if there are items in the list
                            populateList(currentMedicationNames, currentMedicationListView, 2);
                            addCurrentMedicationButtonLayout.setVisibility(View.VISIBLE);

                            yesCurrentMedicationButton.setChecked(true);

                            notifyActivityToggle(true, yesCurrentMedicationButton, noCurrentMedicationButton);
                        } else {
                            notifyActivityToggle(false, yesCurrentMedicationButton, noCurrentMedicationButton);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (entryType == 3) {
            String pharmacyEntries = sessionPatient.getPharmacyString();
            // The pharmacy is read as one JSON object; "null" or an empty string leaves the search
            // button showing.
            if (pharmacyEntries != null && !pharmacyEntries.equalsIgnoreCase("null") &&
                    !pharmacyEntries.equalsIgnoreCase("")) {
                try {
                    JSONObject pharmacyObject = new JSONObject(pharmacyEntries);
                    String pharmacyInfo = "";
                    pharmacyInfo += pharmacyObject.getString(getContext().getString(R.string.store_name));
                    pharmacyInfo += "\n";
                    pharmacyInfo += pharmacyObject.getString("Address1");
                    pharmacyInfo += ", " + pharmacyObject.getString("City");
                    pharmacyInfo += "\n";
                    pharmacyInfo += pharmacyObject.getString("State");
                    pharmacyInfo += " " + pharmacyObject.getString("ZipCode");
                    // The layout is switched only after every key has been read, so a missing key
                    // leaves the search button in place and the summary empty.
                    preferredPharmacyLayout.setVisibility(View.VISIBLE);
                    searchPharmacyButton.setVisibility(View.GONE);
                    pharmacyInformationTextView.setText(pharmacyInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs from the register button. When there are no errors, a section answered No has its
     * object list emptied before anything is returned or saved. A new registration returns both
     * lists and the pharmacy, null if none was picked, and finishes. Otherwise the patient flow
     * saves with redirect. Outside both flows nothing more happens.
     */
    public void submitForm() {
        if (!validateForm()) {
            if (noDrugAllergiesButton.isChecked()) {
                drugAllergies.clear();
            }
            if (noCurrentMedicationButton.isChecked()) {
                currentMedications.clear();
            }

            if (isNewPatientRegistration) {
                Intent intent = new Intent();
                intent.putExtra("EPrescriptionAdded", true);
                intent.putExtra(getString(R.string.intent_new_patient), true);
                intent.putExtra("DrugAllergiesList", (java.io.Serializable) drugAllergies);
                intent.putExtra("CurrentMedicationList", (java.io.Serializable) currentMedications);
                intent.putExtra(getString(R.string.selected_pharmacy), selectedPharmacy);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            } else if (isPatientFlow) {
                submitPrescriptions(true);
            }
        }
    }
}
