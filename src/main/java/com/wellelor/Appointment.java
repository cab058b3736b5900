/*
 * Extends a booked time slot with a meeting link, calendar event id, diagnosis, status and
 * canceller id, all filled by populateFromJson after the parent has read its own fields. The
 * getters normalise what was parsed. getDiagnosis always hands back a stored Diagnosis, and
 * getEffectiveStatus folds unknown codes into STATUS_BOOKED and reports a cancellation whenever a
 * canceller is set. isCancelledOrNoShow and isEligibleForReminder build on that effective status.
 * showCancelledAlert shows a dialog that cannot be dismissed by back or outside touch, and it
 * offers a reschedule action handed to the caller.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class Appointment extends AppointmentTimeSlot {
    /**
     * getEffectiveStatus keeps only these five codes; any other stored status is replaced by
     * STATUS_BOOKED.
     */
    public static final int STATUS_BOOKED = 1;
    public static final int STATUS_NO_SHOW = 3;
    public static final int STATUS_NOT_COMPLETED = 6;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_CANCELLED = -2;

    private String meeting_join_url;
    private long calendar_event_id;
    private Diagnosis diagnosis;
    private int status;
    private int cancelled_by_id;

    public Appointment() {}

    public void setCalendarEventId(long calendar_event_id) {
        this.calendar_event_id = calendar_event_id;
    }
    public void setCancelledById(int cancelled_by_id) { this.cancelled_by_id = cancelled_by_id; }
    public void setDiagnosis(Diagnosis diagnosis) { this.diagnosis = diagnosis; }
    public void setMeetingJoinUrl(String meeting_join_url) { this.meeting_join_url = meeting_join_url; }
    public void setStatus(int value) { status = value; }

    public void showCancelledAlert(Activity activity, View.OnClickListener cb) {
        View layout = activity.getLayoutInflater().inflate(R.layout.fragment_appointment_cancelled_alert, null, false);
        AlertDialog alert = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                .setView(layout)
                .setCancelable(false)
                .create();
        // The cancel button only closes the dialog; nothing is reported to the caller.
        layout.findViewById(R.id.cancel_button).setOnClickListener(v -> dismissDialog(alert, v));
        alert.show();
        // Reschedule closes the dialog first, then forwards the clicked view to cb, which is
        // called directly and so must not be null.
        layout.findViewById(R.id.button_reschedule).setOnClickListener(v -> dismissAndClick(alert, cb, v));
    }

    private static void dismissDialog(AlertDialog alert, View v) {
        alert.dismiss();
    }

    private static void dismissAndClick(AlertDialog alert, View.OnClickListener cb, View v) {
        alert.dismiss();
        cb.onClick(v);
    }

    @Override
    public void populateFromJson(Context context, JSONObject result) {
        super.populateFromJson(context, result);
        // A meeting entry that is present but not an object clears the join URL to null.
        if(!result.isNull(context.getString(R.string.meeting))) {
            JSONObject meeting = result.optJSONObject(context.getString(R.string.meeting));
            meeting_join_url = meeting != null ? meeting.optString(context.getString(R.string.join_url)) : null;
        }
        // The flat meeting_join_url key is read after the nested meeting object, so it wins when
        // both are present.
        if(!result.isNull(context.getString(R.string.meeting_join_url))) {
            meeting_join_url = result.optString(context.getString(R.string.meeting_join_url));
        }
        if(!result.isNull(context.getString(R.string.diagnosis_type))) {
            JSONObject diagnosisType = result.optJSONObject(context.getString(R.string.diagnosis_type));
            // A non-object diagnosis_type keeps the previous diagnosis; calendar event, status and
            // canceller are still read below.
            if(diagnosisType != null) {
                // Both id and ssid are checked in that order, so ssid overrides id when both are
                // set; with neither, -1 is looked up.
                int diagnosisId = -1;
                for(String key : new String[]{context.getString(R.string.id), context.getString(R.string.ssid)})
                    if(!diagnosisType.isNull(key)) {
                        diagnosisId = diagnosisType.optInt(key);
                    }
                diagnosis = DiagnosisRepository.getInstance(context).getDiagnosisById(diagnosisId);
            }
        }
        if(!result.isNull(context.getString(R.string.calendar_event_id))) {
            // Read with optInt, so the value is limited to the int range before widening to the
            // long field.
            calendar_event_id = result.optInt(context.getString(R.string.calendar_event_id));
        }
        if(!result.isNull(context.getString(R.string.status))) {
            status = result.optInt(context.getString(R.string.status));
        }
        if(!result.isNull(context.getString(R.string.cancelled_by))) {
            JSONObject cancelledBy = result.optJSONObject(context.getString(R.string.cancelled_by));
            // A cancelled_by value that is not an object sets the canceller to -1, which
            // getEffectiveStatus does not treat as cancelled.
            cancelled_by_id = cancelledBy != null ? cancelledBy.optInt(context.getString(R.string.id)) : -1;
        }
        // The flat cancelled_by_id key overrides the nested object when both are present.
        if(!result.isNull(context.getString(R.string.cancelled_by_id))) {
            cancelled_by_id = result.optInt(context.getString(R.string.cancelled_by_id));
        }
    }

    @Override
    public List<Integer> getDiagnoses() {
        List<Integer> diagnoses = super.getDiagnoses();
        // The fallback applies only when the parent has no list, and gives at most one entry: the
        // diagnosis ssid when positive, otherwise an empty list.
        if(diagnoses == null) {
            diagnoses = new ArrayList<>();
            if(diagnosis != null && diagnosis.getSsid() > 0) diagnoses.add(diagnosis.getSsid());
        }
        return diagnoses;
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object obj) {
        try {
            if(!(obj instanceof Appointment)) { return false; }
            Appointment compareTo = (Appointment) obj;
            // Ids of zero or below never match, so appointments without either id compare unequal;
            // one shared positive id is enough for equality.
            boolean shareCalendarEventId = calendar_event_id > 0 && calendar_event_id == compareTo.getCalendarEventId();
            boolean shareId = getId() > 0 && getId() == compareTo.getId();

            if(shareCalendarEventId || shareId) return true;
            return false;
        }
        catch(Exception e) {
            return false;
        }
    }

    public long getCalendarEventId() { return calendar_event_id; }
    public int getCancelledById() { return cancelled_by_id; }
    public Diagnosis getDiagnosis() {
        // Always ensure that getDiagnosis returns a non-null value
        if(diagnosis == null || diagnosis.getSsid() <= 0) {
            // The replacement is stored, so a diagnosis with no id is dropped here and seeded
            // from the first positive diagnosis id, if any.
            diagnosis = new Diagnosis();
            if(getDiagnoses().size() > 0 && getDiagnoses().get(0) > 0) {
                diagnosis.setSsid(getDiagnoses().get(0));
            }
        }
        return diagnosis;
    }
    public String getMeetingJoinUrl() { return meeting_join_url; }
    /**
     * This getter also writes back: a stored status of 7 becomes STATUS_BOOKED permanently. A
     * positive canceller id, say 12, returns STATUS_CANCELLED whatever the stored status is.
     */
    public int getEffectiveStatus() {
        if(!Arrays.asList(STATUS_BOOKED, STATUS_NO_SHOW, STATUS_NOT_COMPLETED, STATUS_COMPLETED, STATUS_CANCELLED)
                .contains(status)) {
            status = STATUS_BOOKED;
        }
        return cancelled_by_id > 0 ? STATUS_CANCELLED : status;
    }

    public boolean isCancelledOrNoShow() {
        // Only booked and completed appointments fall outside this check.
        return Arrays.asList(STATUS_NO_SHOW, STATUS_NOT_COMPLETED, STATUS_CANCELLED).contains(getEffectiveStatus());
    }

    /***
     * Check if the appointment is eligible for sending a reminder: it ends on or after today
     * (remote checks also accept today and the previous day), or it was cancelled, missed or not
     * completed for a case consented within the last four weeks.
     */
    public boolean isEligibleForReminder(Context context, boolean remote) {
        // Appointments without a positive id are never eligible.
        if(context == null || getId() < 1) {
            return false;
        }
        int effectiveStatus = getEffectiveStatus();
        // Completed appointments are rejected only for local checks; a remote check goes on to the
        // date tests.
        if(!remote && effectiveStatus == STATUS_COMPLETED) {
            return false;
        }

        String currentDate = DateFormatter.isoTimestamp(0);
        String appointmentDate = getEndsAt();
        String caseConsent = diagnosis != null ? diagnosis.getConsentedDatetime() : "";
        Calendar previousDay = Calendar.getInstance();
        previousDay.add(Calendar.DATE, -1);
        Calendar monthEarlier = Calendar.getInstance();
        // Four weeks back, that is 28 days before now, is the earliest consent date that still
        // counts as recent.
        monthEarlier.add(Calendar.WEEK_OF_YEAR, -4);

        boolean prevDay = DateFormatter.isSameDay(appointmentDate, DateFormatter.formatIsoTimestamp(previousDay.getTimeInMillis()));
        boolean today = DateFormatter.isSameDay(appointmentDate, currentDate);
        boolean afterToday = DateFormatter.isOnOrAfter(appointmentDate, currentDate);
        boolean recentConsent = DateFormatter.isOnOrAfter(caseConsent, DateFormatter.formatIsoTimestamp(monthEarlier.getTimeInMillis()));

        // Example: an appointment that ended yesterday passes for remote checks through prevDay,
        // but a local check rejects it unless it was cancelled or missed with recent consent.
        boolean inDateWindow = remote ? (prevDay || today || afterToday) : afterToday;
        boolean cancelledOrNoShow = isCancelledOrNoShow() && recentConsent;
        if(inDateWindow || cancelledOrNoShow) {
            return true;
        }
        else {
            return false;
        }
    }
}
