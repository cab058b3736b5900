/*
 * Holds a diagnosis shortcut: a Diagnosis plus its own name, referral target, quick-submit flag
 * and spot-color settings. parseJson fills it from a JSON object. It first lets the inherited
 * updateFromJson read the shared columns. It then reads the shortcut keys and the nested primary
 * and secondary diagnosis, referral and clinic objects through the private parse helpers.
 * toJsonString goes the other way: it starts from the inherited toJson output and appends
 * flattened diagnosis, referral and visit-type keys. Every key comes from a string resource, so
 * both directions need a non-null Context.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;
import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of Diagnosis for a diagnosis shortcut
 */
public class DiagnosisShortcut extends Diagnosis
{
    /**
     * Fields marked @Expose are the shortcut's own columns, next to those inherited from
     * Diagnosis.
     */
    @Expose
    private String name;
    
    @Expose
    private int referred_accountuser;
    
    @Expose
    private boolean is_quick_submit;

    @Expose
    private boolean is_custom_spot_color_enabled;

    @Expose
    private String custom_spot_color;
    
    /**
     * Returns null when either input is null. Otherwise a missing name key gives an empty name and
     * a missing id key gives 0, since optString and optInt fall back to those values.
     */
    private NamedItem createDiagnosis(Context context, JSONObject json)
    {
        if(context == null || json == null) return null;
        NamedItem diagnosis = new NamedItem();
        diagnosis.setName(json.optString(context.getString(R.string.diagnosis_type_name)));
        diagnosis.setId(json.optInt(context.getString(R.string.diagnosis_type_id)));
        return diagnosis;
    }
    /** adds the diagnosis name and id to the JSON */
    private void putDiagnosis(Context context, JSONObject json, NamedItem diagnosis, int nameId, int idId) throws JSONException
    {
        // A null diagnosis adds nothing, so an unset primary or secondary diagnosis leaves no name
        // or id keys in the output.
        if(context == null || json == null || diagnosis == null)
            return;
        // accumulate stores the value directly when the key is new, but turns the entry into a
        // JSON array if the key is already present.
        json.accumulate(context.getString(nameId), diagnosis.getName());
        json.accumulate(context.getString(idId), diagnosis.getId());
    }
    /**
     * Reads a referred account user object. Its id replaces referred_accountuser, then its nested
     * doctor and clinic objects, when present, fill the inherited referral fields.
     */
    private void parseReferral(Context context, JSONObject json)
    {
        if(context == null || json == null) return;
        setReferredAccountuser(json.optInt(context.getString(R.string.id)));

        parseReferringDoctor(context, json.optJSONObject(context.getString(R.string.doctor)));
        parseClinic(context, json.optJSONObject(context.getString(R.string.clinic)));
    }
    private void parseClinic(Context context, JSONObject json)
    {
        if(context == null || json == null) return;
        setReferredClinicId(json.optInt(context.getString(R.string.id)));
        setAccountName(json.optString(context.getString(R.string.name)));
    }
    private void parseReferringDoctor(Context context, JSONObject json)
    {
        // Only the doctor's id and, when a user object exists, the email reach this shortcut; the
        // email is what setDoctor stores.
        if(context == null || json == null) return;
        setReferredDoctorId(json.optInt(context.getString(R.string.id)));
        JSONObject userJson = json.optJSONObject(context.getString(R.string.user));
        if (userJson == null)
            return;
        Doctor user = new Doctor();
        user.setFirstName(userJson.optString(context.getString(R.string.first_name)));
        user.setLastName(userJson.optString(context.getString(R.string.last_name)));
        user.setEmail(userJson.optString(context.getString(R.string.email)));
        user.setSpecialty(json.optString(context.getString(R.string.specialty)));
        setDoctor(user.getEmail());
    }
    public void parseJson(Context context, JSONObject json)
    {
        // A null context returns before anything is set, because every key lookup needs it.
        if(context == null) return;
        // The inherited columns are read first, and the lines below then set the shortcut's own
        // fields on top of them.
        updateFromJson(context, json, DiagnosisRepository.getInstance(context));
        setName(json.optString(context.getString(R.string.name)));
        // A diagnosis is replaced only when its key exists. If the key exists but holds no object,
        // createDiagnosis gets null and the diagnosis is set to null.
        if (json.has(context.getString(R.string.primary_diagnosis)))
        {
            setPrimaryDiagnosis(createDiagnosis(context, json.optJSONObject(context.getString(R.string.primary_diagnosis))));
        }
        if (json.has(context.getString(R.string.secondary_diagnosis)))
        {
            setSecondaryDiagnosis(createDiagnosis(context, json.optJSONObject(context.getString(R.string.secondary_diagnosis))));
        }
        // The top-level id is set first. The id inside the details object overwrites it when that
        // object is present.
        setReferredAccountuser(json.optInt(context.getString(R.string.referred_accountuser)));
        parseReferral(context, json.optJSONObject(context.getString(R.string.referred_accountuser_details)));
        // Runs after parseReferral, so a top-level clinic details object overrides the clinic
        // nested in the referral details.
        parseClinic(context, json.optJSONObject(context.getString(R.string.referred_clinic_details)));
        setDiagnosisType(json.optInt(context.getString(R.string.diagnosis_shortcut_visit_type)));
        // Missing flags read as false and a missing color as an empty string.
        is_quick_submit = json.optBoolean(context.getString(R.string.diagnosis_shortcut_is_quick_submit));
        is_custom_spot_color_enabled = json.optBoolean(context.getString(R.string.diagnosis_shortcut_is_custom_spot_color_enabled));
        custom_spot_color = json.optString(context.getString(R.string.diagnosis_shortcut_custom_spot_color));
    }

    public String getCustomSpotColor() {
        return custom_spot_color;
    }

    public String getName()
    {
        return name;
    }
    public int getReferredAccountuser()
    {
        return referred_accountuser;
    }
    public boolean isCustomSpotColorEnabled()
    {
        return is_custom_spot_color_enabled;
    }
    public boolean isQuickSubmit()
    {
        return is_quick_submit;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public void setReferredAccountuser(int id)
    {
        referred_accountuser = id;
    }
    public String toJsonString(Context context)
    {
        // Without a context only the inherited serialization is returned.
        String jsonString = toJson();
        if (context == null)
            return jsonString;
        JSONObject json = null;
        try
        {
            json = new JSONObject(jsonString);
            putDiagnosis(context, json, getPrimaryDiagnosis(), R.string.primary_diagnosis_name, R.string.primary_diagnosis_id);
            putDiagnosis(context, json, getSecondaryDiagnosis(), R.string.secondary_diagnosis_name, R.string.secondary_diagnosis_id);
            json.accumulate(context.getString(R.string.referred_doctor_id), getReferredDoctorId());
            json.accumulate(context.getString(R.string.referred_clinic_id), getReferredClinicId());
            json.accumulate(context.getString(R.string.account_name), getAccountName());
            json.accumulate(context.getString(R.string.is_office_visit), isOfficeVisit());
            // The visit type is written under two keys with the same value.
            json.accumulate(context.getString(R.string.diagnosis_shortcut_visit_type), getDiagnosisType());
            json.accumulate(context.getString(R.string.diagnosis_visit_type), getDiagnosisType());
        }
        catch (Exception e)
        {
            // If parsing the base string failed, json is still null and the plain string is
            // returned below. A failure after parsing returns the keys added so far.
            AppLogger.logException(context, e, getClass(), "Exception: "+ e.getMessage(), "", AppLogger.ActionType.read, jsonString, "");
        }
        return (json == null) ? jsonString : json.toString();
    }
}
