/*
 * Shows the lab test result for a spot. onCreate resolves the diagnosis from the diagnosis id
 * extra. Failing that, it takes the first checkup of the mole whose last diagnosis shows the
 * result-available status. It then fills the spot label and up to two thumbnails and calls
 * loadTestResults. That method fetches the assay result, using an empty TestResult when none is
 * stored, and fills the date, the positive or negative row, three marker rows and the
 * interpretation. If no mole or no diagnosis is found, onCreate returns early and the layout stays
 * unfilled.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;

public class DermTechViewTestResultsActivity extends BaseActivity
{
	protected Diagnosis labTest;
	protected TestResult testResult;
	protected int testRecordId;
	protected TextView linc00518Text;
	protected TextView prameText;
	protected TextView tertText;

	/**
	 * Asks the view's parent to stop or resume intercepting touches; returning false lets the
	 * touch continue to the view's own handling, such as scrolling.
	 */
	private boolean setParentTouchIntercept(View view, boolean blocked)
	{
		if (view != null && view.getParent() != null) {
			view.getParent().requestDisallowInterceptTouchEvent(blocked);
		}
		return false;
	}

	private void onImageClicked(Answer image, View view)
	{
		openImage(image);
	}

	/**
	 * Attached to the outer scroll view: touching it lets the interpretation's parent intercept
	 * touches again.
	 */
	private boolean onInterpretationTouchUp(
			TextView textInterpretation, View view, MotionEvent event)
	{
		return setParentTouchIntercept(textInterpretation, false);
	}

	/**
	 * Attached to the interpretation text: touching it stops the parent from intercepting, so the
	 * text can scroll on its own.
	 */
	private boolean onInterpretationTouchDown(
			TextView textInterpretation, View view, MotionEvent event)
	{
		return setParentTouchIntercept(textInterpretation, true);
	}

	protected Drawable getTintedDrawable(int drawableId, int color)
	{
		Drawable drawable = AppCompatResources.getDrawable(this, drawableId);
		if (drawable == null) {
			return null;
		}
		Bitmap tempBitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		// mutate gives this drawable its own state, so the tint does not spread to other drawables
		// loaded from the same resource.
		drawable.mutate().setTint(color);
		return drawable;
	}

	@SuppressLint("ClickableViewAccessibility")
	protected void showInterpretation(String interpretation)
	{
		View scrollView = findViewById(R.id.scroll_view);
		TextView dermatologistInterpretationTitle = findViewById(R.id.title_dermatologist_interpretation);
		TextView textInterpretation = findViewById(R.id.text_dermatologist_interpretation);

		// A blank interpretation hides both its title and text, and the touch listeners are
		// attached only when it is shown.
		int visibility = StringUtils.isBlank(interpretation) ? View.GONE : View.VISIBLE;
		if (visibility == View.VISIBLE) {
			textInterpretation.setText(interpretation);
			textInterpretation.setMovementMethod(new ScrollingMovementMethod());
			scrollView.setOnTouchListener((view, event) ->
					onInterpretationTouchUp(textInterpretation, view, event));
			textInterpretation.setOnTouchListener((view, event) ->
					onInterpretationTouchDown(textInterpretation, view, event));
		}
		dermatologistInterpretationTitle.setVisibility(visibility);
		textInterpretation.setVisibility(visibility);
		scrollView.requestFocus();
	}

	protected void showTestResult(TextView resultText, ImageView resultImage, TestResult test)
	{
		String resultMessage;
		int resultColor;
		Drawable resultDrawable;
		// Only overall status 2 shows the positive text, red colour and plus icon; every other
		// value, including an empty TestResult, shows negative.
		if (test.getOverallStatus() == 2) {
			resultMessage = getString(R.string.text_positive);
			resultColor = getResources().getColor(R.color.red_alert);
			resultDrawable = getTintedDrawable(R.drawable.ic_icon_plus, resultColor);
		} else {
			resultMessage = getString(R.string.text_negative);
			resultColor = getResources().getColor(R.color.test_result_negative);
			resultDrawable = getTintedDrawable(R.drawable.ic_icon_minus, resultColor);
		}
		resultText.setText(resultMessage);
		resultText.setTextColor(resultColor);
		resultImage.setImageDrawable(resultDrawable);
	}

	protected void showMarkerRow(TextView textMarker, int labelId, String result,
			boolean showEmpty)
	{
		// With label "TERT" and an empty result, the text is "TERT: " and the row hides, because
		// TERT is shown with showEmpty false while the other two rows always show.
		String text = String.format("%s: %s", getString(labelId), result);
		textMarker.setText(text);
		int visibility = showEmpty || !result.isEmpty() ? View.VISIBLE : View.GONE;
		textMarker.setVisibility(visibility);
	}

	protected void loadTestResults()
	{
		testResult = DiagnosisRepository.getInstance(this).getAssayResult(labTest.getSsid());
		testRecordId = DiagnosisRepository.getInstance(this).getLastDermTechStatus(labTest);
		// A missing assay result becomes an empty TestResult, so the rows below still fill and the
		// overall status reads as negative.
		if (testResult == null) {
			testResult = new TestResult();
		}
		TextView textDate = findViewById(R.id.text_date);
		// A blank result date leaves the date view as the layout set it.
		if (!StringUtils.isBlank(testResult.getResultDate())) {
			String date = DateFormatter.isoDateToLocal(testResult.getResultDate());
			textDate.setText(date);
		}

		TextView resultText = findViewById(R.id.text_result);
		ImageView resultImage = findViewById(R.id.icon_result);
		showTestResult(resultText, resultImage, testResult);

		linc00518Text = findViewById(R.id.text_linc00518);
		prameText = findViewById(R.id.text_prame);
		tertText = findViewById(R.id.text_tert);
		showMarkerRow(linc00518Text, R.string.text_linc00518, testResult.getLinc518Label(this), true);
		showMarkerRow(prameText, R.string.text_prame, testResult.getPrameLabel(this), true);
		showMarkerRow(tertText, R.string.text_tert, testResult.getTertLabel(this), false);
		showInterpretation(testResult.getPatientInstruction());
	}

	public void openImage(Answer image)
	{
		SessionState.setImage(this, image);

		Intent intent = new Intent(this, ImageViewActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_derm_tech_view_test_results);
		setTitle("");

		int diagnosisId = getIntent().getIntExtra(getString(R.string.diagnosis_id), -1);
		labTest = DiagnosisRepository.getInstance(DermTechViewTestResultsActivity.this).getDiagnosisById(diagnosisId);

		Checkup checkup;
		if (labTest != null) {
			checkup = CheckupDatabaseHandler.getInstance(this).getCheckup(labTest.getCheckupId());
		} else {
			checkup = new Checkup();
		}

		// The mole id extra wins; without it, the mole id comes from the diagnosis's checkup, or
		// from a new Checkup when no diagnosis was found.
		int moleId = getIntent().getIntExtra(getString(R.string.mole_id), checkup.getMoleId());
		Mole mole = MoleRepository.getInstance(this).getMoleBySsid(moleId);
		if (mole == null) {
			return;
		}

		//Need to get the diagnosis since we may not have the ID up top.
		if(labTest == null){
			CheckupDatabaseHandler checkupDatabase = CheckupDatabaseHandler.getInstance(this);
			List<Checkup> exams = checkupDatabase.getCheckupsForMole(mole);
			// Checkups are checked in the order the database returns them; the first whose last
			// diagnosis has the result-available display status is used.
			for (Checkup exam : exams) {
				Diagnosis lab = DiagnosisRepository.getInstance(this).getLastDiagnosisForCheckup(exam.getSsid());
				if(lab != null && lab.getDisplayStatus(this).equals(getString(R.string.dermtech_result_available))){
					labTest = lab;
					break;
				}
			}
		}

		if(labTest == null){
			return;
		}

		//Show the spot location
		TextView spotLabel = findViewById(R.id.text_spot_location);
		String label = mole.getSpotLabel(this);
		spotLabel.setText(label);

		//Get the images - only two
		List<Answer> spotImages = ImageRepository.getInstance(
				this).getImagesByMoleIdWithLimit(mole.getSsid(), 2);

		// The repository limit of 2 keeps the index within these two views; a view with no
		// matching image gets no click listener.
		ImageView[] views = new ImageView[]{
				findViewById(R.id.oneXImageView),
				findViewById(R.id.twoXImageView)};
		for (int idx = 0; idx < spotImages.size(); ++idx) {
			Answer image = spotImages.get(idx);
			views[idx].setOnClickListener(view ->
					onImageClicked(image, view));
		}

		View imageContainer = findViewById(R.id.layout_submission_image);
		ActivityNavigator.showSpotThumbnails(this, mole, spotImages, imageContainer);
		loadTestResults();
	}

	public void viewOriginalTeleconsultEvaluation(View view)
	{
		// The diagnosis goes into SessionState before PreviousDiagnosesActivity opens.
		SessionState.setDiagnosis(this, labTest);
		Intent intent = new Intent(this, PreviousDiagnosesActivity.class);
		startActivity(intent);
	}

	public void viewTestResultsPDF(View view)
	{
		// labTest is null when onCreate found no diagnosis, so the PDF is not requested.
		if (labTest == null) {
			return;
		}
		DiagnosisViewHelper.viewDermtechResult(this, labTest);
	}
}
