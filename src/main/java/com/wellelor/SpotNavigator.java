/*
 * Records app analytics in Mixpanel through static methods that share one MixpanelAPI field.
 * initMixpanel chooses the project by build and role and registers a Device super property. Every
 * other method builds an optional JSONObject of properties from the key and value constants and
 * hands it, with an event-name constant, to mixpanel.track. Many single-property events go through
 * trackWithProperty, and image events through trackImageAdded or trackImageQuality. Three private
 * mappers turn integer codes for diagnosis, image and spot types into readable strings before
 * sending. trackAuthenticated and trackLoggedIn identify the user by email before tracking, so the
 * events and the people profile share that id.
 */
package com.wellelor;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static wrapper around one Mixpanel instance. initMixpanel must run before any other method,
 * because mixpanel stays null until then.
 */
public class SpotNavigator {

    // Mixpanel events
    private static final String EVENT_AUTHENTICATED = "Authenticated";

    /**
     * Event names are sent verbatim, including case, so changing any of these values starts a
     * different event in the reports instead of continuing the old one.
     */
    private static final String EVENT_LOGGED_IN = "Logged In";

    private static final String EVENT_LOGGED_OUT = "Logged out";

    private static final String EVENT_LOGIN_FAILED = "Login Failed";

    private static final String EVENT_REGISTERED = "Registered";

    private static final String EVENT_SOCIAL_AUTH_SELECTED = "Social Auth Selected";

    private static final String EVENT_APP_EXITED = "App Exited";

    private static final String EVENT_DIAGNOSIS_VIEWED = "Diagnosis Viewed";

    private static final String EVENT_DIAGNOSIS_ADDED = "Diagnosis Added";

    private static final String EVENT_IMAGE_ADDED_FROM_GALLERY = "Image Added From Gallery";

    private static final String EVENT_IMAGE_QUALITY_CHECKED = "Image Quality Checked";

    private static final String EVENT_IMAGE_QUALITY_CONFIRMED = "Image Quality Confirmed";

    private static final String EVENT_IMAGE_RETAKE_SELECTED = "Image Retake Selected";

    private static final String EVENT_IMAGE_ANNOTATED = "Image Annotated";

    private static final String EVENT_IMAGE_DELETED = "Image Deleted";

    private static final String EVENT_PATIENT_VIEWED = "Patient Viewed";

    private static final String EVENT_PATIENT_ADDED = "Patient Added";

    private static final String EVENT_SPOT_VIEWED = "Spot Viewed";

    private static final String EVENT_SPOT_ADDED = "Spot Added";

    private static final String EVENT_TBP_IMAGE_VIEWED = "TBP Image Viewed";

    private static final String EVENT_TBP_IMAGE_ADDED = "TBP Image Added";

    /**
     * The event sent is "Smart Snap" itself; trackSmartSnap is the method that sends it.
     */
    private static final String EVENT_SMART_SNAP_USED = "Smart Snap";

    private static final String EVENT_SMART_SNAP_ASSIGNED = "Smart Snap Assigned";

    private static final String EVENT_SMART_SNAP_INTRO_SEEN = "Smart Snap Intro Seen";

    private static final String EVENT_SMART_SNAP_INTRO_SNOOZED = "Smart Snap Intro Snoozed";

    private static final String EVENT_SMART_SNAP_INTRO_DISMISSED = "Smart Snap Intro Dismissed";

    private static final String EVENT_CLINIC_SELECTED = "Clinic Selected";

    private static final String EVENT_CLINIC_SWITCHED = "Clinic Switched";

    private static final String EVENT_HOME_TAB_SELECTED = "Home Tab Selected";

    private static final String EVENT_RECORDS_TAB_SELECTED = "Records Tab Selected";

    private static final String EVENT_NOTIFICATIONS_TAB_SELECTED = "Notifications Tab Selected";

    private static final String EVENT_ACCOUNT_TAB_SELECTED = "Account Tab Selected";

    private static final String EVENT_PROFILE_ROW_TAPPED = "Profile Row Tapped";

    private static final String EVENT_ERX_ROW_TAPPED = "eRx Row Tapped";

    private static final String EVENT_SETTINGS_ROW_TAPPED = "Settings Row Tapped";

