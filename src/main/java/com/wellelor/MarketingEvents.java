/*
 * Reports user actions to the Dorderia marketing SDK and to Facebook app events, and syncs patient
 * details to Dorderia as a lead. Almost every report method reduces to reportDorderiaAction with a
 * category, an event type and an optional detail string; that method queues the action and then
 * sends all queued actions. Nothing is reported unless WelleLorApplication.isDermTech() is true.
 * initDorderia sets up the SDK and its push channel, and local logging through AppLogger happens
 * only where a context is passed.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;
import com.facebook.appevents.AppEventsLogger;
import com.dorderia.Dorderia;
import com.dorderia.DorderiaActionMetaData;
import com.dorderia.DorderiaLead;
import com.dorderia.errors.MktoException;

import java.math.BigDecimal;
import java.util.Currency;

public class MarketingEvents {
    /**
     * Capitalized values such as Account, Records, UI and Submit Lesion serve as categories, the
     * lowercase values are event types sent with them, and GOOGLE and FACEBOOK are provider names.
     */
    static String ACCOUNT = "Account";
    static String CREATE = "create";
    static String CREATE_SOCIAL = "create_social";
    static String LOGIN = "login";
    static String LOGIN_SOCIAL = "login_social";
    static String LOGIN_FAIL = "login_fail";
    static String LOGIN_SOCIAL_FAIL = "login_social_fail";
    static String GOOGLE = "Google";
    static String FACEBOOK = "Facebook";
    static String CLOSE_ACCOUNT = "close_account";
    static String SUBMIT_LESION = "Submit Lesion";
    static String SPOT_LOCATION_SELECT = "spot_location_select";
    static String IMAGE_CAPTURE = "image_capture";
    static String IMAGE_VERIFY = "image_verify";
    static String IMAGE_ANNOTATE = "image_annotate";
    static String IMAGE_CAPTURE_REDO = "image_capture_redo";
    static String QUESTIONS_COMPLETE = "questions_complete";
    static String DOCTOR_SELECT = "doctor_select";
    static String DOCTOR_REVIEW = "doctor_review";
    static String PAY_DETAILS_EVALUATION = "pay_details_evaluation";
    static String PATIENT_DETAILS = "patient_details";
    static String SUBMIT_COMPLETE = "submit_complete";
    static String SUBMIT_COMPLETE_RETAKE = "submit_complete_retake";
    static String RECORDS = "Records";
    static String NOTIFICATIONS = "Notifications";
    static String VIEW_DETAIL = "view_detail";
    static String VIEW_EVALUATION_REPORT = "view_evaluation_report";
    static String VIEW_TEST_RESULTS = "view_test_results";
    static String LOGOUT = "logout";
    static String PAY_DETAILS_INSURANCE = "pay_details_insurance";
    static String SETTINGS_MOLE_REMIND = "settings_mole_remind";
    static String UI = "UI";
    static String LAUNCH = "launch";
    static String EXIT = "exit";
    static String NAV_TOP = "nav_top";
    static String TAB_HOME = "home";
    static String TAB_RECORDS = "records";
    static String TAB_NOTIFICATIONS = "notifications";
    static String TAB_ACCOUNT = "account";
    static String NAV_ACCOUNT = "nav_account";
    static String TAB_PATIENT_INFO = "patient info";
    static String TAB_SETTINGS = "settings";
    static String PROVIDE_TEST_CONSENT = "Provide Test Consent";
    static String CONSENT_TEST_ORDER = "consent_test_order";
    static String DECLINE_TEST_CONSENT = "Decline Test Consent";
    static String DECLINE_TEST_ORDER = "decline_test_order";

    /**
     * The int detail is sent as decimal text, so 12 becomes "12". Like reportEvent, this passes no
     * context, so nothing is logged locally.
     */
    static void reportIntEvent(String category, String eventType, int eventDetail) {
        reportEvent(category, eventType, String.valueOf(eventDetail));
    }

    static void reportEvent(String category, String eventType, String eventDetail) {
        reportDorderiaAction(null, category, eventType, eventDetail);
    }

    static void reportLesionSubmitted(Context context) {
        reportContextEvent(context, SUBMIT_LESION, DOCTOR_REVIEW);
    }

    static void reportNavAccount(String eventDetail){
        reportEvent(UI, NAV_ACCOUNT, eventDetail);
    }

    static void reportCheckoutStarted(Context context, int lesionId) {
        reportIntAction(context, SUBMIT_LESION, DOCTOR_SELECT, lesionId);
        logFacebookEvent(context, "fb_mobile_initiated_checkout");
    }

    static void reportSpotLocationSelect() {
        reportDorderiaEvent(SUBMIT_LESION, SPOT_LOCATION_SELECT);
    }

    /**
     * A retake uses submit_complete_retake instead of submit_complete. The chosen name goes to
     * Dorderia with the lesion id, and to Facebook after the purchase amount is logged.
     */
    static void reportSubmitComplete(Context context, boolean retake, int lesionId, float price) {
        String event;
        if (retake) {
            event = SUBMIT_COMPLETE_RETAKE;

        } else {
            event = SUBMIT_COMPLETE;
        }
        reportIntAction(context, SUBMIT_LESION, event, lesionId);
        logFacebookPurchase(context, price);
        logFacebookEvent(context, event);
    }

    static void reportNavTop(String eventDetail){
        reportEvent(UI, NAV_TOP, eventDetail);
    }

    static void syncDorderiaLead(Context context, Patient patient, String geolocationState) {
        syncDorderiaLeadWithConsent(context, patient, geolocationState, null);

    }

    /**
     * Returns without sending unless isDermTech holds and both a context and a patient are given.
     * Optional fields are added only when non-null, and the communication preferences are sent as
     * the strings "true" or "false".
     */
    static void syncDorderiaLeadWithConsent(Context context, Patient patient, String geolocationState, String optInConsent) {
        if (!WelleLorApplication.isDermTech()) {
            return;
        }
        if (context == null || patient == null) {
            return;
        }

        DorderiaLead lead = new DorderiaLead();
        try {
            lead.setEmail(patient.getEmailAddress());
            lead.setFirstName(patient.getFirstName());
            lead.setLastName(patient.getLastName());

            lead.setAddress(patient.getAddress());
            lead.setCity(patient.getCity());
            lead.setState(patient.getProvince());
            lead.setPostalCode(patient.getPostalCode());

            // A gender value of 1 maps to Male; any other value maps to Female.
            lead.setGender(patient.getGender() == 1 ? "Male" : "Female");
            lead.setBirthDay(patient.getDob());

            lead.setCustomField("Phone", patient.getMobilePhone());
            lead.setCustomField("landlinePhoneNumber", patient.getPersonalPhone());
            if(geolocationState != null) {
                lead.setCustomField("geolocationState", geolocationState);
            }
            if(optInConsent != null) {
                lead.setCustomField("optInConsent", optInConsent);
            }
            lead.setCustomField("commPreferenceTelehealthSMS", String.valueOf(patient.isCommunicationOptionEnabled(context, R.string.sms)));
            lead.setCustomField("commPreferenceTelehealthEmail", String.valueOf(patient.isCommunicationOptionEnabled(context, R.string.email)));
            lead.setCustomField("commPreferenceTelehealthPhone", String.valueOf(patient.isCommunicationOptionEnabled(context, R.string.phone)));
            lead.setCustomField("dermEngineID", String.valueOf(patient.getSsid()));
        } catch (MktoException e) {
            AppLogger.logInfo(context, "MktoException:" + e.getMessage());
        }

        Dorderia.getInstance(context).associateLead(lead);
        AppLogger.logInfo(context, "Dorderia event: " + lead.toString());
    }

    static void reportImageVerify() {
        reportDorderiaEvent(SUBMIT_LESION, IMAGE_VERIFY);
    }

    static void reportRecordsView(int old_record_size) {
        reportIntEvent(RECORDS, VIEW_DETAIL, old_record_size);
    }

    /**
     * Chooses test results or evaluation report by comparing the diagnosis's display text with the
     * localized result-available string, so both must come from the same resources. The detail is
     * the checkup's mole id, and a null input reports nothing.
     */
    static void reportTestResultView(Context context, Checkup slot, Diagnosis diagnosis, String category) {
        if (context == null || slot == null || diagnosis == null) {
            return;
        }
        final int id = slot.getMoleId();
        final String displayStatus = diagnosis.getDisplayStatus(context);
        final String available = context.getString(R.string.dermtech_result_available);
        if(displayStatus.equals(available)) {
            reportIntEvent(category, VIEW_TEST_RESULTS, id);
        } else {
            reportIntEvent(category, VIEW_EVALUATION_REPORT, id);
        }
    }

    static void reportSpotLocation(int location) {
        reportIntEvent(RECORDS, SPOT_LOCATION_SELECT, location);
    }

    static void reportImageCapture(Context context, int imageNumber) {
        reportIntEvent(RECORDS, IMAGE_CAPTURE, imageNumber);
        logFacebookEvent(context, IMAGE_CAPTURE);
    }

    static void reportImageCaptureView(Context context) {
        reportContextEvent(context, SUBMIT_LESION, IMAGE_CAPTURE);
        logFacebookEvent(context, "fb_mobile_content_view");
        logFacebookEvent(context, IMAGE_CAPTURE);
    }

    static void reportImageAnnotate(Context context) {
        reportDorderiaEvent(SUBMIT_LESION, IMAGE_ANNOTATE);
        logFacebookEvent(context, IMAGE_ANNOTATE);
    }

    static void reportCloseAccount() {
        reportDorderiaEvent(ACCOUNT, CLOSE_ACCOUNT);
    }

    /**
     * Type 1 reports consent, type 2 reports a decline, and any other type reports nothing.
     */
    static void reportTestConsent(Context context, int evaluationType, int lesionId){
        if(evaluationType == 1) {
            reportIntAction(context, PROVIDE_TEST_CONSENT, CONSENT_TEST_ORDER, lesionId);
        } else if(evaluationType == 2) {
            reportIntAction(context, DECLINE_TEST_CONSENT, DECLINE_TEST_ORDER, lesionId);
        }
    }

    static void reportRegistrationComplete(Context context) {
        reportContextEvent(context, ACCOUNT, CREATE);
        logFacebookEvent(context, "fb_mobile_complete_registration");
        logFacebookEvent(context, CREATE);
    }

    static void reportSocialRegistration(Context context, String provider) {
        reportDorderiaAction(context, ACCOUNT, CREATE_SOCIAL, provider);
        logFacebookEvent(context, "fb_mobile_complete_registration");
        logFacebookEvent(context, CREATE_SOCIAL);
    }

    static void reportRemindSetting(boolean isChecked) {
        reportEvent(ACCOUNT, SETTINGS_MOLE_REMIND, String.valueOf(isChecked));
    }

    static void reportExit() {
        reportDorderiaEvent(UI, EXIT);

    }

    static void initDorderia(Context context){
        if (!WelleLorApplication.isDermTech()) {
            return;
        }
        try {
            Dorderia dorderia = Dorderia.getInstance(context);
            int dorderiaKey;
            // The key resource is chosen by whether the build_type_staging string equals
            // "release"; both keys are read from string resources.
            if("release".equals(context.getString(R.string.build_type_staging))) {
                //Staging environment
                dorderiaKey = R.string.dorderia_secret_key_staging;
            } else {
                //Production environment
                dorderiaKey = R.string.dorderia_secret_key;
            }

            dorderia.initializeSDK(context.getString(R.string.dorderia_account_id), context.getString(dorderiaKey));
            dorderia.initializeDorderiaPush(context.getString(R.string.firebase_sender_id), "ChannelName");
        } catch (Exception e) {
            AppLogger.logException(context, e, MarketingEvents.class, "Exception initializing application ", "" , AppLogger.ActionType.none, "", "");
        }
    }

    static void reportAppLaunch(Context context) {
        reportContextEvent(context, UI, LAUNCH);
        logFacebookEvent(context, "fb_mobile_activate_app");
    }

    static void logFacebookEvent(Context context, String eventName) {
        if (WelleLorApplication.isDermTech() && context != null) {
            AppEventsLogger.newLogger(context).logEvent(eventName);
            AppLogger.logInfo(context, "Facebook event logged " + eventName);
        }
    }

    /**
     * The float price is widened to double for BigDecimal, so 25.5 stays exact but a value with no
     * exact float form carries the float's rounding. The currency is always USD.
     */
    static void logFacebookPurchase(Context context, float lesionPrice) {
        if (WelleLorApplication.isDermTech() && context != null) {
            AppEventsLogger.newLogger(context).logPurchase(BigDecimal.valueOf(lesionPrice), Currency.getInstance("USD"));
            AppLogger.logInfo(context, "Facebook event logged " + lesionPrice);
        }
    }

    /**
     * provider must not be null. Google and Facebook logins send the provider as the detail; any
     * other provider sends login with a fixed detail instead.
     */
    static void reportSocialLogin(String provider) {
        if (provider.equals(GOOGLE) || provider.equals(FACEBOOK)) {
            reportEvent(ACCOUNT, LOGIN_SOCIAL, provider);
        } else {
            reportEvent(ACCOUNT, LOGIN, "Android 6458");
        }
    }

    /**
     * Only Google and Facebook count as social failures, and the provider itself is not sent.
     */
    static void reportLoginFailure(String provider) {
        if (provider.equals(GOOGLE) || provider.equals(FACEBOOK)) {
            reportDorderiaEvent(ACCOUNT, LOGIN_SOCIAL_FAIL);
        } else {
            reportDorderiaEvent(ACCOUNT, LOGIN_FAIL);
        }
    }

    static void reportLogout() {
        reportDorderiaEvent(ACCOUNT, LOGOUT);
    }

    static void reportPayDetails(Context context) {
        String category = ACCOUNT;
        // Inside SubmissionActivity or SubmissionWizardActivity the event is filed under Submit
        // Lesion; anywhere else it goes under Account.
        if (context instanceof SubmissionActivity || context instanceof SubmissionWizardActivity) {
            category = SUBMIT_LESION;
        }
        reportDorderiaEvent(category, PAY_DETAILS_EVALUATION);
        logFacebookEvent(context, PAY_DETAILS_EVALUATION);
    }

    static void reportPayDetailsInsurance() {
        reportDorderiaEvent(ACCOUNT, PAY_DETAILS_INSURANCE);
    }

    static void reportPatientDetails(Context context) {
        String category = ACCOUNT;
        if (context instanceof SubmissionActivity || context instanceof SubmissionWizardActivity) {
            category = SUBMIT_LESION;
        }
        reportDorderiaEvent(category, PATIENT_DETAILS);
    }

    static void reportQuestionsComplete(Context context) {
        reportDorderiaEvent(SUBMIT_LESION, QUESTIONS_COMPLETE);
        logFacebookEvent(context, QUESTIONS_COMPLETE);
    }

    static void reportSubmitRetake() {
        reportDorderiaEvent(SUBMIT_LESION, IMAGE_CAPTURE_REDO);
    }

    static void reportContextEvent(Context context, String category, String eventType) {
        reportDorderiaAction(context, category, eventType, null);
    }

    static void reportIntAction(Context context, String category, String eventType, int lesionId) {
        reportDorderiaAction(context, category, eventType, String.valueOf(lesionId));
    }

    /**
     * Despite its name, the last parameter takes any detail text: lesion ids, providers, flags or
     * counts. reportAll runs after every single action, so the queue is flushed each time rather
     * than batched.
     */
    static void reportDorderiaAction(Context context, String category, String eventType, String lesionId) {
        if (!WelleLorApplication.isDermTech()) {
            return;
        }
        DorderiaActionMetaData actionData = new DorderiaActionMetaData();
        actionData.setActionType(eventType);
        if (lesionId != null) {
            actionData.setActionDetails(lesionId);
        }
        Dorderia.reportAction(category, actionData);
        Dorderia.reportAll();
        if (context != null) {
            AppLogger.logInfo(context, "Dorderia action reported: " + category + " " + actionData.toString());
        }
    }

    static void reportDorderiaEvent(String category, String eventType) {
        reportDorderiaAction(null, category, eventType, null);
    }

    /**
     * Sends the queued marketing actions now, as SpotNavigator.refresh does for its events.
     */
    static void refresh(Context context) {
        // Flushes actions already queued without adding a new one, and logs the flush.
        if (!WelleLorApplication.isDermTech()) {
            return;
        }
        Dorderia.reportAll();
        AppLogger.logInfo(context, "Dorderia actions sent");
    }

}
