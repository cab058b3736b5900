package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.wellelor.AppLogger.ActionType;
import com.wellelor.AppLogger.Severity;
import com.wellelor.SyncedRecord.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/******************************************************************************
 * com.wellelor.PatientListActivity                                          *
 * -------------                                                              *
 * Main activity for displaying the user's list of patients. It connects with *
 * a database through PatientDatabaseHandler class. Each patient is wrapped   *
 * into a list item and displayed in a list.                                  *
 ******************************************************************************/
public class PatientListActivity extends BaseActivity implements View.OnClickListener
{
	// ======================================================================
	// Attributes
	// ======================================================================
	private List<Patient> patients;
	/**
	 * Opened in setupViews and closed in onDestroy. Every PatientSyncTask started here shares this
	 * handler.
	 */
	private PatientDatabaseHandler repository;
	/**
	 * This is the backing list of the unfiltered adapter. rebuildList refills it in place so that
	 * adapter sees the change, and onStop empties it.
	 */
	private List<ItemViewFactory> listItems;
	private ListView listView;
	/**
	 * The field is swapped for a filtered adapter by filterPatients and restored when the search
	 * text is cleared. addListItem and removeArchivedPatient act on whichever adapter is current.
	 */
	private ListItemAdapter adapter;
	private EditText searchField;
	/**
	 * Holds the last query of 3 or more characters that filterPatients accepted, or null for
	 * shorter text. onSyncComplete uses it to choose between reloading and refiltering.
	 */
	private String searchText;
	/**
	 * Either PermissionDatabase.pendingCount (clinic) or PermissionDatabase.successCode
	 * (referral). Reloads after sync, resume or archiving use this value.
	 */
	protected int listType;

	private ImageView searchCancelButton;
	/**
	 * Set by UpdateCheckListener when a flexible update flow starts, and cleared by the restart
	 * action.
	 */
	InstallStateUpdatedListener pendingInstallListener;

	// ======================================================================
	// Behaviours
	// ======================================================================

	private void startUpdateCheck() {
		// Creates instance of the manager
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
		// Request the update info and check it once it arrives.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new UpdateCheckListener(this, appUpdateManager));
	}

	/**
	 * Runs on every resume, so a download that finished while the app was away still gets the
	 * restart prompt.
	 */
	private void resumeDownloadedUpdate() {
		AppUpdateManager appUpdateManager = AppUpdateManagerFactory
				.create(this);

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(
				new OnSuccessListener<AppUpdateInfo>() {
					@Override
					public void onSuccess(AppUpdateInfo appUpdateInfo) {
						// The prompt appears only when the info reports InstallStatus.DOWNLOADED
						// and UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS together.
						if (appUpdateInfo.installStatus()
								== InstallStatus.DOWNLOADED) {
							// If an in-app update has already been downloaded, offer to install it.
							if (appUpdateInfo.updateAvailability() ==
									UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
								showUpdateReadySnackbar(PatientListActivity.this, appUpdateManager);
							}
						}
					}
				});
	}

	/**
	 * Shows the archive notice with custom content. It clears the show-once preference, but
	 * ArchiveTask calls this again whenever patients are archived.
	 */
	private void showArchivedSnackbar() {
		// Need a covering view of some kind else it just appears automatically.
		View view = findViewById(R.id.swipeRefreshLayout);

		// Build string with title in bold.
		String title = getString(R.string.placeholder_title_patient_list_archived);
		// The title comes first so that the span range 0..title.length() covers exactly the title.
		// For example, a 10-character title bolds indices 0–9, and the newline and body stay
		// plain.
		String text_without_style = title + "\n" + getString(R.string.placeholder_patient_list_archived);
		SpannableStringBuilder str = new SpannableStringBuilder(text_without_style);
		StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
		// With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the title does not become
		// bold.
		str.setSpan(boldSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Create a text view with the string and the configured font size.
		TextView text = new TextView(this);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.font_size_sp));
		text.setText(str);
		// These values are raw pixels, not dp or sp.
		text.setPadding(48, 48, 48, 48);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(ContextCompat.getColor(this, R.color.smart_snap_notification));