    private static final String EVENT_CREDIT_CARD_ROW_TAPPED = "Credit Card Row Tapped";

    private static final String EVENT_MEDICAL_INSURANCE_ROW_TAPPED = "Medical Insurance Row Tapped";

    private static final String EVENT_APPOINTMENTS_ROW_TAPPED = "Appointments Row Tapped";

    /**
     * The event name sent is "Book Appointment Button Tapped", with the word Button that the
     * constant name leaves out.
     */
    private static final String EVENT_BOOK_APPOINTMENT_TAPPED = "Book Appointment Button Tapped";

    private static final String EVENT_INSURANCE_CARD_ADDED = "Insurance Card Added";

    private static final String EVENT_CREDIT_CARD_ADDED = "Credit Card Added";

    private static final String EVENT_TELEDERM_PROVIDER_SELECTED = "TeleDerm Provider Selected";

    private static final String EVENT_TELEDERM_CASE_SUBMITTED = "TeleDerm Case Submitted";

    private static final String EVENT_TELEDERM_RESULT_SEEN = "TeleDerm Result Seen";

    private static final String EVENT_SUBMISSION_CANCELLED = "Submission Cancelled";

    /**
     * Shared by trackTeleconsultFromPatient and trackTeleconsultFromSpot; the Source property,
     * Patient or Spot, tells the two apart.
     */
    private static final String EVENT_TELECONSULT_STARTED = "Teleconsult Started";

    private static final String EVENT_SKIN_CONDITION_SELECTED = "Skin Condition Selected";

    private static final String EVENT_CONSENT_FORM_COMPLETED = "Consent Form Completed";

    private static final String EVENT_INTAKE_FORM_COMPLETED = "Intake Form Completed";

    private static final String EVENT_SPOT_QUESTIONNAIRE_COMPLETED = "Spot Questionnaire Completed";

    // Mixpanel Super properties keys
    private static final String PROPERTY_DEVICE = "Device";

    // Mixpanel Super properties values
    private static final String DEVICE_ANDROID = "Android";

    // Mixpanel People properties keys
    private static final String PEOPLE_PROPERTY_EMAIL = "$email";

    /**
     * Same "name" key as PROPERTY_NAME: trackAuthenticated sets it once on the people profile and
     * once on the Authenticated event.
     */
    private static final String PEOPLE_PROPERTY_NAME = "name";

    private static final String PEOPLE_PROPERTY_FIRST_NAME = "$first_name";

    private static final String PEOPLE_PROPERTY_LAST_NAME = "$last_name";

    /**
     * Only trackAuthenticated sets it, from its role argument, unchanged.
     */
    private static final String PEOPLE_PROPERTY_USER_TYPE = "$UserType";

    // Mixpanel event properties keys
    private static final String PROPERTY_AUTH_SOURCE = "AuthSource";

    private static final String PROPERTY_PLAN_NAME = "PlanName";

    private static final String PROPERTY_PLAN_ID = "PlanId";

    private static final String PROPERTY_NAME = "name";

    private static final String PROPERTY_DIAGNOSIS_TYPE = "DiagnosisType";

    private static final String PROPERTY_IMAGE_TYPE = "ImageType";

    private static final String PROPERTY_SPOT_TYPE = "SpotType";

    private static final String PROPERTY_TBP_IMAGE_ADDED = "TBPImageAdded";

    private static final String PROPERTY_SMART_SNAP_ORDER = "order";

    private static final String PROPERTY_CAMERA_VIEW = "CameraView";

    private static final String PROPERTY_BLURRY = "Blurry";

    private static final String PROPERTY_BLUR_SCORE = "BlurScore";

    private static final String PROPERTY_ACTION = "Action";

    private static final String PROPERTY_PAYMENT_METHOD = "PaymentMethod";

    private static final String PROPERTY_SOURCE = "Source";

    /**
     * Key of the clinic id carried by both clinic events that trackClinicSelected sends.
     */
    private static final String CLINIC_ID = "clinic_id";

    // Mixpanel property values
    private static final String DIAGNOSIS_TYPE_TELEDERM = "Telederm";

    private static final String DIAGNOSIS_TYPE_IN_OFFICE = "InOffice";

    private static final String DIAGNOSIS_TYPE_PATHOLOGY = "Pathology";

