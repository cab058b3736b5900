/*
 * Shows one confirmed appointment and its action buttons: add to calendar, reschedule, join the
 * video meeting, and return to the appointment list. onCreate parses the appointment from the JSON
 * argument, resolves it through AppointmentStore and creates a CalendarQueryHandler that reports
 * back to this fragment. Adding to the calendar goes through a permission check and an optional
 * permission dialog, then CalendarHelper calls whose insert and update results return to
 * onInserted and onUpdated. Button state depends on the time left until the start, so
 * refreshActionButtons recomputes it when the view is created, on every resume and after an event
 * is inserted.
 */
package com.wellelor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.concurrent.TimeUnit;

public class AppointmentConfirmedFragment extends QuestionnaireBaseFragment
		implements CalendarQueryHandler.CalendarOperationListener {

	private View			rescheduleButton;
	private View			addToCalendarButton;
	private View			remoteAccessButton;
	private Activity		activity;
	private Appointment		appointment;
	/**
	 * Minutes from isoTimestamp(0) until the appointment start, or -1 once the appointment is
	 * completed; refreshActionButtons writes it and the three setup methods read it.
	 */
	private long			timeUntilAppointment;
	private final ActivityResultLauncher<String> calendarPermissionLauncher;
	private	CalendarQueryHandler calendarQueryHandler;

	public AppointmentConfirmedFragment() {
		super();
		// Registered in the constructor because the AndroidX result API only accepts registrations
		// made before the fragment is created; the callback ignores the launcher's flag and
		// re-checks the permission itself.
		calendarPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onCalendarPermissionResult(isGranted));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_appointment_confirmed, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		activity = getActivity();

		// Without an activity the appointment stays null, and onViewCreated returns before wiring any
		// button.
		if (activity == null)
			return;

		if (getArguments() != null) {
			appointment = new Appointment();
			appointment.parseJson(activity, getArguments().getString("ARG_CONFIRMED_APPOINTMENT"));
			// The store's result replaces the parsed object, so every later read, saveAppointment
			// call and calendar event id uses the returned instance.
			appointment = AppointmentStore.getInstance(activity).resolveAppointment(appointment);
		}

		calendarQueryHandler = new CalendarQueryHandler(activity, this);

		// The callback is tied to this fragment's lifecycle and is enabled, so it consumes back
		// presses while the fragment is active; in an activity other than PatientDashboardActivity
		// the press does nothing.
		if (activity instanceof FragmentActivity)
			((FragmentActivity) activity).getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					openDashboard();
				}
			});
	}

	@Override
	public void onInserted(int token, Object cookie, Uri uri) {

		// Token 0 with a known calendar id runs addAppointmentToCalendar again, which now skips
		// addCalendar because the id is above zero; token 1 is treated as an event insert whose
		// URI ends in the new event id.
		if (token == 0 && calendarQueryHandler.getCalendarId() > 0) {
			// Calendar exists, so we can add the appointment directly
			addAppointmentToCalendar();
		} else if (token == 1) {

			// Schedule a reminder for the event one hour before it starts
			long eventId = uri.getLastPathSegment() != null ? Long.parseLong(uri.getLastPathSegment()) : 0;
			// A URI with no last segment gives id 0; a non-numeric segment makes parseLong throw.
			appointment.setCalendarEventId(eventId);

			AppointmentStore.getInstance(activity).saveAppointment(appointment);

			ContentValues values = new ContentValues();
			values.put(CalendarContract.Reminders.EVENT_ID, eventId);
			values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			// Stores 60, the one hour from the comment above expressed in minutes.
			values.put(CalendarContract.Reminders.MINUTES, TimeUnit.MINUTES.convert(1, TimeUnit.HOURS));
			// Token -1 matches neither branch of onInserted, so finishing the reminder insert
			// starts no further step.
			calendarQueryHandler.startInsert(-1, null, CalendarContract.Reminders.CONTENT_URI, values);

			if (activity instanceof BaseActivity) {
				String added_successfully = activity.getString(R.string.added_to_calendar);
				String successful_title = activity.getString(R.string.successful);
				((BaseActivity) activity).buildMessageDialog(added_successfully, successful_title);
			}

			// Now that the event id is above zero, setupAddToCalendarButton disables the add
			// button.
			refreshActionButtons();
		}
	}

	/**
	 * Every update result opens the event; for example, event id 42 builds the Events content URI
	 * with "/42" appended and views it through ACTION_VIEW.
	 */
	@Override
	public void onUpdated(int token, Object cookie, int result) {

		// Open the calendar event of the appointment
		Uri.Builder builder = CalendarContract.Events.CONTENT_URI.buildUpon();
		builder.appendPath(Long.toString(appointment.getCalendarEventId()));
		openUri(builder.build());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on each resume because the remaining minutes change while the screen is in
		// the background.
		refreshActionButtons();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Leaves the buttons unwired when onCreate had no activity or no arguments, so the other
		// listeners are never set.
		if (activity == null || appointment == null)
			return;

		addToCalendarButton = view.findViewById(R.id.button_add_calendar);
		rescheduleButton = view.findViewById(R.id.button_reschedule);
		remoteAccessButton = view.findViewById(R.id.button_remote_access_link);

		ActivityNavigator.showRecordImages(activity, appointment.getDiagnosis().getSsid(), view);
		appointment.bindToView(activity, view);

		view.findViewById(R.id.button_view_all).setOnClickListener(this::onViewAllClick);
		View cancel = view.findViewById(R.id.text_cancel_appointment);

		// The cancel link is hidden once isoTimestamp(0) is on or after the appointment end.
		boolean expiredAppointment = DateFormatter.isOnOrAfter(
				DateFormatter.isoTimestamp(0), appointment.getEndsAt());

		if (expiredAppointment) {
			cancel.setVisibility(View.GONE);
		}

		refreshActionButtons();
	}

	/**
	 * Checks calendar permissions and adds the current appointment to the calendar.
	 * This will only create a calendar for the appointment if one doesn't already
	 * exist.
	 */
	private void addAppointmentToCalendar() {

		if (!(activity instanceof BaseActivity))
			return;

		// Without permission a dialog is shown whose click launches the request; the result
		// reaches onCalendarPermissionResult, which calls this method again.
		if (!CalendarHelper.hasCalendarPermission(activity)) {

			((BaseActivity) activity).buildClickDialog(
					activity.getString(R.string.message_access_calendar),
					activity.getString(R.string.title_access_calendar, getString(R.string.app_name)),
					this::requestCalendarPermission
			);
			return;
		}

		UxCamTracker.logEvent(activity, "add_to_calendar");
		CalendarHelper.startCalendarSync(activity, calendarQueryHandler);

		// With no calendar id yet, a calendar is requested first, and saveEvent below still runs
		// in the same call.
		if (calendarQueryHandler.getCalendarId() <= 0) {
			CalendarHelper.addCalendar(activity, calendarQueryHandler, appointment);
		}

		String uri = String.format("https://%s%s?%s=%s",
				activity.getString(R.string.url_host),
				activity.getString(R.string.url_open_app),
				activity.getString(R.string.url_open_app_parameter_page),
				activity.getString(R.string.appointments));

		// Passes the stored event id, which is 0 until onInserted records one, and the start and
		// end converted from ISO strings to epoch milliseconds.
		CalendarHelper.saveEvent(activity, calendarQueryHandler, null,
				appointment.getCalendarEventId(),
				activity.getString(R.string.title_calendar_appointment),
				uri,
				activity.getString(R.string.location_calendar_appointment),
				DateFormatter.parseIsoCalendar(appointment.getStartsAt()).getTimeInMillis(),
				DateFormatter.parseIsoCalendar(appointment.getEndsAt()).getTimeInMillis(), null);
	}

	@SuppressWarnings("unused")
	private void requestCalendarPermission(DialogInterface dialog, int which) {
		calendarPermissionLauncher.launch(android.Manifest.permission.WRITE_CALENDAR);
	}

	@SuppressWarnings("unused")
	private void onCalendarPermissionResult(Boolean isGranted) {

		// Decides from the current permission state rather than from isGranted.
		if (!CalendarHelper.hasCalendarPermission(activity)) {
			CalendarHelper.showCalendarPermissionDialog(activity);
		} else {
			addAppointmentToCalendar();
		}
	}

	@SuppressWarnings("unused")
	private void onViewAllClick(View view) {
		openDashboard();
	}

	@SuppressWarnings("unused")
	private void onAddToCalendarClick(View view) {
		addAppointmentToCalendar();
	}

	@SuppressWarnings("unused")
	private void onRemoteVideoClick(View view) {
		UxCamTracker.logEvent(activity, "start_video_appointment");
		// Reached only after setupRemoteAccessButton attached this listener, which needs a
		// non-blank join URL.
		openUri(Uri.parse(appointment.getMeetingJoinUrl()));
	}

	@SuppressWarnings("unused")
	private void onRescheduleClick(View view) {
		openRescheduleScreen();
	}

	private void openRescheduleScreen() {
		Intent intent = new Intent(activity, DermTechAppointmentActivity.class);
		// Hands the appointment to the reschedule screen as JSON under this extra key.
		intent.putExtra("REQUEST_APPOINTMENT_RESCHEDULE", appointment.toJson());
		startActivity(intent);
	}

	private void setupAddToCalendarButton() {

		if (addToCalendarButton == null || appointment == null)
			return;

		addToCalendarButton.setOnClickListener(this::onAddToCalendarClick);

		// The button is disabled once the start has passed, the appointment is completed (time
		// -1), or an event id is stored; nothing here enables it again.
		if (timeUntilAppointment <= 0 || appointment.getCalendarEventId() > 0) {
			addToCalendarButton.setEnabled(false);
		}
	}

	private void setupRemoteAccessButton() {

		if (remoteAccessButton == null || appointment == null)
			return;

		// The description view is looked up in the activity's hierarchy, not in this fragment's
		// view.
		TextView remoteDescription = activity.findViewById(R.id.remote_access_description);
		int videoStartEnabledThreshold = getResources().getInteger(R.integer.time_meeting_link_enabled);
		boolean appointmentOver = DateFormatter.isOnOrAfter(DateFormatter.isoTimestamp(0), appointment.getEndsAt());

		// Starts disabled on each refresh, so the button is enabled only when the checks below
		// pass.
		remoteAccessButton.setEnabled(false);

		// Needs a join URL and a start within the threshold; with a threshold of 15, a start in 10
		// minutes passes and a start in 30 does not.
		if (!StringUtils.isBlank(appointment.getMeetingJoinUrl()) && timeUntilAppointment <= videoStartEnabledThreshold) {

			remoteDescription.setText(R.string.remote_video_works);

			if (appointmentOver) {
				return;
			} else {
				remoteAccessButton.setEnabled(true);
				remoteAccessButton.setOnClickListener(this::onRemoteVideoClick);
			}
		}
	}

	private void setupRescheduleButton() {

		if (rescheduleButton == null || appointment == null)
			return;

		if (timeUntilAppointment > 0) {
			rescheduleButton.setOnClickListener(this::onRescheduleClick);
		} else {
			// INVISIBLE keeps the button's layout space, so the rows do not shift.
			rescheduleButton.setVisibility(View.INVISIBLE);
		}
	}

	private void refreshActionButtons() {

		// Becomes negative once the start time has passed, which the setup methods read as
		// "already started".
		timeUntilAppointment = DateFormatter.minutesBetween(DateFormatter.isoTimestamp(0), appointment.getStartsAt());

		if (appointment.getEffectiveStatus() == Appointment.STATUS_COMPLETED) {
			// A completed appointment counts as started whatever its start time.
			timeUntilAppointment = -1;
		}

		setupAddToCalendarButton();
		setupRescheduleButton();
		setupRemoteAccessButton();
	}

	private void openDashboard() {
		// Replaces the fragment container with the appointment list; it does nothing in any other
		// activity.
		if (activity instanceof PatientDashboardActivity) {
			((BaseActivity) activity).showFragment(AppointmentListFragment2.newInstance(), R.id.fragment_container);
		}
	}

	private void openUri(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	protected void onDataRefresh() {

		super.onDataRefresh();

		// Tags the screen for UxCam each time the base fragment refreshes its data.
		UxCamTracker.tagScreen(activity, "View Appointment Details", "Appointments");
	}

	public static AppointmentConfirmedFragment newInstance(String confirmedAppointment) {

		AppointmentConfirmedFragment fragment = new AppointmentConfirmedFragment();
		Bundle arguments = new Bundle();

		arguments.putString("ARG_CONFIRMED_APPOINTMENT", confirmedAppointment);
		// Stored under the key that onCreate reads back.
		fragment.setArguments(arguments);

		return fragment;
	}
}
