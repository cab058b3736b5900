/*
 * Reports app usage to Mixpanel through one static MixpanelAPI instance shared by every method.
 * initialize chooses the project token from the app build and the user role and registers an
 * Android device super property sent with every event, so it must run before any other method,
 * whose track call would otherwise hit a null field. Each tracking method builds a JSONObject of
 * event properties and records one named event; authenticated and loggedIn also identify the user
 * by email and set people-profile properties. Integer codes for diagnosis, image and spot types
 * are turned into readable strings by three private helpers before being sent.
 */
package com.wellelor;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelUtil {

    // Mixpanel events
    private static final String EVENT_AUTHENTICATED = "Authenticated";

    /**
     * Event names are sent exactly as written, so changing a value changes the event recorded, not
     * just the constant.
     */
    private static final String EVENT_LOGGED_IN = "Logged In";

    private static final String EVENT_LOGGED_OUT = "Logged out";

    private static final String EVENT_LOGIN_FAILED = "Login Failed";

    private static final String EVENT_CONTINUE_AS_GUEST = "User continuing as guest";

    private static final String EVENT_DIAGNOSIS_VIEWED = "Diagnosis Viewed";

    private static final String EVENT_DIAGNOSIS_ADDED = "Diagnosis Added";

    private static final String EVENT_IMAGE_VIEWED = "Image Viewed";

    private static final String EVENT_IMAGE_ADDED = "Image Added";

    private static final String EVENT_PATIENT_VIEWED = "Patient Viewed";

    private static final String EVENT_PATIENT_ADDED = "Patient Added";

    private static final String EVENT_SPOT_VIEWED = "Spot Viewed";

    private static final String EVENT_SPOT_ADDED = "Spot Added";

    private static final String EVENT_TBP_IMAGE_VIEWED = "TBP Image Viewed";

    private static final String EVENT_TBP_IMAGE_ADDED = "TBP Image Added";

    private static final String EVENT_TBP_SINGLE_SPOT_MAPPED= "TBP Single Spot Mapped";

    private static final String EVENT_SMART_SNAP_USED = "Smart Snap";

    private static final String EVENT_SMART_SNAP_ASSIGNED = "Smart Snap Assigned";

    private static final String EVENT_SMART_SNAP_INTRO_SEEN = "Smart Snap Intro Seen";

    private static final String EVENT_SMART_SNAP_INTRO_SNOOZED = "Smart Snap Intro Snoozed";

    private static final String EVENT_SMART_SNAP_INTRO_DISMISSED = "Smart Snap Intro Dismissed";

    private static final String EVENT_CLINIC_SELECTED = "Clinic Selected";

    private static final String EVENT_CLINIC_SWITCHED = "Clinic Switched";

    // Mixpanel Super properties keys
    private static final String PROPERTY_DEVICE = "Device";

    // Mixpanel Super properties values
    private static final String DEVICE_ANDROID = "Android";

    // Mixpanel People properties keys
    private static final String PEOPLE_PROPERTY_EMAIL = "$email";

    /**
     * Keys starting with $ are Mixpanel's reserved people properties; the others appear as custom
     * properties on the profile.
     */
    private static final String PEOPLE_PROPERTY_NAME = "name";

    private static final String PEOPLE_PROPERTY_FIRST_NAME = "$first_name";

    private static final String PEOPLE_PROPERTY_LAST_NAME = "$last_name";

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

    private static final String CLINIC_ID = "clinic_id";

    // Mixpanel property values
    static final String AUTH_SOURCE_GOOGLE = "Google";

    /**
     * Package-visible, like AUTH_SOURCE_GOOGLE, so login code can pass these as the authSource
     * argument of loggedIn.
     */
    static final String AUTH_SOURCE_PASSWORD = "Password";

    static final String AUTH_SOURCE_FACEBOOK = "Facebook";

    private static final String DIAGNOSIS_TYPE_TELEDERM = "Telederm";

    private static final String DIAGNOSIS_TYPE_IN_OFFICE = "InOffice";

    private static final String DIAGNOSIS_TYPE_PATHOLOGY = "Pathology";

    private static final String IMAGE_TYPE_DERMOSCOPIC = "Dermoscopic";

    private static final String IMAGE_TYPE_CLINICAL = "Clinical";

    private static final String SPOT_TYPE_MOLE = "Mole";

    private static final String SPOT_TYPE_TRICHO = "Tricho";

    private static final String SPOT_TYPE_GENERAL_DERM = "GeneralDerm";

    /**
     * Expected values of the tbpImageAdded argument, telling a manually added image from a serial
     * one.
     */
    static final String TBP_IMAGE_ADDED_MANUAL = "Manual";

    static final String TBP_IMAGE_ADDED_SERIAL = "Serial";

    private static final String WELLELOR_TOKEN = "YOUR_WELLELOR_MIXPANEL_TOKEN";

    private static final String DERMENGINE_PRODUCTION_TOKEN = "YOUR_DERMENGINE_PRODUCTION_MIXPANEL_TOKEN";

    private static final String DERMENGINE_DEV_TOKEN = "YOUR_DERMENGINE_DEV_MIXPANEL_TOKEN";

    private static final String DERMTECH_TOKEN = "YOUR_DERMTECH_MIXPANEL_TOKEN";

    /**
     * Null until initialize runs; every tracking method dereferences it without a check.
     */
    private static MixpanelAPI mixpanel;

    static void initialize(Context context) {
        // DermTech builds always use their own token; other builds choose by the role read at this
        // moment, so the role must be set before initialize.
        if (WelleLorApplication.isDermTech()) {
            mixpanel = MixpanelAPI.getInstance(context, DERMTECH_TOKEN);
        } else {
            if (LoginActivity.getRole() == User.Role.PATIENT) {
                mixpanel = MixpanelAPI.getInstance(context, WELLELOR_TOKEN);
            } else {
                mixpanel = MixpanelAPI.getInstance(context, DERMENGINE_PRODUCTION_TOKEN);
            }
        }

        // The super property is attached to every later event from this instance; the ignored
        // JSONException cannot occur for a constant string key and value.
        JSONObject superProperties = new JSONObject();
        try {
            superProperties.put(PROPERTY_DEVICE, DEVICE_ANDROID);
        } catch (JSONException e) {}
        mixpanel.registerSuperProperties(superProperties);
    }

    /**
     * Used once the server has confirmed the user, adding plan and name details beyond what
     * loggedIn records.
     */
    static void authenticated(String email, String planName, int planId, String name, String firstName, String lastName, String role) {
        JSONObject eventProperties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_PLAN_NAME, planName);
            eventProperties.put(PROPERTY_PLAN_ID, planId);
            eventProperties.put(PROPERTY_NAME, name);
            peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            peopleProperties.put(PEOPLE_PROPERTY_NAME, name);
            peopleProperties.put(PEOPLE_PROPERTY_FIRST_NAME, firstName);
            peopleProperties.put(PEOPLE_PROPERTY_LAST_NAME, lastName);
            peopleProperties.put(PEOPLE_PROPERTY_USER_TYPE, role);
        } catch (JSONException e) {}

        // identify must come first so getDistinctId returns the email, which ties the people
        // profile to the same identity as the tracked events.
        mixpanel.identify(email);
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        mixpanel.getPeople().set(peopleProperties);
        mixpanel.track(EVENT_AUTHENTICATED, eventProperties);
    }

    /**
     * Called with the auth source of the login, one of the AUTH_SOURCE constants.
     */
    static void loggedIn(String authSource, String email) {
        JSONObject eventProperties = new JSONObject();
        JSONObject peopleProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_AUTH_SOURCE, authSource);
            // With a null email the event is tracked under the current distinct id without
            // identifying the user or touching the people profile.
            if (email != null) {
                peopleProperties.put(PEOPLE_PROPERTY_EMAIL, email);
            }
        } catch (JSONException e) {}

        if (email != null) {
            mixpanel.identify(email);
            mixpanel.getPeople().identify(mixpanel.getDistinctId());
            mixpanel.getPeople().set(peopleProperties);
        }
        mixpanel.track(EVENT_LOGGED_IN, eventProperties);
    }

    static void loggedOut() {
        // A null properties object sends the event with only the super properties.
        mixpanel.track(EVENT_LOGGED_OUT, null);
    }

    static void loginFailed() {
        mixpanel.track(EVENT_LOGIN_FAILED, null);
    }

    static void continueAsGuest() {
    }

    /**
     * The diagnosis code is converted by getDiagnosisTypeString, so an unknown code is sent as an
     * empty DiagnosisType.
     */
    static void diagnosisViewed(int diagnosisType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_DIAGNOSIS_VIEWED, eventProperties);
    }

    static void diagnosisAdded(int diagnosisType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_DIAGNOSIS_TYPE, getDiagnosisTypeString(diagnosisType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_DIAGNOSIS_ADDED, eventProperties);
    }

    /**
     * popupType is compared with GalleryImage.Type ordinals, so callers pass ordinal() of the
     * image type.
     */
    static void imageAdded(int popupType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(popupType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_IMAGE_ADDED, eventProperties);
    }

    static void imageViewed(int popupType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_IMAGE_TYPE, getImageTypeString(popupType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_IMAGE_VIEWED, eventProperties);
    }

    static void patientAdded() {
        mixpanel.track(EVENT_PATIENT_ADDED, null);
    }

    static void patientViewed() {
        mixpanel.track(EVENT_PATIENT_VIEWED, null);
    }

    static void spotAdded(int spotType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_SPOT_ADDED, eventProperties);
    }

    static void spotViewed(int spotType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_SPOT_TYPE, getSpotTypeString(spotType));
        } catch (JSONException e) {}
        mixpanel.track(EVENT_SPOT_VIEWED, eventProperties);
    }

    /**
     * The string is sent unchanged, so callers should pass TBP_IMAGE_ADDED_MANUAL or
     * TBP_IMAGE_ADDED_SERIAL.
     */
    static void tbpImageAdded(String tbpImageAddedType) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_TBP_IMAGE_ADDED, tbpImageAddedType);
        } catch (JSONException e) {}
        mixpanel.track(EVENT_TBP_IMAGE_ADDED, eventProperties);
    }

    static void tbpImageViewed() {
        mixpanel.track(EVENT_TBP_IMAGE_VIEWED, null);
    }

    static void tbpSingleSpotMapped() {
        mixpanel.track(EVENT_TBP_SINGLE_SPOT_MAPPED, null);
    }

    static void smartSnapUsed() {
        mixpanel.track(EVENT_SMART_SNAP_USED, null);
    }

    /**
     * The order is recorded as a number under the key "order".
     */
    static void smartSnapAssigned(int order) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(PROPERTY_SMART_SNAP_ORDER, order);
        } catch (JSONException e) {}
        mixpanel.track(EVENT_SMART_SNAP_ASSIGNED, eventProperties);
    }

    static void smartSnapIntroSeen() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SEEN, null);
    }

    static void smartSnapIntroSnoozed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_SNOOZED, null);
    }

    static void smartSnapIntroDismissed() {
        mixpanel.track(EVENT_SMART_SNAP_INTRO_DISMISSED, null);
    }

    /**
     * Only MICROIMAGE maps to Dermoscopic and CLINICAL to Clinical; every other ordinal yields an
     * empty string. Reordering the enum changes which ordinals match.
     */
    private static  String getImageTypeString(int popupType) {
        if (popupType == GalleryImage.Type.MICROIMAGE.ordinal()) {
            return IMAGE_TYPE_DERMOSCOPIC;
        } else if (popupType == GalleryImage.Type.CLINICAL.ordinal()) {
            return IMAGE_TYPE_CLINICAL;
        }
        return "";
    }

    /**
     * Codes 0, 1 and 2 map to Telederm, InOffice and Pathology; any other code, such as 3, yields
     * an empty string.
     */
    private static String getDiagnosisTypeString(int diagnosisType) {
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
     * Unlike the other helpers this never returns empty: codes 0, 1 and 2 give Mole, Tricho and
     * GeneralDerm, and any other code, such as 5, also gives Mole.
     */
    private static String getSpotTypeString(int spotType) {
        String temp = SPOT_TYPE_MOLE;
        if (spotType == 0) {
            temp = SPOT_TYPE_MOLE;
        } else if (spotType == 1) {
            temp = SPOT_TYPE_TRICHO;
        } else if (spotType == 2) {
            temp = SPOT_TYPE_GENERAL_DERM;
        }
        return temp;
    }

    /**
     * Both outcomes carry the clinic id; selected true records a first selection, false a switch
     * between clinics.
     */
    static void clinicSelected(boolean selected, int clinicId) {
        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put(CLINIC_ID, clinicId);
        } catch (JSONException ignore) {}
        mixpanel.track(selected ? EVENT_CLINIC_SELECTED : EVENT_CLINIC_SWITCHED, eventProperties);
    }
}
