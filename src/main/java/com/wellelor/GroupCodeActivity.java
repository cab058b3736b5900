/*
 * Shows the signed-in patient's group benefit and lets them enter a group code to join one. On
 * start it takes the group from the session patient, starts a group sync and shows either the
 * group's name and description with a change button, or an empty code field. A submitted code is
 * posted to the server on a background thread; a successful reply builds a GroupBenefit, attaches
 * it to the patient and runs a GroupLoadTask on the UI thread, while failure shows an error
 * dialog. Going back returns the group name as an OK result when the stored patient has a named
 * group.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drmolescope.R;

import org.json.JSONObject;

public class GroupCodeActivity extends BaseActivity {

    private Patient patient;
    private EditText groupCodeInput;
    private TextView groupNameText;
    private TextView benefitsText;
    private GroupBenefit groupBenefit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_code);
        // Clear title
        setTitle("");
        groupBenefit = null;

        patient = SessionState.getPatient(this);
        // With no session patient the views are never refreshed, so the text view fields stay
        // null.
        if (patient == null) {
            return;
        }

        groupBenefit = patient.getGroup();
        // onSyncComplete re-reads the stored patient and redraws.
        new GroupSyncTask(this, patient.getUsername(), true).execute();
        refreshGroupViews();
    }

    @Override
    protected void onRefreshData() {

        // With tracking disabled both the base refresh and the occlusion are skipped; otherwise
        // the code, name and description views are hidden from session recording.
        if (UxCamTracker.isTrackingDisabled(this)) {

            return;
        }

        super.onRefreshData();

        UxCamTracker.occludeSensitiveView(this, groupCodeInput);
        UxCamTracker.occludeSensitiveView(this, groupNameText);
        UxCamTracker.occludeSensitiveView(this, benefitsText);
    }

    @Override
    protected void onSyncComplete() {

        if (this.patient == null) {
            return;
        }

        // Reads the stored patient again so the views reflect what the sync saved.
        this.patient = new PatientDatabaseHandler(this).findExistingPatient(this.patient);
        this.groupBenefit = this.patient.getGroup();
        refreshGroupViews();
    }

    private void runGroupLoadTask(GroupLoadTask loadTask) {
        loadTask.execute();
        // The views are redrawn straight after starting the task, from the groupBenefit the caller
        // already set.
        refreshGroupViews();
    }

    private void onChangeGroupClicked(View view) {
        // Only the in-memory group is cleared to switch back to code entry; the patient is
        // untouched and onBackPressed re-reads the stored one.
        groupBenefit = null;
        groupNameText.setText("");
        refreshGroupViews();
    }

    private void onUpdateClicked(View view) {
        submitGroupCode();
    }

    private void onNextClicked(View view) {
        submitGroupCode();
    }

    /**
     * Runs on the UI thread; only failure is reported here, success having been shown through
     * applyGroupBenefit.
     */
    private void onGroupValidated(View view, boolean success) {
        view.setVisibility(View.GONE);
        if (!success) {
            buildErrorDialog(getString(R.string.error_group_code_failure));
        }
    }

    @Override
    public void onBackPressed() {

        // Uses the stored patient rather than the field; a missing patient or a blank group name
        // gives the default back behaviour with no result set.
        patient = new PatientDatabaseHandler(this).findExistingPatient(this.patient);
        this.groupBenefit = patient != null ? patient.getGroup() : null;
        boolean completed = groupBenefit != null && StringUtils.isBlank(groupBenefit.getName()) == false;

        if (completed) {
            // Close activity with result
            returnGroupResult();
        } else {
            super.onBackPressed();
        }
    }

    private void returnGroupResult() {
        Intent groupRequestIntent = new Intent();
        if (this.groupBenefit != null) {
            groupRequestIntent.putExtra(getString(R.string.name), groupBenefit.getName());
        }
        // The caller receives RESULT_OK with the group name, or with no extra when there is no
        // group.
        setResult(Activity.RESULT_OK, groupRequestIntent);

        finish();
    }

    /**
     * Rebinds all views on every call, clears the code field and always hides Next; a named group
     * shows its summary and hides the entry and update button.
     */
    private void refreshGroupViews() {
        // Group info
        View groupInfoTitle = findViewById(R.id.group_info_title);
        View groupInfoLayout = findViewById(R.id.group_info_layout);
        // Group info (completed)
        View groupBenefitsLayout = findViewById(R.id.group_benefits_layout);
        // Group code entry
        View groupCodeEntryLayout = findViewById(R.id.group_code_entry_layout);
        TextView titleGroupCode = (TextView) findViewById(R.id.title_group_code);
        TextView updateButton = (TextView) findViewById(R.id.updateButton);
        // Group info (completed)
        groupNameText = (TextView) findViewById(R.id.group_name_text);
        benefitsText = (TextView) findViewById(R.id.group_benefits_text);
        // Group code entry
        groupCodeInput = (EditText) findViewById(R.id.group_code_entry);
        TextView nextButton = (TextView) findViewById(R.id.nextButton);

        groupCodeInput.setText("");
        nextButton.setVisibility(View.GONE);
        updateButton.setVisibility(View.VISIBLE);
        groupInfoTitle.setVisibility(View.VISIBLE);
        groupInfoLayout.setVisibility(View.VISIBLE);
        // Top padding becomes four times the left padding, e.g. 8px left gives 32px top; it is
        // recomputed from the left each call, so it doesn't grow.
        titleGroupCode.setPadding(
                titleGroupCode.getPaddingLeft(),
                titleGroupCode.getPaddingLeft() * 4,
                titleGroupCode.getPaddingRight(),
                titleGroupCode.getPaddingBottom());

        if (groupBenefit != null && StringUtils.isBlank(groupBenefit.getName()) == false) {
            groupBenefitsLayout.setVisibility(View.VISIBLE);
            groupCodeEntryLayout.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
            groupNameText.setText(groupBenefit.getName());
            benefitsText.setText(groupBenefit.getDescription());
            findViewById(R.id.change_group_button).setOnClickListener(this::onChangeGroupClicked);
        } else {
            groupBenefitsLayout.setVisibility(View.GONE);
            groupCodeEntryLayout.setVisibility(View.VISIBLE);
        }

        // Add listeners
        updateButton.setOnClickListener(this::onUpdateClicked);
        nextButton.setOnClickListener(this::onNextClicked);
    }

    private void submitGroupCode() {

        String groupBenefitId = groupCodeInput.getText().toString();
        // Only an empty field is rejected here; any other text, including spaces, goes to the
        // server.
        if (groupBenefitId.isEmpty()) {
            buildErrorDialog(getString(R.string.error_group_code_empty));
        }
        else {
            try {
                ((TextView) findViewById(R.id.progressMessage)).setText(R.string.progress_group_code);
                View progressView = findViewById(R.id.progress_view);
                progressView.setVisibility(View.VISIBLE);
                // The network call runs off the UI thread; validateGroupCode posts its result back
                // through runOnUiThread.
                new Thread(() -> this.validateGroupCode(groupBenefitId, progressView)).start();
            } catch (Exception e) {
                AppLogger.logException(this, e, getClass(), "Exception:" + e.getMessage(), "", AppLogger.ActionType.update, "", "");
                finish();
            }
        }
    }

    private void validateGroupCode(String groupBenefitId, View progressView) {

        // Posts the code as JSON; success needs response.result to equal the success string, with
        // the group under object. A null reply or any exception, including missing keys, leaves
        // success false.
        String url = WelleLorApplication.baseUrl + getString(R.string.url_group_benefits_validate);
        boolean success = false;
        String json = "";

        try {
            JSONObject params = new JSONObject();
            params.accumulate(getString(R.string.group_benefit_id), groupBenefitId);
            json = params.toString();
            String httpResult = HttpRequest.postRequest(this, url, json, null);
            if (httpResult != null) {
                JSONObject response = new JSONObject(httpResult);
                String result = response.getJSONObject(getString(R.string.response)).getString(getString(R.string.result));
                success = result.equals(getString(R.string.success));
                if (success) {
                    applyGroupBenefit(response.getJSONObject(getString(R.string.object)));
                }
            }
        } catch (Exception e) {
            AppLogger.logException(this, e, getClass(),
                    "Exception:" + e.getMessage(), "", AppLogger.ActionType.update, json, "");
        }

        // Copied into an effectively final local so the lambda can capture it.
        boolean finalSuccess = success;
        runOnUiThread(() -> this.onGroupValidated(progressView, finalSuccess));
    }

    /**
     * Runs on the background thread; missing fields become empty strings or 0. Its UI runnable is
     * queued before the one in validateGroupCode, so the group is applied before the progress view
     * is hidden.
     */
    private void applyGroupBenefit(JSONObject groupJson) {

        String groupBenefitId = groupJson.optString(getString(R.string.group_benefit_id));
        String name = groupJson.optString(getString(R.string.name));
        String description = groupJson.optString(getString(R.string.description));
        int discountPercentage = groupJson.optInt(getString(R.string.discount_percentage));
        int dermtechCoverage = groupJson.optInt(getString(R.string.dermtech_test_coverage));

        GroupBenefit validatedGroup = new GroupBenefit(name, description, groupBenefitId, discountPercentage, dermtechCoverage);
        // The field updates, load task and view refresh are moved onto the UI thread.
        this.runOnUiThread(() -> {
            groupBenefit = validatedGroup;
            if (patient == null) {
                // Falls back to the session patient when onCreate found none.
                patient = SessionState.getPatient(this);
            }
            patient.setGroup(groupBenefit);

            GroupLoadTask loadTask = new GroupLoadTask(this, patient, null, (ProgressBar) findViewById(R.id.progressBar));
            runGroupLoadTask(loadTask);
        });
    }
}