    private static final String IMAGE_TYPE_DERMOSCOPIC = "Dermoscopic";

    private static final String IMAGE_TYPE_CLINICAL = "Clinical";

    private static final String SPOT_TYPE_MOLE = "Mole";

    private static final String SPOT_TYPE_TRICHO = "Tricho";

    private static final String SPOT_TYPE_GENERAL_DERM = "GeneralDerm";

    private static final String SOURCE_PATIENT = "Patient";

    private static final String SOURCE_SPOT = "Spot";

    /**
     * Each token selects a separate analytics project; initMixpanel picks exactly one of the
     * three.
     */
    private static final String WELLELOR_TOKEN = "YOUR_WELLELOR_MIXPANEL_TOKEN";

    private static final String DERMENGINE_PRODUCTION_TOKEN = "YOUR_DERMENGINE_PRODUCTION_MIXPANEL_TOKEN";

    private static final String DERMTECH_TOKEN = "YOUR_DERMTECH_MIXPANEL_TOKEN";

    /**
     * Null until initMixpanel; every track method and refresh dereference it directly, so a call
     * before initialization throws NullPointerException.
     */
    private static MixpanelAPI mixpanel;

    /**
     * The project token depends on the DermTech build check first and then the current role, so
     * call this only after the role is known.
     */
    static void initMixpanel(Context context) {
        // The DermTech check comes first, so a DermTech build uses DERMTECH_TOKEN whatever the
        // role is.
        if (WelleLorApplication.isDermTech()) {
            // Calling initMixpanel again, for example after a login with a different role,
            // reassigns the field to the instance for the newly chosen token.
            mixpanel = MixpanelAPI.getInstance(context, DERMTECH_TOKEN);
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            mixpanel = MixpanelAPI.getInstance(context, WELLELOR_TOKEN);
        } else {
            // Any role other than PATIENT lands here, including a role that is not set.
            mixpanel = MixpanelAPI.getInstance(context, DERMENGINE_PRODUCTION_TOKEN);
        }

        // Registered as a super property, so Device=Android is attached to every later event.
        JSONObject superProperties = new JSONObject();
        try {
            superProperties.put(PROPERTY_DEVICE, DEVICE_ANDROID);
        } catch (JSONException e) {}
        mixpanel.registerSuperProperties(superProperties);
    }

    /**
     * Sends the queued events now.
     */
    static void refresh() {
        // Nothing else in this class flushes, so without this call queued events go out on the
        // library's own schedule.
        mixpanel.flush();
    }

    static void trackEvent(Context context, String event) {
        // The context argument is not read; the event carries no properties of its own, only the
        // registered super properties.
        mixpanel.track(event, null);
    }

