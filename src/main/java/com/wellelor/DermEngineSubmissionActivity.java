/*
 * Runs a referral submission for one mole. onCreate builds a Mole from the ssid and uuid extras
 * and registers a launcher for DoctorListActivity. onResume opens that list whenever the fragment
 * back stack is empty. handleProviderSelection reads the chosen doctor and clinic ids. It shows
 * referral questions when the provider policy has any, otherwise it goes straight to onFinished
 * and OverviewPageFragment. On submit, the stored mole and its last checkup go to a new
 * DiagnosisSubmitter. onDiagnosisCreated stamps the referral ids onto the diagnosis,
 * onSubmitResult handles the outcome, and onBackPressed steps back through the fragments and
 * reopens the doctor list at the root.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

import java.util.List;

public class DermEngineSubmissionActivity extends BaseActivity implements
		DiagnosisSubmitter.DiagnosisListener, View.OnClickListener
{
	private View submitButton;
	private Mole mole;
	/**
	 * Reset to 0 before each doctor-list launch and set to -1 when the result lacks the extra;
	 * onBackPressed counts a value above 0, together with the clinic id, as an existing referral.
	 */
	private int referredDoctorId;
	private int referredClinicId;
	/**
	 * When true, Back with one or no back-stack entries finishes the activity instead of reopening
	 * the doctor list.
	 */
	private boolean autoSelectedProvider;
	/**
	 * Policy for the chosen doctor and clinic, given its Doctor when questions exist; it is passed
	 * to the question fragment and to DiagnosisSubmitter.
	 */
	private CaseSubmission referralProvider;
	private ActivityResultLauncher<Intent> doctorListLauncher;
	private View progressBar;

	private void onProviderResult(ActivityResult result)
	{
		handleProviderSelection(result.getResultCode(), result.getData());
	}

	private void onErrorDismissed(DialogInterface dialog, int which)
	{
		ActivityNavigator.openDashboard(this, false);
	}

	/**
	 * Handles a non-OK result from the doctor list. With a positive alert id it reopens
	 * DermEngineSpotProfileActivity with CLEAR_TOP carrying that id, so its onCreate shows the
	 * dialog; this activity finishes in every case.
	 */
	private void finishWithAlert(Intent data)
	{
		if (data == null) {
			finish();
			return;
		}
		int alertExtra = data.getIntExtra(getString(R.string.intent_show_alert), 0);
		if (alertExtra > 0) {
			Intent intent = new Intent(this, DermEngineSpotProfileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(getString(R.string.intent_show_alert), alertExtra);
			startActivity(intent);
		}
		finish();
	}

	private void handleProviderSelection(int resultCode, Intent data)
	{
		if (resultCode != Activity.RESULT_OK) {
			finishWithAlert(data);
			return;
		}
		autoSelectedProvider = data.getBooleanExtra(
				getString(R.string.intent_is_auto_selected_provider), false);
		referredDoctorId = data.getIntExtra(getString(R.string.referred_doctor_id), -1);
		referredClinicId = data.getIntExtra(getString(R.string.referred_clinic_id), -1);
		DoctorDatabase doctorDatabase = new DoctorDatabase(this);
		Doctor doctor = doctorDatabase.queryDoctor(referredDoctorId, referredClinicId);
		referralProvider = doctorDatabase.getPolicy(referredDoctorId, referredClinicId);
		// A missing policy or an empty question array skips the questions and shows the overview
		// directly.
		if (referralProvider == null || referralProvider.getQuestions() == null
				|| referralProvider.getQuestions().length == 0) {
			onFinished();
			return;
		}
		referralProvider.setDoctor(doctor);
		String buttonText = getString(R.string.next);
		showFragmentWithBackStack(
				new BaseQuestionFragment(referralProvider,
						BaseQuestionFragment.FormType.Referral, buttonText),
				R.id.fragment_container, true);
	}

	private void launchDoctorList()
	{
		// Cleared before every launch, even when the launcher is not yet registered, so
		// hasReferral in onBackPressed reflects only a pick made after this point.
		referredDoctorId = 0;
		referredClinicId = 0;
		if (doctorListLauncher == null) {
			return;
		}
		Intent list = new Intent(this, DoctorListActivity.class);
		Intent self = getIntent();
		// The selected condition key from this activity's own intent is passed on unchanged to the
		// doctor list.
		String caseId = self.getStringExtra(getString(R.string.selectedConditionKey));
		list.putExtra(getString(R.string.selectedConditionKey), caseId);
		doctorListLauncher.launch(list);
	}

	private void setSubmitEnabled(boolean enabled)
	{
		if (submitButton != null) {
			submitButton.setEnabled(enabled);
		}
	}

	@Override
	public void onSubmitResult(String error, Diagnosis diagnosis, boolean newPatient)
	{
		// The progress bar is hidden for every outcome. A new patient with no error goes to the
		// dashboard. A new patient with an error gets a dialog whose dismissal opens the
		// dashboard. Otherwise the submit button is re-enabled and the error is shown.
		HttpRequest.setProgressVisible(progressBar, false);
		if (newPatient && error == null) {
			ActivityNavigator.openDashboard(this, true);
		} else if (newPatient) {
			buildClickDialog(error, "", this::onErrorDismissed);
		} else {
			setSubmitEnabled(true);
			buildErrorDialog(error);
		}
	}

	@Override
	protected void showFragmentWithBackStack(Fragment fragment, int containerId, boolean backstack)
	{
		View container = findViewById(containerId);
		if (container == null) {
			return;
		}

		container.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The first fragment replaces the container's content; later ones are added on top, so
		// popping the back stack reveals the one underneath.
		if (fragmentManager.getFragments().size() == 0) {
			transaction.replace(containerId, fragment);
		} else {
			transaction.add(containerId, fragment);
		}
		if (backstack) {
			transaction.addToBackStack(fragment.getTag());
		}
		// commitAllowingStateLoss lets this run after the activity state was saved, as can happen
		// from result callbacks; commit would throw there, and the change may be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onFinished()
	{
		if (mole == null) {
			return;
		}
		// The overview receives the mole's ssid and uuid together with the referral ids, which are
		// -1 when the doctor list returned none.
		OverviewPageFragment fragment = OverviewPageFragment.newInstance(
				mole.getSsid(), mole.getUuid(), referredDoctorId, referredClinicId);
		int containerId = R.id.fragment_container;
		showFragmentWithBackStack(fragment, containerId, true);
	}

	@Override
	public void onBackPressed()
	{
		boolean hasReferral = referredDoctorId > 0 || referredClinicId > 0;
		FragmentManager fragmentManager = getSupportFragmentManager();
		int stackEntries = fragmentManager.getBackStackEntryCount();
		if (stackEntries > 0) {
			List<Fragment> fragments = fragmentManager.getFragments();
			int idx = fragments.size() - 1;
			// When the top fragment is a ContentView whose isItemEnabled(-1) is true, Back is
			// swallowed and nothing else runs.
			if (fragments.size() > 0 && fragments.get(idx) instanceof ContentView
					&& ((BaseQuestionFragment) fragments.get(idx)).isItemEnabled(-1)) {
				return;
			}
		}
		// Examples: two entries (questions and overview) pop to the questions; one entry without
		// auto-selection pops and reopens the list; no entries with a referral reopens the list;
		// auto-selection with one or no entries finishes.
		if (stackEntries > 1) {
			fragmentManager.popBackStack();
		} else if (autoSelectedProvider) {
			finish();
		} else if (stackEntries == 1) {
			fragmentManager.popBackStack();
			launchDoctorList();
		} else if (hasReferral) {
			launchDoctorList();
		} else {
			finish();
		}
	}

	@Override
	public void onDiagnosisCreated(Diagnosis diagnosis)
	{
		// Fixed values 4 for type and 0 for status are set alongside the doctor and clinic ids
		// chosen from the list.
		diagnosis.setDiagnosisType(4);
		diagnosis.setReferredDoctorId(referredDoctorId);
		diagnosis.setReferredClinicId(referredClinicId);
		diagnosis.setStatusId(0);
	}

	@Override
	public void onClick(View view)
	{
		onClickSubmitButton(view);
	}

	@Override
	public void onClickSubmitButton(View view)
	{
		// The clicked view is kept so that onSubmitResult can re-enable it after an error.
		submitButton = view;
		setSubmitEnabled(false);
		HttpRequest.setProgressVisible(progressBar, true);
		MoleRepository moleRepository = MoleRepository.getInstance(this);
		// Replaces the intent-built mole with the stored one; its ssid selects the last checkup to
		// submit.
		mole = moleRepository.findExistingMole(mole);
		CheckupDatabaseHandler checkupDatabase = CheckupDatabaseHandler.getInstance(this);
		Checkup checkup = checkupDatabase.getLastCheckup(mole.getSsid());
		// The submitter is not kept; this activity is passed in as the listener that receives
		// onDiagnosisCreated and onSubmitResult.
		new DiagnosisSubmitter(this, referralProvider, checkup, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_derm_engine_submission);
		mole = new Mole();
		Intent intent = getIntent();
		// The ssid defaults to -1 when the extra is missing.
		mole.setSsid(intent.getIntExtra(getString(R.string.mole_ssid), -1));
		mole.setUuid(intent.getStringExtra(getString(R.string.mole_uuid)));
		// registerForActivityResult has to be called before the activity is started, so it belongs
		// here rather than in onResume.
		doctorListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onProviderResult);
		progressBar = findViewById(R.id.progressBar);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		// An empty back stack means no question or overview fragment is showing, so the doctor
		// list opens, including on first start.
		if (count == 0) {
			launchDoctorList();
		}
	}
}
