/*
 * Runs the patient profile form for registering an account, adding a patient, and editing a
 * patient or the signed-in account, with formMode set in onCreate from intent extras and the
 * user's role. initViews binds the health fields, fillForm loads a stored patient into them, and
 * buildPatientFromForm reads them back into the patient field. submit validates and may detour
 * through a disclaimer, location or prescription screen that returns through onActivityResult or a
 * fragment result. submitPatient then starts SubmitPatientTask instances, which check duplicate
 * health numbers, post the patient with any photo, signature and card images, then store it and
 * navigate by mode.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the selection callbacks through onItemChosen and onOtherEntered for the ethnicity
 * dialog. It implements GroupLoadTask.UploadCallback through onUploadError, which shows an error
 * dialog, and onUploadFinished, which forwards to the open consent fragment. formMode, user,
 * isLoading, photoPath and the name, phone and email fields it uses come from
 * UserInformationActivity.
 */
public class PatientInformationActivity extends UserInformationActivity implements
        Serializable, SelectionDialogFragment.SelectionListener, SkipListener,
        GroupLoadTask.UploadCallback {

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. 901 is the barcode
     * scan; 902, 903 and 907 are card captures; 904 is the sign-in after an email-taken error; 906
     * is the location step before an insurance registration. 905, below, is the prescription
     * screen. The codes must stay distinct, or one returned screen would be handled as another.
     */
    protected static final int REQUEST_HEALTHID_IMAGE = 901;
    protected static final int REQUEST_INSURANCE_CARD_IMAGE = 902;
    protected static final int REQUEST_SECONDARY_CARD_IMAGE = 903;
    protected static final int REQUEST_SIGN_IN = 904;
    protected static final int REQUEST_DERMTECH_REGISTER = 906;
    protected static final int REQUEST_GOVERNMENT_ID_IMAGE = 907;
    private static final int REQUEST_E_PRESCRIPTION = 905;

    /**
     * Passed to LoginActivity by SubmitPatientTask.onSignInChosen: GUEST when the failed submit
     * was a guest registration, NORMAL otherwise.
     */
    public enum LoginMode {
        GUEST,
        NORMAL
    }

    private TextView genderLabel;

    //fields
    //ethnicity
    protected EditText healthIdField;
    /**
     * String-array resource for the ethnicity choices. setupEthnicitySpinner replaces a zero or
     * negative value with R.array.ethnicity_array, so a positive value set before initViews is
     * kept.
     */
    protected int ethnicityArrayId;
    protected Spinner ethnicitySpinner;
    protected TickSpinnerAdapter ethnicityAdapter;
    /**
     * Free text for the adapter's last ethnicity entry. onItemChosen clears it and onOtherEntered
     * sets it; buildPatientFromForm stores it as ethnicityOther.
     */
    protected String selectedEthnicity;
    /**
     * Hint hidden once an ethnicity is chosen, or in the prescription flavor when the configured
     * ethnicity value is 3.
     */
    private View optionalEthnicityPlaceholder;
    protected Spinner skinTypeSpinner;
    private View optionalSkinTypePlaceholder;
    /**
     * Question labels whose error toggle() clears as soon as one of their yes or no buttons is
     * pressed.
     */
    private TextView chText;
    private TextView fchText;
    private TextView nmhText;
    /**
     * Yes/no pairs: getToggleSelection reads each pair into the patient in buildPatientFromForm,
     * and setToggleSelection writes the stored value back in fillForm.
     */
    protected ToggleButton cancerHistoryNoButton;
    protected ToggleButton cancerHistoryYesButton;
    protected ToggleButton familyCancerHistoryNoButton;
    protected ToggleButton familyCancerHistoryYesButton;
    protected ToggleButton nmhNoButton;
    protected ToggleButton nmhYesButton;
    //Account Preference
    private ToggleButton fullNameSelected;
    /**
     * The add-patient preference pair. toggle() stores the choice as 0 or 1 under
     * key_add_patient_preference, and showRequiredMarkers uses it to decide whether the names or
     * the health id are marked required.
     */
    private ToggleButton healthNoSelected;
    private CheckBox invitationCheckBox;
    private TextView invitationStatus;

    //Cards
    private boolean secondaryCardDeleted;
    /**
     * Deletion flags. onCardOptionChosen sets them and startCardCapture clears them when a new
     * photo is taken. saveCardsAndSubmit empties the matching images, and buildRequestJson adds a
     * delete key for each flag that is set.
     */
    private boolean insuranceCardDeleted;
    private boolean governmentCardDeleted;
    //EPrescription fields
    private List<FormValue> drugAllergies;
    /**
     * Data returned by EPrescriptionActivity. submit treats it as complete when allergies and
     * medications are non-null and, for the United States, a pharmacy is chosen.
     */
    private List<CurrentMedication> currentMedications;
    private PlaceAddress selectedPharmacy;
    //consent
    private String consentSignature;
    /**
     * consentSignature is handed to SubmitPatientTask as an upload path and cleared in
     * onPostExecute once sent. The bytes are shown in consentView at once and copied onto the
     * patient after a successful submit.
     */
    private byte[] consentSignatureBytes;
    private View consentView;
    /**
     * The consent form fragment while it is open, null otherwise. onBackPressed, onUploadFinished
     * and onResponse branch on it.
     */
    ConsentFormFragment questionnaireFormFragment;
    CreditCardFragment paymentFragment;
    private PrescriptionSettings healthConfigHelper;
    /**
     * Card layouts in slot order: insurance 0, secondary 1, government id 2. It is null when the
     * flavor shows no cards, and the card helpers return early then.
     */
    protected ArrayList<View> cardViews;
    /**
     * images holds an ImagePair per card slot and cardImages the two raw strings (front, back)
     * from the capture screen. onCreate sizes both from Patient.getDocuments(), and they are
     * indexed like cardViews.
     */
    protected ImagePair[] images;
    protected String[][] cardImages;
    /**
     * Null until the location step has run. onActivityResult sets it to the returned state, or to
     * "" on cancel, and submitPatient detours to location only while it is null.
     */
    private String policyState;
    protected double policyLongitude;
    protected double policyLatitude;
    /**
     * Set to the registration preferences fragment so failed validation and server messages reach
     * it. When it is null, a server message is shown on the email field instead.
     */
    private GroupLoadTask.UploadCallback errorListener;
    private SharedPreferences sharedPreferences;
    /**
     * Created in initViews for every mode but a non-guest new account. onSyncComplete and
     * onPostExecute create it when it is missing, and onDestroy closes it for non-patient roles.
     */
    protected PatientDatabaseHandler patientStore;
    protected Patient patient;
    /**
     * Stays true until the duplicate dialog's continue button turns it off, so the resubmitted
     * task skips checkDuplicatePatient.
     */
    private boolean checkDuplicates = true;
    private boolean guestRegister;

    /**
     * Shows the registration preferences fragment before the account is submitted
     */
    private void startPreferenceConfirm(DialogInterface dialog, int which) {
        // Click handler of the disclaimer dialog that submit shows for insurance registrations.
        // Making the fragment the errorListener lets onCreatePatientResult and failed uploads
        // report back to it. The real submit arrives later as the REQUEST_CREATE_PATIENT fragment
        // result.
        RegistrationPreferencesFragment fragment = RegistrationPreferencesFragment.newInstance();
        errorListener = fragment;
        showFragmentWithBackStack(fragment, R.id.consentFragmentLayout, true);
    }

    /**
     * Listener registered in setupRegistrationButtons for the insurance flavor. validateForm
     * returns true when errors were found, so the patient is submitted only when the form is
     * clean; otherwise errorListener gets a null message.
     */
    private void onCreatePatientResult(String requestKey, Bundle result) {
        if (requestKey.equals("REQUEST_CREATE_PATIENT")) {
            if (!validateForm()) {
                submitPatient();
            } else if (errorListener != null) {
                errorListener.onUploadError(null);
            }
        }
    }

    /**
     * Cuts a health number out of a barcode value that starts with %BC. It drops the last
     * character, keeps the 37 before it and returns the text up to the first space; for a
     * 50-character value that is substring(12, 49). A value shorter than 38 characters gives a
     * negative start, so substring throws and the method logs and returns null.
     * handleBarcodeResult then falls back to the raw value.
     */
    private String parseBarcodeHealthId(String rawHealthId){
        String parsedHealthId;
        try{
            int start = rawHealthId.length()-38;
            int end = rawHealthId.length()-1;
            String raw = rawHealthId.substring(start, end);
            parsedHealthId = raw.split(" ")[0];
        }catch(Exception ex){
            AppLogger.logException(this,ex,getClass(),"Exception:"+ ex.getMessage(),
                    "", AppLogger.ActionType.none,"", "");
            parsedHealthId = null;
        }

        return parsedHealthId;
    }

    /**
     * Pairs the i-th card view with the i-th entry of the user's documents. getDocuments must
     * therefore be at least as long as cardViews and follow the same insurance, secondary,
     * government order. It does nothing before setupCardViews has run or when there is no user.
     */
    private void refreshCardViews() {
        if (cardViews == null || user == null) return;
        ArrayList<ImagePair> documents = ((Patient) user).getDocuments();
        for (int i = 0; i < cardViews.size(); i++) {
            renderCardImages(cardViews.get(i), documents.get(i));
        }
    }

    /**
     * Shows signature bytes as the view's background. With null or empty bytes, a TextView shows
     * the unsigned text on white and other views are left unchanged. fillForm uses it for the
     * stored signature and setConsentSignature for a new one.
     */
    private void showSignature(View view, byte[] signature) {
        if (view == null) return;

        if (signature != null && signature.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(signature, 0, signature.length);
            view.setBackground(new BitmapDrawable(getResources(), bitmap));
            if (view instanceof TextView) {
                ((TextView) view).setText("");
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(getString(R.string.consent_unsigned));
            view.setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * Recursively sets the enabled state of a view and every descendant. fillForm uses it to lock
     * the whole form for a patient whose permission equals PermissionDatabase.successCode.
     */
    private static void setViewTreeEnabled(View view, boolean enabled) {
        if (view == null) return;

        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setViewTreeEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Wires buttons only in new or social account modes, and both wired buttons call submit. The
     * flavor picks what is visible: prescription builds show the next button, whose submit may
     * first open the prescription screen, and others show the register button.
     */
    private void setupRegistrationButtons() {
        if (formMode != FormMode.newAccount && formMode != FormMode.socialAccount) return;

        Button confirmButton = findViewById(R.id.dermtech_confirm_registration);
        Button nextButton = findViewById(R.id.next_skinApp_button);
        confirmButton.setOnClickListener(this::onRegisterClicked);
        nextButton.setOnClickListener(this::onNextClicked);

        if (WelleLorApplication.isPrescriptionFlavor()) {
            findViewById(R.id.next_skinApp_button).setVisibility(View.VISIBLE);
            findViewById(R.id.register_button).setVisibility(View.GONE);
        } else {
            findViewById(R.id.register_button).setVisibility(View.VISIBLE);
            findViewById(R.id.next_skinApp_button).setVisibility(View.GONE);
        }

        // Insurance registrations finish through this fragment result instead of a direct submit;
        // see onCreatePatientResult.
        if (WelleLorApplication.isInsuranceFlavor()) {
            getSupportFragmentManager().setFragmentResultListener("REQUEST_CREATE_PATIENT", this, this::onCreatePatientResult);
        }
    }

    /**
     * Tapping the health id image opens BarcodeScanner. The scan returns to onActivityResult under
     * REQUEST_HEALTHID_IMAGE and is passed to handleBarcodeResult.
     */
    private void setupHealthIdScanner() {
        ImageView healthIdImage = findViewById(R.id.healthIdImage);
        healthIdImage.setOnClickListener(view -> {
            Intent intent = new Intent(PatientInformationActivity.this, BarcodeScanner.class);
            startActivityForResult(intent, REQUEST_HEALTHID_IMAGE);
        });
    }

    /**
     * Chooses the health number hint from a case-insensitive country name; a null or unlisted
     * country gets the generic hint. fillForm passes the patient's country, or the doctor's
     * country when the patient has none.
     */
    private void setHealthNoHint(String country) {
        if (country != null && country.toLowerCase().equals("australia")) {
            healthIdField.setHint(R.string.form_health_no_au);
        } else if (country != null && country.toLowerCase().equals("united states")) {
            healthIdField.setHint(R.string.form_health_no_us);
        } else {
            healthIdField.setHint(R.string.form_health_no);
        }
    }

    /**
     * Has three states. Account edits hide both the status and the invite checkbox. A patient
     * neither invited nor active gets an unchecked checkbox so an invitation can be requested.
     * Otherwise the status reads active, or invited while not yet active. It needs patient to be
     * set, which is why fillForm calls it.
     */
    private void updateInvitationStatus() {
        View statusLayout = findViewById(R.id.invitation_status_layout);
        if (statusLayout == null || invitationCheckBox == null) return;

        if (formMode == FormMode.updateAccount) {
            statusLayout.setVisibility(View.GONE);
            invitationCheckBox.setVisibility(View.GONE);
        } else if (!patient.isInvited() && !patient.isUserActive()) {
            statusLayout.setVisibility(View.GONE);
            invitationCheckBox.setVisibility(View.VISIBLE);
            invitationCheckBox.setChecked(false);
        } else {
            statusLayout.setVisibility(View.VISIBLE);
            invitationCheckBox.setVisibility(View.GONE);
            int status = patient.isUserActive() ? R.string.active : R.string.invited;
            invitationStatus.setText(getString(status));
            invitationCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms a scanned health number before fillHealthId puts it in the field; discard leaves
     * the field's text unchanged.
     */
    private void showBarcodeDialog(String healthId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.barcode_alert);
        builder.setMessage(healthId);
        builder.setPositiveButton(R.string.barcode_use, (dialog, which) -> fillHealthId(healthId, dialog, which));
        builder.setNegativeButton(R.string.discard, null);
        builder.create().show();
    }

    /**
     * Logs the duplicate and offers three buttons. View saves the existing patient locally, makes
     * it the session patient and opens its list. Continue turns off checkDuplicates and calls
     * submit again. Cancel does nothing. checkDuplicatePatient calls this from the task's worker
     * thread, so the dialog is built and shown through runOnUiThread.
     */
    private void showDuplicateHealthIdDialog(Patient duplicate) {
        AppLogger.logResult(this, "Duplicate patient health id in PatientInformationActivity",
                AppLogger.ActionType.none, SyncedRecord.EntityType.PATIENT, duplicate.getSsid(),
                duplicate.getUuid(), "failure", AppLogger.Severity.warning);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(R.string.error_health_no_title);
        builder.setMessage(R.string.error_health_no);
        builder.setNeutralButton(R.string.view, (dialog, which) -> {
            patientStore.addPatient(duplicate);
            SessionState.setPatient(PatientInformationActivity.this, duplicate);
            startActivity(new Intent(PatientInformationActivity.this, WoundListActivity.getListClass()));
        });
        builder.setPositiveButton(R.string.continue_notification, (dialog, which) -> {
            checkDuplicates = false;
            submit();
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        runOnUiThread(() -> {
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnShowListener(dialogInterface -> {
                // remove the header divider of the dialog
                int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
                View divider = ((AlertDialog) dialogInterface).findViewById(dividerId);
                if (divider != null) {
                    divider.setVisibility(View.GONE);
                }
            });
            dialog.show();
        });
    }

    /**
     * Asks for confirmation before a gender change only when a patient or account being edited
     * already has moles by body site; new patients toggle at once. The mole lookup runs on every
     * gender click.
     */
    private void onGenderButtonClick(View view) {
        // warn before changing the gender of a patient that already has moles
        boolean patientHasMoles = (formMode == FormMode.updatePatient || formMode == FormMode.updateAccount)
                && MoleRepository.getInstance(this).getMolesByBodySite(patient).size() > 0;

        if(!patientHasMoles){
            toggleGender(view);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.warning_message_patient_gender);
        builder.setPositiveButton(R.string.yes, (dialog, id) -> onGenderConfirmed(view, dialog, id));
        builder.setNegativeButton(R.string.cancel, PatientInformationActivity::cancelDialog);
        builder.show();
    }

    /**
     * Reads the Barcode extra from the scanner result. A %BC value goes through
     * parseBarcodeHealthId, and a non-empty result is offered in the confirm dialog rather than
     * written straight into the field.
     */
    private void handleBarcodeResult(Intent data) {
        if(data == null || data.getExtras() == null) return;
        Barcode barcode = (Barcode)data.getExtras().get("Barcode");
        if(barcode == null) return;
        String barcodeHealthId = barcode.rawValue;
        if(barcodeHealthId.startsWith("%BC")){
            //strip the GUID from it
            barcodeHealthId = parseBarcodeHealthId(barcodeHealthId);

            //if the parsing fails, default to the old way
            if(barcodeHealthId == null || barcodeHealthId.isEmpty()){
                barcodeHealthId = barcode.rawValue;
            }
        }

        if (barcodeHealthId != null && !barcodeHealthId.isEmpty()) {
            // ask if the health id should be used
            showBarcodeDialog(barcodeHealthId);
        }
    }

    /**
     * Looks for another patient with the same health number, locally and on the server
     */
    private boolean checkDuplicatePatient() {
        // Without a health number there is nothing to compare. Only newPatient and updatePatient
        // are checked, so account forms never show the duplicate dialog.
        if (patient.getHealthNo() == null || patient.getHealthNo().equals("")) return false;
        if (formMode != FormMode.newPatient && formMode != FormMode.updatePatient) return false;

        // A patient whose stored record already holds this same health number is being edited, not
        // duplicated.
        Patient storedPatient = patientStore.findExistingPatient(patient);
        if (storedPatient != null && patient.getHealthNo().equals(storedPatient.getHealthNo())) return false;

        // Local search by the health_no column; a match counts only when it is not equal to the
        // form's patient.
        Patient localMatch = patientStore.getPatientByColumn(getString(R.string.health_no), patient.getHealthNo());
        if (localMatch != null && !localMatch.equals(patient)) {
            showDuplicateHealthIdDialog(localMatch);
            return true;
        }

        // Remote exact search on healthNo, scoped to the selected clinic's account id. For a
        // health number "12 34", the query starts ?q=12%2034&fields=healthNo&exact=1. This runs
        // inside the task's background work, so the blocking request does not hold the UI thread.
        String searchUrl = WelleLorApplication.baseUrl + getString(R.string.url_patient_search);
        searchUrl = searchUrl + "?q=" + Uri.encode(patient.getHealthNo());
        searchUrl = searchUrl + "&fields=healthNo";
        searchUrl = searchUrl + "&exact=1";
        JSONObject searchResult = HttpRequest.getJson(this,
                searchUrl + "&" + getString(R.string.account_id) + "="
                        + ClinicSelectionDialog.getSelectedClinicId(this, SessionState.getUserId(this)));
        // Only the first match is considered. If it has no is_deleted key or it is false, the
        // match is parsed with GroupSyncTask's populate methods, its profile picture is fetched
        // when it has a URL, and it is offered in the dialog. A null response or malformed JSON
        // returns false, so the submit goes on.
        if (searchResult != null) {
            try {
                JSONArray matches = searchResult.getJSONArray(getString(R.string.object));
                if (matches.length() > 0) {
                    GroupSyncTask parser = new GroupSyncTask(this);
                    Patient remoteMatch = new Patient();
                    JSONObject match = matches.getJSONObject(0);
                    if (!match.has(getString(R.string.is_deleted))
                            || !match.getBoolean(getString(R.string.is_deleted))) {
                        parser.populatePatient(remoteMatch, match);
                        parser.populateUserFields(remoteMatch, match);
                        if (remoteMatch.getProfilePictureUrl() != null
                                && remoteMatch.getProfilePictureUrl().length() > 0) {
                            StringUtils.saveProfileImageAsync(this, patientStore, remoteMatch, false);
                        }
                        showDuplicateHealthIdDialog(remoteMatch);
                        return true;
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return false;
    }

    /**
     * For insurance registrations, a location is needed first. While policyState is null, this
     * starts LocationActivity and returns. onActivityResult then sets policyState, to "" on
     * cancel, and calls back here, so the detour happens once per registration.
     */
    protected void submitPatient(){
        if(WelleLorApplication.isInsuranceFlavor() &&
                (formMode == FormMode.newAccount || formMode == FormMode.socialAccount) &&
                policyState == null) {

            // Get and store user location before the registration.
            Intent intent = new Intent(this, LocationActivity.class);
            ActivityNavigator.startWithLocationCheckFlag(
                    this,intent,REQUEST_DERMTECH_REGISTER,true);
            return;
        }

        // Rebuilds patient from the current fields, so every branch below sends what is on screen.
        buildPatientFromForm();

        boolean guest_register = getIntent().getBooleanExtra("guest_register_extra", false);

        // Social registrations are sent only in the consumer flavor, on the serial executor and
        // with the guest flag from the intent. An exception is logged and sets RESULT_CANCELED.
        if (formMode == FormMode.socialAccount) {
            Intent data = new Intent();

            try {
                if (WelleLorApplication.isConsumerFlavor()) {
                    HttpRequest.executeTaskSerial(this, new SubmitPatientTask(this, patient, formMode, null, cardImages, true, guest_register), true);
                }
            } catch (Exception e) {
                AppLogger.logWarning(this, e, getClass(), "caught exception when submitting user info in PatientInformationActivity. Exception is: "
                        + e.getMessage(), -1, "", AppLogger.ActionType.update, SyncedRecord.EntityType.OTHER);
                setResult(RESULT_CANCELED, data);
            }

        } else if (formMode != FormMode.newAccount) {
            // Photo and signature each go in their own request with the same patient data, one
            // after the other; the last one finishes the form. A single request without a file is
            // sent when neither is pending. The photo's request sets isLoading, which must not
            // cancel the signature's request of the same submit.
            boolean submitting = isLoading;
            if (photoPath != null) {
                HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, photoPath, cardImages, consentSignature == null));
            }
            if (consentSignature != null) {
                isLoading = submitting;
                HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, consentSignature, cardImages, true));
            }
            if (photoPath == null && consentSignature == null) {
                HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, null, cardImages, true));
            }
        } else {
            // New accounts send one request without a file, carrying the guest flag from the
            // intent.
            HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, null, cardImages, true, guest_register));
        }
    }

    /**
     * Returns the study variant of this screen for doctors when ThemeHelper.isDermdxFdaStudy is
     * true, and this class for everyone else.
     */
    public static Class<?> resolveActivityClass(Context context){

        if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR && ThemeHelper.isDermdxFdaStudy(context)){
            return PatientInformationStudyActivity.class;
        }else {
            return PatientInformationActivity.class;
        }
    }

    /**
     * Hides the view only when the configured value equals emptyId. initViews calls it with 1 to
     * hide whole rows and with 3 to hide the optional hints.
     */
    private void hideEmptyPreset(int value, int emptyId, View view) {
        if(view != null && value== emptyId){
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Positive button of the delete dialog. The layout id picks the slot: insurance 0, secondary 1
     * (the default), anything else 2. It sets that card's deleted flag and resets the label to a
     * take-photo text, so the next tap in startCardCapture opens the camera. The slot's raw
     * strings become an empty pair. Account edits save and submit at once, and the image area is
     * hidden.
     */
    private void onCardOptionChosen(View cardLayout, TextView actionText, DialogInterface dialog, int which) {
        int index = 1;
        if (cardLayout.getId() == R.id.insurance_card_layout) {
            insuranceCardDeleted = true;
            actionText.setText(R.string.take_photos);
            index = 0;
        } else if (cardLayout.getId() == R.id.secondary_card_layout) {
            secondaryCardDeleted = true;
            actionText.setText(R.string.take_photos);
        } else {
            governmentCardDeleted = true;
            actionText.setText(R.string.take_photo);
            index = 2;
        }

        cardImages[index] = new String[2];

        if (formMode == FormMode.updateAccount) saveCardsAndSubmit();
        cardLayout.findViewById(R.id.image_layout).setVisibility(View.GONE);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs after the gender warning is accepted. It toggles the gender, then clears a body map
     * selection matching this patient's ssid, using 0 when there is no patient.
     */
    private void onGenderConfirmed(View view, DialogInterface dialog, int id) {
        toggleGender(view);
        SyncedRecord currentPatient = patient;
        BodyMapGeometry.clearSelectionIfMatches(currentPatient != null ? currentPatient.getSsid() : 0);
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Pull-to-refresh handler. It reloads the patient from the store and, unless the patient is
     * gone or deleted, starts a GroupSyncTask for its email; onSyncComplete then refills the form.
     * When the lookup finds nothing, the patient field becomes null.
     */
    private void refreshPatient() {
        Patient persistedPatient = patientStore.findExistingPatient(patient);

        //replaces the patient
        patient = persistedPatient;
        if (patient == null || patient.isDeleted()) return;

        HttpRequest.executeTask(this, new GroupSyncTask(this, patient.getEmailAddress()));
    }

    /**
     * Retry on the error dialog from onLoadingChanged(false) runs onLoadingChanged again as a
     * success.
     */
    private void onRetryChosen(DialogInterface dialog, int which) {
        onLoadingChanged(true);
    }

    /**
     * Executes event onClick for registering a new patient
     * @param view
     */
    private void onRegisterClicked(View view) {
        submit();
    }

    /**
     * Executes event OnClick to continue in patient registration
     * @param view
     */
    private void onNextClicked(View view) {
        submit();
    }

    /*
        This launches the ethnicity selection dialog upon clicking the ethnicity layout
    */
    private void showEthnicityDialog(View view) {
        // Opens the selection dialog at the spinner's current position with any current other
        // text. The choice comes back through onItemChosen or onOtherEntered.
        SelectionDialogFragment fragment = new SelectionDialogFragment(this, ethnicitySpinner.getSelectedItemPosition(), selectedEthnicity, ethnicityArrayId);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * The consent row, its text and its arrow each open the consent fragment. setupProfileUi wires
     * them only in updatePatient mode.
     */
    private void onConsentViewClicked(View view) {
        showConsentFragment();
    }

    private void onConsentTextClicked(View view) {
        showConsentFragment();
    }

    private void onConsentArrowClicked(View view) {
        showConsentFragment();
    }

    /**
     * Puts the scanned health id into the health id field
     */
    private void fillHealthId(String result, DialogInterface dialog, int which) {
        healthIdField.setText(result);
    }

    /**
     * Opens the card capture or delete flow for the clicked card layout
     */
    private void onCardActionClicked(View layout, View view) {
        startCardCapture(layout);
    }

    /**
     * Runs on the UI thread through setProgress. The consumer flavor toggles the full-screen
     * progress view and the small progress bar; other flavors rebuild the options menu instead.
     */
    private void updateProgressViews(boolean isProgress, String message) {
        if (WelleLorApplication.isConsumerFlavor()) {
            //first show the full screen progress, then show small progress
            findViewById(R.id.progress_view).setVisibility(isProgress ? View.VISIBLE : View.GONE);
            HttpRequest.showProgress(findViewById(R.id.progressBar), isProgress, message);
        } else {
            invalidateOptionsMenu();
        }
    }

    /**
     * False shows a retry dialog. True makes a new patient finish registration, and other modes
     * just hide the consent container. onBackPressed also calls it with true when a negative back
     * result closes the consent fragment.
     */
    @Override
    public void onLoadingChanged(boolean success) {
        if (!success) {
            buildClickDialog(getString(R.string.error_try_again), getString(R.string.error), this::onRetryChosen);
        } else if (formMode == FormMode.newPatient) {
            finishRegistration();
        } else {
            clearConsentFragment();
        }
    }

    /**
     * Does nothing in the no-login flavor. The insurance flavor opens location selection with the
     * registration's policy values. Otherwise LoginActivity is restarted in a cleared task,
     * flagged for social and new-user logins, and this screen finishes.
     */
    protected void openLoginOrLocation() {
        if (WelleLorApplication.isNoLoginFlavor()) return;

        if (WelleLorApplication.isInsuranceFlavor()) {
            Intent intent = new Intent(this, LocationSelectionActivity.class);
            intent.putExtra(getString(R.string.policy_state), policyState);
            intent.putExtra(getString(R.string.policy_longitude), policyLongitude);
            intent.putExtra(getString(R.string.policy_latitude), policyLatitude);
            startActivity(intent);
            return;
        }

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(getString(R.string.intent_social), formMode == FormMode.socialAccount);
        intent.putExtra(getString(R.string.intent_new_session), false);
        if (patient != null && patient.isNewUser()) {
            intent.putExtra(getString(R.string.intent_new_user), true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Forgets the consent fragment and hides its container; with the reference gone, onBackPressed
     * falls back to the default back action.
     */
    public void clearConsentFragment() {
        questionnaireFormFragment = null;
        View view = findViewById(R.id.consentFragmentLayout);

        if (view == null) return;

        view.setVisibility(View.GONE);
    }

    /**
     * Called with a new signature. submitPatient later sends the string as its own upload, and the
     * bytes are shown at once and copied onto the patient after a successful submit.
     */
    public void setConsentSignature(String consentSignature, byte[] consentSignatureBytes) {
        this.consentSignature = consentSignature;
        this.consentSignatureBytes = consentSignatureBytes;
        showSignature(consentView, consentSignatureBytes);
    }

    /**
     * Layout hook that onCreate calls before any view lookup. An override must supply a layout
     * with the same view ids, since initViews looks them up.
     */
    protected void setContentLayout() {
        setContentView(R.layout.activity_patient_information);
    }

    /**
     * onItemChosen runs first because it clears selectedEthnicity. The text is then kept only when
     * the index is the adapter's last entry, where the adapter shows the tick together with the
     * text.
     */
    @Override
    public void onOtherEntered(int index, String otherText) {
        onItemChosen(index);
        if (index == ethnicityAdapter.getCount() - 1) {
            selectedEthnicity = otherText;
            ethnicityAdapter.setSelectedWithOtherText(index, otherText);
            ethnicityAdapter.notifyDataSetChanged();// notify the adapter so it display the tick correctly
        }
    }

    /**
     * Builds a new Patient from the screen. Edits copy the values the form does not show from the
     * stored record, such as ids, pictures, signature, activation, medications, pharmacy, group
     * and study ids. The invited flag stays true once stored, or becomes true when the invite
     * checkbox is enabled and checked. Consumer social registrations copy name, country and email
     * from user. populateUser fills the shared fields, and the lines below set the rest.
     */
    protected void buildPatientFromForm() {
        Patient newPatient = new Patient();

        if (formMode == FormMode.updatePatient || formMode == FormMode.updateAccount) {
            Patient storedPatient = patientStore.findExistingPatient(patient);
            if (storedPatient != null && !storedPatient.isDeleted()) {
                newPatient.setId(storedPatient.getId());
                newPatient.setSsid(storedPatient.getSsid());
                newPatient.setProfilePicture(storedPatient.getProfilePicture());
                newPatient.setProfilePictureUrl(storedPatient.getProfilePictureUrl());
                newPatient.setLastDate(storedPatient.getLastDate());
                newPatient.setEmail(storedPatient.getEmailAddress());
                newPatient.setConsentSignature(storedPatient.getConsentSignature());
                newPatient.setConsentSignatureUrl(storedPatient.getConsentSignatureUrl());
                newPatient.setActivationState(storedPatient.getActivationState());
                newPatient.setSerialNumber(storedPatient.getSerialNumber());
                newPatient.setHasTempPassword(storedPatient.hasTempPassword());
                boolean defaultInvited = storedPatient.isInvited() ||
                        (invitationCheckBox != null && invitationCheckBox.isEnabled() && invitationCheckBox.isChecked());
                newPatient.setInvited(defaultInvited);
                newPatient.setLastCheckedDate(storedPatient.getLastCheckedDate());
                newPatient.setTotalBody(storedPatient.isTotalBody());
                newPatient.setDrugAllergyItemsString(storedPatient.getDrugAllergyItemsString());
                newPatient.setCurrentMedicationString(storedPatient.getCurrentMedicationString());
                newPatient.setPharmacyString(storedPatient.getPharmacyString());
                newPatient.setCommunicationPreference(storedPatient.getCommunicationPreference());
                newPatient.setGroup(storedPatient.getGroup());
                newPatient.setEthnicity(storedPatient.getEthnicity());
                newPatient.setStudyId(storedPatient.getStudyId());
                newPatient.setSubjectId(storedPatient.getSubjectId());
            }
        } else if (WelleLorApplication.isConsumerFlavor() && formMode == FormMode.socialAccount) {
            //carry the values from the social registration
            if (user != null) {
                newPatient.setSsid(user.getSsid());
                newPatient.setFirstName(user.getFirstName());
                newPatient.setLastName(user.getLastName());
                newPatient.setCountry(user.getCountry());
                newPatient.setEmail(user.getEmailAddress());
            }
        }

        populateUser(newPatient);
        newPatient.setInsuranceCard(images[0]);
        newPatient.setSecondaryCard(images[1]);
        newPatient.setGovernmentPhotoId(images[2]);
        newPatient.setHealthNo(healthIdField.getText().toString());
        // Position 0 is the empty entry, so it stores -1 and position 3 stores 2; fillForm adds
        // the 1 back. The skin type below uses the same shift.
        newPatient.setEthnicity(ethnicitySpinner.getSelectedItemPosition() - 1);
        newPatient.setEthnicityOther(selectedEthnicity);
        newPatient.setSkinType(skinTypeSpinner.getSelectedItemPosition() - 1);
        newPatient.setCancerHistory(getToggleSelection(cancerHistoryNoButton, cancerHistoryYesButton));
        newPatient.setFamilyCancerHistory(getToggleSelection(familyCancerHistoryNoButton, familyCancerHistoryYesButton));
        newPatient.setNonMelanomaCancerHistory(getToggleSelection(nmhNoButton, nmhYesButton));

        // 1 asks the server for an invitation email. buildRequestJson sends the flag only in
        // patient modes when the patient has an email.
        int sendEmail = invitationCheckBox != null && invitationCheckBox.isEnabled() && invitationCheckBox.isChecked() ? 1 : 0;
        newPatient.setSendInvitationEmail(sendEmail);

        newPatient.loadAccountId(this);
        // Communication preferences are saved only when all three checkboxes exist in this layout.
        if (smsCheckBox != null && emailCheckBox != null && phoneCheckBox != null) {
            newPatient.saveCommunicationPreferences(
                    this,
                    smsCheckBox.isChecked(),
                    emailCheckBox.isChecked(),
                    phoneCheckBox.isChecked());
        }

        patient = newPatient;
    }

    /**
     * Marks required fields with a red star, and the gender label always gets one. A label reading
     * "Gender" becomes "Gender " with the image span over index 6. Mode 2 marks every id from
     * getRequiredFieldIds. Mode 0 (full name) marks first and last name and clears the health id.
     * Any other mode marks only the health id, and validateForm checks that marker to decide which
     * fields to require.
     */
    public void showRequiredMarkers(int mode) {
        // Star drawable for EditTexts, painting an asterisk at the canvas origin; setAlpha and
        // setColorFilter have no effect on it.
        Drawable warning = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setTextSize(getResources().getDimension(R.dimen.size_text));
                canvas.drawText("*", 0, 0, paint);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }

            @Override
            public void setAlpha(int i) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

        };
        //Create required marks
        Bitmap requiredIcon = requiredIcon();
        // This one span instance is reused for every label marked below.
        ImageSpan star = new ImageSpan(this, requiredIcon);

        String sourceString = genderLabel.getText().toString().trim();
        SpannableStringBuilder builder = new SpannableStringBuilder(sourceString+" ");
        builder.setSpan(star, sourceString.length(), sourceString.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        genderLabel.setText(builder);

        if(mode == 2){

            for (Integer id : getRequiredFieldIds()) {
                TextView label = findViewById(id);
                label.setVisibility(View.VISIBLE);

                if(label instanceof EditText) {
                    label.setCompoundDrawablesWithIntrinsicBounds(null, null, warning, null);
                } else{

                    sourceString = label.getText().toString().trim();
                    builder = new SpannableStringBuilder(sourceString + " ");
                    builder.setSpan(star, sourceString.length(), sourceString.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    label.setText(builder);
                }
            }

        }else if(mode == 0){
            // full name selected
            firstNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, warning, null);
            lastNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, warning, null);
            healthIdField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
            //HealthNo selected
            firstNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            lastNameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            healthIdField.setCompoundDrawablesWithIntrinsicBounds(null, null, warning, null);
        }
    }

    /**
     * Moves the preference toggle above the first name field and restores the stored choice, 0
     * when unset, into the toggle pair. It then marks the matching required fields. It also
     * initialises sharedPreferences, which toggle() writes for the two preference buttons, so it
     * must run before those buttons are used.
     */
    protected void setupAddPatientPreference() {
        ViewGroup layout = findViewById(R.id.layout);
        ViewGroup accountPreference = findViewById(R.id.addPatientPreference);
        if (layout == null || accountPreference == null) return;

        // move the add patient preference before the name fields
        layout.removeView(findViewById(R.id.addPatientPreference));
        accountPreference.setVisibility(View.VISIBLE);
        layout.addView(accountPreference, layout.indexOfChild(findViewById(R.id.firstNameField)));

        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int addPatientPreference = sharedPreferences.getInt(getString(R.string.key_add_patient_preference), 0);
        setToggleSelection(addPatientPreference, fullNameSelected, healthNoSelected);

        showRequiredMarkers(addPatientPreference);
    }

    /**
     * Builds the tick adapter from the ethnicity array. Tapping anywhere on the ethnicity row
     * opens the selection dialog instead of the spinner's own list.
     */
    protected void setupEthnicitySpinner() {
        if(ethnicitySpinner == null) return;

        if (ethnicityArrayId <= 0)
            ethnicityArrayId = R.array.ethnicity_array;

        //setup the ethnicity options
        ethnicityAdapter = new TickSpinnerAdapter(this,
                R.layout.simple_spinner_item_selected_tick, R.id.text_value,
                getResources().getStringArray(ethnicityArrayId),
                false,
                -1);
        ethnicitySpinner.setAdapter(ethnicityAdapter);

        findViewById(R.id.ethnicityLayout).setOnClickListener(this::showEthnicityDialog);
    }

    /**
     * Upload errors reported through GroupLoadTask.UploadCallback are shown in an error dialog
     * with the given message.
     */
    @Override
    public void onUploadError(String errorMessage) {
        buildErrorDialog(errorMessage);
    }

    /**
     * Mode-specific setup after initViews has bound the fields.
     */
    protected void setupProfileUi() {
        ImageView profilePicture = findViewById(R.id.profilePictureView);
        profilePicture.setBackgroundResource(2131231439);
        // The consent row and its listeners exist only when a patient is being edited.
        if (formMode == FormMode.updatePatient) {
            findViewById(R.id.consentLayout).setVisibility(View.VISIBLE);

            consentView = findViewById(R.id.consentView);
            consentView.setOnClickListener(this::onConsentViewClicked);
            findViewById(R.id.consentText).setOnClickListener(this::onConsentTextClicked);
            findViewById(R.id.consentArrow).setOnClickListener(this::onConsentArrowClicked);
        }

        // New patients get the invite checkbox, and the signed-in user's country code is put into
        // each empty phone code field. The user's country is also added to the country list. A
        // missing user or a failed lookup is logged and the form carries on.
        if (formMode == FormMode.newPatient) {
            invitationCheckBox.setVisibility(View.VISIBLE);
            findViewById(R.id.invitation_status_layout).setVisibility(View.GONE);
            try {
                String user_country = SessionState.getUser(this).getCountry();
                String country_code = UserInformationActivitySearchCountry.getCountryCode(this, user_country);
                if(workCountryCodeEdit != null && workCountryCodeEdit.getText().toString().isEmpty()) {
                    workCountryCodeEdit.setText(country_code);
                }
                if(personalCountryCodeEdit != null && personalCountryCodeEdit.getText().toString().isEmpty()){
                    personalCountryCodeEdit.setText(country_code);
                }
                if(mobileCountryCodeEdit != null && mobileCountryCodeEdit.getText().toString().isEmpty()){
                    mobileCountryCodeEdit.setText(country_code);
                }
                //add user selected country to the list for adding a new patient
                countryAdapter.add(user_country);
            } catch (Exception e){
                AppLogger.logWarning(this, e, getClass(),
                        "caught exception while setting the patient country code when creating a new patient: " +
                                e.getMessage(), -1, "", AppLogger.ActionType.create, SyncedRecord.EntityType.PATIENT);
            }
        }

        // In the consumer flavor, the registration buttons are wired and the profile border is
        // tinted with the app color. The background drawable is mutated first so the tint does not
        // reach other users of that drawable. The status bar color is posted through the toolbar
        // with a 1 ms delay.
        if(WelleLorApplication.isConsumerFlavor()){
            setupRegistrationButtons();
            //Change the color of the profile border
            Drawable profileBackground = findViewById(R.id.profilePictureLayout).getBackground().mutate();
            profileBackground.setColorFilter(new PorterDuffColorFilter(ThemeHelper.getAppColor(this), PorterDuff.Mode.SRC_IN));

            // Apply the theme color to status bar
            View toolbar = findViewById(R.id.toolbar);
            toolbar.postDelayed(this::applyStatusBarColor, 1L);
        }

        // && binds tighter than ||, so this block runs outside new and social account modes, and
        // in every mode of the prescription flavor. The work phone hidden here is shown again
        // below for a doctor editing a patient.
        if(formMode != FormMode.newAccount && formMode != FormMode.socialAccount || WelleLorApplication.isPrescriptionFlavor()) {
            personalPhoneLayout.setVisibility(View.VISIBLE);
            mobilePhoneLayout.setVisibility(View.VISIBLE);
            workPhoneLayout.setVisibility(View.GONE);
            TextView mobileText = findViewById(R.id.mobilePhoneText);
            mobileText.setText(R.string.mobilePhone);
            TextView personalText = findViewById(R.id.personalPhoneText);
            personalText.setText(R.string.landline);

            if(!WelleLorApplication.isConsumerFlavor()) {
                setupHealthIdScanner();
            }
        }

        setupCardViews();
        if(LoginActivity.getUserRole()== UserProfile.UserRole.DOCTOR && formMode == FormMode.updatePatient){
            workPhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the card at index together with the view just before it in its parent, which
     * serves as the card's header. A card that is its parent's first child has no header changed.
     * It does nothing when cards are off.
     */
    protected void setCardVisible(boolean cardVisible, int index) {
        View cardLayout;
        if (cardViews != null) {
            cardLayout = cardViews.get(index);
        } else return;

        if (cardLayout == null) return;

        int visibility = cardVisible ? View.VISIBLE : View.GONE;

        if (cardLayout.getParent() instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) cardLayout.getParent();
            int cardIndex = layout.indexOfChild(cardLayout);

            if (cardIndex > 0) {
                // set the card header layout visible or gone
                View header = layout.getChildAt(cardIndex - 1);
                if (header != null) {
                    header.setVisibility(visibility);
                }
            }
        }

        cardLayout.setVisibility(visibility);
    }

    /**
     * Tags the screen through UxCamTracker by mode. Social registrations are told apart by a
     * lowercase "google" or "facebook" in the url extra, and an intent without that extra tags
     * nothing. Account edits reached from an incomplete-profile submission are tagged as the
     * lesion flow.
     */
    @Override
    protected void onPreResume() {
        if (UxCamTracker.isTrackingDisabled(this)) return;
        super.onPreResume();

        if(formMode == FormMode.newAccount) {
            UxCamTracker.tagScreen(this, "Create Account", "New User");
        }else if(formMode == FormMode.socialAccount){
            String account = getIntent().getStringExtra(getString(R.string.url));
            if(account == null) return;

            if(account.contains("Google".toLowerCase())){
                UxCamTracker.tagScreenName(this, "Create Account Social", "Google", "New User");
            }else if(account.contains("Facebook".toLowerCase())){
                UxCamTracker.tagScreenName(this, "Create Account Social", "Facebook", "New User");
            }
        }else if(formMode == FormMode.updateAccount){
            boolean isProfileIncompleteForSubmission = getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false);
            String flow = isProfileIncompleteForSubmission ? "Submit Lesion" : "Account";
            UxCamTracker.tagScreen(this, "Provide Patient Info", flow);
        }
    }

    /**
     * The insurance flavor shows all three cards and the prescription flavor only the government
     * id. Other flavors set cardViews to null and hide the card section, so refreshCardViews and
     * setCardVisible return early afterwards. Each remaining card's action row opens
     * startCardCapture.
     */
    protected void setupCardViews() {
        // load up the card views based on the app flavor
        cardViews = new ArrayList<View>(Arrays.asList(
                findViewById(R.id.insurance_card_layout),
                findViewById(R.id.secondary_card_layout),
                findViewById(R.id.government_id_layout)
        ));

        if (WelleLorApplication.isInsuranceFlavor()) {
            setCardVisible(true, 0);
            setCardVisible(true, 1);
            setCardVisible(true, 2);
        } else if (WelleLorApplication.isPrescriptionFlavor()) {
            setCardVisible(false, 0);
            setCardVisible(false, 1);
            setCardVisible(true, 2);
        } else {
            cardViews = null;
            findViewById(R.id.layout_card_views).setVisibility(View.GONE);
        }

        if(cardViews == null) return;

        for (View view : cardViews) {
            view.findViewById(R.id.action_text_layout).setOnClickListener(v -> onCardActionClicked(view, v));
        }
    }

    /**
     * Draws stored images into a card and sets the labels that startCardCapture later reads. The
     * government id card, matched with cardViews slot 2, shows only its front and a delete-photo
     * label. Other cards show each present side and a delete-photos label. With no primary image,
     * the images are hidden and the take label returns, plural for every card but the government
     * id.
     */
    protected void renderCardImages(View cardLayout, ImagePair images) {
        if (cardLayout == null || images == null) return;

        Bitmap[] bitmaps = new Bitmap[2];
        View[] imageViews = {
                cardLayout.findViewById(R.id.card_image_front),
                cardLayout.findViewById(R.id.card_image_back)};
        int index = 0;

        if (cardViews.size() > 2 && cardLayout.getId() == cardViews.get(2).getId()) {
            index = 2;
        }

        TextView instructions = cardLayout.findViewById(R.id.card_instructions);
        TextView actionText = cardLayout.findViewById(R.id.action_text);

        View imageLayout = cardLayout.findViewById(R.id.image_layout).findViewById(R.id.image_layout);

        // render the card images
        if (index == 2 && images.hasPrimaryImage()) {
            byte[] primaryImage = images.getImages()[0];
            bitmaps[0] = BitmapFactory.decodeByteArray(
                    images.getImages()[0], 0, primaryImage.length);
            imageViews[0].setBackground(new BitmapDrawable(getResources(), bitmaps[0]));
            imageLayout.setVisibility(View.VISIBLE);

            instructions.setText(getString(R.string.add_photo));
            actionText.setText(R.string.delete_photo);

        } else if (images.hasPrimaryImage()) {
            for (int i : new int[]{0, 1}) {
                byte[] image = images.getImages()[i];

                if (images.hasImage(image)) {
                    bitmaps[i] = BitmapFactory.decodeByteArray(image, 0, image.length);
                    imageViews[i].setBackground(new BitmapDrawable(getResources(), bitmaps[i]));
                }
            }
            imageLayout.setVisibility(View.VISIBLE);
            actionText.setText(R.string.delete_photos);
        } else {
            imageLayout.setVisibility(View.GONE);
            if (index == 0) {
                instructions.setText(R.string.add_photos);
                actionText.setText(R.string.take_photos);
            } else {
                instructions.setText(R.string.add_photo);
                actionText.setText(R.string.take_photo);
            }
        }
    }

    /**
     * Builds the patient from the form when none exists yet, then adds a new consent fragment into
     * its container. It passes whether the mode is newPatient.
     */
    public void showConsentFragment() {
        if(patient == null) buildPatientFromForm();

        questionnaireFormFragment = new ConsentFormFragment(patient, formMode ==FormMode.newPatient);
        findViewById(R.id.consentFragmentLayout).setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().add(R.id.consentFragmentLayout, questionnaireFormFragment).commit();
    }

    /**
     * Wraps the two strings in an ImagePair and stores both forms in the slot whose card id
     * matches; any layout other than the first two goes to slot 2. It then redraws that card.
     * cardViews must be non-null.
     */
    protected void saveCardImages(View cardLayout, String[] images){
        if (cardLayout == null || images == null) return;

        ImagePair pair = new ImagePair(this,images);

        // save the card images to entity
        if (cardLayout.getId() == cardViews.get(0).getId()) {
            this.images[0] = pair;
            cardImages[0] = images;
        } else if (cardLayout.getId() == cardViews.get(1).getId()) {
            this.images[1] = pair;
            cardImages[1] = images;
        } else {
            this.images[2] = pair;
            cardImages[2] = images;
        }

        renderCardImages(cardLayout, pair);
    }

    //show sub progress bars
    protected void showProgress(final String message) {
        // Called from the task's worker thread as well as from onPreExecute; setProgress moves the
        // view work onto the UI thread.
        setProgress(true, message);
    }

    //open the takepicture flow regarding the pressed button
    protected void startCardCapture(View cardLayout) {
        // Decides by the card's label, as set by renderCardImages or onCardOptionChosen. A
        // take-photo label opens CameraXCardActivity with card type 0, 1 or 2 and clears that
        // card's deleted flag. Any other label asks to confirm deletion, using the label itself as
        // the confirm button.
        TextView actionText = cardLayout.findViewById(R.id.action_text);

        String action = actionText.getText().toString();

        boolean openCamera = action.equals(getString(R.string.take_photos)) ||
                action.equals(getString(R.string.take_photo));

        if (openCamera) {
            Intent cardCaptureIntent = new Intent(this, CameraXCardActivity.class);
            int requestCode;

            if (cardLayout.getId() == R.id.insurance_card_layout) { //insurance card
                cardCaptureIntent.putExtra("card type extra", 0);
                requestCode = REQUEST_INSURANCE_CARD_IMAGE;
                insuranceCardDeleted = false;
            } else if (cardLayout.getId() == R.id.secondary_card_layout) { // secondary card
                cardCaptureIntent.putExtra("card type extra", 1);
                requestCode = REQUEST_SECONDARY_CARD_IMAGE;
                secondaryCardDeleted = false;
            } else { //government id
                cardCaptureIntent.putExtra("card type extra", 2);
                requestCode = REQUEST_GOVERNMENT_ID_IMAGE;
                governmentCardDeleted = false;
            }

            startActivityForResult(cardCaptureIntent, requestCode);
        } else { // show an alert dialog for delete card
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(action.equals(getString(R.string.delete_photos)) ? R.string.confirm_delete_photos : R.string.confirm_delete_photo);

            builder.setPositiveButton(action, (dialog, which) -> onCardOptionChosen(cardLayout, actionText, dialog, which));
            builder.setNegativeButton(R.string.cancel, PatientInformationActivity::dismissDialog);
            builder.create().show();
        }
    }

    /**
     * Wraps updateProgressViews in runOnUiThread, so callers on the task's worker thread can use
     * it.
     */
    protected void setProgress(boolean isProgress, String message) {
        runOnUiThread(() -> updateProgressViews(isProgress, message));
    }

    /**
     * Forwards a finished upload to the open consent fragment; it does nothing when no fragment is
     * open.
     */
    @Override
    public void onUploadFinished() {
        if (questionnaireFormFragment == null) return;

        questionnaireFormFragment.onUploadFinished();
    }

    /**
     * After a sync, reloads the patient from the store, creating the store when needed, and
     * refills the form. With no patient it does nothing.
     */
    @Override
    protected void onSyncComplete() {
        AppLogger.logInfo(this, "updateContent");
        if (patient == null)
            return;

        if(patientStore == null){
            patientStore = new PatientDatabaseHandler(this);
        }

        patient = patientStore.findExistingPatient(patient);
        fillForm(patient);
    }

    /**
     * Shows an error on the field when it is empty
     *
     * @param editText the required field
     */
    protected void validateRequired(TextView editText) {
        if (isEmptyRequiredField(editText)) {
            showFieldError(editText, String.format(getString(R.string.error_field_required), editText.getHint()));
        }
    }

    /**
     * Transfers the app to the WoundListActivity after a registration step is completed
     */
    public void finishRegistration() {
        // set the patient to session state
        SessionState.setPatient(this, patient);

        // redirect user to wound list and finish()
        startActivity(new Intent(this, WoundListActivity.getListClass()));

        questionnaireFormFragment = null;

        finish();
    }

    /**
     * The task calls this after a guest registration succeeds. It tells the payment fragment to
     * submit its card, when a payment fragment is shown.
     */
    public void dismissPaymentProgress() {
        if (paymentFragment == null) return;
        paymentFragment.submitCard();
    }

    /**
     * Binds the health fields, spinners, toggles and profile UI. onCreate calls it after formMode
     * is set, and fillForm relies on the fields bound here.
     */
    @Override
    protected void initViews() {
        super.initViews();
        // Prescription settings are loaded for patient forms and account edits but not for
        // registrations. Without them, the configured hiding and required checks below are
        // skipped.
        if (WelleLorApplication.isPrescriptionFlavor() && formMode != FormMode.newAccount && formMode!=FormMode.socialAccount) {
            // load the health config values from the database
            healthConfigHelper = new PrescriptionSettings().loadFirst(this);
        }

        // The store is needed in every mode except a non-guest new account.
        if (formMode != FormMode.newAccount || SessionState.isGuest(this)) {
            patientStore = new PatientDatabaseHandler(this);
        }

        if (formMode == FormMode.newAccount || formMode == FormMode.newPatient) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        genderLabel = findViewById(R.id.genderText);

        //field
        healthIdField = findViewById(R.id.healthIdField);
        healthIdField.addTextChangedListener(this);
        optionalEthnicityPlaceholder = findViewById(R.id.optionalEthnicityTextView);
        optionalSkinTypePlaceholder = findViewById(R.id.optionalSkinTextView);
        ethnicitySpinner = findViewById(R.id.ethnicitySelection);

        // A config value of 1 hides the row, and the shared header goes too when both ethnicity
        // and skin type are 1. A value of 3 hides the optional hint, and getRequiredFieldIds and
        // validateForm treat it as required.
        if (WelleLorApplication.isPrescriptionFlavor() && healthConfigHelper != null) {
            int ethnicity = healthConfigHelper.loadEthnicity(this);
            int skintype = healthConfigHelper.loadSkinType(this);

            hideEmptyPreset(ethnicity, 1, findViewById(R.id.ethnicityLayout));
            hideEmptyPreset(skintype, 1, findViewById(R.id.skinTypeLayout));

            //hide the header if both are hidden
            if (ethnicity == 1) {
                hideEmptyPreset(skintype, 1, findViewById(R.id.health_info_header));
            }

            hideEmptyPreset(ethnicity, 3, optionalEthnicityPlaceholder);
            hideEmptyPreset(skintype, 3, optionalSkinTypePlaceholder);
        }

        setupEthnicitySpinner();

        skinTypeSpinner = findViewById(R.id.skinTypeSelection);
        setupFieldClickFocus(skinTypeSpinner, findViewById(R.id.skinTypeText), healthIdField);
        setupFieldClickFocus(skinTypeSpinner, findViewById(R.id.arrowSkinType), healthIdField);
        setupFieldClickFocus(skinTypeSpinner, findViewById(R.id.optionalSkinTextView), healthIdField);

        final String[] skinTypes = getResources().getStringArray(R.array.skin_type_array);
        final String[] skinTypeDesc = getResources().getStringArray(R.array.skin_type_description_array);
        // Position 0 is the empty choice and renders an empty row. Other rows show the type and
        // its description on the color at the same position of skin_color_array, and the last row
        // uses light text. The description and color arrays must be as long as skin_type_array.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, skinTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                if (position == 0) { // if its first position, we dont render anything (nothing is selected)
                    return createEmptyDropdownView();
                } else {
                    parent.setPadding(0, 0, 0, 0);

                    View v = getLayoutInflater().inflate(R.layout.custom_spinnerskin_type_layout, parent, false);
                    TextView index = v.findViewById(R.id.index);
                    TextView desc = v.findViewById(R.id.skin_type_desc);
                    int[] skinColors = getResources().getIntArray(R.array.skin_color_array);
                    v.findViewById(R.id.custom_spinner_layout).setBackgroundColor(skinColors[position]);
                    index.setText(skinTypes[position]);
                    desc.setText(skinTypeDesc[position]);

                    if (position == skinTypeDesc.length - 1) {
                        index.setTextColor(ContextCompat.getColor(PatientInformationActivity.this, R.color.whiteTransparent));
                        desc.setTextColor(ContextCompat.getColor(PatientInformationActivity.this, R.color.whiteTransparent));
                    }
                    return v;

                }
            }
        };

        skinTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A real choice hides the optional hint; going back to position 0 does not show it
                // again.
                if (i > 0 && optionalSkinTypePlaceholder != null) optionalSkinTypePlaceholder.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        skinTypeSpinner.setAdapter(adapter);


        //Question Text
        chText = findViewById(R.id.cancerHistoryText);
        fchText = findViewById(R.id.familyCancerHistoryText);
        nmhText = findViewById(R.id.nonMelanomaHistoryText);

        //toggle buttons
        cancerHistoryNoButton = findViewById(R.id.chNoButton);
        cancerHistoryYesButton = findViewById(R.id.chYesButton);
        familyCancerHistoryNoButton = findViewById(R.id.fchNoButton);
        familyCancerHistoryYesButton = findViewById(R.id.fchYesButton);
        nmhNoButton = findViewById(R.id.nmhNoButton);
        nmhYesButton = findViewById(R.id.nmhYesButton);

        //Account Preference
        fullNameSelected = findViewById(R.id.fullNameButton);
        healthNoSelected = findViewById(R.id.healthIdButton);
        invitationCheckBox = findViewById(R.id.invitation_email_checkbox);
        invitationStatus = findViewById(R.id.invitation_status_text_view);

        // Runs last, so every field bound above exists for the mode-specific setup.
        setupProfileUi();
    }

    /**
     * Draws a red asterisk into a square bitmap whose side is the size_text dimension. For a 40 px
     * side, the star is drawn at x 10 with its baseline at y 30.
     */
    Bitmap requiredIcon() {
        int required = (int) getResources().getDimension(R.dimen.size_text);

        Bitmap icon = Bitmap.createBitmap(required, required, Bitmap.Config.ARGB_8888);
        Canvas asterisk = new Canvas(icon);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setTextSize(getResources().getDimension(R.dimen.size_text));
        asterisk.drawText("*", required / 4, required * 3 / 4, paint);
        asterisk.drawBitmap(icon, 0, 0, paint);

        return icon;

    }

    //save the health card data to the user
    void saveCardsAndSubmit() {
        // Deleted cards are emptied with zero-length images before sending. The task runs with
        // finishOnSuccess false, so the screen stays open.
        if (insuranceCardDeleted) {
            patient.getInsuranceCard().setPrimaryImage(new byte[0]);
            patient.getInsuranceCard().setSecondaryImage(new byte[0]);
        }
        if (secondaryCardDeleted) {
            patient.getSecondaryCard().setPrimaryImage(new byte[0]);
            patient.getSecondaryCard().setSecondaryImage(new byte[0]);
        }
        if (governmentCardDeleted) patient.getGovernmentPhotoId().setPrimaryImage(new byte[0]);
        HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, null, cardImages,false));
    }

    /**
     * Hides the change-password button outside new account and account edit modes. It labels the
     * button change or set depending on whether the patient already has a valid password; without
     * a patient the label is left as it is.
     */
    @Override
    protected void initPasswordViews() {
        super.initPasswordViews();

        Button changePasswordButton = findViewById(R.id.changePasswordButton);

        if (changePasswordButton == null) return;

        if (formMode != FormMode.newAccount && formMode != FormMode.updateAccount) {
            changePasswordButton.setVisibility(View.GONE);
        }

        if (patient == null) return;

        //changes the change password button text accordingly
        changePasswordButton.setText(patient.hasValidPassword() ?
                R.string.changePassword : R.string.setPassword);

        ThemeHelper.applyAppTheme(this, changePasswordButton);
    }

    /**
     * Applies a plain ethnicity choice: selects it, drops any other text and hides the optional
     * hint.
     */
    @Override
    public void onItemChosen(int index) {
        ethnicitySpinner.setSelection(index);
        selectedEthnicity = null;
        if(optionalEthnicityPlaceholder == null) return;
        optionalEthnicityPlaceholder.setVisibility(View.GONE);
    }

    public PatientDatabaseHandler getPatientStore() {
        return patientStore;
    }

    /**
     * Ids that showRequiredMarkers(2) marks: nine base fields, plus four question labels when the
     * intent sets mole_type_mole. In the prescription flavor, the error field of each health
     * setting configured as 3 is added.
     */
    protected List<Integer> getRequiredFieldIds() {
        Integer[] required = {
                R.id.firstNameField,
                R.id.lastNameField,
                R.id.genderText,
                R.id.dateOfBirthText,
                R.id.addressField,
                R.id.cityField,
                R.id.postalCodeField,
                R.id.countryText,
                R.id.provinceText
        };

        // convert the array to a list
        List<Integer> requiredList = new ArrayList<>();
        Collections.addAll(requiredList, required);

        // conditionally add the mole questions
        boolean show_mole_questions = getIntent().getBooleanExtra("mole_type_mole", false);
        if (show_mole_questions) {
            Collections.addAll(requiredList, new Integer[]{R.id.ethnicityText, R.id.skinTypeText, R.id.cancerHistoryText, R.id.familyCancerHistoryText});
        }

        if (WelleLorApplication.isPrescriptionFlavor() && healthConfigHelper != null) {
            if(healthConfigHelper.loadEthnicity(this) == 3){
                requiredList.add(R.id.ethnicity_error_field);
            }

            if(healthConfigHelper.loadSkinType(this) == 3){
                requiredList.add(R.id.skin_type_error_field);
            }
        }
        return requiredList;
    }

    /**
     * Returns true when errors were found, so callers proceed on false. It starts from the
     * parent's result and adds checks for names or health number, gender, age, date of birth,
     * configured health fields and communication preference. The insurance flavor shows the first
     * error at once outside account edits.
     */
    @Override
    protected boolean validateForm() {
        hasErrors = super.validateForm();

        // clear the error from the healthIdField
        healthIdField.setError(null);

        // Chooses between names and health number. An edited patient without a health number needs
        // both names. A new patient whose health id field carries the end marker set by
        // showRequiredMarkers needs the number. Any other new patient needs both names.
        if(formMode == FormMode.updatePatient && isEmptyRequiredField(healthIdField)){
            validateRequired(firstNameEdit);
            validateRequired(lastNameEdit);
        }else if(formMode == FormMode.newPatient && healthIdField.getCompoundDrawables()[2]!=null){
            validateRequired(healthIdField);
        }else if(formMode == FormMode.newPatient) {
            validateRequired(firstNameEdit);
            validateRequired(lastNameEdit);
        }

        // Verify a gender has been selected
        if(noGenderSelected()){
            showFieldError(genderLabel, String.format(
                    getString(R.string.error_not_selected), genderLabel.getText().toString()));
        }

        // Verify the age from the birthdate
        if(getFormattedDateOfBirth() != null){
            // Account forms must meet min_age years, while patient forms only need an age of 0 or
            // more. With a min_age of 13, an account aged 12 gets the age error naming 13. A date
            // that passes clears the error.
            Patient temp = new Patient();
            temp.setDob(getFormattedDateOfBirth());
            int minAge = -1;
            if ((formMode == FormMode.updateAccount || formMode == FormMode.newAccount || formMode == FormMode.socialAccount)
                    && temp.getAge() < getResources().getInteger(R.integer.min_age)) {
                minAge = getResources().getInteger(R.integer.min_age);
            } else if ((formMode == FormMode.updatePatient || formMode == FormMode.newPatient) && temp.getAge() < 0) {
                minAge = 0;
            }
            if (minAge >= 0) {
                showFieldError(dateOfBirthView, String.format(getString(R.string.error_age), minAge));
            } else{
                dateOfBirthView.setError(null);
            }
        }

        // Make sure the date of birth field is not empty
        if(WelleLorApplication.isConsumerFlavor() && getFormattedDateOfBirth() == null && findViewById(dateOfBirthView.getId())!=null){
            // Consumer forms also require a date of birth, but only when the date view is part of
            // this layout.
            showFieldError(dateOfBirthView, String.format(
                    getString(R.string.error_not_selected), getString(R.string.form_dob)));
        }

        // Confirm that the configured health fields are filled
        if(WelleLorApplication.isPrescriptionFlavor()) {
            if (healthConfigHelper != null) {
                if (healthConfigHelper.loadSkinType(getApplicationContext()) == 3
                        && TextUtils.isEmpty((CharSequence) skinTypeSpinner.getSelectedItem())) {
                    showFieldError(skinTypeSpinner, String.format(
                            getString(R.string.error_field_required), getString(R.string.form_skin_type)));
                }

                if (healthConfigHelper.loadEthnicity(getApplicationContext()) == 3
                        && TextUtils.isEmpty((CharSequence) ethnicitySpinner.getSelectedItem())) {
                    showFieldError(ethnicitySpinner, String.format(
                            getString(R.string.error_field_required), getString(R.string.form_ethnicity)));
                }
            }
        }

        // Verify the communication preference has been selected
        if(WelleLorApplication.isInsuranceFlavor() && allCommunicationChecked()){
            showFieldError(smsCheckBox, getString(R.string.error_communication_preference));
        }

        //show the errors
        if (WelleLorApplication.isInsuranceFlavor() && formMode != FormMode.updateAccount) {
            showValidationError(firstInvalidView, errorMessages, true);
        }

        return hasErrors;
    }

    /**
     * Dispatches returned screens by request code. Card captures return front and back strings
     * under card_front and card_back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_HEALTHID_IMAGE && resultCode == RESULT_OK) {
            handleBarcodeResult(data);
        } else if ((requestCode == REQUEST_INSURANCE_CARD_IMAGE || requestCode == REQUEST_SECONDARY_CARD_IMAGE
                || requestCode == REQUEST_GOVERNMENT_ID_IMAGE)
                && resultCode == RESULT_OK) {

            String[] cardImage = {
                    data.getStringExtra(getString(R.string.card_front)),
                    data.getStringExtra(getString(R.string.card_back))};

            // The insurance card is saved locally in every form mode, before the account-edit
            // branch below. Other cards are saved here outside account edits.
            if (requestCode == REQUEST_INSURANCE_CARD_IMAGE) {
                saveCardImages(cardViews.get(0), cardImage);
                SpotNavigator.trackInsuranceCardAdded();
                MarketingEvents.reportPayDetailsInsurance();
            } else if (formMode != FormMode.updateAccount) {
                saveCardImages(cardViews.get(requestCode == REQUEST_SECONDARY_CARD_IMAGE ? 1 : 2), cardImage);
            }

            // Account edits also copy the images onto the patient's documents. Unless this edit
            // came from an incomplete-profile submission, they submit at once without closing the
            // screen.
            if (formMode == FormMode.updateAccount) {
                ImagePair imagePair = new ImagePair(this, cardImage);

                if (requestCode == REQUEST_INSURANCE_CARD_IMAGE) {
                    //Get and set the insurance cards
                    patient.getInsuranceCard().setPrimaryImage(imagePair.getPrimaryImage());
                    patient.getInsuranceCard().setSecondaryImage(imagePair.getSecondaryImage());
                } else if (requestCode == REQUEST_SECONDARY_CARD_IMAGE) {
                    saveCardImages(cardViews.get(1), cardImage);
                    //Get and set the secondary cards
                    patient.getSecondaryCard().setPrimaryImage(imagePair.getPrimaryImage());
                    patient.getSecondaryCard().setSecondaryImage(imagePair.getSecondaryImage());
                } else {
                    saveCardImages(cardViews.get(2), cardImage);
                    //Get and set the government id
                    patient.getGovernmentPhotoId().setPrimaryImage(imagePair.getPrimaryImage());
                    patient.getGovernmentPhotoId().setSecondaryImage(imagePair.getSecondaryImage());
                }

                if(!getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false)){
                    HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, null, cardImages,false));
                }
            }
        }else if(requestCode == REQUEST_SIGN_IN ){
            // After sign-in from the email-taken dialog, the registration is resent as a
            // guest-mode test registration, whose doInBackground first merges in the server's
            // patient data. A cancel shows the returned message on the email field.
            if(resultCode == RESULT_OK){
                HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, null, cardImages,true,true, true));
            }else if(resultCode == RESULT_CANCELED){
                EditText edit = findViewById(R.id.emailField);
                if(data != null){
                    String message = data.getStringExtra(getString(R.string.message));
                    showValidationError(edit, message, true);
                }
            }

        }else if (requestCode == REQUEST_E_PRESCRIPTION) {
            // Prescription data from EPrescriptionActivity is kept for buildRequestJson and the
            // submit continues. A cancel leaves the form as it is.
            if (resultCode == RESULT_OK) {
                drugAllergies = (List<FormValue>) data.getSerializableExtra("DrugAllergiesList");
                currentMedications = (List<CurrentMedication>) data.getSerializableExtra("CurrentMedicationList");
                selectedPharmacy = (PlaceAddress) data.getSerializableExtra(getString(R.string.selected_pharmacy));
                submitPatient();
            }
        }else if(requestCode == REQUEST_DERMTECH_REGISTER
                && (formMode == FormMode.newAccount || formMode == FormMode.socialAccount)){
            // the location is asked before the registration is sent
            if(resultCode == RESULT_OK){
                policyState = data.getStringExtra(getString(R.string.policy_state));
                policyLongitude = data.getDoubleExtra(getString(R.string.policy_longitude), 0);
                policyLatitude = data.getDoubleExtra(getString(R.string.policy_latitude), 0);
            } else {
                // An empty state marks the location step as done, so submitPatient does not ask
                // again.
                policyState = "";
            }

            submitPatient();
        }
    }

    /**
     * Guest registrations leave as a guest user with a blank patient carrying only the gender
     * extra (-1 when absent), and RESULT_CANCELED. Otherwise a visible web view or a missing
     * consent fragment gets the default back action. An open fragment handles back itself, and a
     * negative result closes it and continues as if loading succeeded.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("guest_register_extra", false)) {
            // if guest mode registration, we set the user to a blank patient
            // and return to the previous activity
            SessionState.setGuestUser(this);

            Patient patient = new Patient();
            patient.setGender(getIntent().getIntExtra(getString(R.string.gender), -1));
            SessionState.setPatient(this, patient);

            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            View webView = findViewById(R.id.web_view_layout);

            if(webView != null && webView.getVisibility() == View.VISIBLE){
                super.onBackPressed();
            }else if (questionnaireFormFragment == null) {
                clearConsentFragment();
                super.onBackPressed();
            } else if (questionnaireFormFragment.handleBackPressed() < 0) {
                clearConsentFragment();
                onLoadingChanged(true);
            }
        }
    }

    /**
     * Runs in a fixed order: reset the card flags, inflate the layout, size the per-document
     * arrays, and derive formMode. It then binds views in initViews before the mode-specific
     * setup, the insurance-only hiding, the required markers and the password views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        guestRegister = getIntent().getBooleanExtra("guest_register_extra",false);
        boolean insuranceCardOnly = getIntent().getBooleanExtra(getString(R.string.insurance_card_info_only), false);

        secondaryCardDeleted = false;
        insuranceCardDeleted = false;
        governmentCardDeleted = false;

        setContentLayout();

        // One slot per document of a blank Patient; images, cardImages and cardViews all use these
        // indexes.
        int formCount = new Patient().getDocuments().size();
        images = new ImagePair[formCount];
        cardImages = new String[formCount][2];

        boolean newPatient = getIntent().getBooleanExtra(getString(R.string.intent_new_patient), false);
        boolean fromParent = getIntent().getBooleanExtra(getString(R.string.intent_parent_class_patient), false);
        boolean patientRole = LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT;

        // New with the patient role registers an account, and new otherwise adds a patient. From
        // parent with the patient role edits the account, and from parent otherwise edits a
        // patient. A doctor with neither extra goes to the read-only view screen.
        if (newPatient && patientRole) {
            // a patient registering an account
            formMode = FormMode.newAccount;
        } else if(newPatient){
            formMode = FormMode.newPatient;// add patient from list screen
        }else if(fromParent && patientRole){
            formMode = FormMode.updateAccount;
        }else if(fromParent){
            formMode = FormMode.updatePatient;
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            formMode = FormMode.view;
        }

        if(getIntent().getBooleanExtra("EPrescriptionAdded", false) && formMode == FormMode.newAccount) {
            submitPatient();
        }

        if(formMode == FormMode.view){
            startActivity(new Intent(this, PatientInformationViewActivity.class));
            finish();
        }

        initViews();

        // load the payment card fragment if needed
        if(getIntent().getBooleanExtra("payment_card_required_extra", false)){
            findViewById(R.id.payment_details_layout).setVisibility(View.VISIBLE);
            paymentFragment = new CreditCardFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.payment_details_entry_layout, paymentFragment).commit();
        }

        // New patients and accounts drop any session patient, and a new patient without a
        // signed-in user closes at once. Edits load the session patient, leave if it is missing or
        // deleted, fill the form and enable pull-to-refresh.
        if( formMode != FormMode.updatePatient && formMode != FormMode.updateAccount){
            if (formMode == FormMode.newPatient || formMode == FormMode.newAccount) {
                // We need to clear any saved patient that is in memory for new patient or accounts
                SessionState.setPatient(this, null);

                if (formMode == FormMode.newAccount) {
                    arrangeFieldsForMode();
                } else {
                    UserProfile userProfile = SessionState.getUser(this);
                    if (userProfile == null) {
                        finish();
                        return;
                    }
                    //show the health no hint
                    setHealthNoHint(userProfile.getCountry());
                    setupAddPatientPreference();
                }
            }
        } else {
            // grab the same patient object that was used on list activity
            patient = SessionState.loadPatient(this, patientStore);

            // Consumer edits hide the account header and confirm button, remove the history rows
            // and move the password button above the health header.
            if(WelleLorApplication.isConsumerFlavor()){
                findViewById(R.id.account_info_header).setVisibility(View.GONE);
                setTitleText(R.string.menu_profile);
                findViewById(R.id.dermtech_confirm_registration).setVisibility(View.INVISIBLE);
                // hide the mole questions in preview and edit screen
                ViewGroup layout = findViewById(R.id.layout);
                layout.removeView(findViewById(R.id.layoutMelanomaHistory));
                layout.removeView(findViewById(R.id.layoutNonMelanomaHistory));
                layout.removeView(findViewById(R.id.layoutMelanomaFamilyHistory));

                // move the password button from the bottom to the health info header
                View passwordButtonLayout = findViewById(R.id.passwordButtonLayout);
                layout.removeView(passwordButtonLayout);
                layout.addView(passwordButtonLayout,layout.indexOfChild(findViewById(R.id.health_info_header)));
            }

            if (patient == null || patient.isDeleted()) {
                finish();
                return;
            }

            fillForm(patient);
            SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(() -> refreshPatient());
        }

        if (insuranceCardOnly) {
            // only the insurance card is shown
            findViewById(R.id.dermtech_confirm_registration).setVisibility(View.GONE);
            findViewById(R.id.account_info_header).setVisibility(View.GONE);
            findViewById(R.id.addPatientPreference).setVisibility(View.GONE);
            findViewById(R.id.dermtech_confirm_registration).setVisibility(View.GONE);
            setTitleText(R.string.insurance_card_info);
            profilePictureView.setVisibility(View.GONE);
            findViewById(R.id.profilePictureLayout).setVisibility(View.GONE);
            firstNameEdit.setVisibility(View.GONE);
            lastNameEdit.setVisibility(View.GONE);
            emailField.setVisibility(View.GONE);
            findViewById(R.id.genderLayout).setVisibility(View.GONE);
            findViewById(R.id.dobLayout).setVisibility(View.GONE);
            findViewById(R.id.emailField).setVisibility(View.GONE);
            findViewById(R.id.ethnicityLayout).setVisibility(View.GONE);
            findViewById(R.id.skinTypeLayout).setVisibility(View.GONE);
            findViewById(R.id.health_info_header).setVisibility(View.GONE);
            findViewById(R.id.secondary_card_header).setVisibility(View.GONE);
            findViewById(R.id.secondary_card_layout).setVisibility(View.GONE);
            findViewById(R.id.contact_info_header).setVisibility(View.GONE);
            findViewById(R.id.locationLayout).setVisibility(View.GONE);
        }

        // show the required markers for add patient flow
        if (getIntent().getBooleanExtra(getString(R.string.intent_profile_incomplete_for_submission), false)&& !WelleLorApplication.isInsuranceFlavor()) {
            showRequiredMarkers(2);
        }
        initPasswordViews();
    }

    /**
     * Consumer registrations hide the submit item. Otherwise the item stays visible, except for a
     * patient being edited whose permission equals PermissionDatabase.successCode (the same case
     * fillForm locks) or a screen showing only the insurance card.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (WelleLorApplication.isConsumerFlavor()
                && (formMode == FormMode.newAccount || formMode == FormMode.socialAccount)) {
            menu.findItem(R.id.submitButton).setVisible(false);
            return true;
        }

        if ((formMode != FormMode.updatePatient || patient.getPermission() != PermissionDatabase.successCode)
                && !getIntent().getBooleanExtra(getString(R.string.insurance_card_info_only), false)) {
            return true;
        }

        menu.findItem(R.id.submitButton).setVisible(false);
        return true;
    }

    /**
     * The store is closed only for non-patient roles.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (LoginActivity.getUserRole() != UserProfile.UserRole.PATIENT) {
            patientStore.close();
        }
    }

    /**
     * Trims the fields and validates; nothing is sent when validation finds errors. Prescription
     * registrations without complete prescription data first open EPrescriptionActivity with the
     * address fields, returning through REQUEST_E_PRESCRIPTION. Insurance registrations first show
     * the disclaimer, which continues in startPreferenceConfirm. Every other case goes straight to
     * submitPatient.
     */
    @Override
    public void submit() {
        hideKeyboardAndTrimFields();
        if (!validateForm()) {
            if (WelleLorApplication.isPrescriptionFlavor()) {
                boolean hasPrescriptionData = drugAllergies != null && currentMedications != null &&
                        (!usingUnitedStates || selectedPharmacy != null);
                // New accounts enter the prescription data before the registration is sent
                if (formMode == FormMode.newAccount || formMode == FormMode.socialAccount){

                    if(!hasPrescriptionData) {
                        buildPatientFromForm();
                        Intent intent = new Intent(this, EPrescriptionActivity.class);
                        intent.putExtra("NewPatientRegistration", true);
                        intent.putExtra("city", cityEdit.getText().toString());
                        intent.putExtra("postalCode", postalCodeEdit.getText().toString());
                        intent.putExtra("address", addressEdit.getText().toString());
                        intent.putExtra("province", provinceSpinner.getSelectedItem().toString());
                        intent.putExtra("country", countryName);
                        intent.putExtra("fromUnitedStates",usingUnitedStates);

                        startActivityForResult(intent, REQUEST_E_PRESCRIPTION);
                    } else{
                        submitPatient();
                    }

                } else {
                    submitPatient();
                }
            } else {
                if (WelleLorApplication.isInsuranceFlavor() && (formMode == FormMode.newAccount
                        || formMode == FormMode.socialAccount)) {
                    buildClickDialog(
                            getString(R.string.message_register_disclaimer),
                            getString(R.string.title_register_disclaimer),
                            this::startPreferenceConfirm);
                    return;
                }
                submitPatient();
            }
        }
    }

    /**
     * Keeps the new photo path so submitPatient can send it with the next submit, and uploads it
     * at once without finishing the screen. This task gets no card images.
     */
    @Override
    void uploadProfilePhoto(String path) {
        photoPath = path;
        if (path != null) {
            HttpRequest.executeTask(this, new SubmitPatientTask(this, patient, formMode, photoPath,  false));
        }
    }

    /* UI Data Handling */

    @Override
    public void fillForm(UserProfile user) {
        // Loads a patient into the health fields after the parent fills the shared ones; user must
        // be a Patient.
        super.fillForm(user);

        Patient loadedPatient = (Patient) user;

        // The literal text "null" counts as no health number.
        if(loadedPatient.getHealthNo()!=null && !loadedPatient.getHealthNo().equals("null")){
            healthIdField.setText(loadedPatient.getHealthNo());
        }

        // Stored values are one below the spinner position because of the empty first entry. A
        // stored -1 selects position 0 and leaves the optional hint visible.
        int ethnicity = loadedPatient.getEthnicity()+1;
        if(ethnicity > 0 && optionalEthnicityPlaceholder != null){
            optionalEthnicityPlaceholder.setVisibility(View.GONE);
        }
        ethnicitySpinner.setSelection(ethnicity);

        // A stored other text re-applies the tick and the text on the same position.
        if(!StringUtils.isBlank(loadedPatient.getEthnicityOther())){
            onOtherEntered(ethnicity, loadedPatient.getEthnicityOther());
        }

        // set the skin type selection
        skinTypeSpinner.setSelection(loadedPatient.getSkinType() + 1);

        setToggleSelection(loadedPatient.getCancerHistory(), cancerHistoryNoButton, cancerHistoryYesButton);
        setToggleSelection(loadedPatient.getFamilyCancerHistory(), familyCancerHistoryNoButton, familyCancerHistoryYesButton);
        setToggleSelection(loadedPatient.getNonMelanomaCancerHistory(), nmhNoButton, nmhYesButton);

        showSignature(consentView, loadedPatient.getConsentSignature());

        if (formMode == FormMode.updatePatient && loadedPatient.getPermission() == PermissionDatabase.successCode) {
            // disable the form for this permission
            setViewTreeEnabled(findViewById(R.id.layout), false);
        }

        updateInvitationStatus();

        // check active users
        if(emailField.getVisibility() == View.VISIBLE
                && (loadedPatient.isUserActive() || loadedPatient.isInvited())){
            // show the email as plain text for invited and active users
            emailField.setVisibility(View.GONE);
            emailField = findViewById(R.id.emailTextField);
            emailField.setText(user.getEmailAddress());
            emailField.setVisibility(View.VISIBLE);
        }

        refreshCardViews();

        // reset the health no hint based on Patient country information instead of user country
        // since a doctor can have patients in other countries.
        String country = loadedPatient.getCountry();
        if((country==null || country.equals("null") || country.isEmpty()) && LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            Doctor doctorUser = (Doctor) SessionState.getUser(this);
            if(doctorUser!=null && doctorUser.getCountry()!=null && !doctorUser.getCountry().isEmpty()) {
                country = doctorUser.getCountry();
            }
        }
        setHealthNoHint(country);

    }

    /*Executes when a history, add patient preference or gender button is clicked*/
    @Override
    public void toggle(View view) {
        // Each history button selects itself, clears its partner and clears its question's error.
        // The preference buttons also store 0 (full name) or 1 (health id) and redraw the required
        // markers. Any focused field is trimmed and unfocused first. Gender buttons go through the
        // mole warning.
        int id = view.getId();
        View currentFocus = getCurrentFocus();

        if (currentFocus != null) {
            hideKeyboardAndTrimFields();
            currentFocus.clearFocus();
        }

        if (id == R.id.chNoButton) {
            updateToggleState(cancerHistoryNoButton, cancerHistoryYesButton);
            chText.setError(null);
        } else if (id == R.id.chYesButton) {
            updateToggleState(cancerHistoryYesButton, cancerHistoryNoButton);
            chText.setError(null);
        } else if (id == R.id.fchNoButton) {
            updateToggleState(familyCancerHistoryNoButton, familyCancerHistoryYesButton);
            fchText.setError(null);
        } else if (id == R.id.fchYesButton) {
            updateToggleState(familyCancerHistoryYesButton, familyCancerHistoryNoButton);
            fchText.setError(null);
        } else if (id == R.id.nmhNoButton) {
            updateToggleState(nmhNoButton, nmhYesButton);
            nmhText.setError(null);
        } else if (id == R.id.nmhYesButton) {
            updateToggleState(nmhYesButton, nmhNoButton);
            nmhText.setError(null);
        } else if (id == R.id.fullNameButton) {
            updateToggleState(fullNameSelected, healthNoSelected);
            sharedPreferences.edit().putInt(getString(R.string.key_add_patient_preference), 0).apply();
            showRequiredMarkers(0);
        } else if (id == R.id.healthIdButton) {
            updateToggleState(healthNoSelected, fullNameSelected);
            sharedPreferences.edit().putInt(getString(R.string.key_add_patient_preference), 1).apply();
            showRequiredMarkers(1);
        }

        if(id == R.id.fButton ||  id == R.id.mButton ||  id == R.id.gender_other_button){
            onGenderButtonClick(view);
        }


    }

    /**
     * After the parent refresh, hides the personal fields and every card from UxCamTracker
     * recordings. It returns at once when tracking is disabled.
     */
    @Override
    protected void onRefreshData() {
        if (UxCamTracker.isTrackingDisabled(this)) return;
        super.onRefreshData();

        UxCamTracker.occludeSensitiveView(this, firstNameEdit);
        UxCamTracker.occludeSensitiveView(this, lastNameEdit);
        UxCamTracker.occludeSensitiveView(this, addressEdit);
        UxCamTracker.occludeSensitiveView(this, secondaryAddressEdit);
        UxCamTracker.occludeSensitiveView(this, cityEdit);
        UxCamTracker.occludeSensitiveView(this, provinceSpinner);
        UxCamTracker.occludeSensitiveView(this, postalCodeEdit);
        UxCamTracker.occludeSensitiveView(this, workPhoneEdit);
        UxCamTracker.occludeSensitiveView(this, personalPhoneEdit);
        UxCamTracker.occludeSensitiveView(this, emailField);
        UxCamTracker.occludeSensitiveView(this, dateOfBirthView);
        UxCamTracker.occludeSensitiveView(this, femaleButton);
        UxCamTracker.occludeSensitiveView(this, maleButton);
        UxCamTracker.occludeSensitiveView(this, otherGenderButton);
        UxCamTracker.occludeSensitiveView(this, profilePictureView);

        if (cardViews != null) {
            for (View card : cardViews) {
                UxCamTracker.occludeSensitiveView(this, card);
            }
        }
    }

    /**
     * A submitted consent form ends registration; a submitted intake form is passed back to the
     * open fragment as a success.
     */
    @Override
    public void onResponse(BaseQuestionFragment.FormType formType) {
        if (formType == BaseQuestionFragment.FormType.ConsentForm) {
            finishRegistration();
        } else if (formType == BaseQuestionFragment.FormType.IntakeForm) {
            if (questionnaireFormFragment != null) {
                questionnaireFormFragment.handleSubmitResult(true);
            }
        }
    }

    /**
     * Also trims the health id field and hides the keyboard from its window.
     */
    @Override
    protected void hideKeyboardAndTrimFields() {
        super.hideKeyboardAndTrimFields();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        for (EditText editText : new EditText[]{healthIdField}) {
            // strip the whitespace, then hide the keyboard
            editText.setText(editText.getText().toString().trim());
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Hook checked in doInBackground after the duplicate check; returning false stops the task
     * before anything is sent.
     */
    protected boolean isSubmitAllowed() {
        return true;
    }

    /**
     * Submits one patient in the background. onPreExecute claims isLoading, cancelling itself if
     * another task holds it, shows progress and sets checkOnly. doInBackground checks duplicates,
     * posts the JSON with any file and card images, and queues it when no answer is needed.
     * onPostExecute stores the result locally and navigates by mode. As an inner class, it reads
     * and writes the activity's fields directly.
     */
    public class SubmitPatientTask extends AsyncTask<Void, Void, Boolean> implements
            Serializable {
        private String serverUrl;
        private String info;
        private String responseMessage;
        /**
         * True when the server must answer now: registrations, or a new or changed email. A
         * missing response then counts as a failure instead of a queued upload.
         */
        private boolean checkOnly;
        private String username;
        private Activity activity;
        private Patient patient;
        private FormMode mode;
        private String path;
        /**
         * Whether a successful edit closes the screen.
         */
        private boolean finishOnSuccess;
        /**
         * Set when resubmitting after sign-in from the email-taken dialog. The JSON is then merged
         * with the server's patient data and the consumer login step is skipped.
         */
        private boolean testRegister;
        private String[][] cardImages;
        /**
         * Guest registration: on success the payment card is submitted, and on failure the social
         * sessions are signed out.
         */
        private boolean guestMode;

        /**
         * Four constructors. This one sends no card images, the first three leave testRegister
         * false, and the first two also leave guestMode false.
         */
        public SubmitPatientTask(Activity activity, Patient patient, FormMode mode, String path, boolean finishOnSuccess) {
            this.activity = activity;
            this.patient = patient;
            this.mode = mode;
            this.path = path;
            this.finishOnSuccess = finishOnSuccess;
            this.testRegister = false;
        }

        public SubmitPatientTask(Activity activity, Patient patient, FormMode mode, String path, String[][] cardImages, boolean finishOnSuccess) {
            this.activity = activity;
            this.patient = patient;
            this.mode = mode;
            this.path = path;
            this.cardImages = cardImages;
            this.finishOnSuccess = finishOnSuccess;
            this.testRegister = false;
        }

        public SubmitPatientTask(Activity activity, Patient patient, FormMode mode, String path, String[][] cardImages, boolean finishOnSuccess, boolean guestMode) {
            this.activity = activity;
            this.patient = patient;
            this.mode = mode;
            this.path = path;
            this.cardImages = cardImages;
            this.finishOnSuccess = finishOnSuccess;
            this.guestMode = guestMode;
            this.testRegister = false;
        }

        public SubmitPatientTask(Activity activity, Patient patient, FormMode mode, String path, String[][] cardImages, boolean finishOnSuccess, boolean guestMode, boolean testRegister) {
            this.activity = activity;
            this.patient = patient;
            this.mode = mode;
            this.path = path;
            this.cardImages = cardImages;
            this.finishOnSuccess = finishOnSuccess;
            this.guestMode = guestMode;
            this.testRegister = testRegister;
        }

        /**
         * Parses the raw response and applies checkSuccess; a null or unparsable response counts
         * as failure.
         */
        private boolean isResponseSuccess(String response) {
            boolean result = false;
            if (response != null) {
                try {
                    if (checkSuccess(new JSONObject(response))) {
                        result = true;
                    }
                } catch (JSONException ex) {
                    AppLogger.logException(activity, ex, this.getClass(),
                            "caught JSONException at checkSuccess: " + ex.getMessage(),
                            this.username, AppLogger.ActionType.none, "", "");
                }
            }
            return result;
        }

        /**
         * Success means response.result equals the success string. The response's message is kept
         * in responseMessage for onPostExecute. A null object or missing keys count as failure.
         */
        private boolean checkSuccess(JSONObject jsonObject) {
            try {
                if (jsonObject == null) {
                    AppLogger.logOutcome(activity, "checkSuccess, jsonResult is null", this.username,
                            AppLogger.ActionType.none, SyncedRecord.EntityType.PATIENT, AppLogger.Severity.warning);
                    return false;
                }

                JSONObject response = jsonObject.getJSONObject(activity.getString(R.string.response));
                responseMessage = response.optString(activity.getString(R.string.message));
                //return result
                return response.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));

            } catch (JSONException ex) {
                AppLogger.logException(activity, ex, this.getClass(),
                        "caught JSONException at checkSuccess: " + ex.getMessage(),
                        this.username, AppLogger.ActionType.none, "", "");
                return false;
            }
        }


        //query the full patient information
        private String getFullPatientData(String content) {

            // Looks up the patient on the server by email and merges the server's ssid into
            // content, dropping the uuid. It returns null when the lookup fails or the JSON cannot
            // be parsed.
            try{
                String urlString = WelleLorApplication.baseUrl + activity.getString(R.string.url_get_patient);

                final JSONObject jsonPatient = new JSONObject();
                jsonPatient.accumulate(activity.getString(R.string.username), this.patient.email);
                String res = HttpRequest.postRequest(activity, urlString, jsonPatient.toString(), null);

                if(res!=null){
                    JSONObject jsonResponse = new JSONObject(res);
                    if(checkSuccess(jsonResponse) ){
                        JSONObject jsonObject = jsonResponse.getJSONObject(activity.getString(R.string.object));

                        JSONObject originalContent = new JSONObject(content);
                        originalContent.put(activity.getString(R.string.ssid), jsonObject.get(activity.getString(R.string.ssid)));
                        originalContent.put(activity.getString(R.string.user_id), jsonObject.get(activity.getString(R.string.ssid)));
                        originalContent.remove(activity.getString(R.string.uuid));
                        return originalContent.toString();
                    }
                }


            }catch (JSONException ignored){
            }
            return null;
        }

        /**
         * Opens LoginActivity for the taken email, marked guest or normal, and waits under
         * REQUEST_SIGN_IN, where a success resubmits with testRegister.
         */
        private void onSignInChosen(DialogInterface dialog, int which) {
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            loginIntent.putExtra(getString(R.string.login_from_register), guestMode ? LoginMode.GUEST : LoginMode.NORMAL);
            loginIntent.putExtra(getString(R.string.username), username);
            loginIntent.putExtra(getString(R.string.intent_new_session), false);

            startActivityForResult(loginIntent, REQUEST_SIGN_IN);
            dialog.dismiss();
        }

        /**
         * Closes the dialog and focuses the email field so another address can be entered.
         */
        private void onEmailFocusChosen(DialogInterface dialog, int which) {
            EditText editText = activity.findViewById(R.id.emailField);
            editText.requestFocus();
            dialog.dismiss();
        }

        private void onEmailDialogShown(DialogInterface dialogInterface) {
            // remove the header divider of the dialog we build here
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = ((AlertDialog) dialogInterface).findViewById(dividerId);

            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }

        /**
         * Logs in right after a consumer registration with the patient's email, getNewPassword()
         * and role value 1. The result is checkSuccess applied to the login response.
         */
        private boolean performSynchronizedLogin(Patient patient){

            // Try to log the user in here with the new password
            String loginUrl = WelleLorApplication.baseUrl + getString(R.string.url_login);

            try{
                JSONObject params = new JSONObject();
                params.accumulate(getString(R.string.username), patient.email);
                params.accumulate(getString(R.string.password), getNewPassword());
                params.accumulate(getString(R.string.role), 1);

                String info = params.toString();
                return checkSuccess(HttpRequest.requestLogin(activity, loginUrl, info));

            } catch (JSONException ex) {
               AppLogger.logException(activity,ex,this.getClass(),"caught JSONException at synchronizedLogin: "
                            + ex.getMessage(), patient.email, AppLogger.ActionType.login, "", loginUrl);
               return false;
            }

        }

        /**
         * Builds the request body: the patient fields and demographics, the invite flag for
         * patients with an email, delete keys for removed cards, and a non-blank group code.
         * Prescription builds add allergies, medications and the pharmacy, sent as an object for a
         * new choice or as the stored string otherwise. A JSON error is printed and the partly
         * built object is still returned.
         */
        public String buildRequestJson() {
            JSONObject jsonPatient = new JSONObject();
            try {
                populateJson(jsonPatient, patient);
                StringUtils.putDemographics(activity, jsonPatient, patient);

                if((mode == FormMode.newPatient || mode == FormMode.updatePatient)
                        && patient.getEmailAddress() != null){
                    jsonPatient.accumulate(
                            activity.getString(R.string.send_invitation_email),
                            String.valueOf(patient.getSendInvitationEmail()));
                }

                //Delete the cards if needed
                if(insuranceCardDeleted){
                    jsonPatient.accumulate(getString(R.string.deleteInsuranceCard), Boolean.TRUE);
                }
                if(secondaryCardDeleted){
                    jsonPatient.accumulate(getString(R.string.deleteSecondaryCard), Boolean.TRUE);
                }
                if(governmentCardDeleted){
                    jsonPatient.accumulate(getString(R.string.deleteGovernmentCard), Boolean.TRUE);
                }

                TextView groupCodeView = findViewById(R.id.group_code_entry);
                if(groupCodeView != null){
                    String groupCode = groupCodeView.getText().toString();
                    if (!StringUtils.isBlank(groupCode)) {
                        jsonPatient.accumulate(getString(R.string.group_benefit_id), groupCode);
                    }
                }

                if(!WelleLorApplication.isPrescriptionFlavor()){
                    return jsonPatient.toString();
                }

                StringUtils.putAllergiesAndMedications(activity, jsonPatient, patient, drugAllergies, currentMedications);
                if (selectedPharmacy != null) {
                    JSONObject pharmacyObject = new JSONObject();
                    // The search screens store the pharmacy in shifted PlaceAddress slots: street
                    // holds the id, line1 the phone, line2 the store name, city the address, state
                    // the city and country the state.
                    pharmacyObject.put(getString(R.string.address1), selectedPharmacy.getCity());
                    pharmacyObject.put(getString(R.string.city_name), selectedPharmacy.getState());
                    pharmacyObject.put(getString(R.string.pharmacy_latitude), selectedPharmacy.getLatitude());
                    pharmacyObject.put(getString(R.string.pharmacy_longitude), selectedPharmacy.getLongitude());
                    pharmacyObject.put(getString(R.string.pharmacyID), selectedPharmacy.getStreet());
                    pharmacyObject.put(getString(R.string.pharmacyPrimaryPhone), selectedPharmacy.getLine1());
                    pharmacyObject.put(getString(R.string.state_name), selectedPharmacy.getCountry());
                    pharmacyObject.put(getString(R.string.store_name), selectedPharmacy.getLine2());
                    pharmacyObject.put(getString(R.string.zip_code), selectedPharmacy.getZipCode());

                    jsonPatient.accumulate(activity.getString(R.string.pharmacy), pharmacyObject);
                } else if(!StringUtils.isBlank(patient.getPharmacyString())){
                    jsonPatient.accumulate(activity.getString(R.string.pharmacy), patient.getPharmacyString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonPatient.toString();
        }

        /**
         * Runs on a worker thread. When a duplicate is found it returns false with checkOnly
         * cleared, so onPostExecute adds no second error while the duplicate dialog is up.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // check for duplicate health IDs
            if(checkDuplicates && checkDuplicatePatient()) {
                checkOnly = false;
                return false;
            }
            if(!isSubmitAllowed()) return false;

            patient.setLastModified(DateFormatter.isoTimestamp(0));
            boolean result = false;
            this.info = buildRequestJson();

            // update the patient to the server
            serverUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_patient);

            AppLogger.logWithDetails(activity, "Updating Patient information on server", AppLogger.ActionType.update,
                    SyncedRecord.EntityType.PATIENT, patient.getSsid(), patient.getUuid(),
                    "none", AppLogger.Severity.information, info);

            if(this.testRegister){
                this.info = getFullPatientData(this.info);
            }

            String response = HttpRequest.postMultipartFlagged(
                    activity,
                    serverUrl, this.info, this.path, this.cardImages, this.mode == FormMode.socialAccount);

            //check and do the login here
            if (WelleLorApplication.isConsumerFlavor() && mode == FormMode.newAccount && !testRegister) {
                // Consumer password registrations must succeed and then log in within this same
                // background call; either failure ends the task with false.
                if (!isResponseSuccess(response)) return false;
                showProgress(activity.getString(R.string.logging_in));
                if (!performSynchronizedLogin(patient)) return false;
            }

            // response will be null for queued posts
            if (response != null || checkOnly) {
                // A successful reply gives a new patient, or one without an ssid, its server ssid.
                // A username under object replaces the patient's email. A parsing error keeps the
                // result read so far.
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject responseObject = jsonObject.getJSONObject(activity.getString(R.string.response));
                        responseMessage = responseObject.getString(activity.getString(R.string.message));
                        result = responseObject.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success));
                        // get patient ssid when it is new
                        if (result && (mode == FormMode.newPatient || patient.getSsid() == 0)) {
                            patient.setSsid(responseObject.getInt(activity.getString(R.string.ssid)));
                        }

                        // find the username returned from the response
                        if(jsonObject.has(activity.getString(R.string.object)) &&
                                jsonObject.getJSONObject(activity.getString(R.string.object)).has(activity.getString(R.string.username))){
                            patient.setEmail(jsonObject.getJSONObject(activity.getString(R.string.object))
                                    .getString(activity.getString(R.string.username)));
                        }

                    } catch (JSONException ignored) {
                    }
                }
            } else {
                // Without checkOnly, a missing response is stored as an UploadRequest in the
                // unsynced queue. A new patient takes the request's id as its ssid, and the task
                // reports success.
                UploadRequest syncObject = new UploadRequest(serverUrl, info, path, cardImages, SyncedRecord.EntityType.PATIENT);

                if (mode == FormMode.newPatient)
                    patient.setSsid(syncObject.getId());

                SyncDatabaseHandler.getInstance(activity).addToNotSynced(syncObject);
                result = true;
            }

            return result;

        }

        /**
         * Clears the pending photo or signature this task carried, found by marker text in the
         * path, so the next submitPatient does not send it again.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (path != null && path.contains(getString(R.string.profile_picture))) {
                photoPath = null;
            } else if (path != null && path.contains(getString(R.string.consent_signature))) {
                consentSignature = null;
            }

            // clear the path so that it updates correctly
            path = null;

            setProgress(false, "");

            // On success, tracking and marketing events run first. Consumer registrations and
            // guest flows then fetch the new user with GroupSyncTask and stop in that branch.
            // Other modes save the patient locally and navigate.
            if (result) {
                String consentStatus = termsCheckBox != null ? String.valueOf(termsCheckBox.isChecked()) : null;
                MarketingEvents.syncDorderiaLeadWithConsent(activity, patient, policyState, consentStatus);
                if (mode == FormMode.newAccount) {
                    SpotNavigator.trackRegistered("Password");
                    MarketingEvents.reportRegistrationComplete(activity);
                }

                if (WelleLorApplication.isConsumerFlavor() &&
                        (mode == FormMode.socialAccount || mode == FormMode.newAccount || guestMode)) {
                    if (guestMode) {
                        if (this.activity instanceof PatientInformationActivity) {
                            ((PatientInformationActivity) this.activity).dismissPaymentProgress();
                        }
                    }
                    final JSONObject jsonPatient = new JSONObject();
                    try {
                        jsonPatient.accumulate(getString(R.string.username), patient.email);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Fetch the registered user
                    HttpRequest.executeTask(activity, new GroupSyncTask(activity, username, jsonPatient, guestMode, true));

                    // Guest flows end after the fetch. Registrations become the session user and
                    // patient, and a social registration also opens login or location.
                    if ((mode != FormMode.socialAccount && mode != FormMode.newAccount) || guestMode) {
                        isLoading = false;
                        invalidateOptionsMenu();
                        return;
                    }

                    SessionState.setUser(activity, patient);
                    SessionState.setPatient(activity, patient);
                    if (mode == FormMode.socialAccount) {
                        openLoginOrLocation();
                    }
                    isLoading = false;
                    invalidateOptionsMenu();
                    return;
                }

                // Edits and new patients use the activity's store; otherwise a store is created
                // when missing.
                if (activity instanceof PatientInformationActivity && mode != FormMode.newAccount) {
                    patientStore = ((PatientInformationActivity) activity).getPatientStore();
                } else if (patientStore == null) {
                    patientStore = new PatientDatabaseHandler(activity);
                }

                // Edits and new patients keep the new photo and signature bytes, mark a sent
                // invitation and upsert the patient, inserting for newPatient. A new account
                // stores the patient with any non-null card images.
                if (mode != FormMode.newAccount) {
                    if (photoBytes != null) {
                        patient.setProfilePicture(photoBytes);
                    }
                    if (consentSignatureBytes != null) {
                        patient.setConsentSignature(consentSignatureBytes);
                    }
                    if(patient.getSendInvitationEmail() == 1){
                        patient.setInvited(true);
                    }
                    patientStore.upsertPatient(patient, mode == FormMode.newPatient);
                    if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR){
                        patient.setAccountId(ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity)));
                    }
                    PermissionDatabase.getInstance(activity).addPermission(patient, SyncedRecord.EntityType.PATIENT);
                    if (mode == FormMode.newPatient) {
                        SpotNavigator.trackPatientAdded();
                    }

                } else {//save card images
                    if (images != null) {
                        if (images[0] != null) {
                            patient.setInsuranceCard(images[0]);
                        }
                        if (images[1] != null) {
                            patient.setSecondaryCard(images[1]);
                        }
                        if (images[2] != null) {
                            patient.setGovernmentPhotoId(images[2]);
                        }

                        patientStore.addPatient(patient);
                    }
                }

                if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR){
                    patient.setAccountId(ClinicSelectionDialog.getSelectedClinicId(activity, SessionState.getUserId(activity)));
                }
                PermissionDatabase.getInstance(activity).addPermission(patient, SyncedRecord.EntityType.PATIENT);

                if (!(activity instanceof PatientInformationActivity)) {
                    patientStore.close();
                }

                Intent dataIntent = null;
                // Account edits become the session user; an insurance edit that finishes opens the
                // dashboard in a new task, while an incomplete-profile edit returns RESULT_OK.
                // Patient edits close when finishOnSuccess is set. A new patient becomes the
                // session patient and sees the consent form. A new account goes to login with the
                // email, and a consumer social account goes to the dashboard.
                switch (mode) {
                    case updateAccount:
                        SessionState.setUser(activity, patient);
                        SessionState.setPatient(activity, patient);
                        boolean isProfileIncompleteForSubmission = getIntent().getBooleanExtra(activity.getString(R.string.intent_profile_incomplete_for_submission),false);
                        if(WelleLorApplication.isInsuranceFlavor() && !isProfileIncompleteForSubmission && finishOnSuccess){
                            MarketingEvents.reportPatientDetails(activity);
                            dataIntent = new Intent(activity, PatientDashboardActivity.class);
                            dataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }else if(isProfileIncompleteForSubmission){
                            setResult(RESULT_OK);
                        }
                        if (finishOnSuccess) {
                            activity.finish();
                        }
                        break;
                    case updatePatient:
                        if (finishOnSuccess) {
                            activity.finish();
                        }
                        break;
                    case newPatient:
                        SessionState.setPatient(activity, patient);
                        showConsentFragment();
                        break;
                    case newAccount:
                        dataIntent = new Intent(activity, LoginActivity.class);
                        dataIntent.putExtra(activity.getString(R.string.intent_new_patient), patient.getEmailAddress());
                        break;
                    case socialAccount:
                        if (WelleLorApplication.isConsumerFlavor()) {
                            SessionState.setUser(activity, patient);
                            SessionState.setPatient(activity, patient);
                            dataIntent = new Intent(activity, PatientDashboardActivity.class);
                        }
                        break;
                    default:
                        break;
                }
                if(dataIntent != null){
                    activity.startActivity(dataIntent);
                    activity.finish();
                }

            } else {
                // On failure, guest registrations sign out of Google and Facebook. A server
                // message goes to errorListener, then to the email-taken dialog in the consumer
                // flavor, or to the email field when there is no listener. With no message and
                // checkOnly, a registration error is logged and shown, and a new account's saved
                // username is removed.
                if (activity instanceof PatientInformationActivity) {
                    if(guestMode){
                        // sign out of the social accounts when the guest registration fails
                        GoogleLoginFragment.signOutGoogle(activity);
                        FacebookLoginFragment.logoutFacebook(activity, true);
                        SpotNavigator.trackLoggedOut();
                    }
                    if (responseMessage != null) {
                        if(errorListener != null){
                            errorListener.onUploadError(responseMessage);
                        }

                        if (WelleLorApplication.isConsumerFlavor() && responseMessage.equals(getString(R.string.email_taken_error))) {
                            showEmailTakenDialog();
                        }else if (errorListener == null) {
                            //focus to the email field, broadcast the message there
                            EditText editText = activity.findViewById(R.id.emailField);
                            showFieldError(editText, responseMessage);
                        }
                    }else if (checkOnly) {
                        responseMessage = getString(R.string.error_user_registration);
                        AppLogger.logWithDetails(activity,
                                responseMessage, AppLogger.ActionType.create, SyncedRecord.EntityType.PATIENT,
                                -1, "", "failure", AppLogger.Severity.error, info);

                        buildErrorDialog(responseMessage);
                        if (mode == FormMode.newAccount) {
                            // remove the saved username
                            SharedPreferences shared = activity.getSharedPreferences(
                                    activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                            shared.edit().remove(activity.getString(R.string.username)).apply();
                        }
                    }
                }
            }

            // Releases isLoading and rebuilds the menu on the paths that reach the end; the
            // earlier returns do the same themselves.
            isLoading = false;
            invalidateOptionsMenu();
        }

        /**
         * Offers to sign in with the taken email or to enter a different one.
         */
        public void showEmailTakenDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
            builder.setMessage(R.string.email_taken_error);

            builder.setPositiveButton(R.string.action_sign_in_short, this::onSignInChosen);
            builder.setNegativeButton(R.string.use_different_email, this::onEmailFocusChosen);

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            dialog.setOnShowListener(this::onEmailDialogShown);
            dialog.show();
        }

        /**
         * Only one task runs at a time: if isLoading is already set, this task cancels itself
         * before doing anything. The progress text depends on the mode and on finishOnSuccess.
         */
        @Override
        protected void onPreExecute() {
            if (isLoading) {
                cancel(true);
                return;
            }
            isLoading = true;

            if ((mode != FormMode.newAccount && mode != FormMode.socialAccount) || testRegister) {
                if (finishOnSuccess) {
                    showProgress(activity.getString(R.string.updating_profile));
                } else {
                    showProgress("");
                }
            } else {
                showProgress(activity.getString(R.string.registering_new_account));
            }

            // Social registrations take the username from the email extra and other modes from the
            // patient. onSignInChosen and the fetch after success reuse it.
            username = mode == FormMode.socialAccount ?
                    getIntent().getStringExtra(activity.getString(R.string.email))
                    : patient.getEmailAddress();

            // registrations and changed emails are checked
            checkOnly = mode == FormMode.newAccount || mode == FormMode.socialAccount
                    || (mode == FormMode.newPatient && !emailField.getText().toString().isEmpty())
                    || (mode == FormMode.updatePatient && !emailField.getText().toString().isEmpty()
                    && !emailField.getText().toString().equals(user.getEmailAddress()))
                    || (mode == FormMode.updateAccount && !emailField.getText().toString().isEmpty()
                    && !emailField.getText().toString().equals(user.getEmailAddress()));
        }
    }
}
