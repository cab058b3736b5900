/*
 * Models a patient profile on top of UserProfile: medical history codes, identity documents, study
 * ids, group benefit and communication preferences. Gson @Expose annotations mark which fields are
 * read from and written to JSON. Several features take effect only in the partner edition:
 * createGroup and setCommunicationPreference store nothing outside it, getGroup returns null
 * there, and the registration and contact checks report complete. loadStudyIds and loadGroup copy
 * values from JSON payloads into fields. Communication preferences are kept as a JSON string that
 * saveCommunicationPreferences writes and isCommunicationOptionEnabled reads.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Patient extends UserProfile {

    //Registration statuses (stored in registration_complete)
    static public int REGISTRATION_NOT_STARTED = 0;
    /**
     * Stored in registration_complete alongside REGISTRATION_NOT_STARTED (0).
     * getRegistrationStatus also returns this value when the stored status is complete but
     * required profile fields are blank.
     */
    static public int REGISTRATION_NOT_COMPLETE = -1;
    static public int REGISTRATION_COMPLETE = 1;

    /**
     * Set from the first entry of the studies array by loadStudyIds, or directly through the
     * setters; 0 when never set.
     */
    private int subject_id;
    private int study_id;

    @Expose
    private String health_no;
    @Expose
    private int ethnicity;
    @Expose
    private String ethnicity_other;
    @Expose
    private int send_invitation_email;
    @Expose
    private int skin_type;
    @Expose
    private int cancer_history;
    @Expose
    private int non_melanoma_cancer_history;
    @Expose
    private int family_cancer_history;
    /**
     * JSON object text mapping option keys to booleans, written by saveCommunicationPreferences
     * and read by isCommunicationOptionEnabled.
     */
    private String communication_preference;
    private Pharmacy pharmacy;
    private String pharmacyString;
    private String currentMedicationString;
    private String drugAllergyItemsString;

    private GroupBenefit group;
    private ImagePair government_photo_id;

    /**
     * Raw stored registration status; getRegistrationStatus may report a different effective
     * value.
     */
    private int registration_complete;

    @Expose(serialize = false)
    private boolean has_valid_password;
    @Expose(serialize = false)
    private ImagePair insurance_card;
    @Expose(serialize = false)
    private boolean is_invited;
    @Expose(serialize = false)
    private String last_date_fbi;
    @Expose(serialize = false)
    private ImagePair secondary_card;
    @Expose(serialize = false)
    private String[][] card_urls;
    @Expose(serialize = false)
    private transient String last_date;
    @Expose(serialize = false)
    private String last_visited_date;
    @Expose(serialize = false)
    private boolean is_user_active;
    private String last_checked_date;

    /**
     * Fixes the inherited role to PATIENT for every patient built this way.
     */
    public Patient() {
        role = UserRole.PATIENT;
    }

    public String getCommunicationPreference() {
        return communication_preference;
    }

    public void setPharmacyString(String pharmacyString) {
        this.pharmacyString = pharmacyString;
    }

    /**
     * Reports whether one communication option is on, keyed by the given string resource id. It
     * defaults to true when no preference is stored, when the stored object is empty, when the key
     * is missing or when the text is not valid JSON. Only a stored false turns an option off; for
     * example, a stored object mapping that key to false gives false.
     */
    public boolean isCommunicationOptionEnabled(Context context, int stringValue) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (communication_preference != null)
                jsonObject = new JSONObject(communication_preference);
            if (jsonObject.length() > 0)
                return jsonObject.optBoolean(context.getString(stringValue), true);
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Exception in communication_preference: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        return true;
    }

    public void setRegistrationComplete(int registrationComplete) {
        this.registration_complete = registrationComplete;
    }

    public String getCurrentMedicationString() {
        return currentMedicationString;
    }

    public void setSecondaryCard(ImagePair secondary_card) {
        this.secondary_card = secondary_card;
    }

    public String getDrugAllergyItemsString() {
        return drugAllergyItemsString;
    }

    public void setSendInvitationEmail(int send_invitation_email) {
        this.send_invitation_email = send_invitation_email;
    }

    public int getEthnicity() {
        return ethnicity;
    }

    public void setSkinType(int skin_type) {
        this.skin_type = skin_type;
    }

    public String getEthnicityOther() {
        return ethnicity_other;
    }

    /**
     * Copies study and subject ids from the first element of the studies array. A missing or null
     * studies entry, or an empty array, leaves the current ids unchanged. A key missing inside the
     * first element sets that id to 0 through optInt. Parse errors are logged, not thrown.
     */
    public void loadStudyIds(Context context, JSONObject jsonObject) {
        try {
            if (jsonObject.isNull(context.getString(R.string.studies))) {
                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray(context.getString(R.string.studies));
            if (jsonArray.length() == 0) {
                return;
            }

            JSONObject study = jsonArray.getJSONObject(0);
            this.study_id = study.optInt(context.getString(R.string.study_id));
            this.subject_id = study.optInt(context.getString(R.string.subject_id));

            AppLogger.logInfo(context, String.format("Patient study_id, subject_id set: %s %s", study_id, subject_id));
        } catch (Exception e) {
            AppLogger.logWarning(context, e, getClass(), "Exception: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    public int getFamilyCancerHistory() {
        return family_cancer_history;
    }

    public void setStudyId(int studyId) {
        this.study_id = studyId;
    }

    public ImagePair getGovernmentPhotoId() {
        return government_photo_id;
    }

    public void setSubjectId(int subjectId) {
        this.subject_id = subjectId;
    }

    /**
     * Returns a display label rather than only the email. It gives the trimmed "first last" name
     * when either part is non-blank, otherwise the health number, otherwise the email, otherwise
     * an empty string. As a side effect it replaces null first and last names with empty strings.
     * Example: first name "Ann" with an empty last name gives "Ann".
     */
    @Override
    public String getEmail() {
        this.first_name = this.first_name == null ? "" : this.first_name;
        this.last_name = this.last_name == null ? "" : this.last_name;
        if(StringUtils.isBlank(this.first_name) && StringUtils.isBlank(this.last_name)) {
            if(!StringUtils.isBlank(health_no)) {
                return health_no;
            } else if(!StringUtils.isBlank(email)) {
                return email;
            } else {
                return "";
            }
        } else {
            return String.format("%s %s", this.first_name, this.last_name).trim();
        }
    }

    /**
     * Outside the partner edition this returns null even if setGroup stored a group.
     */
    public GroupBenefit getGroup() {
        if (WelleLorApplication.isPartnerEdition()) {
            return this.group;
        }
        return null;
    }

    public boolean hasValidPassword() {
        return this.has_valid_password;
    }

    public String getHealthNo() {
        return this.health_no;
    }

    public ImagePair getInsuranceCard() {
        return this.insurance_card;
    }

    public boolean isInvited() {
        return this.is_invited;
    }

    public boolean isUserActive() {
        return this.is_user_active;
    }

    public String getLastCheckedDate() {
        return this.last_checked_date;
    }

    /**
     * Fills a missing value once with DateFormatter.isoTimestamp(1) and keeps it, so later calls
     * return the same timestamp. getLastDateFbi works the same way.
     */
    public String getLastDate() {
        if (this.last_date == null) {
            this.last_date = DateFormatter.isoTimestamp(1);
        }
        return this.last_date;
    }

    public String getLastDateFbi() {
        if (this.last_date_fbi == null) {
            this.last_date_fbi = DateFormatter.isoTimestamp(1);
        }
        return this.last_date_fbi;
    }

    public String getLastVisitedDate() {
        // Treats null, an empty string and the literal text "null" as unset, replacing each with
        // DateFormatter.isoTimestamp(0), which is then kept.
        if(this.last_visited_date == null || this.last_visited_date.equals("") || this.last_visited_date.equals("null")) {
            this.last_visited_date = DateFormatter.isoTimestamp(0);
        }
        return this.last_visited_date;
    }

    /**
     * A null context gives an empty label. Under the study theme the label shows age, a tab
     * resource and the subject id. Otherwise it shows the date of birth, or "-" when that is
     * blank.
     */
    public String getAgeOrDobLabel(Context context) {
        if (context == null)
            return "";
        if (ThemeHelper.isDermdxFdaStudy(context))
            return String.format(context.getString(R.string.patient_list_age_subject), getAge(), context.getString(R.string.tab_character), subject_id);
        else {
            String dobValue = StringUtils.isBlank(getDob()) ? "-" : getDob();
            return String.format(context.getString(R.string.patient_list_dob), dobValue);
        }
    }

    public int getNonMelanomaCancerHistory() {
        return non_melanoma_cancer_history;
    }

    public String getPharmacyString() {
        return pharmacyString;
    }

    /**
     * Resolves the effective status in three steps. Outside the partner edition it is always
     * REGISTRATION_COMPLETE. Otherwise any stored status other than complete is returned as
     * stored, for example 0 or -1. A stored complete status is still downgraded to
     * REGISTRATION_NOT_COMPLETE when the first name, last name or mobile phone is blank.
     */
    public int getRegistrationStatus() {
        if (!WelleLorApplication.isPartnerEdition()) return REGISTRATION_COMPLETE;
        if (registration_complete != REGISTRATION_COMPLETE) return registration_complete;
        if(StringUtils.isBlank(first_name) || StringUtils.isBlank(last_name) || StringUtils.isBlank(mobile_phone))
            return REGISTRATION_NOT_COMPLETE;
        return REGISTRATION_COMPLETE;
    }

    /**
     * A user still registering: the stored registration is not complete, as for a patient built
     * from the new-account form or one completing a social sign-up.
     */
    public boolean isNewUser() {
        // Reads the stored field directly, unlike isProfileRequired, so outside the partner
        // edition a patient can be a new user while no profile is required.
        return registration_complete != REGISTRATION_COMPLETE;
    }

    /**
     * The profile must still be completed while the registration is not complete.
     */
    public boolean isProfileRequired() {
        return getRegistrationStatus() != REGISTRATION_COMPLETE;
    }

    public ImagePair getSecondaryCard() {
        return secondary_card;
    }

    public int getSendInvitationEmail() {
        return send_invitation_email;
    }

    public int getSkinType() {
        return skin_type;
    }

    public int getStudyId() {
        return study_id;
    }

    public int getSubjectId() {
        return subject_id;
    }

    /**
     * True only when a government photo id is set and it reports a primary image.
     */
    public boolean hasValidGovernmentId() {
        if (government_photo_id != null && government_photo_id.hasPrimaryImage())
            return true;
        return false;
    }

    /**
     * Outside the partner edition this is always true. Otherwise every one of address, city,
     * province and postal code must be non-blank.
     */
    public boolean isContactInfoComplete() {
        if (!WelleLorApplication.isPartnerEdition()) return true;
        List<String> list = Arrays.asList(this.getAddress(), this.getCity(), this.getProvince(), this.getPostalCode());
        for (String contact : list) {
            if (StringUtils.isBlank(contact)) return false;
        }
        return true;
    }

    public void setCancerHistory(int cancerHistory) {
        this.cancer_history = cancerHistory;
    }

    public void setCardUrls(String[][] cardUrls) {
        this.card_urls = cardUrls;
    }

    public String[][] getCardUrls() {
        return card_urls;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    /**
     * Any exception, such as a failed cast or a null dereference, is caught and reported as not
     * equal, so a null or non-Patient argument returns false. When the other patient has a health
     * number, it must also equal this one's. If this patient's health number is null in that case,
     * the comparison throws internally and the result is false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            if (((Patient) obj).getHealthNo() != null) {
                return super.equals(obj) && this.health_no.equals(((Patient) obj).getHealthNo());
            }
            return super.equals(obj);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes all three flags into a fresh JSON object; because the object starts empty, accumulate
     * simply puts each key. The result is stored through setCommunicationPreference, so nothing is
     * saved outside the partner edition.
     */
    public void saveCommunicationPreferences(Context context, boolean isSmsSelected, boolean isEmailSelected, boolean isPhoneSelected) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate(context.getString(R.string.sms), isSmsSelected);
            jsonObject.accumulate(context.getString(R.string.email), isEmailSelected);
            jsonObject.accumulate(context.getString(R.string.phone), isPhoneSelected);
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Exception in communication_preference: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        setCommunicationPreference(jsonObject.toString());
    }

    public void setCommunicationPreference(String communicationPreference) {
        if (WelleLorApplication.isPartnerEdition()) {
            this.communication_preference = communicationPreference;
        }
    }

    public void setCurrentMedicationString(String currentMedicationString) {
        this.currentMedicationString = currentMedicationString;
    }

    public void setDrugAllergyItemsString(String drugAllergyItemsString) {
        this.drugAllergyItemsString = drugAllergyItemsString;
    }

    public void setEthnicity(int ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setEthnicityOther(String ethnicityOther) {
        this.ethnicity_other = ethnicityOther;
    }

    public void setFamilyCancerHistory(int familyCancerHistory) {
        this.family_cancer_history = familyCancerHistory;
    }

    public void setGovernmentPhotoId(ImagePair governmentPhotoId) {
        this.government_photo_id = governmentPhotoId;
    }

    /**
     * Builds the group benefit from the object stored under the key named by the group_id string
     * resource. A missing or null key leaves the current group as it is. Missing text fields
     * become empty strings and missing numbers become 0 through the opt getters. Outside the
     * partner edition createGroup ignores the values, though the info log is written either way.
     */
    public void loadGroup(Context context, JSONObject jsonObject, int group_id) {
        try {
            if (!jsonObject.isNull(context.getString(group_id))) {
                JSONObject group = jsonObject.getJSONObject(context.getString(group_id));
                String name = group.optString(context.getString(R.string.name));
                String description = group.optString(context.getString(R.string.description));
                String groupBenefitId = group.optString(context.getString(R.string.group_benefit_id));
                int fee_percent = group.optInt(context.getString(R.string.discount_percentage));
                int test_coverage = group.optInt(context.getString(R.string.dermtech_test_coverage));
                createGroup(name, description, groupBenefitId, fee_percent, test_coverage);
                AppLogger.logInfo(context, "Patient group set: " + name + " " + test_coverage);
            }
        } catch (JSONException e) {
            AppLogger.logWarning(context, e, getClass(), "Exception in group: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    public void setGroup(GroupBenefit group) {
        this.group = group;
    }

    /**
     * Replaces the group only in the partner edition; elsewhere the call has no effect.
     */
    public void createGroup(String name,
                            String description,
                            String groupBenefitId,
                            int discountPercentage,
                            int testCoverage
    ) {
        if (WelleLorApplication.isPartnerEdition()) {
            this.group = new GroupBenefit(
                    name,
                    description,
                    groupBenefitId,
                    discountPercentage,
                    testCoverage
            );
        }
    }

    public void setHasValidPassword(boolean hasValidPassword) {
        this.has_valid_password = hasValidPassword;
    }

    public void setHealthNo(String healthNo) {
        this.health_no = healthNo;
    }

    public void setInsuranceCard(ImagePair insuranceCard) {
        this.insurance_card = insuranceCard;
    }

    public void setInvited(boolean invited) {
        this.is_invited = invited;
    }

    public void setUserActive(boolean isUserActive) {
        this.is_user_active = isUserActive;
    }

    public void setLastCheckedDate(String lastCheckedDate) {
        this.last_checked_date = lastCheckedDate;
    }

    public void setLastDate(String lastDate) {
        this.last_date = lastDate;
    }

    public void setLastDateFbi(String lastDateFbi) {
        this.last_date_fbi = lastDateFbi;
    }

    public int getCancerHistory() {
        return cancer_history;
    }

    public void setLastVisitedDate(String date) {
        this.last_visited_date = date;
    }

    /**
     * Returns a new list in the fixed order insurance card, secondary card, government photo id.
     * Entries may be null, and changing the list does not change the fields.
     */
    public ArrayList<ImagePair> getDocuments() {
        return new ArrayList<>(Arrays.asList(insurance_card, secondary_card, government_photo_id));
    }

    public void setNonMelanomaCancerHistory(int non_melanoma_cancer_history) {
        this.non_melanoma_cancer_history = non_melanoma_cancer_history;
    }
}
