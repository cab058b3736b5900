/*
 * Downloads the scheduled appointments off the UI thread, brings a local AppointmentStore in line
 * with them, then reports back on the UI thread. The constructor shows the progress view and
 * starts a worker thread. fetchAppointments saves each appointment that passes the reminder check
 * and deletes the rest. It also deletes stored appointments for the current user that no longer
 * appear in the download. finishSync hides the progress view and calls the listener with whether
 * the server reported success.
 */
package com.wellelor;

import android.app.Activity;
import android.view.View;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves scheduled appointments and stores those eligible for reminders
 */
public class AppointmentSyncTask {

    public interface SyncListener {
        void onSyncFinished(boolean hasData);
    }

    private final Activity activity;
    private final SyncListener listener;
    private final View progressView;

    /**
     * Construction alone starts the sync, so the listener may be called any time after this
     * returns, and the progress view must already be usable.
     */
    public AppointmentSyncTask(Activity activity, SyncListener listener, View progressView) {
        this.activity = activity;
        this.listener = listener;
        this.progressView = progressView;
        startSync();
    }

    /**
     * Runs on the worker thread. hasData becomes true only when the response's result equals the
     * success string. The appointment list is still processed whenever the object entry is
     * present, whatever that result was. If an exception is thrown after the success check,
     * hasData stays true and the listener still receives true.
     */
    private void fetchAppointments() {
        boolean hasData = false;
        String url = WelleLorApplication.baseUrl + activity.getString(R.string.url_appointment_scheduled);
        try {
            AppointmentStore store = AppointmentStore.getInstance(activity);
            List<Appointment> appointments = new ArrayList<>();
            JSONObject jsonObject = HttpRequest.getJson(activity, url);
            if ((jsonObject != null) && !(jsonObject.isNull(activity.getString(R.string.object)))) {
                JSONObject response = jsonObject.getJSONObject(activity.getString(R.string.response));
                if (response.getString(activity.getString(R.string.result)).equals(activity.getString(R.string.success))) {
                    hasData = true;
                }

                JSONArray apptsArray = jsonObject.getJSONObject(activity.getString(R.string.object))
                        .getJSONArray(activity.getString(R.string.appointments));
                for (int i = 0; i < apptsArray.length(); ++i) {
                    Appointment appointment = new Appointment();
                    appointment.populateFromJson(activity, apptsArray.getJSONObject(i));
                    // Save appointments that conform to reminder criteria
                    if (appointment.isEligibleForReminder(activity, true)) {
                        store.saveAppointment(appointment);
                    } else {
                        store.deleteAppointment(appointment);
                    }
                    // Ineligible appointments are collected too, so the stale-record pass below
                    // treats them as still present and does not delete them a second time.
                    appointments.add(appointment);
                }

                // If there are any appointments still in store but not in new list,
                // delete them from the local database
                List<Appointment> pastAppointments = store.getPatientAppointments(SessionState.getUserId(activity));
                // Matching relies on Appointment's equality, and whatever is left exists only in
                // local storage.
                pastAppointments.removeAll(appointments);
                for (Appointment appointment : pastAppointments) {
                    store.deleteAppointment(appointment);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(
                    activity,
                    e,
                    getClass(),
                    "Exception:" + e.getMessage(),
                    "",
                    AppLogger.ActionType.update,
                    "",
                    "");
        }
        // The lambda can only capture an effectively final variable, hence the copy.
        final boolean hasData_CPY = hasData;
        activity.runOnUiThread(() -> finishSync(hasData_CPY));
    }

    private void startSync() {
        HttpRequest.setProgressVisible(progressView, true);
        new Thread(this::fetchAppointments).start();
    }

    private void finishSync(boolean hasData) {
        HttpRequest.setProgressVisible(progressView, false);
        listener.onSyncFinished(hasData);
    }
}
