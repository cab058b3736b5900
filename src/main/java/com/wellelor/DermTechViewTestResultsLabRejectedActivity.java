/*
 * Shows a lab-rejected test on the test-results screen by overriding
 * DermTechViewTestResultsActivity hooks. onCreate relabels the titles and the background.
 * loadTestResults runs the base load, replaces testResult with the assay result looked up by the
 * lab test's ssid, and shows its rejection reason in the interpretation area. testRecordId picks
 * the follow-up: 9 shows reorder text with an appointment button, and 10 shows in-office-visit
 * text with a link that opens a web view. showTestResult uses the same two values to choose a
 * centered label.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

public class DermTechViewTestResultsLabRejectedActivity extends DermTechViewTestResultsActivity {

  @Override
  protected void showTestResult(TextView textView, ImageView imageButton, TestResult testResult) {
    // The image is hidden and the text is widened to full width and centered, so the label takes
    // the whole row; the font size comes from an integer resource read as sp.
    imageButton.setVisibility(View.GONE);
    textView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.medium_font_size_sp));

    // For any testRecordId other than 9 or 10, the text keeps whatever it already held.
    if (testRecordId == 9) {
      textView.setText(R.string.title_test_reorder);
    } else if (testRecordId == 10) {
      textView.setText(R.string.title_in_office_visit);
    }

  }

  @Override
  protected void loadTestResults() {
    super.loadTestResults();

    // Runs after the base load has finished and overwrites its testResult; a missing assay result
    // becomes an empty TestResult, so the rejection reason and resample date calls below have an
    // object to read.
    testResult = DiagnosisRepository.getInstance(this).getAssayResult(labTest.getSsid());
    if (testResult == null) {
      testResult = new TestResult();
    }

    ((TextView) findViewById(R.id.title_dermatologist_interpretation)).setText(R.string.title_rejection_reason);
    showInterpretation(testResult.getRejectionReasonDescription());

    if (testRecordId == 9) {
      showTestReorderText();
    } else if (testRecordId == 10) {
      showInOfficeVisitText();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView titleText = findViewById(R.id.title);
    titleText.setText(R.string.title_lab_rejected_test);
    TextView recommendationTitle = findViewById(R.id.title_test_results);
    recommendationTitle.setText(R.string.title_dermatologist_recommendation);

    findViewById(R.id.results_background).setBackgroundColor(getResources().getColor(R.color.background));
  }

  protected void showInOfficeVisitText() {
    linc00518Text.setText(getString(R.string.text_in_office_visit, labTest.getDisplayName(this)));

    prameText.setText(R.string.text_find_aad_dermatologist);

    tertText.setText(R.string.link_aad_derms);
    tertText.setTextColor(getResources().getColor(R.color.blue));
    tertText.setOnClickListener(this::openAadDermsLink);
  }

  private void openAadDermsLink(View view) {
    showWebView(getString(R.string.url_aad_derms), false);
  }

  protected void showTestReorderText() {
    // The resample date is converted from ISO form to the local format before it goes into the
    // reorder text.
    linc00518Text.setText(getString(R.string.text_test_reorder, labTest.getDisplayName(this),
        DateFormatter.isoDateToLocal(testResult.getFirstValidDateForResample())));

    prameText.setVisibility(View.GONE);
    tertText.setVisibility(View.GONE);

    TextView appointmentButton = findViewById(R.id.button_appointment);
    appointmentButton.setVisibility(View.VISIBLE);

    // When a reorder appointment already exists, the button is shown disabled with the scheduled
    // text and gets no listener; otherwise a click opens DermTechAppointmentActivity with the lab
    // test's ssid.
    if (DiagnosisRepository.getInstance(this).hasReorderAppointment(labTest)) {
      appointmentButton.setEnabled(false);
      appointmentButton.setText(R.string.button_test_reorder_appointment_scheduled);
    } else {
      appointmentButton.setOnClickListener(this::openAppointment);
    }
  }

  private void openAppointment(View view) {
    Intent intent = new Intent(this, DermTechAppointmentActivity.class);
    intent.putExtra(getString(R.string.diagnosis_id), labTest.getSsid());
    startActivity(intent);
  }

}
