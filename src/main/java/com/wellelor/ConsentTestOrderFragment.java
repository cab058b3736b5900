/*
 * Displays a test order consent form built from an HTML asset and records the patient's accept or
 * decline choice on a Diagnosis record. Accepting needs a valid government id on the patient;
 * without one a card capture activity is launched, and acceptance is submitted only when it
 * returns RESULT_OK. Declining goes through a confirmation dialog. Both paths end in
 * submitConsent, which disables the buttons and, on a background thread, saves the choice locally
 * and then posts it. The hosting ConsentListener receives the chosen status, or -1 on failure, and
 * the buttons are then re-enabled.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import org.json.JSONObject;

/**
 * Shows the patient the contents of the consent form for a test order,
 * and gives the patient an option to accept or decline the test.
 */
public class ConsentTestOrderFragment extends QuestionnaireBaseFragment
{
    /**
     * Consumer of result
     */
    public interface ConsentListener
    {
        /**
         * Receives the accepted or rejected status on success, or -1 when saving or posting
         * failed; it is usually called from the worker thread, not the UI thread.
         */
        void onConsentChosen(int consentStatus);
    }
    private static final String ARG_DIAGNOSIS_ID = "ARG_DIAGNOSIS_ID";

    private Activity activity;
    /**
     * Loaded by id in onCreate, then replaced with the host activity's current item when a choice
     * is submitted.
     */
    private Diagnosis consentRecord;
    /**
     * Stays null unless the hosting context implements ConsentListener; notifyListener does
     * nothing while it is null.
     */
    private ConsentListener listener = null;
    private ActivityResultLauncher<Intent> cameraLauncher;
    private String learnMoreUrl;
    private Button acceptButton;
    private Button declineButton;

    public ConsentTestOrderFragment()
    {}

    /**
     * The diagnosis id travels in the arguments bundle so it survives fragment recreation;
     * onCreate reads it back.
     */
    public static ConsentTestOrderFragment newInstance(int diagnosisId)
    {
        ConsentTestOrderFragment fragment = new ConsentTestOrderFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt(ARG_DIAGNOSIS_ID, diagnosisId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if(context instanceof ConsentListener){
            listener = (ConsentListener) context;
        }
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (activity == null) {
            return;
        }
        if (getArguments() != null) {
            int diagnosisId = getArguments().getInt(ARG_DIAGNOSIS_ID);

            DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(activity);
            consentRecord = diagnosisRepository.getDiagnosisById(diagnosisId);
        }

        // The Activity Result API requires registering the launcher during creation, before the
        // fragment is started, which is why this is done here and not at click time.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);

        // Called after consentRecord is loaded, because sendConsentViewed returns early without
        // one; the viewed date is posted on a separate thread.
        startViewTracking();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_consent_test_order, container, false);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState)
    {
        if (activity == null) {
            return;
        }

        setToolbarTitle(R.string.order_consent_title);

        setConsentText(view.findViewById(R.id.consent_form_content));

        acceptButton = view.findViewById(R.id.acceptButton);
        declineButton = view.findViewById(R.id.declineButton);

        acceptButton.setOnClickListener(this::onAcceptClick);

        declineButton.setOnClickListener(this::onDeclineClick);

        // Needs both buttons to be found first, otherwise setButtonsEnabled returns without hiding
        // the progress bar.
        setButtonsEnabled(true);

        if(activity instanceof ConsentTestOrderActivity){
            ConsentTestOrderActivity consentTestOrderActivity = (ConsentTestOrderActivity)activity;
            consentTestOrderActivity.updateNavVisibility(false);
        }

    }

    @Override
    protected void onDataRefresh()
    {
        super.onDataRefresh();
        UxCamTracker.tagScreen(activity, "Review Medical Consent", "DT Test Consent");
    }

    private void onAcceptClick(View view)
    {
        startCardCapture();
    }

    private void onDeclineClick(View view)
    {
        showDeclineDialog();
    }

