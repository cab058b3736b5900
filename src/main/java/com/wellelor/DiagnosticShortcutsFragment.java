/*
 * Shows a panel of diagnosis shortcuts over a camera screen and submits the one the user picks.
 * When the view is created, the fragment fetches the shortcut list on a background thread, then
 * builds the list adapter on the UI thread and reveals the toggle button. Non-quick shortcuts open
 * DiagnosisActivity with the shortcut prefilled and return through the activity result launcher.
 * Quick shortcuts submit at once, and quick referrals (status 4) first load the referred doctor's
 * policy and may show referral questions. selectedShortcut and pendingReferral carry state between
 * these callbacks, and onSubmitResult closes every path with a toast and a host notification.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiagnosticShortcutsFragment extends QuestionnaireBaseFragment implements
	DiagnosisSubmitter.DiagnosisListener, DoctorPolicyLoader.LoadCallback
{
	/**
	 * An optional host activity interface: onShortcutsShown fires once the load has started,
	 * before the list arrives, and onShortcutSubmitted fires only after a successful submission.
	 */
	public interface ShortcutCallbacks
	{
		public void onShortcutsShown();
		public void onShortcutSubmitted();
	}
	private ImageView dxButton;
	private List<DiagnosisShortcut> shortcuts;
	private View dxLayout;
	private ListView shortcutList;
	/**
	 * True while the list panel is open; only toggleShortcutPanel changes it.
	 */
	private boolean isExpanded;
	private Activity activity;
	private View progressView;
	private ActivityResultLauncher<Intent> diagnosisLauncher;
	/**
	 * Referral policy prepared in onResult and consumed by the next onClickSubmitButton, which
	 * clears it.
	 */
	private CaseSubmission pendingReferral;
	/**
	 * Set by onShortcutSelected and read by every later callback in the submission flow.
	 */
	private DiagnosisShortcut selectedShortcut;

	/**
	 * Builds a Doctor from the shortcut's referral fields and saves a minimal record locally when
	 * none is stored, with the shortcut's doctor value as email and a policy holding only the
	 * clinic name. It then starts a DoctorPolicyLoader with this fragment as its LoadCallback; the
	 * flow resumes in the callback the loader invokes.
	 */
	private void openShortcutDiagnosis()
	{
		if (this.selectedShortcut == null)
		{
			// Nothing to do if the shortcut isn't here
			return;
		}

		try
		{
			DoctorDatabase db = new DoctorDatabase(this.activity);
			int doctorId = this.selectedShortcut.getReferredDoctorId();
			int clinicId = this.selectedShortcut.getReferredClinicId();
			Doctor doctor = new Doctor();
			doctor.setId(doctorId);
			doctor.setSelectedClinicId(clinicId);
			doctor.setAccountUserId(this.selectedShortcut.getReferredAccountuser());
			Doctor doc = null;
			doc = db.queryDoctor(doctorId, clinicId);

			if (doc == null)
			{
				doctor.setEmail(this.selectedShortcut.getDoctor());
				// For the policy, include the clinic name
				JSONObject policy = new JSONObject();
				JSONObject clinic = new JSONObject();
				clinic.accumulate(this.getString(R.string.name), this.selectedShortcut.getAccountName());
				policy.accumulate(this.getString(R.string.clinic), clinic);
				doctor.setPolicy(policy.toString());
				db.upsertDoctor(doctor, clinicId);
			}

			// A stored doctor wins over the minimal one built above.
			doctor = (doc == null) ? doctor : doc;
			CaseSubmission.applyDoctorClinic(this.activity, doctor);
			// Set again after applyDoctorClinic so the loader sees the shortcut's referred clinic,
			// whichever doctor object was chosen.
			doctor.setSelectedClinicId(clinicId);

			DoctorPolicyLoader loader = new DoctorPolicyLoader(this.activity, doctor, this);
		}
		catch (Exception e)
		{
			AppLogger.logException(this.activity, e, this.getClass(), "Exception: " + e.getMessage(), "",
					AppLogger.ActionType.read, "", "");
		}
	}

	/**
	 * Shows the progress indicator first; showShortcuts hides it again on every outcome of the
	 * fetch.
	 */
	private void loadShortcuts()
	{
		HttpRequest.setProgressVisible(this.progressView, true);
		ThemeHelper.runInBackground(this.activity, () -> this.fetchShortcuts());
	}

	/**
	 * Runs on a background thread: fetches the JSON, rebuilds the shortcut list from its results
	 * array and always ends by posting showShortcuts to the UI thread. A failure partway leaves
	 * the rows parsed so far in the list, and the response text and URL are logged.
	 */
	private void fetchShortcuts()
	{
		String url = WelleLorApplication.baseUrl + this.activity.getString(R.string.url_diagnostic_shortcuts);

		String responseText = "";

		try
		{
			JSONObject responseObject = HttpRequest.getJsonWithSuccessReport(this.activity, url);
			if(responseObject == null)
			{
				// A null response posts showShortcuts without touching the list, which then only
				// hides the progress indicator unless an earlier list exists.
				activity.runOnUiThread(() -> showShortcuts());
				return;
			}

			responseText = responseObject.toString();

			JSONArray results = responseObject.getJSONArray(this.activity.getString(R.string.results));

			// Inside the try, so an interruption is logged like any other failure and the previous
			// list is kept.
			Thread.sleep(1000);

			this.shortcuts = new ArrayList<>();

			for (int i = 0; i < results.length(); i++)
			{
				DiagnosisShortcut shortcut = new DiagnosisShortcut();

				JSONObject rowObject = results.getJSONObject(i);

				shortcut.parseJson(this.activity, rowObject);
				this.shortcuts.add(shortcut);
			}
		}
		catch (Exception e)
		{
			AppLogger.logException(activity, e, this.getClass(), "Exception: " + e.getMessage(), "",
					AppLogger.ActionType.read, responseText, url);
		}

		activity.runOnUiThread(() -> showShortcuts());
	}

	private void onDxButtonClick(View view)
	{
		this.toggleShortcutPanel();
	}
	/**
	 * The position indexes shortcuts directly because the adapter is built on that same list.
	 * After dispatching to one of the three submission paths, the panel is toggled closed, and the
	 * choice is tracked only for camera hosts whose capture code is one of the two known sources.
	 */
	private void onShortcutSelected(AdapterView<?> parent, View view, int position, long id)
	{
		if (this.activity == null || this.shortcuts == null || this.shortcuts.size() == 0) return;

		DiagnosisShortcut selectedShortcut = this.shortcuts.get(position);

		if(selectedShortcut == null)
		{
			return;
		}
		this.selectedShortcut = selectedShortcut;
		if (!selectedShortcut.isQuickSubmit())
		{
			this.startAddDiagnosis();
		}
		else
		{
			if (selectedShortcut.getStatusId() != 4)
			{
				this.onClickSubmitButton(view);
			}
			else
			{
				// Referral: load the referred doctor before submitting
				this.openShortcutDiagnosis();
			}
		}

		this.toggleShortcutPanel();
		if(!(this.activity instanceof BaseCameraActivity)) return;

		// UxCamTracker are recorded only for the two known capture sources; other callers are not
		// tracked.
		int callerId = ((BaseCameraActivity)this.activity).getCaptureRequestCode();
		if (callerId == R.string.camera_view_name_tbp)
		{
			SpotNavigator.trackWithProperty(this.activity, "Dx Shortcut Taken", "Source", "TBP");
		}
		else if (callerId == R.string.camera_view_name_smart_snap)
		{
			SpotNavigator.trackWithProperty(this.activity, "Dx Shortcut Taken", "Source", "SmartSnap");
		}
	}

	/**
	 * Handles the return from DiagnosisActivity and does nothing when no data came back. When both
	 * the edited diagnosis JSON and the account name are present, the selected shortcut is updated
	 * before reporting; a parse failure is logged, yet the result is still reported, with
	 * RESULT_OK meaning success.
	 */
	private void onDiagnosisResult(ActivityResult result)
	{
		if (result == null || result.getData() == null) return;

		Intent data = result.getData();
		String message = data.getStringExtra(this.activity.getString(R.string.message));
		String diagnosisJsonString = data.getStringExtra(this.activity.getString(R.string.diagnosis_type));
		String accountName = data.getStringExtra(this.activity.getString(R.string.account_name));
		if (diagnosisJsonString != null && accountName != null)
		{
			try
			{
				JSONObject diagnosisJson = new JSONObject(diagnosisJsonString);

				selectedShortcut.updateFromJson(this.activity, diagnosisJson, DiagnosisRepository.getInstance(this.activity));
				selectedShortcut.setAccountName(accountName);
			}
			catch (Exception e)
			{
				AppLogger.logException(this.activity, e, this.getClass(), "Exception: " + e.getMessage(), "",
						AppLogger.ActionType.read, diagnosisJsonString, "");
			}
			this.onSubmitResult(message, selectedShortcut, result.getResultCode() == Activity.RESULT_OK);
		}
		else
		{
			this.onSubmitResult(message, selectedShortcut, result.getResultCode() == Activity.RESULT_OK);
		}
	}
	/**
	 * Launches DiagnosisActivity in add mode with the shortcut serialized as the prefill; the
	 * launcher exists only after onCreate has run.
	 */
	private void startAddDiagnosis()
	{
		if (selectedShortcut == null || this.diagnosisLauncher == null) return;

		Intent intent = new Intent(this.activity, DiagnosisActivity.class);
		intent.putExtra("is_add_diagnosis", true);
		intent.putExtra(this.activity.getString(R.string.intent_prefill_diagnosis), selectedShortcut.toJsonString(this.activity));
		this.diagnosisLauncher.launch(intent);
	}
	/**
	 * Flips the panel state: open shows a translucent backdrop, the list and the cancel icon;
	 * closed reverses all three. A camera host's controls are also toggled.
	 */
	private void toggleShortcutPanel()
	{
		this.isExpanded = !this.isExpanded;

		dxLayout.setBackgroundColor(this.isExpanded ?
				getResources().getColor(R.color.black_transparent) : Color.TRANSPARENT);
		shortcutList.setVisibility(this.isExpanded ? View.VISIBLE : View.GONE);
		dxButton.setImageResource(this.isExpanded ? R.drawable.ic_cancel_x : 2131231023);

		if (this.activity instanceof BaseCameraActivity)
		{
			// Camera controls are disabled while the panel is open
			((BaseCameraActivity)this.activity).setControlsEnabled(!this.isExpanded);
		}
	}
	/**
	 * Always hides the progress indicator, so a failed or empty load still clears it; only a
	 * non-empty list gets the adapter, the click handler, a visible toggle button and, on a
	 * DermEngineCameraActivity host, enabled diagnostics.
	 */
	protected void showShortcuts()
	{
		HttpRequest.setProgressVisible(this.progressView, false);
		if (this.shortcuts == null || this.shortcuts.size() == 0) return;

		ArrayAdapter<DiagnosisShortcut> adapter = new ArrayAdapter<DiagnosisShortcut>(this.activity,
				R.layout.list_item_diagnostic_shortcuts, R.id.text, this.shortcuts)
		{
			// Sets each row's label to the shortcut name and shows the quick-submit icon only for
			// quick-submit shortcuts.
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);

				DiagnosisShortcut shortcut = shortcuts.get(position);
				TextView tv = (TextView) view.findViewById(R.id.text);
				View icon = view.findViewById(R.id.icon_quick_submit);

				if (tv == null || shortcuts == null || icon == null) return view;

				tv.setText(shortcut.getName());
				icon.setVisibility(shortcut.isQuickSubmit() ? View.VISIBLE : View.GONE);
				return view;
			}
		};

		this.shortcutList.setAdapter(adapter);
		this.shortcutList.setOnItemClickListener((parent, view, position, id) ->
				onShortcutSelected(parent, view, position, id));
		this.dxButton.setVisibility(View.VISIBLE);

		if (!(this.activity instanceof DermEngineCameraActivity)) return;

		((DermEngineCameraActivity)this.activity).setDiagnosticsEnabled(true);
	}
	/**
	 * A failure shows an error dialog on BaseActivity hosts and stops. On success, status ids
	 * other than 4 and -1 produce the diagnosis summary with status and follow-up labels, while 4
	 * or -1 produce the referral summary, with blank doctor or clinic shown as the empty display
	 * value.
	 */
	@Override
	public void onSubmitResult(String message, Diagnosis shortcut, boolean success)
	{
		HttpRequest.setProgressVisible(this.progressView, false);

		if (!success && activity instanceof BaseActivity)
		{
			((BaseActivity) activity).buildErrorDialog(message);
		}

		if (this.activity == null || !success) return;

		AppLogger.logInfo(this.activity, "onSubmitPostExecute");

		String emptyValue = this.activity.getString(R.string.display_value_empty);
		String summary = null;
		if (shortcut.getStatusId() != 4 && shortcut.getStatusId() != -1) // 4 is referring
		{
			summary = this.activity.getString(R.string.dx_shortcut_diagnosis_submitted,
					shortcut.getStatusLabelOr(this.activity, emptyValue),
					shortcut.getFollowUpLabel(this.activity, emptyValue));
		}
		else
		{
			String doctor = shortcut.getDoctor();
			String clinic = shortcut.getAccountName();
			summary = this.activity.getString(R.string.dx_shortcut_referral_submitted,
					StringUtils.isBlank(doctor) ? emptyValue : doctor,
					StringUtils.isBlank(clinic) ? emptyValue : clinic);
		}

		ThemeHelper.showToast(this.activity, summary);

		if (!(this.activity instanceof ShortcutCallbacks)) return;
		((ShortcutCallbacks)this.activity).onShortcutSubmitted();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registered here because the Activity Result API requires registration before the
		// fragment reaches the started state.
		this.diagnosisLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> this.onDiagnosisResult(result));
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_camera_diagnostic_shortcuts, container, false);
	}
	/**
	 * Closes the fullscreen question container if it is showing and then submits, so the
	 * pendingReferral answered in the form goes with the submission.
	 */
	@Override
	public void onFinished()
	{
		View view = this.activity.findViewById(R.id.fragment_view_fullscreen);
		if (view != null && (view.getVisibility() == View.VISIBLE)) view.setVisibility(View.GONE);

		this.onClickSubmitButton(null);
	}
	/**
	 * Stops when loading should not continue or nothing is selected. A policy with no questions is
	 * submitted at once. Otherwise the policy gets the stored doctor and is shown as a referral
	 * form in the fullscreen container, and onFinished submits it; hosts that are not a
	 * BaseActivity never show the form.
	 */
	@Override
	public void onResult(boolean keepGoing)
	{
		if (!keepGoing || this.selectedShortcut == null) return;

		DoctorDatabase db = new DoctorDatabase(this.activity);
		int doctorId = this.selectedShortcut.getReferredDoctorId();
		int clinicId = this.selectedShortcut.getReferredClinicId();

		Doctor doctor = db.queryDoctor(doctorId, clinicId);
		this.pendingReferral = db.getPolicy(doctorId, clinicId);

		// If there are no policy questions, just submit
		if (this.pendingReferral == null ||
			this.pendingReferral.getQuestions() == null ||
			this.pendingReferral.getQuestions().length == 0)
		{
			this.onClickSubmitButton(null);

			return;
		}

		this.pendingReferral.setDoctor(doctor);

		BaseQuestionFragment fragment = new BaseQuestionFragment(this.pendingReferral, BaseQuestionFragment.FormType.Referral);

		fragment.setFormListener(this);
		if(!(this.activity instanceof BaseActivity)) return;

		((BaseActivity)this.activity).showFragment(fragment, R.id.fragment_view_fullscreen);
	}
	/**
	 * Shows progress and hands the pending referral, the session checkup and the selected shortcut
	 * to a new DiagnosisSubmitter with this fragment as its listener; the result is expected in
	 * onSubmitResult.
	 */
	@Override
	public void onClickSubmitButton(View view)
	{
		if (this.activity == null || this.selectedShortcut == null) return;

		HttpRequest.setProgressVisible(progressView, true);

		Checkup checkUp = SessionState.getCheckup(this.activity);
		DiagnosisSubmitter listener = new DiagnosisSubmitter(this.activity, this.pendingReferral, checkUp, this);
		// Cleared right after handing it over so a later shortcut is not submitted with this
		// referral.
		this.pendingReferral = null;

		listener.setShortcut(this.selectedShortcut);
	}

	/**
	 * Wires the views only when the fragment is attached to an activity, lets a camera host set up
	 * the toggle button and its drag area, starts loading the shortcuts and then notifies a
	 * ShortcutCallbacks host.
	 */
	@Override
	public void onViewCreated(
		View view,
		Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.activity = this.getActivity();
		if (activity == null) return;

		dxLayout = view.findViewById(R.id.layout_dx);
		shortcutList = (ListView)view.findViewById(R.id.list_view);

		progressView = view.findViewById(R.id.progressBar);
		View alert = view.findViewById(R.id.progress_view);
		alert.setBackgroundColor(Color.TRANSPARENT);

		dxButton = (ImageView)view.findViewById(R.id.button_dx);
		dxButton.setOnClickListener(v -> onDxButtonClick(v));

		View view_drag = view.findViewById(R.id.view_draggable_background);
		ThemeHelper.setGestureExclusion(this.activity, view_drag);

		if (this.activity instanceof BaseCameraActivity)
		{
			((BaseCameraActivity)this.activity).setupDxButton(view_drag, dxButton);
		}

		this.loadShortcuts();

		if (activity instanceof ShortcutCallbacks)
		{
			((ShortcutCallbacks)activity).onShortcutsShown();
		}
	}
	/**
	 * Copies the selected shortcut's fields into the newly created diagnosis by turning the
	 * shortcut into JSON and applying it through updateFromJson; a parse failure is logged with
	 * that JSON.
	 */
	@Override
	public void onDiagnosisCreated(Diagnosis diagnosis)
	{
		if (this.activity == null || this.selectedShortcut == null || diagnosis == null) return;

		String selectedShortcutString = this.selectedShortcut.toJsonString(this.activity);
		JSONObject json = null;
		try
		{
			json = new JSONObject(selectedShortcutString);

			diagnosis.updateFromJson(this.activity, json, DiagnosisRepository.getInstance(this.activity));
		}
		catch (Exception e)
		{
			AppLogger.logException(this.activity, e, this.getClass(), "Exception: " + e.getMessage(), "",
					AppLogger.ActionType.read, selectedShortcutString, "");
		}
	}
}
