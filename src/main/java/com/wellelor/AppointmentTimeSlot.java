/*
 * Holds one appointment slot: its id, start and end times, an optional Doctor, diagnosis ids and
 * the ids of slots merged into it. parseJson and populateFromJson fill it from a server object
 * whose keys come from string resources, logging JSON failures through AppLogger instead of
 * throwing. mergeWith unions slot ids from other slots, toJson serializes the fields with Gson,
 * and bindToView writes date, time, duration and provider into a row view.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentTimeSlot {
    private int id;
    private String starts_at;
    private String ends_at;
    private Doctor doctor;
    private List<Integer> time_slots_to_merge;
    private List<Integer> diagnoses;

    public void parseJson(Context context, String jsonObjectStr) {
        // Malformed text is logged with AppLogger and leaves every field unchanged.
        try {
            JSONObject jObject  = new JSONObject(jsonObjectStr);
            populateFromJson(context, jObject);

        } catch (JSONException e) {
            AppLogger.logWarning(context, e,this.getClass (),"Exception in AppointmentTimeSlot: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    public void populateFromJson(Context context, JSONObject jObject) {
        // Missing keys fall back to optInt's 0 and optString's empty string rather than failing.
        id = jObject.optInt(context.getString(R.string.id));
        starts_at = jObject.optString(context.getString(R.string.starts_at));
        ends_at = jObject.optString(context.getString(R.string.ends_at));
        // isNull is true for both an absent key and a JSON null, so either one skips the doctor
        // and leaves the field as it was.
        if (!jObject.isNull(context.getString(R.string.doctor))) {
            try {
                JSONObject doctorObj = jObject.optJSONObject(context.getString(R.string.doctor));
                if (doctorObj == null) return;
                doctor = new Doctor();
                // The doctor's user fields and doctor-specific fields are filled by two
                // GroupSyncTask calls in turn from the same object.
                GroupSyncTask groupSyncTask = new GroupSyncTask(context);
                groupSyncTask.populateUserFields(doctor, doctorObj);
                groupSyncTask.populateDoctor(doctor, doctorObj);
            } catch (Exception e) {
                // populateDoctor rethrows a JSONException without declaring it, so Exception is
                // caught.
                AppLogger.logWarning(context, e, this.getClass(), "Exception in AppointmentTimeSlot: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
        if (!jObject.isNull(context.getString(R.string.time_slots_to_merge))) {
            try {
                // The list is created before reading, so a failure part-way keeps the ids added so
                // far.
                time_slots_to_merge = new ArrayList<>();
                JSONArray time_slots_to_merge_JSON = jObject.getJSONArray(context.getString(R.string.time_slots_to_merge));
                for (int i = 0; i < time_slots_to_merge_JSON.length(); i++) {
                    Integer slot_id = (int)time_slots_to_merge_JSON.get(i);
                    this.time_slots_to_merge.add(slot_id);
                }
            } catch (JSONException e) {
                AppLogger.logWarning(context, e, this.getClass(), "Exception in AppointmentTimeSlot: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
        if (!jObject.isNull(context.getString(R.string.diagnoses))) {
            try {
                diagnoses = new ArrayList<>();
                JSONArray diagnosesJSON = jObject.getJSONArray(context.getString(R.string.diagnoses));
                for (int i = 0; i < diagnosesJSON.length(); i++) {
                    // Each entry may be a plain id or an object; e.g. 42 is kept as 42, while an
                    // entry that parses to 0 or less is read as an object and its id key taken,
                    // and a non-object there throws JSONException, ending the loop.
                    int diagnosisId = StringUtils.parseIntOrDefault(
                            diagnosesJSON.get(i).toString());
                    if (diagnosisId <= 0) {
                        JSONObject jsonObject = diagnosesJSON.getJSONObject(i);
                        diagnosisId = jsonObject.optInt(context.getString(R.string.id));
                    }
                    this.diagnoses.add(diagnosisId);
                }
            } catch (JSONException e) {
                AppLogger.logWarning(context, e, this.getClass(), "Exception in AppointmentTimeSlot: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            }
        }
    }

    public AppointmentTimeSlot() {}

    public AppointmentTimeSlot(int id, String starts_at, String ends_at, Doctor doctor) {
        this.id = id;
        this.starts_at = starts_at;
        this.ends_at = ends_at;
        this.doctor = doctor;
    }

    public List<Integer> getDiagnoses() {
        return diagnoses;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public String getDoctorName() {
        return doctor != null ? doctor.getFullName(false) : "";
    }

    public String getEndsAt() {
        return ends_at;
    }

    public int getId() {
        return id;
    }

    public String getStartsAt() {
        return starts_at;
    }

    /**
     * Without merged slots the result is a fresh list holding only this slot's id, not stored on
     * the object, so editing it does not change this slot.
     */
    public List<Integer> getTimeSlotsToMerge() {
        if (time_slots_to_merge == null) {
            return new ArrayList<>(Collections.singletonList(id));
        }
        return time_slots_to_merge;
    }

    public void mergeWith(AppointmentTimeSlot toMerge) {
        // Stores the list first, so a slot with no merge list starts from its own id; e.g. slot 5
        // merged with slot 6 yields [5, 6], and merging 6 again adds nothing.
        time_slots_to_merge = getTimeSlotsToMerge();
        List<Integer> mergeSlots = toMerge.getTimeSlotsToMerge();
        for (Integer slotId : mergeSlots) {
            if (!time_slots_to_merge.contains(slotId)) {
                time_slots_to_merge.add(slotId);
            }
        }
    }

    public void setDiagnoses(List<Integer> diagnoses) {
        this.diagnoses = diagnoses;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public void setEndsAt(String ends_at) {
        this.ends_at = ends_at;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartsAt(String starts_at) {
        this.starts_at = starts_at;
    }

    /**
     * Gson writes fields under their Java names, such as starts_at and time_slots_to_merge, with
     * the nested doctor included.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public void bindToView(Activity activity, View v) {
        if (activity == null || v == null) return;
        TextView text_date = v.findViewById(R.id.text_date);
        TextView text_time = v.findViewById(R.id.text_time);
        TextView text_duration = v.findViewById(R.id.text_duration);
        // The date, time and duration views are required; without any of them nothing is shown.
        if (text_date == null || text_time == null || text_duration == null) return;
        text_date.setText(DateFormatter.formatLocalDateStyled(starts_at, 0));
        text_time.setText(DateFormatter.formatTime(this.starts_at));
        text_duration.setText(String.format(activity.getString(R.string.minute_appointment),
                DateFormatter.minutesBetween(starts_at, ends_at)));

        TextView text_provider_name = v.findViewById(R.id.text_provider_name);
        // The provider view is optional; without it the name and profile image are skipped.
        if (text_provider_name == null) return;
        text_provider_name.setText(doctor != null ? doctor.getFullName(false): "");
        StringUtils.loadProfileImageAsync(activity, doctor, v, true);
    }
}