    /**
     * Send the accept or decline choice to the server and notify the listener of the outcome.
     */
    private void sendConsentChoice(int status, String url)
    {
        // Runs on a worker thread. The record is updated and saved locally before the network
        // call, so the local copy already holds the new status even if the post fails.
        String content = "";
        boolean success = false;
        try {
            // One timestamp is used for the last-modified, consented and posted dates so all three
            // match.
            String consentedDate = DateFormatter.isoTimestamp(0);
            consentRecord.setConsentStatus(status);
            consentRecord.setLastModified(consentedDate);
            consentRecord.setConsentedDatetime(consentedDate);

            DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(activity);
            diagnosisRepository.saveDiagnosis(consentRecord);

            JSONObject postJson = new JSONObject();
            postJson.accumulate(activity.getString(R.string.consent_status), status);
            postJson.accumulate(activity.getString(R.string.consented_datetime), consentedDate);
            postJson.accumulate(activity.getString(R.string.user_id), SessionState.getUserId(activity));

            content = postJson.toString();

            // A null response leaves success false, so the listener gets -1.
            String response = HttpRequest.postRequest(activity, url, content, null);
            if(response != null) {
                JSONObject responseJson = new JSONObject(response);
                String result = responseJson.getJSONObject(activity.getString(R.string.response)).getString(activity.getString(R.string.result));
                success = result.equals(activity.getString(R.string.success));
            }
            final Intent data = new Intent();
            // Success needs the response's result field to equal the success string; only then are
            // analytics events sent, and the marketing event only when the checkup is found.
            if(success) {
                CheckupDatabaseHandler checkupDatabase = CheckupDatabaseHandler.getInstance(activity);
                Checkup checkup = checkupDatabase.getCheckup(consentRecord.getCheckupId());
                if(checkup != null) {
                    MarketingEvents.reportTestConsent(activity, status, checkup.getMoleId());
                }
                String result = (status == Diagnosis.CONSENT_STATUS_ACCEPTED) ? "accept" : "decline";
                UxCamTracker.logEventWithData(activity, "specify_consent", "choice", result);

                data.putExtra(activity.getString(R.string.diagnosis_id), consentRecord.getSsid());
                data.putExtra(activity.getString(R.string.consent_status), status);
                notifyListener(status);
            }
            else {
                notifyListener(-1);
            }
        }
        catch (Exception e){
            // Any exception here, such as a null consentRecord or a malformed response, is logged
            // with the request body and URL and reported as -1.
            AppLogger.logException(activity, e, getClass(), "Exception", "", AppLogger.ActionType.update, content, url);
            notifyListener(-1);
        }
    }

    private void startCardCapture()
    {
        Patient patient = SessionState.getPatient(activity);
        // Without a patient in the session the tap does nothing.
        if(patient == null) return;
        // A patient who already has a valid government id skips card capture and accepts straight
        // away.
        if(patient.hasValidGovernmentId()) {
            submitConsent(Diagnosis.CONSENT_STATUS_ACCEPTED);
        }
        else {
            Intent cameraIntent = new Intent(activity, CameraXCardActivity.class);
            int cardType = 2;
            cameraIntent.putExtra("card type extra", cardType);
            cameraIntent.putExtra("send images", true);
            cameraLauncher.launch(cameraIntent);
        }
    }

    private void onCameraResult(ActivityResult result)
    {
        // A cancelled or failed capture submits nothing; the buttons were never disabled on this
        // path, so the patient can tap again.
        if(result.getResultCode() == Activity.RESULT_OK){
            submitConsent(Diagnosis.CONSENT_STATUS_ACCEPTED);
        }
    }

    private void submitConsent(int status)
    {
        // Works only inside ConsentTestOrderActivity, whose current item becomes the record to
        // update; with no current item nothing is sent.
        if(!(activity instanceof ConsentTestOrderActivity)){
            return;
        }

        ConsentTestOrderActivity consentTestOrderActivity = (ConsentTestOrderActivity)activity;
        consentRecord = consentTestOrderActivity.getCurrentItem();
        if(consentRecord == null){
            return;
        }

        // Disabled before the thread starts, so repeated taps cannot send a second request while
        // one is running; notifyListener turns them back on when a listener is set.
        setButtonsEnabled(false);

        String consentUrl = WelleLorApplication.baseUrl + activity.getString(R.string.url_consent_status, Integer.valueOf(consentRecord.getSsid()));
        try {
            new Thread(() -> {
                sendConsentChoice(status, consentUrl);
            }).start();
        }
        catch (Exception e){
            AppLogger.logException(activity, e, getClass(), "Exception", "", AppLogger.ActionType.update, "", consentUrl);
            notifyListener(-1);
        }
    }

    private void startViewTracking()
    {
        try {
            new Thread(()->{
                sendConsentViewed();
            }).start();
        }
        catch (Exception e){
            AppLogger.logException(activity, e, getClass(), "Exception", "", AppLogger.ActionType.update, "", "");
        }
    }

