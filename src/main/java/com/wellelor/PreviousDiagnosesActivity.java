/*
 * Shows one stored diagnosis taken from session state. It loads the checkup's clinical and micro
 * images into a container as square thumbnails, then fills label/value rows: date, visit type,
 * doctor, action, biopsy type, follow-up, three diagnosis levels, notes, prescriptions and a
 * report link. onCreate reads the container and pixel sizes before loadDiagnosis, which needs
 * them. Each thumbnail carries its image id as a tag, so onStop can recycle its bitmap and
 * onSyncComplete, also run from onRestart, can refill any view left without one.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;

public class PreviousDiagnosesActivity extends BaseActivity {

	/**
	 * Set by loadDiagnosis and replaced in onRestart; viewExternalReport reads its server id.
	 */
	private Diagnosis diagnosis = null;
	private ViewGroup imageContainer;
	/**
	 * Thumbnail edge in pixels; every decoded image is scaled to imageSize by imageSize, so its
	 * aspect ratio is not kept.
	 */
	private int imageSize;
	private int borderSize;

	/**
	 * A null item, a null or empty name, or the literal text "null" all become "-", the same
	 * marker hideEmptyRows treats as empty.
	 */
	private String valueOrDash(NamedItem dx) {
		if (dx == null || dx.getName() == null || dx.getName().equals("") || dx.getName().equals("null")) {
			return "-";
		}
		return dx.getName();
	}

	/**
	 * Acts only when the application flag checked first is set. The scan returns at the first
	 * value view holding text that is neither "-" nor blank. A view missing from the layout is
	 * skipped, so it counts as empty. Only when all five are empty are the six header/title views
	 * and five value views hidden. It reads current texts, so it must run after the rows are
	 * filled.
	 */
	private void hideEmptyRows() {
		if (!WelleLorApplication.isWellelor()) {
			return;
		}
		final int[] headerIds = {
				R.id.header_diagnosis,
				R.id.title_primary,
				R.id.title_secondary,
				R.id.title_tertiary,
				R.id.title_action,
				R.id.title_interval
		};
		final int[] textIds = {
				R.id.text_primary,
				R.id.text_secondary,
				R.id.text_tertiary,
				R.id.text_action,
				R.id.text_interval
		};
		for (final int textId : textIds) {
			final TextView text = findViewById(textId);
			if (text == null) {
				continue;
			}
			final String value = text.getText().toString();
			if (!value.equals("-") && !StringUtils.isBlank(value)) {
				return;
			}
		}
		for (final int headerId : headerIds) {
			hideView(headerId);
		}
		for (final int textId : textIds) {
			hideView(textId);
		}
	}

	private void hideView(final int id) {
		final View view = findViewById(id);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns early when tracking is disabled. The screen is tagged "Notifications" only when the
	 * from_activity extra equals NotificationFragment's simple name; a missing extra or any other
	 * value gives "Records".
	 */
	private void openReport(final String action) {
		if (UxCamTracker.isTrackingDisabled(this)) {
			return;
		}

		final String previousActivity = getIntent().getStringExtra(getString(R.string.from_activity));
		final String screenName = (previousActivity != null
				&& previousActivity.equals(NotificationFragment.class.getSimpleName()))
				? "Notifications"
				: "Records";
		UxCamTracker.tagScreen(this, action, screenName);
	}

	@Override
	protected void onPreResume() {
		super.onPreResume();
		// The report-view tag is sent only when the PDF layout is absent or not visible.
		final View pdfLayoutView = findViewById(R.id.pdf_layout_view);
		final boolean hasPdfView = pdfLayoutView != null && pdfLayoutView.getVisibility() == View.VISIBLE;
		if (!hasPdfView) {
			openReport("View Evaluation Report");
		}
	}

	@Override
	public void onSyncComplete() {
		try {
			for (int i = 0; i < imageContainer.getChildCount(); i++) {
				final ImageView imageView = (ImageView)imageContainer.getChildAt(i);
				// Skips views that already show a bitmap, and untagged views such as the example
				// image, so only tagged thumbnails emptied by onStop or never decoded are
				// refilled.
				if ((imageView.getDrawable() != null
						&& (imageView.getDrawable() instanceof BitmapDrawable)
						&& ((BitmapDrawable)imageView.getDrawable()).getBitmap() != null) ||
						imageView.getTag() == null)
					continue;
				// The tag is the integer id set by setImageFromBytes. A non-numeric tag throws and
				// is caught below.
				final int id = Integer.parseInt(imageView.getTag().toString());
				final SnapItem storedImage = ImageRepository.getInstance(this).getImageById(id);
				// Annotated image data wins over raw image data. If the image is not found or both
				// arrays are empty, the view stays blank.
				if (storedImage != null && storedImage.getAnnotationData() != null && storedImage.getAnnotationData().length > 0)
					setImageFromBytes(imageView, storedImage.getAnnotationData(), id);
				else if (storedImage != null && storedImage.getImageData() != null && storedImage.getImageData().length > 0)
					setImageFromBytes(imageView, storedImage.getImageData(), id);
			}
		} catch (NumberFormatException e) {
			AppLogger.logWarning(this, e, getClass(), "caught NumberFormatException while getting image ssid from image view tag in updateContent func in PreviousDiagnosesActivity. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
		}
	}

	/**
	 * A null or empty array, or bytes that fail to decode, leave img null, so the view is cleared
	 * rather than left with an old bitmap. With a null imageView it creates one, pads it by
	 * borderSize on all sides, appends it and tags it with id. The view is returned so a caller
	 * can give it to a load task.
	 */
	public ImageView setImageFromBytes(ImageView imageView, byte[] imgData, int id) {
		Bitmap img = null;
		if (imgData != null && imgData.length > 0) {
			img = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
			if (img != null) {
				img = Bitmap.createScaledBitmap(img, imageSize, imageSize, true);
			}
		}
		if (imageView == null) {
			imageView = new ImageView(this);
			imageView.setPadding(borderSize, borderSize, borderSize, borderSize);
			imageContainer.addView(imageView);
			imageView.setTag(id);
		}
		imageView.setImageBitmap(img);
		return imageView;
	}

	protected void onMoleInfoClick(final View v) {
		final Class<?> nextActivity = WoundActivity.getSpotProfileActivityClass();
		startActivityFor(nextActivity);
	}

	protected void onPatientInfoClick(final View v) {
		startActivityFor(PatientInformationActivity.resolveActivityClass(this));
	}

	/**
	 * rowResId is the title view in every call here. If either view is absent nothing changes. If
	 * the value view is GONE, the title is hidden too and the text is left untouched; otherwise
	 * the title is made visible and the text set.
	 */
	protected void setRowText(int rowResId, int textResId, final String value) {
		final View rowView = findViewById(rowResId);
		final TextView textView = findViewById(textResId);
		if (rowView == null || textView == null) {
			return;
		}

		if (textView.getVisibility() == View.GONE) {
			rowView.setVisibility(View.GONE);
			return;
		}

		rowView.setVisibility(View.VISIBLE);
		textView.setText(value);
	}

	/**
	 * The mole row shows the body-site label and the patient row the email, each an empty string
	 * when the session has no such object.
	 */
	protected void bindInfoRows() {
		final TextView titleMoleInfo = findViewById(R.id.title_mole_info);
		final TextView textMoleInfo = findViewById(R.id.text_mole_info);
		final TextView titlePatientInfo = findViewById(R.id.title_patient_info);
		final TextView textPatientInfo = findViewById(R.id.text_patient_info);

		final MoleBase mole = SessionState.getMole(this);
		final Patient patient = SessionState.getPatient(this);
		final String moleInfoText = mole != null ? mole.buildBodySiteLabel(this) : "";
		final String patientInfoText = patient != null ? patient.getEmail() : "";

		setRowText(titleMoleInfo.getId(), textMoleInfo.getId(), moleInfoText);
		setRowText(titlePatientInfo.getId(), textPatientInfo.getId(), patientInfoText);

		// Under this flag the two rows stay without click handlers and the arrow icons keep their
		// layout visibility.
		if (WelleLorApplication.isDermTech()) {
			return;
		}

		titleMoleInfo.setOnClickListener(this::onMoleInfoClick);
		textMoleInfo.setOnClickListener(this::onMoleInfoClick);
		titlePatientInfo.setOnClickListener(this::onPatientInfoClick);
		textPatientInfo.setOnClickListener(this::onPatientInfoClick);

		findViewById(R.id.ic_arrow_mole).setVisibility(View.VISIBLE);
		findViewById(R.id.ic_arrow_patient).setVisibility(View.VISIBLE);
	}

	public void loadDiagnosis() {
		// The patient is cleared only for the doctor role, while mole and checkup are always
		// cleared before the diagnosis is stored back.
		diagnosis = SessionState.getDiagnosis(this);

		if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
			SessionState.setPatient(this, null);
		SessionState.setMole(this, null);
		SessionState.setCheckup(this, null);
		SessionState.setDiagnosis(this, diagnosis);

		// With no diagnosis the screen closes before any row is bound.
		if (diagnosis == null) {
			finish();
			return;
		} else {
			final CheckupDatabaseHandler db = CheckupDatabaseHandler.getInstance(this);
			final ImageRepository dbImage = ImageRepository.getInstance(this);
			final Checkup checkup = db.getCheckup(diagnosis.getCheckupId());
			List<Answer> imgs = null;
			if (checkup != null) {
				imgs = dbImage.getClinicalImagesForCheckup(checkup);
				// If the checkup has no clinical images, it queries a checkup by mole id, clinical
				// type ordinal and this checkup's date, and uses its clinical images when one is
				// found.
				if (imgs.isEmpty()) {
					Checkup clinicalCheckup = db.queryLastCheckup(checkup.getMoleId(), SnapItem.ImageType.CLINICAL.ordinal(), checkup.getDate());
					if (clinicalCheckup != null) {
						imgs = dbImage.getClinicalImagesForCheckup(clinicalCheckup);
					}
				}
				// Micro images are appended after the clinical ones, so clinical thumbnails come
				// first in the container.
				imgs.addAll(dbImage.getMicroImagesForCheckup(checkup));
				if (imgs.isEmpty()) {
					// The example drawable is decoded at twice the thumbnail size, fills the
					// container and has no tag, so onSyncComplete and onStop leave it alone.
					final ImageView iv = new ImageView(this);
					iv.setImageBitmap(decodeScaledBitmap(R.drawable.firstexample, imageSize * 2));
					iv.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					imageContainer.addView(iv);
				} else {
					for (final Answer img : imgs) {
						// Each listed entry is fetched again by its server id to get its stored
						// bytes.
						final Answer storedImage = dbImage.getImageById(img.getSsid());
						if (storedImage != null && storedImage.getAnnotationData() != null && storedImage.getAnnotationData().length > 0) {
							setImageFromBytes(null, storedImage.getAnnotationData(), storedImage.getSsid());
						} else if (storedImage != null) {
							// Raw images are shown from the stored bytes at once, and an
							// ImageLoadTask with the progress bar is started for that view.
							// Annotated images start no task.
							final ImageView iv = setImageFromBytes(null, storedImage.getImageData(), storedImage.getSsid());
							HttpRequest.executeTask(this, new ImageLoadTask(this, findViewById(R.id.progressBar), storedImage, iv));
						}
					}
				}
			}
		}

		bindInfoRows();

		final String tvDate = DateFormatter.formatLocalDate(diagnosis);
		setRowText(R.id.title_date, R.id.text_date, tvDate);

		String tvVisitType;
		final int diagnosisType = diagnosis.getDiagnosisType();

		// Codes 0, 1 and 2 map to teleconsult, clinical and pathology. Any other code gives an
		// empty string, which shows a blank value rather than hiding the row.
		switch(diagnosisType) {
			case 0:
				tvVisitType = getString(R.string.diagnosis_type_teleconsult);
				break;
			case 1:
				tvVisitType = getString(R.string.diagnosis_type_clinical);
				break;
			case 2:
				tvVisitType = getString(R.string.diagnosis_type_pathology);
				break;
			default:
				tvVisitType = "";
		}
		setRowText(R.id.title_visit_type, R.id.text_visit_type, tvVisitType);

		String tvDoctor = diagnosis.resolveDoctorName(this);
		setRowText(R.id.title_doctor, R.id.text_doctor, tvDoctor);
		TextView doctorTitle = findViewById(R.id.title_doctor);
		// Status 4 only swaps the doctor title text; the doctor name stays as set above.
		if (diagnosis.getStatusId() == 4 && doctorTitle != null)
		{
			doctorTitle.setText(R.string.title_referred_by);
		}

		String tvAction = diagnosis.getStatusLabel(PreviousDiagnosesActivity.this);

		// handle situations where there is no status or the action text is empty.
		if (diagnosis.getStatusId() < 0 || tvAction.isEmpty())
		{
			tvAction = "-";
		}
		setRowText(R.id.title_action, R.id.text_action, tvAction);

		// Set biopsy type (if there is one).
		if (diagnosis.getBiopsyType() != null && !diagnosis.getBiopsyType().equals("") && !diagnosis.getBiopsyType().equals("null"))
		{
			// A null, empty or "null" biopsy type hides both views directly instead of going
			// through setRowText.
			setRowText(R.id.title_biopsy_type, R.id.text_biopsy_type, diagnosis.getBiopsyType());
		} else {

			// Hide biopsy type elements.
			findViewById(R.id.title_biopsy_type).setVisibility(View.GONE);
			findViewById(R.id.text_biopsy_type).setVisibility(View.GONE);
		}

		String tvFollowUp = null;
		// Codes 1, 2, 3, 6 and 12 are month intervals; 21, 22 and 23 are one to three weeks. For
		// example, 22 selects the two-week string. Any other code leaves tvFollowUp null, so the
		// custom follow-up date is used, or "-" when that is null, empty or "null".
		switch (diagnosis.getInterval()) {
		case 1:
			tvFollowUp = getString(R.string.followUp_1month);
			break;
		case 2:
			tvFollowUp = getString(R.string.followUp_2months);
			break;
		case 3:
			tvFollowUp = getString(R.string.followUp_3months);
			break;
		case 6:
			tvFollowUp = getString(R.string.followUp_6months);
			break;
		case 12:
			tvFollowUp = getString(R.string.followUp_1year);
			break;
		case 21:
			tvFollowUp = getString(R.string.followUp_1week);
			break;
		case 22:
			tvFollowUp = getString(R.string.followUp_2weeks);
			break;
		case 23:
			tvFollowUp = getString(R.string.followUp_3weeks);
		default:
			break;
		}

		if (tvFollowUp != null) {
			setRowText(R.id.title_interval, R.id.text_interval, tvFollowUp);
		} else if(diagnosis.getCustomFollowupDate() != null && !diagnosis.getCustomFollowupDate().isEmpty() && !diagnosis.getCustomFollowupDate().equals("null"))
		{
			setRowText(R.id.title_interval, R.id.text_interval, diagnosis.getCustomFollowupDate());
		}
		else
		{
			setRowText(R.id.title_interval, R.id.text_interval, "-");
		}

		setRowText(R.id.title_primary, R.id.text_primary, valueOrDash(diagnosis.getPrimaryDiagnosis()));
		setRowText(R.id.title_secondary, R.id.text_secondary, valueOrDash(diagnosis.getSecondaryDiagnosis()));
		setRowText(R.id.title_tertiary, R.id.text_tertiary, valueOrDash(diagnosis.getTertiaryDiagnosis()));

		// With no usable notes the text view keeps whatever the layout gives it.
		if(diagnosis.getNotes() != null && !diagnosis.getNotes().equals("") && !diagnosis.getNotes().equals("null")) {
			final TextView notesTextView = findViewById(R.id.text_notes);
			notesTextView.setText(diagnosis.getNotes());
		}

		if(diagnosis.getPrescriptions() != null && !diagnosis.getPrescriptions().isEmpty()) {
			findViewById(R.id.header_erx).setVisibility(View.VISIBLE);
			final TextView erxTextView = findViewById(R.id.text_erx);
			erxTextView.setVisibility(View.VISIBLE);
			erxTextView.setText(diagnosis.getPrescriptions());
		}

		// Show report elements.
		if (diagnosis.getAccessToken() != null && !diagnosis.getAccessToken().equals("") && !diagnosis.getAccessToken().equals("null"))
		{
			// The report header and link appear only for a non-empty access token other than
			// "null"; viewExternalReport is what the link opens.
			findViewById(R.id.header_report).setVisibility(View.VISIBLE);
			findViewById(R.id.text_view_report).setVisibility(View.VISIBLE);
		}

		// Runs last so it sees the final text of every diagnosis row.
		hideEmptyRows();
		SpotNavigator.trackDiagnosisViewed(diagnosis.getDiagnosisType());
		SpotNavigator.trackTeleDermResultSeen();
	}

	protected void startActivityFor(Class<?> activityClass) {
		if (activityClass == null) {
			return;
		}
		final Intent intent = new Intent(this, activityClass);
		startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_previous_diagnoses);

		drawerToggle = MenuHandler.setupDrawer(this);
		imageContainer = (ViewGroup) findViewById(R.id.imagesLayout);
		// getDimension returns pixels as a float, and the cast truncates it; both sizes must be
		// set before loadDiagnosis builds thumbnails.
		imageSize = (int) getResources().getDimension(R.dimen.header_layout_size);
		borderSize = (int)getResources().getDimension(R.dimen.border_size);

		loadDiagnosis();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.previous_diagnoses, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the item first; only items it does not consume reach the base
		// class.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Downloads from ImageLoadTask are suppressed while this screen is paused.
		ImageLoadTask.suppressDownloads();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The diagnosis is looked up again from the repository using the current one. Unlike
		// loadDiagnosis, the patient is cleared here whatever the user role.
		diagnosis = DiagnosisRepository.getInstance(PreviousDiagnosesActivity.this).findDiagnosis(diagnosis);

		SessionState.setPatient(this, null);
		SessionState.setMole(this, null);
		SessionState.setCheckup(this, null);
		SessionState.setDiagnosis(this, diagnosis);
		// Refills the thumbnails whose bitmaps onStop recycled.
		this.onSyncComplete();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (int i = 0; i < imageContainer.getChildCount(); i++) {
			final View view = imageContainer.getChildAt(i);
			if (view instanceof ImageView) {
				final ImageView imageView = (ImageView) view;
				// Only tagged thumbnails are recycled; the untagged example image keeps its
				// bitmap. Each recycled view is set to null so it never draws a recycled bitmap,
				// and that empty state is what onSyncComplete looks for.
				if (imageView.getTag() != null
						&& imageView.getDrawable() != null
						&& imageView.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() != null) {
					((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
					imageView.setImageBitmap(null);
				}
			}
		}
	}

	@Override
	protected void onRefreshData() {
		// With tracking disabled this returns before the base refresh runs, not just before the
		// occlusion call.
		if (UxCamTracker.isTrackingDisabled(this)) {
			return;
		}
		super.onRefreshData();
		// Masks the patient email view from screen recording.
		UxCamTracker.occludeSensitiveView(this, findViewById(R.id.text_patient_info));
	}

	public void viewExternalReport(View view)
	{
		// The report URL is built from the diagnosis's server id.
		String urlExternalReport = String.format(getString(R.string.url_authorize_token_diagnosis), diagnosis.getSsid());
		// The URL template is filled with the diagnosis server id and handed to ShareFileTask
		// together with the diagnosis, then the PDF view is tagged.
		new ShareFileTask(this, diagnosis, urlExternalReport).execute();

		openReport("View Evaluation PDF");
	}
}