    static void trackWithProperty(Context context, String event, String key, String value) {
        JSONObject eventProperties = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a null value sends the event
            // with an empty property object. Example: trackRegistered(null) sends Registered
            // without AuthSource.
            eventProperties.put(key, value);
        } catch (JSONException e) {}
        mixpanel.track(event, eventProperties);
    }

    /**
     * Identifies by email, points the people profile at the same distinct id, sets profile
     * properties, then tracks. Identifying before tracking attributes the event to the email.
     */
    static void trackAuthenticated(String email, String planName, int planId, String name, String firstName, String lastName, String role) {
        JSONObject eventProperties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_PLAN_NAME, planName);
            // planId goes in as a number, while planName goes in as text.
            eventProperties.put(PROPERTY_PLAN_ID, planId);
            eventProperties.put(PROPERTY_NAME, name);
            peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            peopleProperties.put(PEOPLE_PROPERTY_NAME, name);
            peopleProperties.put(PEOPLE_PROPERTY_FIRST_NAME, firstName);
            peopleProperties.put(PEOPLE_PROPERTY_LAST_NAME, lastName);
            peopleProperties.put(PEOPLE_PROPERTY_USER_TYPE, role);
        } catch (JSONException e) {}

        mixpanel.identify(email);
        // After identify, getDistinctId returns the email, so the people profile is keyed by the
        // same id as the events.
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        // set overwrites any value already stored for each of these keys on the profile.
        mixpanel.getPeople().set(peopleProperties);
        // Tracked last, after identify and set, so the Authenticated event carries the email as
        // its distinct id.
        mixpanel.track(EVENT_AUTHENTICATED, eventProperties);
    }

    static void trackLoggedIn(String authSource, String email) {
        JSONObject eventProperties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_AUTH_SOURCE, authSource);
            // With a null email, no identify happens and the event is tracked under the current
            // distinct id.
            if (email != null) {
                peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            }
        } catch (JSONException e) {}

        if (email != null) {
            mixpanel.identify(email);
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
            // Only $email is set here; names and user type are set by trackAuthenticated.
            mixpanel.getPeople().set(peopleProperties);
        }
        // Tracked whether or not identify ran above.
        mixpanel.track(EVENT_LOGGED_IN, eventProperties);
    }

    static void trackLoggedOut() {
        mixpanel.track(EVENT_LOGGED_OUT, null);
    }

    static void trackLoginFailed() {
        mixpanel.track(EVENT_LOGIN_FAILED, null);
    }

    /**
     * Passing null for the context works because trackWithProperty does not read it.
     */
    static void trackRegistered(String authSource) {
        trackWithProperty(null, EVENT_REGISTERED, PROPERTY_AUTH_SOURCE, authSource);
    }

    static void trackSocialAuthSelected(String authSource) {
        trackWithProperty(null, EVENT_SOCIAL_AUTH_SELECTED, PROPERTY_AUTH_SOURCE, authSource);
    }

    static void trackAppExited() {
        mixpanel.track(EVENT_APP_EXITED, null);
    }

    /**
     * selected true tracks "Clinic Selected" and false tracks "Clinic Switched"; both carry
     * clinic_id.
     */
    static void trackClinicSelected(boolean selected, int clinicId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(CLINIC_ID, clinicId);
        } catch (JSONException ignore) {}
        // Example: selected false with clinicId 12 sends Clinic Switched with clinic_id 12 as a
        // number.
        mixpanel.track(selected ? EVENT_CLINIC_SELECTED : EVENT_CLINIC_SWITCHED, eventProperties);
    }

    static void trackDiagnosisViewed(int diagnosisType) {
        // Example: diagnosisType 1 sends DiagnosisType=InOffice; 5 maps to "", which stays in the
        // properties as an empty string, since only a null value removes a key.
        trackWithProperty(null, EVENT_DIAGNOSIS_VIEWED, PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
    }

    static void trackDiagnosisAdded(Context context, int diagnosisType) {
        trackWithProperty(context, EVENT_DIAGNOSIS_ADDED, PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
    }

    /**
     * viewNameRes is the camera screen's view name string (the capture request code); 0 sends no
     * camera view.
     */
    static void trackImageAdded(Context context, String event, int imageType, int viewNameRes) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(imageType));
            // A nonzero viewNameRes is resolved with context.getString, so the context must be
            // non-null and the id a real string resource, or the call throws. Example: viewNameRes
            // 0 sends only ImageType.
            if (viewNameRes != 0) {
                eventProperties.put(PROPERTY_CAMERA_VIEW, context.getString(viewNameRes));
            }
        } catch (JSONException e) {}
        mixpanel.track(event, eventProperties);
    }

    static void trackImageAddedFromGallery(Context context, int imageType, int viewNameRes) {
        // Same properties as trackImageAdded, under the gallery event name.
        trackImageAdded(context, EVENT_IMAGE_ADDED_FROM_GALLERY, imageType, viewNameRes);
    }

    /**
     * Unlike trackImageQuality, this event carries the image type and the action string instead of
     * a spot type.
     */
    static void trackImageQualityChecked(Context context, boolean isBlurry, float blurScore, int imageType, String action) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_BLURRY, isBlurry);
            // The float widens to double; put rejects a NaN or infinite score with JSONException,
            // and the catch then skips ImageType and Action too, so the event goes out with Blurry
            // only.
            eventProperties.put(PROPERTY_BLUR_SCORE, blurScore);
            eventProperties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(imageType));
            eventProperties.put(PROPERTY_ACTION, action);
        } catch (JSONException e) {}
        mixpanel.track(EVENT_IMAGE_QUALITY_CHECKED, eventProperties);
    }

    static void trackImageQualityConfirmed(Context context, boolean isBlurry, float blurScore, int spotType) {
        // Confirmed and retake events share trackImageQuality and differ only in the event name.
        trackImageQuality(EVENT_IMAGE_QUALITY_CONFIRMED, isBlurry, blurScore, spotType);
    }

    static void trackImageRetakeSelected(Context context, boolean isBlurry, float blurScore, int spotType) {
        trackImageQuality(EVENT_IMAGE_RETAKE_SELECTED, isBlurry, blurScore, spotType);
    }

    private static void trackImageQuality(String event, boolean isBlurry, float blurScore, int spotType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_BLURRY, isBlurry);
            eventProperties.put(PROPERTY_BLUR_SCORE, blurScore);
            // With a NaN or infinite blurScore, put has already thrown at BlurScore, so SpotType
            // is never added and the event goes out with Blurry alone.
            eventProperties.put(PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
        } catch (JSONException e) {}
        mixpanel.track(event, eventProperties);
    }

    static void trackImageAnnotated() {
        mixpanel.track(EVENT_IMAGE_ANNOTATED, null);
    }

    static void trackImageDeleted() {
        mixpanel.track(EVENT_IMAGE_DELETED, null);
    }

    static void trackPatientAdded() {
        mixpanel.track(EVENT_PATIENT_ADDED, null);
    }

    static void trackPatientViewed() {
        mixpanel.track(EVENT_PATIENT_VIEWED, null);
    }

    static void trackSpotAdded(int spotType) {
        trackWithProperty(null, EVENT_SPOT_ADDED, PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
    }

    static void trackSpotViewed(int spotType) {
        trackWithProperty(null, EVENT_SPOT_VIEWED, PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
    }

    /**
     * The value is sent unchanged, "Manual" or "Serial".
     */
    static void logBodyPartImage(String tbpImageAddedType) {
        // Sent as the TBP Image Added event, with the value under the TBPImageAdded key.
        trackWithProperty(null, EVENT_TBP_IMAGE_ADDED, PROPERTY_TBP_IMAGE_ADDED, tbpImageAddedType);
    }

    static void trackTbpImageViewed() {
        mixpanel.track(EVENT_TBP_IMAGE_VIEWED, null);
    }

    static void trackSmartSnap() {
        mixpanel.track(EVENT_SMART_SNAP_USED, null);
    }

    /**
     * order is sent as a number under the key "order".
     */
    static void trackSmartSnapAssigned(int order) {
        JSONObject eventProperties = new JSONObject();
        try {
            // Example: order 3 sends {"order": 3}.
            eventProperties.put(PROPERTY_SMART_SNAP_ORDER, order);
        } catch (JSONException e) {}
        mixpanel.track(EVENT_SMART_SNAP_ASSIGNED, eventProperties);
    }

    static void trackSmartSnapIntroSeen() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SEEN, null);
    }

    static void trackSmartSnapIntroSnoozed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SNOOZED, null);
    }

    static void trackSmartSnapIntroDismissed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_DISMISSED, null);
    }

    static void trackHomeTabSelected() {
        mixpanel.track(EVENT_HOME_TAB_SELECTED, null);
    }

    static void trackRecordsTabSelected() {
        mixpanel.track(EVENT_RECORDS_TAB_SELECTED, null);
    }

    static void trackNotificationsTabSelected() {
        mixpanel.track(EVENT_NOTIFICATIONS_TAB_SELECTED, null);
    }

    static void trackAccountTabSelected() {
        mixpanel.track(EVENT_ACCOUNT_TAB_SELECTED, null);
    }

    static void trackProfileRowTapped() {
        mixpanel.track(EVENT_PROFILE_ROW_TAPPED, null);
    }

    static void trackERxRowTapped() {
        mixpanel.track(EVENT_ERX_ROW_TAPPED, null);
    }

    static void trackSettingsRowTapped() {
        mixpanel.track(EVENT_SETTINGS_ROW_TAPPED, null);
    }

    static void trackCreditCardRowTapped() {
        mixpanel.track(EVENT_CREDIT_CARD_ROW_TAPPED, null);
    }

    static void trackMedicalInsuranceRowTapped() {
        mixpanel.track(EVENT_MEDICAL_INSURANCE_ROW_TAPPED, null);
    }

    static void trackAppointmentsRowTapped() {
        mixpanel.track(EVENT_APPOINTMENTS_ROW_TAPPED, null);
    }

    static void trackBookAppointmentButtonTapped() {
        mixpanel.track(EVENT_BOOK_APPOINTMENT_TAPPED, null);
    }

    static void trackInsuranceCardAdded() {
        mixpanel.track(EVENT_INSURANCE_CARD_ADDED, null);
    }

    static void trackCreditCardAdded() {
        mixpanel.track(EVENT_CREDIT_CARD_ADDED, null);
    }

    /**
     * paymentMethod is sent unchanged, e.g. "insurance_card" or "credit_card".
     */
    static void trackTeleDermProviderSelected(String paymentMethod) {
        trackWithProperty(null, EVENT_TELEDERM_PROVIDER_SELECTED, PROPERTY_PAYMENT_METHOD, paymentMethod);
    }

    static void trackTeleDermCaseSubmitted() {
        mixpanel.track(EVENT_TELEDERM_CASE_SUBMITTED, null);
    }

    static void trackTeleDermResultSeen() {
        mixpanel.track(EVENT_TELEDERM_RESULT_SEEN, null);
    }

    static void trackSubmissionCancelled() {
        mixpanel.track(EVENT_SUBMISSION_CANCELLED, null);
    }

    static void trackTeleconsultFromPatient(Context context) {
        // Sends Teleconsult Started with Source=Patient; the spot variant below differs only in
        // that value.
        trackWithProperty(context, EVENT_TELECONSULT_STARTED, PROPERTY_SOURCE, SOURCE_PATIENT);
    }

    static void trackTeleconsultFromSpot(Context context) {
        trackWithProperty(context, EVENT_TELECONSULT_STARTED, PROPERTY_SOURCE, SOURCE_SPOT);
    }

    static void trackSkinConditionSelected() {
        mixpanel.track(EVENT_SKIN_CONDITION_SELECTED, null);
    }

    static void trackConsentFormCompleted(Context context) {
        // Ends in the same call as tracking with no properties; the context is passed along and
        // not read.
        trackEvent(context, EVENT_CONSENT_FORM_COMPLETED);
    }

    static void trackIntakeFormCompleted(Context context) {
        trackEvent(context, EVENT_INTAKE_FORM_COMPLETED);
    }

    static void trackSpotQuestionnaireCompleted() {
        mixpanel.track(EVENT_SPOT_QUESTIONNAIRE_COMPLETED, null);
    }

    /**
     * imageType is compared with SnapItem.ImageType ordinals: MICROIMAGE gives Dermoscopic,
     * CLINICAL gives Clinical, and any other value gives an empty string.
     */
    private static String getImageTypeString(int imageType) {
        // Compares against enum ordinals, so reordering the SnapItem.ImageType constants changes
        // which integers map here.
        if (imageType == SnapItem.ImageType.MICROIMAGE.ordinal()) {
            return IMAGE_TYPE_DERMOSCOPIC;
        } else if (imageType == SnapItem.ImageType.CLINICAL.ordinal()) {
            return IMAGE_TYPE_CLINICAL;
        }
        // An empty string, not null, is returned, so the ImageType key is still present in the
        // event.
        return "";
    }

    /**
     * 0 gives Telederm, 1 InOffice, 2 Pathology; any other value gives an empty string.
     */
    private static String getDiagnosisTypeString(int diagnosisType) {
        // Example: 2 returns Pathology, and -1 falls through to the empty string.
        if (diagnosisType == 0) {
            return DIAGNOSIS_TYPE_TELEDERM;
        } else if (diagnosisType == 1) {
            return DIAGNOSIS_TYPE_IN_OFFICE;
        } else if (diagnosisType == 2) {
            return DIAGNOSIS_TYPE_PATHOLOGY;
        }
        return "";
    }

    /**
     * 0 gives Mole, 1 Tricho, 2 GeneralDerm; any other value falls back to Mole.
     */
    private static String getSpotTypeString(int spotType) {
        // Unlike the other two mappers, an unknown code does not give an empty string: spotType 7
        // or -1 sends Mole.
        String temp = SPOT_TYPE_MOLE;
        if (spotType == 1) {
            temp = SPOT_TYPE_TRICHO;
        } else if (spotType == 2) {
            temp = SPOT_TYPE_GENERAL_DERM;
        }
        return temp;
    }
}