		// Insert it into the snackbar, replacing the snackbar's own content.
		Snackbar snackbar = Snackbar.make(view, getString(R.string.placeholder_patient_list_archived), Snackbar.LENGTH_LONG);
		Snackbar.SnackbarLayout snackbarView = (Snackbar.SnackbarLayout) snackbar.getView();
		// The default children and padding are removed so that only the custom TextView is
		// visible.
		snackbarView.removeAllViews();
		snackbarView.setPadding(0, 0, 0, 0);

		// Set action and show.
		snackbarView.addView(text);
		snackbar.show();

		// Get shared preferences.
		SharedPreferences packagePreferences = getSharedPreferences(getString(R.string.shared_preferences), android.content.Context.MODE_PRIVATE);

		// Once this is false, setupViews no longer shows the notice on later starts.
		SharedPreferences.Editor edit = packagePreferences.edit();
		edit.putBoolean(getString(R.string.key_show_patient_list_toast), false);
		edit.apply();
	}

	/**
	 * May run more than once for the same download: from InstallStateListener and again from
	 * resumeDownloadedUpdate on resume.
	 */
	final void showUpdateReadySnackbar(final Context context, AppUpdateManager manager) {
		// Need a covering view of some kind else it just appears automatically.
		View view = findViewById(R.id.swipeRefreshLayout);
		AppLogger.logInfo(context, "Update downloaded and ready to install");
		Snackbar snackbar = Snackbar.make(view, getString(R.string.update_install_ready), Snackbar.LENGTH_LONG);

		// Set action and show.
		snackbar.setAction(getString(R.string.update_restart), new View.OnClickListener() {
			/**
			 * Completes the downloaded update and stops listening for install state.
			 *
			 * @param v Not used.
			 */
			@Override
			public void onClick(View v) {
				AppLogger.logInfo(context, "Update downloaded and restart button pressed");
				// If flexible update, must call complete explicitly.
				manager.completeUpdate();
				// The pending listener goes to the manager once. The field is then cleared, so
				// repeated taps skip this step.
				if (pendingInstallListener != null) {
					manager.unregisterListener(pendingInstallListener);
					pendingInstallListener = null;
				}
			}
		});
		snackbar.setActionTextColor(context.getResources().getColor(R.color.teal));
		snackbar.show();
	}

	/**
	 * Sets up the views of the patient list.
	 */
	@SuppressLint("ResourceAsColor")
	private void setupViews() {
		// No patient is selected while the list is shown.
		SessionState.setPatient(this, null);
		drawerToggle = MenuHandler.setupDrawer(this);

		SharedPreferences packagePreferences = getSharedPreferences(getString(R.string.shared_preferences), android.content.Context
				.MODE_PRIVATE);

		// Defaults to true, so the archive notice shows on first use until showArchivedSnackbar
		// clears the flag.
		boolean showMessage = packagePreferences.getBoolean(getString(R.string.key_show_patient_list_toast), true);
		if (showMessage)
			showArchivedSnackbar();

		repository = new PatientDatabaseHandler(this);
		// Get all the patients.
		patients = repository.getPatientsByPermission(listType);
		// make sure that our patients are displayed
		listItems = new ArrayList<>();
		for (Patient p : patients)
		{
			PatientListViewAdapter patientView = new PatientListViewAdapter(this, p);
			listItems.add(patientView);
		}

		// The adapter wraps listItems itself, so later clear/add calls in rebuildList appear after
		// notifyDataSetChanged.
		adapter = new ListItemAdapter(this, R.layout.list_item, listItems);

		listView = this.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// Swipe buttons are hidden on recycled rows so that a reused view never shows buttons
		// revealed for another patient.
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				ListItemAdapter.SwipeActionViews.hideSwipeButtons(view);
			}
		});

		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh syncs the known patients with no limit argument.
				HttpRequest.executeTask(PatientListActivity.this, new PatientSyncTask
						(PatientListActivity.this, repository));
			}
		});

		// Setup search field.
		searchField = this.findViewById(R.id.searchField);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// resetAdapter toggles edit mode, so it is called only while edit mode is on.
				// Typing therefore always leaves edit mode.
				if (ListItemAdapter.editMode)
					resetAdapter();

				String filterText = searchField.getText().toString();

				// Search the server for patients matching text.
				// As the filter shrinks, the old superset text has already been searched.
				if (searchText == null || !filterText.contains(searchText)) {
					// Text shorter than 3 characters never reaches the server.
					if (filterText.length() >= 3) {
						new PatientSyncTask(PatientListActivity.this, repository, filterText)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}

				View toggle = findViewById(R.id.toggle);

				if (!filterText.isEmpty()) {
					// Filter base list.
					filterPatients(filterText);
					// Change toggle in UI.
					if (toggle.getVisibility() == View.VISIBLE) {
						toggle.setVisibility(View.GONE);
						searchCancelButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
						// setOnClickListener also makes the view clickable. onBackPressed relies
						// on that to clear the search first.
						searchCancelButton.setOnClickListener(PatientListActivity.this);
					}
				} else {
					// Swap back to patient list.
					searchText = null;
					adapter = new ListItemAdapter(PatientListActivity.this, R.layout.list_item, listItems);
					listView.setAdapter(adapter);
					// Change toggle in UI.
					findViewById(R.id.toggle).setVisibility(View.VISIBLE);
					findViewById(R.id.toggleClinic).performClick();
					searchCancelButton.setImageResource(android.R.drawable.ic_menu_search);
					// Once it is not clickable, back leaves the activity.
					searchCancelButton.setClickable(false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		// Default back to showing clinic patients.
		findViewById(R.id.toggleClinic).performClick();

		searchCancelButton =  (ImageView) findViewById(R.id.searchCancel);
	}

	/**
	 * Shows the help prompts for this screen.
	 */
	@Override
	protected void onHelpShown()
	{
		GuideActivity.showPromptBeside(this,
				getString(R.string.help_add_patient),
				findViewById(R.id.action_add),
				GuideActivity.GuideDirection.right);

		// Runs only when a patient row is actually laid out.
		if (patients.size() > 0 && findViewById(R.id.list_item) != null)
		{
			// Scroll down to list of patients.
			View view = findViewById(R.id.list_item);
			// The loop climbs ancestors while the current view sits at y 0, then adds the first
			// nonzero offset. For example, a 120px-high row in a list placed at y 300 gives 420.
			int scrolledY = +view.getHeight();
			while (view.getParent() != null && view.getParent() instanceof View &&
					view.getY() == 0) {
				view = (View) view.getParent();
				scrolledY += view.getY();
			}
			// The first prompt is anchored at the right screen edge and the second at x 0. Both
			// use the same y.
			GuideActivity.showPrompt(this, getString(R.string.help_patient_list),
						     getResources().getDisplayMetrics().widthPixels,
						     scrolledY, GuideActivity.GuideDirection.right);

			// Scroll to profile.
			GuideActivity.showPrompt(this, getString(R.string.help_profile),
						 0,
						 scrolledY,
						 GuideActivity.GuideDirection.left);
		}
	}

	/**
	 * Method to call after sync of info.
	 */
	@Override
	protected void onSyncComplete()
	{
		// A null searchText means no server-backed search is active, so the list type is reloaded.
		// Otherwise the current text is refiltered so newly synced matches appear.
		if(searchText == null)
		{
			loadPatients(listType);
		}
		else
		{
			filterPatients(searchField.getText().toString());
		}
	}

	/**
	 * Adds an item to the list. If the only entry is a placeholder it is removed first.
	 *
	 * @param item The new entry.
	 */
	public void addListItem(final BaseListItem item)
	{
		// Null items are ignored. The change is posted to the UI thread, so callers may be on any
		// thread.
		if(item != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A lone placeholder is dropped first so that it never sits next to a real
					// entry.
					if(adapter.getCount() == 1 && adapter.getItem(0) instanceof PlaceholderItem)
					{
						adapter.remove(adapter.getItem(0));
					}
					adapter.add(item);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Replaces the contents of the list with the current patients.
	 */
	protected void rebuildList(int type)
	{
		// This is a no-op until setupViews has created all three.
		if (patients != null && listItems != null && adapter != null)
		{
			listItems.clear();
			for (Patient p : patients)
			{
				PatientListViewAdapter patientView = new PatientListViewAdapter(this, p);
				listItems.add(patientView);
			}

			// A placeholder is added only for an empty clinic list. An empty referral list stays
			// blank.
			if(patients.size() == 0 && type == PermissionDatabase.pendingCount)
				listItems.add(new PatientPlaceholderItem(this));

			// The menu depends on the patient count: delete is disabled when the list is empty.
			invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Event receiver for when the add patient button is clicked. Opens the patient information
	 * activity.
	 */
	public void openNewPatient()
	{
		// Resolve version to use and open activity for it.
		Class<?> nextClass = PatientInformationActivity.resolveActivityClass(this);
		Intent newPatient = new Intent(this, nextClass);
		newPatient.putExtra(getString(R.string.intent_new_patient), true);
		startActivity(newPatient);
	}

	/**
	 * Receives a call when Android's back button is pressed
	 */
	@Override
	public void onBackPressed()
	{
		// The cancel button is clickable only while the search text is non-empty, so back clears
		// the search before leaving.
		if (searchCancelButton.isClickable()) {
			searchCancelButton.performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for any click routed here. Only searchCancel clears the text.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

		// Set search field to empty string.
		if (v.getId() == R.id.searchCancel) {
			// Setting "" fires the text watcher's restore branch. Skipping this when the field is
			// already empty avoids rebuilding for nothing.
			if (!searchField.getText().toString().isEmpty())
				searchField.setText("");
		}
	}

	/**
	 * Called when the activity is starting, and inserts patients in the database into a list
	 * of patient views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_list);

		// Setup UI.
		setupViews();

		Doctor u = (Doctor) SessionState.getUser(this);
		String date = DateFormatter.getStoredDate(this, R.string.key_last_date_patient);
		// This is true only when the stored date equals DateFormatter.isoTimestamp(1), the
		// same value reloadPatientsFromServer writes.
		boolean newDay = date.equals(DateFormatter.isoTimestamp(1));

		// Has our user logged in?
		if(u != null && newDay)
		{
			// Yes. Sync all patients within the first access limit.
			int limit = getResources().getInteger(R.integer.limit_patient_list_server);
			// When no user is logged in or the dates differ and the list is empty, no sync starts
			// here.
			HttpRequest.executeTask(this, new PatientSyncTask(this, repository, limit));
		}
		else if(patients.size() > 0)
		{
			// Otherwise sync the patients we already have.
			HttpRequest.executeTask(this, new PatientSyncTask(this, repository));
		}

		PushNotificationActivity.showNotification(this, getIntent());

		String callingActivity = getIntent().getStringExtra(getString(R.string.from_activity));
		// The update check runs only when LoginActivity started this screen.
		if (callingActivity != null && callingActivity.equals(LoginActivity.class.getSimpleName())) {
			// Get any updates.
			startUpdateCheck();
		}
	}

	/**
	 * This method is called when the options menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.patient_list, menu);

		// Always show 'add patient'.
		menu.findItem(R.id.action_add).setVisible(true);
		MenuItem deleteButton = menu.findItem(R.id.action_delete);
		// Empty list: delete is disabled. Edit mode: the item reads "done" and add is hidden.
		// invalidateOptionsMenu calls re-run this choice.
		if (patients.size() == 0)
		{
			// If the patients list is empty disable delete button.
			MenuHandler.tintMenuItemWithColor(menu, R.id.action_delete, R.color.iconColorDisabled);
			deleteButton.setEnabled(false);
		}
		else if(ListItemAdapter.editMode)
		{
			// If user is in edit mode, show 'done' and hide the add button.
			deleteButton.setTitle(getString(R.string.done));
			deleteButton.setIcon(null);
			menu.findItem(R.id.action_add).setVisible(false);
		}
		else
		{
			// It user is not in edit mode show up normal menu.
			deleteButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.menu_delete, null));
			deleteButton.setTitle(getResources().getString(R.string.delete));
			MenuHandler.tintMenuItem(menu, R.id.action_delete);
		}

		MenuHandler.tintMenuItem(menu, R.id.action_add);

		return true;
	}

	/**
	 * Override and shut down database handler.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		repository.close();
	}

	/**
	 * Decouples the user interaction with the option menu buttons. Delegates the logic when an
	 * item from the option menu is selected.
	 *
	 * @param item Item selected from the option menu.
	 * @return true if action can be successfully handled
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance to handle the item.
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		int id = item.getItemId();
		if (id == R.id.action_add)
		{
			openNewPatient();
			return true;
		}
		else if(id == R.id.action_delete)
		{
			// The same item enters edit mode and, labelled "done", leaves it.
			resetAdapter();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Overrides onResume functionality and reloads the patient information to reflect
	 * the changes of selected patient.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
		// The invalid flag forces a limited reload from the server, and that reload clears the
		// flag. It is queued before the sync below, so that sync cannot read the last date before
		// the reload resets it and then store its own date over the reset.
		boolean invalid = sharedPrefs.getBoolean(getString(R.string.key_patient_list_invalid), false);
		if (invalid) {
			reloadPatientsFromServer();
		}

		 // If the user is missing or the lookup throws, totalPatients stays -1 and the patients are loaded
		 // locally.
		 int totalPatients = -1;
		try {
			final Doctor user = (Doctor) SessionState.getUser(this);
			totalPatients = user.getTotalPatients();
		}
		catch(Exception e)
		{
			AppLogger.logWarning(this, e, this.getClass(), "caught exception while get the doctor from Current " +
					"in onResume in PatientListActivity: " + e.getMessage(), -1,"", ActionType.read, EntityType.DOCTOR);
		}

		// A server sync happens only for totals from 0 to limit_patient_list inclusive.
		if(totalPatients >= 0 && totalPatients <= getResources().getInteger(R.integer.limit_patient_list))
		{
			// The patient count is known and within the limit, so sync with the server.
			HttpRequest.executeTask(this, new PatientSyncTask(this, repository));
		}
		else
		{
			// Otherwise load the patients from the database.
			loadPatients(listType);
		}

		// Returning to the screen always leaves edit mode.
		adapter.exitEditMode();
		resumeDownloadedUpdate();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stop any active updates.
		for(ItemViewFactory item : listItems)
		{
			((BaseListItem) item).clear();
		}
		// The list is empty after stopping. onResume refills it through a sync or loadPatients.
		listItems.clear();
	}

	/**
	 * Stores the sync date and obtains patients from the server.
	 */
	public void reloadPatientsFromServer() {
		// Get shared preferences.
		SharedPreferences packagePreferences = getSharedPreferences(getString(R.string.shared_preferences), android.content.Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = packagePreferences.edit();
		// Writing isoTimestamp(1) here makes onCreate's date comparison match on later starts.
		edit.putString(getString(R.string.key_last_date_patient), DateFormatter.isoTimestamp(1));
		edit.apply();

		int limit = getResources().getInteger(R.integer.limit_patient_list_server);
		HttpRequest.executeTask(this, new PatientSyncTask(this, repository, limit));

		// The flag is cleared as soon as the task is started, without waiting for its result.
		SharedPreferences.Editor editor = packagePreferences.edit();
		editor.putBoolean(getString(R.string.key_patient_list_invalid), false);
		editor.apply();
	}

	/**
	 * Toggles edit mode of the list and refreshes it.
	 */
	public void resetAdapter()
	{
		// This is a no-op until setupViews has built the adapter.
		if(adapter != null)
		{
			adapter.toggleEditMode();
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		}
	}

	public void showPatientList(View view) {
		ToggleButton toggleClinic = findViewById(R.id.toggleClinic);
		ToggleButton toggleReferral = findViewById(R.id.toggleReferral);

		int id = view.getId();
		if (id == R.id.toggleClinic) {
			// listType is updated before loading so that later reloads show the same list.
			listType = PermissionDatabase.pendingCount;
			updateToggleState(toggleClinic, toggleReferral);
			loadPatients(PermissionDatabase.pendingCount);
		} else if (id == R.id.toggleReferral) {
			listType = PermissionDatabase.successCode;
			updateToggleState(toggleReferral, toggleClinic);
			loadPatients(PermissionDatabase.successCode);
		}
	}

	/**
	 * Get the Patient Database Handler.
	 *
	 * @return Patient Database Handler.
	 */
	public PatientDatabaseHandler getRepository() {

		return repository;
	}

	/**
	 * ArchiveTask calls this from a background thread. Rows are read here, and only the removal is
	 * posted to the UI thread.
	 */
	public void removeArchivedPatient(Patient p) {
		for (int i = 0; i < adapter.getCount(); i++) {
			ItemViewFactory item;
			try {
				item = adapter.getItem(i);
			}
			catch(IndexOutOfBoundsException e)
			{
				// The adapter can shrink between the count check and getItem, so the scan stops
				// instead of failing.
				return;
			}
			if (item instanceof PatientListViewAdapter) {
				// Patients are matched by id, and only the first matching row is removed.
				if (((PatientListViewAdapter)item).getPatient().getId() == p.getId()) {
					ItemViewFactory viewFactory = item;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							adapter.remove(viewFactory);
							adapter.notifyDataSetChanged();
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * Archives the patients returned by checkPatientLimit and removes their rows. The result is
	 * true only when at least one patient was archived, and only then is the notice shown.
	 */
	class ArchiveTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			List<Patient> archivedPatients = repository.checkPatientLimit();
			for (Patient p : archivedPatients) {
				removeArchivedPatient(p);
			}
			if (archivedPatients.size() > 0)
				AppLogger.logResult(PatientListActivity.this, "Archived "+archivedPatients.size()+" patients", ActionType.update, EntityType.PATIENT,
						-1, "", "none", Severity.information);

			return archivedPatients.size() > 0;
		}

		@Override
		protected void onPreExecute() {
			View progress = findViewById(R.id.swipeRefreshLayout);
			HttpRequest.setProgressVisible(progress, true);
		}

		@Override
		protected void onPostExecute(Boolean value) {
			View progress = findViewById(R.id.swipeRefreshLayout);
			HttpRequest.setProgressVisible(progress, false);

			// The current list type is reloaded whether or not anything was archived.
			loadPatients(listType);

			if (value)
				showArchivedSnackbar();
		}
	}

	/**
	 * Loads the patients of the given list type from data storage and rebuilds the list.
	 */
	public void loadPatients(int listType) {
		// Obtain new list of patients for the list type.
		patients = repository.getPatientsByPermission(listType);
		rebuildList(listType);
	}

	public void filterPatients(String text) {
		List<Patient> allPatients = new ArrayList<>(patients);

		// For 3 or more characters, patients already in the current adapter's rows but missing
		// from patients are also searched, and the query is kept in searchText.
		if (text.length() >= 3) {
			// Add any new patients to our collection.
			for (int i = 0; i < adapter.getCount(); i++) {
				ItemViewFactory item = adapter.getItem(i);
				if (item instanceof PatientListViewAdapter) {
					Patient p = ((PatientListViewAdapter) item).getPatient();
					// contains compares with Patient.equals, so duplicates are judged by that
					// method.
					if (!allPatients.contains(p))
						allPatients.add(p);
				}
			}
			searchText = text;
		} else
			searchText = null;

		// Create new list filtered by text.
		List<ItemViewFactory> items = new ArrayList<>();
		for (Patient p : allPatients) {
			// Matching is case-insensitive in Locale.US across email, name and health number. Name
			// and health number may be null.
			if ((text.length() <= p.getEmail().length() && p.getEmail().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) ||
					p.getEmailAddress() != null && p.getEmailAddress().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US)) ||
					p.getHealthNo() != null && p.getHealthNo().toLowerCase(Locale.US).contains(text.toLowerCase(Locale.US))) {
				// Local matches go to the front in reverse order and search-only matches are
				// appended. For example, local A and B with remote C give B, A, C.
				if (patients.contains(p)) {
					items.add(0, new PatientListViewAdapter(this, p));
				} else {
					items.add(new PatientSearchItem(this, p));
				}
			}
		}

		if (items.size() == 0)
			items.add(0, new PlaceholderItem(this, getString(R.string.placeholder_patient_search)));

		// build a new adapter
		// Now add the unified patient list to the adapter.
		adapter = new ListItemAdapter(this, R.layout.list_item, items);
		// From here on, the adapter field refers to the filtered list until the search is cleared.
		listView.setAdapter(adapter);
	}

}