    /**
     * Contact server to record when consent form was viewed.
     */
    private void sendConsentViewed()
    {
        if(activity == null || consentRecord == null){
            return;
        }
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_consent_viewed, consentRecord.getSsid());
        String content = "";
        try {
            JSONObject postJson = new JSONObject();
            String viewedDate = DateFormatter.isoTimestamp(0);
            postJson.accumulate(activity.getString(R.string.consent_viewed_date), viewedDate);

            content = postJson.toString();

            HttpRequest.postRequest(activity, url, content, null);
        }
        catch (Exception e){
            AppLogger.logException(activity, e, getClass(), "Exception", "", AppLogger.ActionType.update, content, url);
        }
    }

    private void setButtonsEnabled(boolean enabled)
    {
        // Returns early if called before the view exists. The progress bar is shown while the
        // buttons are disabled and hidden while they are enabled.
        if(activity == null || acceptButton == null || declineButton == null) return;
        View progressBar = activity.findViewById(R.id.progressBar);
        HttpRequest.setProgressVisible(progressBar, !enabled);

        acceptButton.setEnabled(enabled);
        declineButton.setEnabled(enabled);
    }

    private void enableButtons()
    {
        setButtonsEnabled(true);
    }

    /**
     * Display a dialog asking for confirmation for declining the consent.
     */
    private void showDeclineDialog()
    {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);

        final View declineDialogLayout = LayoutInflater.from(activity).inflate(R.layout.fragment_consent_test_order_decline, null);

        // Not cancelable, so back presses and outside taps do not close it; only one of its three
        // buttons does.
        builder.setCancelable(false);
        builder.setView(declineDialogLayout);
        AlertDialog declineDialog = builder.create();

        View confirmButton = declineDialogLayout.findViewById(R.id.confirm_button);
        View cancelButton = declineDialogLayout.findViewById(R.id.cancel_button);
        View learnMoreButton = declineDialogLayout.findViewById(R.id.button_learn_more);
        // Confirm and learn-more both dismiss the dialog before acting; confirm then submits a
        // rejection through the same path acceptance uses.
        confirmButton.setOnClickListener(v -> onConfirmDeclineClick(declineDialog, v));
        cancelButton.setOnClickListener(v -> dismissDialog(declineDialog, v));

        learnMoreButton.setOnClickListener(v -> onLearnMoreDialogClick(declineDialog, v));

        declineDialog.show();
    }

    private void onConfirmDeclineClick(AlertDialog dialog, View view)
    {
        dialog.dismiss();
        submitConsent(Diagnosis.CONSENT_STATUS_REJECTED);
    }

    private static void dismissDialog(AlertDialog dialog, View view)
    {
        dialog.dismiss();
    }

    private void onLearnMoreDialogClick(AlertDialog dialog, View view)
    {
        dialog.dismiss();
        showLearnMore();
    }

    private void notifyListener(int consentStatus)
    {
        if(activity == null || listener == null) {
            return;
        }
        listener.onConsentChosen(consentStatus);
        // Re-enabling is posted to the UI thread because this method is mostly reached from the
        // worker thread in sendConsentChoice.
        activity.runOnUiThread(() -> enableButtons());
    }

    private void setConsentText(TextView consentForm)
    {
        if(activity == null || consentForm == null) return;
        // The asset is parsed from HTML into styled text; its plain-text form is kept so each
        // link's visible text can be located by position.
        String content = ThemeHelper.readAssetText(activity, "dermtech_order_consent.txt");
        Spanned htmlDescription = Html.fromHtml(content);
        learnMoreUrl = activity.getString(R.string.url_learn_more_consent);

        String htmlText = htmlDescription.toString();

        SpannableStringBuilder builder = new SpannableStringBuilder(htmlDescription);
        int locStart = 0;
        int locEnd = builder.length();
        URLSpan[] spans = builder.getSpans(locStart, locEnd, URLSpan.class);

        // Each link span is checked against both target URLs; replaceLinkSpan acts only on a URL
        // match, so a span becomes the learn-more handler, the coverage handler, or stays as it
        // is.
        for (URLSpan span : spans) {
            ClickableSpan learnMoreSpan = new ClickableSpan(){
                @Override
                public void onClick(View view) {
                    ConsentTestOrderFragment.this.showLearnMore();
                }
            };
            String almMatch = activity.getString(R.string.span_consent_information);
            replaceLinkSpan(builder, span, htmlText, almMatch, learnMoreUrl, learnMoreSpan);

            ClickableSpan coverageDetailsSpan = new ClickableSpan(){
                @Override
                public void onClick(View view) {
                    ConsentTestOrderFragment.this.showCoverageDetails();
                }
            };
            String cdMatch = activity.getString(R.string.span_coverage_details);
            String cdUrl = activity.getString(R.string.url_coverage_details);
            replaceLinkSpan(builder, span, htmlText, cdMatch, cdUrl, coverageDetailsSpan);
        }
        consentForm.setText(builder);
        // LinkMovementMethod is what lets taps on the clickable spans reach their onClick.
        consentForm.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void showCoverageDetails()
    {
        // Both navigation helpers do nothing unless the host is a BaseActivity.
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            baseActivity.showFragmentWithBackStack(CoverageDetailsFragment.newInstance(), R.id.fragment_view_fullscreen, true);
        }
    }

    private void showLearnMore()
    {
        if(activity instanceof  BaseActivity)
        {
            BaseActivity baseActivity = (BaseActivity)activity;
            baseActivity.showWebView(learnMoreUrl, true);
        }
    }


    /**
     * Swaps a URL link for an in-app click handler over the first occurrence of the matching
     * visible text, located in the plain text. For example, with text "Read consent information"
     * and match "consent information", indexOf gives 5 and the span covers 5 to 24.
     */
    private void replaceLinkSpan(SpannableStringBuilder builder,
                                 URLSpan span,
                                 String htmlText,
                                 String almMatch,
                                 String almUrl,
                                 ClickableSpan clickableSpan) {
        if(span.getURL().equals(almUrl)){
            builder.removeSpan(span);
            builder.setSpan(clickableSpan, htmlText.indexOf(almMatch), htmlText.indexOf(almMatch) + almMatch.length(), 0);
        }
    }
}
