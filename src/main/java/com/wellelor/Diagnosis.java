/*
 * Holds one diagnosis record: it is filled from server JSON by updateFromJson, written back
 * through Gson by toJson, and turned into labels and icons for display. Most display logic
 * branches on status_id, and status 7 additionally reads consent_status, dermtech_status and data
 * from DiagnosisRepository, CheckupDatabaseHandler and MoleRepository, so those display calls can
 * hit local storage. getDisplayStatus, getStatusLabelOr and getIconRes share the same decision
 * order and must be changed together. resolveDoctorName and resolveDoctorAccountName both read and
 * overwrite the doctor and account_name fields, so calling them changes what later getters return.
 */
package com.wellelor;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.drmolescope.R;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Diagnosis extends SyncedRecord {

    /**
     * Several names share a value (pathology and physicalexam are 2, clinical and retake are 1,
     * teleconsult and followup are 0), so a stored number alone does not say which name applies.
     * status_id codes 0 to 7 are matched in getStatusLabelOr and getIconRes; placeholder drives
     * isPlaceholder, and none is what updateFromJson stores when status_id is null or missing.
     */
    public static final int dermtech = 7;
    public static final int other = 6;
    public static final int biopsiedexcised = 5;
    public static final int referral = 4;
    public static final int normal = 3;
    public static final int pathology = 2;
    public static final int physicalexam = 2;
    public static final int clinical = 1;
    public static final int retake = 1;
    public static final int teleconsult = 0;
    public static final int followup = 0;
    public static final int placeholder = -1;
    public static final int none = -2;
    /**
     * The consent values are compared with consent_status and the two DERMTECH values with
     * dermtech_status; isDermtechAwaitingResult treats any dermtech_status below 4 as still in
     * progress.
     */
    public static final int CONSENT_STATUS_PENDING = -1;
    public static final int CONSENT_STATUS_ACCEPTED = 1;
    public static final int CONSENT_STATUS_REJECTED = 2;
    public static final int DERMTECH_STATUS_DECLINED = 4;
    public static final int DERMTECH_STATUS_ABANDONED = 5;
    @Expose
    private String date;
    private int id;
    private String account_name;
    @Expose
    private String notes;
    @Expose
    private String doctor;
    private int doctor_id;
    /**
     * Holds the last string built by resolveDoctorAccountName.
     */
    private String doctor_account_name;

    @Expose
    private int diagnosis_type;
    private int referred_doctor_id;
    private int referred_clinic_id;
    @Expose
    private int status_id;
    private String prescriptions;
    private int parent_diagnosis_id;
    private String creation_date;
    @Expose
    private int interval;
    @Expose
    @SerializedName("custom_date")
    private String customFollowupDate;
    private int amended_diagnosis_id;
    @Expose
    private String biopsy_date;

    @Expose
    private String biopsy_type;

    @Expose
    private String result_date;

    @Expose
    private int checkup_id;

    private int patient_id;
    private int consent_status;
    private int dermtech_status;
    private String consented_datetime;
    /**
     * Set to true by updateFromJson only when the time-slot value is not blank; it is never set
     * back to false there.
     */
    private boolean time_slots;
    private boolean is_office_visit;
    private boolean is_on_site;
    private String lab_report_url;
    private boolean dermtech_lab_report_seen_by_patient;
    private String access_token;
    private NamedItem primary_diagnosis;
    private NamedItem secondary_diagnosis;
    private NamedItem tertiary_diagnosis;

    /**
     * Builds a temporary Diagnosis that has only its status set, so every other field keeps its
     * default (consent 0, dermtech 0, checkup 0); for example, id 3 gives the diagnosis_normal
     * string, and id 7 still runs the DermTech lookups.
     */
    public static String getStatusLabelForId(Context context, int id) {
        Diagnosis diagnosis = new Diagnosis();
        diagnosis.setStatusId(id);
        return diagnosis.getDisplayStatus(context);
    }

    /**
     * Returns "" unless the app is DermTech and status_id is 7. Next, a rejected consent or a
     * declined test gives the declined text, even when dermtech_status is 5. Otherwise status 5
     * gives the abandoned text, and any other status falls to the repository's last DermTech
     * status: 10 or 9 selects one of two lab-rejection strings with the rejection text inserted,
     * and anything else gives "".
     */
    private String getDermtechStatusLabel(Context context) {
        if (!WelleLorApplication.isDermTech() || status_id != 7) {
            return "";
        }

        if (consent_status != CONSENT_STATUS_REJECTED
                && dermtech_status != DERMTECH_STATUS_DECLINED) {
            if (dermtech_status == DERMTECH_STATUS_ABANDONED) {
                return context.getString(R.string.dermtech_test_abandoned);
            }

            DiagnosisRepository db = DiagnosisRepository.getInstance(context);
            int dermTechStatus = db.getLastDermTechStatus(this);
            TestResult assayResult = db.getAssayResult(ssid);
            // When no assay result is stored for this ssid, a fixed not-processed string fills the
            // rejection-text slot.
            String rejectionStatusText = (assayResult != null)
                    ? assayResult.getRejectionStatusText(context)
                    : context.getString(R.string.status_lab_rejected_not_processed);
            if (dermTechStatus == 10) {
                return context.getString(R.string.status_lab_rejected_in_office, rejectionStatusText);
            } else if (dermTechStatus == 9) {
                return context.getString(R.string.status_lab_rejected_reordered, rejectionStatusText);
            }
            return "";
        }

        return context.getString(R.string.dermtech_test_declined);
    }

    /**
     * A missing item, a null or empty name, or the literal text "null" all count as absent; the
     * literal check matters because updateFromJson fills names with optString, which can yield
     * "null" for a JSON null.
     */
    private NamedItem nonEmptyDiagnosis(NamedItem namedItem) {
        if (namedItem == null
                || namedItem.getName() == null
                || namedItem.getName().equals("")
                || namedItem.getName().equals("null")) {
            return null;
        }
        return namedItem;
    }

    public int getConsentStatus() {
        return this.consent_status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isDermtechAwaitingResult(Context context) {
        // True only for status 7 with no result-available label, consent 0 or pending (-1), and
        // dermtech_status 0 to 3; the getDisplayStatus call can query local storage.
        return this.status_id == 7
                && !this.getDisplayStatus(context).equals(context.getString(R.string.dermtech_result_available))
                && this.consent_status <= 0
                && this.dermtech_status < DERMTECH_STATUS_DECLINED;
    }

    public void setDermtechLabReportSeenByPatient(boolean seen) {
        this.dermtech_lab_report_seen_by_patient = seen;
    }

    public String getConsentedDatetime() {
        return this.consented_datetime;
    }

    public void setDermtechStatus(int status) {
        this.dermtech_status = status;
    }

    public String getCreationDate() {
        return this.creation_date;
    }

    public void setDiagnosisType(int dt) {
        this.diagnosis_type = dt;
    }

    public String getCustomFollowupDate() {
        return this.customFollowupDate;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getDate() {
        return this.date;
    }

    public void setDoctorId(int doctor_id) {
        this.doctor_id = doctor_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDermtechLabReportSeenByPatient() {
        return dermtech_lab_report_seen_by_patient;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getDermtechStatus() {
        return this.dermtech_status;
    }

    public void setOfficeVisit(boolean iv) {
        this.is_office_visit = iv;
    }

    public int getDiagnosisIconRes() {
        // With a null context, getIconRes skips the DermTech status-7 branch, so a status-7 record
        // falls through to the default implicit-other icon.
        return this.getIconRes(null);
    }

    public void setOnSite(boolean os) {
        this.is_on_site = os;
    }

    /**
     * Checks run in a fixed order: placeholder first, then skin app with a primary diagnosis name,
     * then the status code. Within the status branch, diagnosis_type 2 overrides the status. A
     * status of -1 that is not a placeholder (parent id other than 0 or -1) gets the referral
     * icon, and codes outside 0 to 7 keep the default icon.
     */
    public int getIconRes(final Context context) {
        int res = R.drawable.ic_diagnosis_implicit_other;
        if (isPlaceholder() && WelleLorApplication.isDermTechOrSkinApp()) {
            res = 0;
        } else if (isPlaceholder()) {
            res = 2131231494;
        } else if (WelleLorApplication.isSkinApp() && this.getPrimaryDiagnosisName() != null) {
            res = R.drawable.ic_dx;
        } else if (this.status_id != -1) {
            if (this.diagnosis_type == 2) {
                res = R.drawable.ic_diagnosis_pathology_action;
            } else if (this.status_id == 0) {
                res = R.drawable.ic_diagnosis_followup;
            } else if (this.status_id == 1) {
                res = R.drawable.ic_diagnosis_low_image_quality;
            } else if (this.status_id == 2) {
                res = R.drawable.ic_diagnosis_physical_exam;
            } else if (this.status_id == 3) {
                res = R.drawable.ic_diagnosis_normal;
            } else if (this.status_id == 4) {
                res = R.drawable.ic_diagnosis_referral;
            } else if (this.status_id == 5) {
                res = R.drawable.ic_diagnosis_biopsy_excision;
            } else if (this.status_id == 6) {
                res = R.drawable.ic_diagnosis_explicit_other;
            } else if (this.status_id == 7 && WelleLorApplication.isDermTech() && context != null) {
                // A last DermTech status of 10 or 9 selects one of two lab-rejection icons; any
                // other value uses the plain DermTech icon.
                int dermTechStatus = DiagnosisRepository.getInstance(context).getLastDermTechStatus(this);
                res = (dermTechStatus == 10)
                        ? R.drawable.ic_lab_rejected_in_office
                        : (dermTechStatus == 9)
                        ? R.drawable.ic_lab_rejected_reorder
                        : R.drawable.ic_diagnosis_dermtech;
            }
        } else {
            res = R.drawable.ic_diagnosis_referral;
        }

        return res;
    }

    public void setLabReportUrl(String url) {
        this.lab_report_url = url;
    }

    /**
     * For status 7 the order is: a non-empty DermTech label, then result available when the
     * checkup's mole has the assay-result diagnosis, then getStatusLabel. In that last step
     * getDermtechStatusLabel runs again, comes back empty, and the generic DermTech string is
     * returned.
     */
    public String getDisplayStatus(final Context context) {
        if (this.status_id == 7) {

            final String dermtechStatusLabel = getDermtechStatusLabel(context);
            if (!dermtechStatusLabel.isEmpty()) {
                return dermtechStatusLabel;
            }

            CheckupDatabaseHandler db = CheckupDatabaseHandler.getInstance(context);
            Checkup checkup = db.getCheckup(checkup_id);
            if (checkup != null) {
                MoleRepository moleRepository = MoleRepository.getInstance(context);
                Mole assayResult = moleRepository.getMoleBySsid(checkup.getMoleId());
                if (assayResult != null && assayResult.getDiagnosis().equals(context.getString(R.string.ic_dermtech_assay_result))) {
                    return context.getString(R.string.dermtech_result_available);
                }
            }
        }
        return this.getStatusLabel(context);
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParentDiagnosisId(int parent_diagnosis_id) {
        this.parent_diagnosis_id = parent_diagnosis_id;
    }

    public String getDisplayName(final Context context) {

        // A null context yields "" before any string resource or repository is read.
        if (context == null) {
            return "";
        }

        String name;
        // Placeholder records in DermTech or skin apps show the submitting doctor. DermTech
        // otherwise prefers the status label, and other apps prefer the primary diagnosis name.
        // For example, a non-DermTech record with no primary name and status 4 shows the referral
        // label, while status none shows "".
        if (WelleLorApplication.isDermTechOrSkinApp() && this.isPlaceholder() && this.doctor != null) {
            name = context.getString(R.string.submitted_to) + " " + resolveDoctorName(context);
        } else if (WelleLorApplication.isDermTech()) {
            name = this.getDisplayStatus(context);
            if (name.isEmpty()) {
                name = this.getPrimaryDiagnosisName();
            }
        } else {
            name = this.getPrimaryDiagnosisName();
            if (name == null || name.isEmpty()) {
                name = this.getDisplayStatus(context);
            }
        }
        // getPrimaryDiagnosisName returns null when no usable name exists, which is mapped to ""
        // here.
        return name != null ? name : "";
    }

    public void setPatientId(int patient_id) {
        this.patient_id = patient_id;
    }

    public void setPrescriptions(String prescriptions) {
        this.prescriptions = prescriptions;
    }

    public int getDiagnosisType() {
        return this.diagnosis_type;
    }

    public void setPrimaryDiagnosis(NamedItem d) {
        this.primary_diagnosis = d;
    }

    public String getDoctor() {
        return this.doctor;
    }

    public void setReferredClinicId(int referred_clinic_id) {
        this.referred_clinic_id = referred_clinic_id;
    }

    public String resolveDoctorName(Context context) {
        // For patients, a blank doctor field is permanently replaced by account_name on this
        // object, and the result may still be null when both are blank.
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            if (StringUtils.isBlank(doctor) && !StringUtils.isBlank(account_name)) {
                doctor = account_name;
            }
            return doctor;
        }
        return resolveDoctorAccountName(context);
    }

    public void setReferredDoctorId(int referred_doctor_id) {
        this.referred_doctor_id = referred_doctor_id;
    }

    /**
     * Only for the doctor role, the doctor is looked up by doctor_id and account_id, then by
     * doctor_id alone. The stored record overwrites doctor and account_name only if it was
     * modified on or after this diagnosis. Any exception is swallowed, leaving the fields as they
     * were. For every role, a doctor equal to the default doctorName string is cleared. Then the
     * fields are combined: doctor "D" and account "C" give "D (C)", a blank doctor gives "C", and
     * a blank account gives the doctor as it stands, possibly empty or null.
     */
    public String resolveDoctorAccountName(Context context) {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            try {
                DoctorDatabase doctorDatabase = new DoctorDatabase(context);
                Doctor doctor = doctorDatabase.queryDoctor(doctor_id, account_id);
                if (doctor == null) {
                    // fallback to the lookup without account id
                    doctor = doctorDatabase.getDoctor(this.doctor_id);
                }
                if (doctor != null
                        && DateFormatter.isOnOrAfter(doctor.getLastModified(), this.getLastModified())) {

                    this.doctor = doctor.getEmail();
                    CaseSubmission.applyDoctorClinic(context, doctor);
                    if (doctor.getClinic() != null) {
                        this.account_name = doctor.getClinic();
                    } else {
                        // Without a clinic on the doctor record, the account name comes from the
                        // current user's clinic settings, but only when that clinic id equals this
                        // record's account_id.
                        PrescriptionSettings prescriptionSettings = ClinicSelectionDialog.getClinicById(context, SessionState.getUserId(context));
                        if (prescriptionSettings != null && this.account_id == prescriptionSettings.getClinicId()) {
                            account_name = prescriptionSettings.getGivenName();
                        }
                    }
                }
            } catch (Exception ignore) {

            }
        }
        if (this.doctor != null && this.doctor.trim().equals(context.getString(R.string.doctorName))) {
            this.doctor = "";
        }
        if (StringUtils.isBlank(this.doctor) && !StringUtils.isBlank(this.account_name)) {
            doctor_account_name = this.account_name;
        } else if (!StringUtils.isBlank(this.account_name)) {
            doctor_account_name = String.format("%s (%s)", this.doctor, this.account_name);
        } else {
            doctor_account_name = this.doctor;
        }
        return doctor_account_name;
    }

    public void setResultDate(String oat_result_date) {
        this.result_date = oat_result_date;
    }

    public int getDoctorId() {
        return this.doctor_id;
    }

    public void setSecondaryDiagnosis(NamedItem d) {
        this.secondary_diagnosis = d;
    }

    public int getId() {
        return this.id;
    }

    public void setStatusId(int status_id) {
        this.status_id = status_id;
    }

    public int getInterval() {
        return this.interval;
    }

    public void setTertiaryDiagnosis(NamedItem d) {
        this.tertiary_diagnosis = d;
    }

    /**
     * Codes 1, 2, 3, 6 and 12 select the month or year strings and 21 to 23 the week strings. A
     * null context or any other code, such as the 0 that optInt gives for a missing interval,
     * returns defaultValue.
     */
    public String getFollowUpLabel(final Context context, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        switch (this.interval) {
            case 1:
                return context.getString(R.string.followUp_1month);
            case 2:
                return context.getString(R.string.followUp_2months);
            case 3:
                return context.getString(R.string.followUp_3months);
            case 6:
                return context.getString(R.string.followUp_6months);
            case 12:
                return context.getString(R.string.followUp_1year);
            case 21:
                return context.getString(R.string.followUp_1week);
            case 22:
                return context.getString(R.string.followUp_2weeks);
            case 23:
                return context.getString(R.string.followUp_3weeks);
            default:
                return defaultValue;
        }
    }

    public void setTimeSlots(boolean ts) {
        this.time_slots = ts;
    }

    public boolean isOfficeVisit() {
        return this.is_office_visit;
    }

    public String toJson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
                .toJson(this);
    }

    public boolean isOnSite() {
        return this.is_on_site;
    }

    public String getLabReportUrl() {
        return this.lab_report_url;
    }

    /**
     * Same lookup chain as in getDisplayStatus: the checkup by checkup_id, then the mole by the
     * checkup's mole id; returns null when either step finds nothing.
     */
    public Mole getAssayResult(Context context) {
        CheckupDatabaseHandler checkupDatabase = CheckupDatabaseHandler.getInstance(context);
        Checkup checkup = checkupDatabase.getCheckup(this.checkup_id);
        if (checkup == null) {
            return null;
        }
        MoleRepository moleRepository = MoleRepository.getInstance(context);
        return moleRepository.getMoleBySsid(checkup.getMoleId());
    }

    public String getNotes() {
        return this.notes;
    }

    public int getParentDiagnosisId() {
        return this.parent_diagnosis_id;
    }

    public int getPatientId() {
        return this.patient_id;
    }

    public String getPrescriptions() {
        return this.prescriptions;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses ssid alone, so two objects with the same ssid are equal even when every
        // other field differs.
        if (o instanceof Diagnosis) {
            Diagnosis other = (Diagnosis) o;
            return other.getSsid() == ssid;
        }
        return false;
    }

    public NamedItem getPrimaryDiagnosis() {
        return nonEmptyDiagnosis(this.primary_diagnosis);
    }

    public String getPrimaryDiagnosisName() {
        NamedItem primary = getPrimaryDiagnosis();
        return primary != null ? primary.getName() : null;
    }

    public int getReferredClinicId() {
        return this.referred_clinic_id;
    }

    public int getReferredDoctorId() {
        return this.referred_doctor_id;
    }

    public NamedItem getSecondaryDiagnosis() {
        return nonEmptyDiagnosis(this.secondary_diagnosis);
    }

    public int getStatusId() {
        return this.status_id;
    }

    /**
     * The repository is asked for a diagnosis stored under the amendment key with this ssid. If
     * one exists, its own effective date is used, recursively, so a chain A to B resolves to B's
     * date. Otherwise a non-empty creation_date takes priority over date.
     */
    public String getEffectiveDate(Context context) {
        String effectiveDate = date;
        DiagnosisRepository diagnosisRepository = DiagnosisRepository.getInstance(context);
        Diagnosis amendment = diagnosisRepository.getDiagnosis(context.getString(R.string.amendment_tag), String.valueOf(ssid));
        if (amendment != null) {
            effectiveDate = amendment.getEffectiveDate(context);
        } else {
            if (creation_date != null && !creation_date.isEmpty()) {
                effectiveDate = creation_date;
            }
        }
        return effectiveDate;
    }

    public NamedItem getTertiaryDiagnosis() {
        return nonEmptyDiagnosis(this.tertiary_diagnosis);
    }

    public boolean isTimeSlots() {
        return this.time_slots;
    }

    public boolean hasLabReport() {
        // True only when a report URL is present and the patient has not yet seen it.
        return !StringUtils.isBlank(lab_report_url) && !dermtech_lab_report_seen_by_patient;
    }

    public boolean isPlaceholder() {
        // A placeholder needs status -1 together with a parent id of 0 or -1; status -1 with any
        // other parent id is treated as a real record, for example by getIconRes.
        return this.status_id == placeholder && parent_diagnosis_id == 0
                || this.status_id == placeholder && parent_diagnosis_id == placeholder;
    }

    public void setAccessToken(String token) {
        this.access_token = token;
    }

    public void setAccountName(String name) {
        this.account_name = name;
    }

    public void updateFromJson(final Context context, JSONObject item, DiagnosisRepository db) {
        // Sync fields are applied first because isDeleted is checked against them; for a deleted
        // record every other field keeps its previous value.
        db.applySyncFields(item, this);
        if (!isDeleted()) {
            // Missing integer keys become 0 through optInt, and missing string keys become ""
            // through optString.
            setPatientId(item.optInt(context.getString(R.string.patient_id)));
            setCheckupId(item.optInt(context.getString(R.string.checkup_id)));
            setParentDiagnosisId(item.optInt(context.getString(R.string.parent_diagnosis_id)));
            setDoctorId(item.optInt(context.getString(R.string.doctor_id)));
            setReferredDoctorId(item.optInt(context.getString(R.string.referred_doctor_id)));
            setReferredClinicId(item.optInt(context.getString(R.string.referred_clinic_id)));
            // isNull is true for both a JSON null and an absent key, so either case stores none
            // (-2) rather than 0, which would mean follow-up.
            if (!item.isNull(context.getString(R.string.status_id))) {
                setStatusId(item.optInt(context.getString(R.string.status_id)));
            } else {
                setStatusId(none);
            }
            setInterval(item.optInt(context.getString(R.string.interval)));

            setOnSite(item.optBoolean(context.getString(R.string.is_on_site)));
            setDoctor(item.optString(context.getString(R.string.doctor)));
            setNotes(item.optString(context.getString(R.string.notes)));
            setDate(item.optString(context.getString(R.string.date)));
            setOfficeVisit(item.optBoolean(context.getString(R.string.is_office_visit)));
            setDiagnosisType(item.optInt(context.getString(R.string.diagnosis_visit_type)));
            setBiopsyType(item.optString(context.getString(R.string.biopsy_type)));
            setAccessToken(item.optString(context.getString(R.string.access_token)));
            setCustomFollowupDate(item.optString(context.getString(R.string.custom_date_key)));
            // The same amendment key is also used by getEffectiveDate to find an amending
            // diagnosis by ssid.
            setAmendedDiagnosisId(item.optInt(context.getString(R.string.amendment_tag)));
            setAccountId(item.optInt(context.getString(R.string.account_id)));
            setAccountName(item.optString(context.getString(R.string.account_name)));

            // NamedItem objects are always created, even for empty names, and nonEmptyDiagnosis
            // later treats those as absent.
            NamedItem primary = new NamedItem();
            primary.setName(item.optString(context.getString(R.string.primary_diagnosis_name)));
            primary.setId(item.optInt(context.getString(R.string.primary_diagnosis_id)));
            setPrimaryDiagnosis(primary);

            NamedItem secondary = new NamedItem();
            secondary.setName(item.optString(context.getString(R.string.secondary_diagnosis_name)));
            secondary.setId(item.optInt(context.getString(R.string.secondary_diagnosis_id)));
            setSecondaryDiagnosis(secondary);

            NamedItem tertiary = new NamedItem();
            tertiary.setName(item.optString(context.getString(R.string.tertiary_diagnosis_name)));
            tertiary.setId(item.optInt(context.getString(R.string.tertiary_diagnosis_id)));
            setTertiaryDiagnosis(tertiary);

            List<String> prescriptionsArray = new ArrayList<>();
            JSONArray prescriptions = item.optJSONArray(context.getString(R.string.diagnosis_prescriptions));
            if (prescriptions != null && prescriptions.length() > 0) {
                for (int i = 0; i < prescriptions.length(); i++) {
                    prescriptionsArray.add(prescriptions.optString(i));
                }
            }
            // The prescriptions array is stored as one newline-separated string, and a missing or
            // empty array gives "".
            setPrescriptions(TextUtils.join("\n", prescriptionsArray));

            setCreationDate(item.optString(context.getString(R.string.creation_date)));
            // An explicit default of 0 marks absent consent and DermTech states, which
            // isDermtechAwaitingResult counts as neither rejected nor declined.
            setConsentStatus(item.optInt(context.getString(R.string.consent_status), 0));
            setDermtechStatus(item.optInt(context.getString(R.string.dermtech_status), 0));
            setConsentedDatetime(item.optString(context.getString(R.string.consented_datetime)));
            String timeSlots = item.optString(context.getString(R.string.time_slots));
            // A blank value leaves time_slots unchanged, so a true value from an earlier update
            // stays true.
            if (!StringUtils.isBlankOrEmptyList(timeSlots, true)) {
                setTimeSlots(true);
            }
        }
    }

    public void setAmendedDiagnosisId(int amended_diagnosis_id) {
        this.amended_diagnosis_id = amended_diagnosis_id;
    }

    public String getAccessToken() {
        return this.access_token;
    }

    public void setBiopsyDate(String biopsy_date) {
        this.biopsy_date = biopsy_date;
    }

    public String getAccountName() {
        return this.account_name;
    }

    public void setBiopsyType(String biopsy_type) {
        this.biopsy_type = biopsy_type;
    }

    public String getStatusLabel(final Context context) {
        return getStatusLabelOr(context, "");
    }

    public void setCheckupId(int checkup_id) {
        this.checkup_id = checkup_id;
    }

    /**
     * Covers codes 0 to 7, and every one of them needs a non-null context. Code 7 prefers the
     * DermTech label and falls back to the generic DermTech string, while any other code,
     * including none and placeholder, returns defaultValue.
     */
    public String getStatusLabelOr(final Context context, String defaultValue) {
        switch (this.status_id) {
            case 0:
                return context.getString(R.string.diagnosis_followUp);
            case 1:
                return context.getString(R.string.diagnosis_retake);
            case 2:
                return context.getString(R.string.diagnosis_physicalExam);
            case 3:
                return context.getString(R.string.diagnosis_normal);
            case 4:
                return context.getString(R.string.diagnosis_referral);
            case 5:
                return context.getString(R.string.diagnosis_biopsy);
            case 6:
                return context.getString(R.string.diagnosis_other);
            case 7:
                String dermtechStatusLabel = this.getDermtechStatusLabel(context);
                if (!dermtechStatusLabel.isEmpty()) {
                    return dermtechStatusLabel;
                }
                return context.getString(R.string.diagnosis_dermtech);
            default:
                return defaultValue;
        }
    }

    public void setConsentStatus(int status) {
        this.consent_status = status;
    }

    public int getAmendedDiagnosisId() {
        return this.amended_diagnosis_id;
    }

    public void setConsentedDatetime(String dt) {
        this.consented_datetime = dt;
    }

    public String getBiopsyType() {
        return this.biopsy_type;
    }

    public void setCreationDate(String creation_date) {
        this.creation_date = creation_date;
    }

    public int getCheckupId() {
        return this.checkup_id;
    }

    public void setCustomFollowupDate(String custom_date) {
        this.customFollowupDate = custom_date;
    }
}
