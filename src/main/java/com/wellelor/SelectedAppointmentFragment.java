/*
 * Shows a selected appointment time slot and, on confirm, reserves it on the server and then
 * updates the device calendar. newInstance packs the slot JSON and a diagnosis id into arguments,
 * which onCreate parses; onViewCreated binds the slot to the layout and wires the change and
 * confirm buttons. Confirm runs sendConfirmRequest on a new thread, which posts the reservation,
 * records a reschedule in AppointmentStore, adjusts calendar events, and then hands the outcome to
 * showConfirmResult on the UI thread. The host activity is cast to DermTechAppointmentActivity,
 * whose appointmentState marks the appointment being rescheduled.
 */
package com.wellelor;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectedAppointmentFragment extends QuestionnaireBaseFragment implements CalendarQueryHandler.CalendarOperationListener {

    private AppointmentTimeSlot appointment;
    /**
     * Handler passed to CalendarHelper for saving and deleting events; this fragment is its
     * listener.
     */
    private CalendarQueryHandler calendarHelper;
    private Activity activity;
    /**
     * Looked up in the host activity's layout, not this fragment's view.
     */
    private ProgressBar progressBar;


    private int diagnosisId; //the diagnosis id that is associated with this particular instance



    /**
     * Writes the confirmed appointment into the calendar event with the given id, with title and
     * location from string resources and start and end times parsed from the appointment's ISO
     * text.
     */
    private void addCalendarEvent(
            long eventId,
            Appointment appointmentToUse) {
        String title = activity.getString(R.string.title_calendar_appointment);
        String location = activity.getString(R.string.location_calendar_appointment);
        Calendar start = DateFormatter.parseIsoCalendar(appointmentToUse.getStartsAt());
        Calendar end = DateFormatter.parseIsoCalendar(appointmentToUse.getEndsAt());

        CalendarHelper.saveEvent(activity, calendarHelper, null, eventId, title, null, location, start.getTimeInMillis(), end.getTimeInMillis(), null);
    }

    private void startConfirmRequest() {
        // Progress is shown on the UI thread before the network work starts off it;
        // showConfirmResult hides it again.
        HttpRequest.setProgressVisible(progressBar, true);
        new Thread(this::sendConfirmRequest).start();
    }

    /**
     * A null response, or an exception before the result field is read, leaves result false and
     * errorText null, which showConfirmResult turns into the generic connection error.
     */
    private void sendConfirmRequest() {
        String urlToUse = WelleLorApplication.baseUrl + activity.getString(R.string.url_appointment_confirm);
        String formData = "";
        boolean result = false;
        String errorText = null;

        try {
            JSONObject payload = new JSONObject();

            Appointment rescheduledFromAppointment = ((DermTechAppointmentActivity)activity).appointmentState;
            // Only a rescheduled-from appointment whose effective status is 1 adds the reschedule
            // key; the store update below runs whenever one exists, whatever its status.
            if (rescheduledFromAppointment != null && rescheduledFromAppointment.getEffectiveStatus() == 1) {
                //when applicable the payload should contain 'rescheduled_time_slot' so that it rescheduled instead of being additive
                payload.accumulate(activity.getString(R.string.rescheduled_time_slot), rescheduledFromAppointment.getId());
            }

            payload.accumulate(activity.getString(R.string.time_slot_to_reserve), appointment.getId());
            // A slot with at most one time slot to merge sends only this fragment's diagnosis id.
            // Otherwise the merge ids, minus the reserved slot's own id, go out with the slot's
            // diagnoses. Example: slot 7 merging [7, 8] sends reserve id 7 and merge list [8].
            if (appointment.getTimeSlotsToMerge().size() <= 1) {
                payload.accumulate(activity.getString(R.string.diagnoses), new JSONArray(new int[] {diagnosisId}));
            }
            else {
                List<Integer> mergedTimeSlots = appointment.getTimeSlotsToMerge();
                // The Integer cast selects remove(Object), so the id value is removed rather than
                // the element at index id.
                mergedTimeSlots.remove((Integer)appointment.getId());
                payload.accumulate(activity.getString(R.string.time_slots_to_merge), new JSONArray(mergedTimeSlots));
                payload.accumulate(activity.getString(R.string.diagnoses), new JSONArray(appointment.getDiagnoses()));
            }

            formData = payload.toString();

            String responseText = HttpRequest.postMultipart(activity, urlToUse, formData, null, null);
            if (responseText != null) {
                JSONObject jsonObject = new JSONObject(responseText);
                JSONObject responseJson = jsonObject.getJSONObject(getString(R.string.response));
                // Success needs the response's result field to equal the success string exactly.
                result = responseJson.getString(getString(R.string.result)).equals(getString(R.string.success));

                if (result) {
                    JSONObject dataObject = jsonObject.getJSONObject(getString(R.string.object));
                    JSONObject appointmentObject = dataObject.getJSONObject(activity.getString(R.string.appointment));
                    // On success errorText carries the returned appointment JSON, which
                    // showConfirmResult passes on as the fragment result.
                    errorText = appointmentObject.toString();

                    //operate scheduled appt
                    AppointmentStore appointmentStore = AppointmentStore.getInstance(activity);
                    Appointment appointmentToUse = new Appointment();
                    appointmentToUse.populateFromJson(activity, appointmentObject);
                    // Only a reschedule replaces a stored appointment; a new booking is not added
                    // to the store here.
                    if (rescheduledFromAppointment != null) {
                        Appointment appointmentToDelete = appointmentStore.resolveAppointment(rescheduledFromAppointment);
                        appointmentStore.rescheduleAppointment(appointmentToDelete, appointmentToUse);
                    }

                    scheduleCalendarReminders(appointmentToUse);
                } else {
                    errorText = responseJson.optString(activity.getString(R.string.message));
                }
            }
        } catch (Exception e) {
            AppLogger.logException(activity, e, getClass(), "Exception:" + e.getMessage(), "", AppLogger.ActionType.update, formData, urlToUse);
        }

        final boolean resultToUse = result;
        final String errorTextToUse = errorText;
        // Views and dialogs must be touched on the UI thread, so final copies of the outcome are
        // handed over there.
        activity.runOnUiThread(() -> onConfirmResult(resultToUse, errorTextToUse));
    }

    private void onConfirmResult(boolean result, String errorText) {
        showConfirmResult(result, errorText);
    }

    private void onErrorDismissed(DialogInterface dialog, int which) {
        activity.onBackPressed();
    }

    private void onCancelClick(View view) {
        activity.onBackPressed();
    }

    private void onConfirmClick(View view) {
        startConfirmRequest();
    }

    /**
     * The diagnosis id is stored under a key read from string resources, so onCreate reads it back
     * through the same resource.
     */
    public static SelectedAppointmentFragment newInstance(Activity activity, int diagnosisId, String selectedAppointmentJson) {
        SelectedAppointmentFragment fragment = new SelectedAppointmentFragment();

        Bundle arguments = new Bundle();
        arguments.putString("ARG_SELECTED_APPOINTMENT", selectedAppointmentJson);
        arguments.putInt(activity.getString(R.string.diagnosis_id), diagnosisId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showConfirmResult(boolean result, String errorText) {
        HttpRequest.setProgressVisible(progressBar, false);

        // On success the back stack is popped and the appointment JSON is published under
        // REQUEST_APPOINTMENT_CONFIRM for the parent manager's listener.
        if (result) {
            Bundle resultBundle = new Bundle();
            resultBundle.putString("REQUEST_APPOINTMENT_CONFIRM", errorText);

            ((FragmentActivity)activity).getSupportFragmentManager().popBackStack(); //pop to previous
            getParentFragmentManager().setFragmentResult("REQUEST_APPOINTMENT_CONFIRM", resultBundle);
        } else {
            // A failure builds a dialog only when the host is a BaseActivity. An empty or missing
            // message falls back to the connection error text, and the OK button calls
            // onBackPressed.
            if (activity instanceof BaseActivity) {
                String dialogText = errorText == null || errorText.isEmpty() ? activity.getString(R.string.error_connection) : errorText;
                AlertDialog dialog = ((BaseActivity)activity).buildErrorDialog(dialogText);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok),
                        this::onErrorDismissed);
            }
        }
    }

    /**
     * Keeps a single calendar event for the confirmed appointment. The rescheduled appointment's
     * event is reused first; otherwise the first stored appointment with an event that shares a
     * diagnosis supplies the id, and later sharing events with other ids are deleted. Example:
     * events 5 and 9 share a diagnosis and there is no reschedule event, so 5 gets the new times
     * and 9 is deleted. If no id is found, nothing is written.
     */
    private void scheduleCalendarReminders(Appointment appointmentToUse) {
        long eventId = 0;
        Appointment rescheduledFromAppointment = ((DermTechAppointmentActivity)activity).appointmentState;
        if (rescheduledFromAppointment != null && rescheduledFromAppointment.getCalendarEventId() > 0) {
            eventId = rescheduledFromAppointment.getCalendarEventId();
            addCalendarEvent(eventId, appointmentToUse);
        }

        Patient patient = SessionState.getPatient(activity);

        List<Integer> diagnosisIds = appointment.getDiagnoses();

        // Without a patient the reschedule event above is still updated, but no other events are
        // merged.
        if (patient == null) {
            return;
        }

        //loop through the patient's appointments that have a calendar event
        List<Appointment> appointments = AppointmentStore.getInstance(activity).getFilteredAppointments(patient, true);

        for (Appointment appointment : appointments) {
            long newEventId = appointment.getCalendarEventId();
            if (newEventId <= 0) {
                continue;
            }

            boolean sameDiagnoses = false;
            for (int diagnosisId : diagnosisIds) {
                if (appointment.getDiagnoses().contains(diagnosisId)) {
                    sameDiagnoses = true;
                    break;
                }
            }

            if (sameDiagnoses) { //shares at least one diagnosis
                if (eventId <= 0) {
                    eventId = newEventId;
                    addCalendarEvent(eventId, appointmentToUse);
                }
                else if (eventId != newEventId) {
                    CalendarHelper.deleteEvent(calendarHelper, null, newEventId);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is cached here, and a null activity stops setup; onViewCreated also returns
        // early in that case.
        activity = getActivity();
        if (activity == null) {
            return;
        }

        if (getArguments() != null) {
            String json = getArguments().getString("ARG_SELECTED_APPOINTMENT");
            appointment = new AppointmentTimeSlot();
            appointment.parseJson(activity, json);

            diagnosisId = getArguments().getInt(activity.getString(R.string.diagnosis_id));
        }

        calendarHelper = new CalendarQueryHandler(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        progressBar = activity.findViewById(R.id.progressBar);
        return inflater.inflate(R.layout.fragment_appointment_selected, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null) {
            return;
        }

        view.findViewById(R.id.change_date_time).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.confirm_button).setOnClickListener(this::onConfirmClick);
        appointment.bindToView(activity, view);
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        UxCamTracker.tagScreen(activity, "Confirm Appointment", "Schedule Collection");
    }

    /**
     * The calendar handler's insert and update results are not used.
     */
    @Override
    public void onInserted(int token, Object cookie, Uri uri) {

    }

    @Override
    public void onUpdated(int token, Object cookie, int result) {

    }
}
