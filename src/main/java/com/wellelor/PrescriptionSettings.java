/*
 * Holds a patient's clinic record, contact details, photo and a preferences JSON string, and reads
 * numbered preferences from that JSON with defaults. Each load method calls optPreferenceInt,
 * replaces a -1 result with a default, stores the value in its field and returns it.
 * resolveClinicId finds the clinic for the current user, taking the chosen clinic for doctors and
 * the first stored clinic record otherwise.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.drmolescope.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionSettings {
    private int patientId;

    private int clinicId;

    private String givenName;

    private String familyName;

    private boolean emailVerified;

    private String email;

    private String phone;

    private byte[] photo;

    private String preferencesJson;

    private int pharmacy;

    private int allergies;

    private int medications;

    private int ethnicity;

    private int skinType;

    /**
     * A null context gives -1, as does a non-doctor user with no clinic records.
     */
    public static int resolveClinicId(Context context) {
        if(context == null) return -1;
        int userId = SessionState.getUserId(context);
        if(LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            return ClinicSelectionDialog.getSelectedClinicId(context, userId);
        } else {
            PrescriptionSettings prescriptionSettings = new PrescriptionSettings().loadFirst(context);
            return prescriptionSettings != null ? prescriptionSettings.getClinicId() : -1;
        }
    }

    void setPatientId(int id) {
        this.patientId = id;
    }

    /**
     * Uses no field of this object; it returns the first record ClinicDao lists for the session
     * user, or null when that list is empty.
     */
    public PrescriptionSettings loadFirst(Context context) {
        ArrayList<PrescriptionSettings> clinicList = new ClinicDao(context).getClinicsForUser(SessionState.getUserId(context));
        return clinicList.size() > 0 ? clinicList.get(0) : null;
    }

    int getClinicId() {
        return clinicId;
    }

    public int loadMedications(Context context) {
        this.medications = optPreferenceInt(context, R.string.medications);

        if (medications == -1) {
            // When the key is absent the default is 3 in the skin app and 1 otherwise;
            // loadAllergies applies the same rule.
            this.medications = WelleLorApplication.isSkinApp() ? 3 : 1;
        }

        return this.medications;
    }

    public int loadAllergies(Context context) {
        this.allergies = optPreferenceInt(context, R.string.allergies);

        if (allergies == -1) {
            this.allergies = WelleLorApplication.isSkinApp() ? 3 : 1;
        }

        return this.allergies;
    }

    public int loadEthnicity(Context context) {
        this.ethnicity = optPreferenceInt(context, R.string.ethnicity);

        if (ethnicity == -1) {
            // Ethnicity defaults to 2; loadSkinType uses the same default.
            this.ethnicity = 2;
        }

        return this.ethnicity;
    }

    String getPhone() {
        return this.phone;
    }

    String getEmail() {
        return this.email;
    }

    /**
     * Returns null when no photo bytes are stored. Otherwise the decoded image is padded to a
     * square and, with border set, given a circle border in the background colour.
     */
    public Bitmap decodePhoto(Context context, boolean border) {
        Bitmap bitmap = null;
        if (photo != null && photo.length > 0) {
            bitmap = BitmapUtils.padToSquare(context, BitmapFactory.decodeByteArray(photo, 0, photo.length));
            if (border) {
                bitmap = BitmapUtils.drawCircleBorder(context, bitmap, context.getResources().getColor(R.color.background));
            }
        }

        return bitmap;
    }

    byte[] getPhoto() {
        return photo;
    }

    String getFamilyName() {
        return familyName;
    }

    String getGivenName() {
        return givenName;
    }

    public int loadPharmacy(Context context, String locale) {
        pharmacy = optPreferenceInt(context, R.string.pharmacy);
        if (pharmacy == -1) {
            pharmacy = 1;
            // Default 1, or 3 for the skin app when locale matches the united_states string
            // ignoring case; a stored value is used as is, whatever the locale.
            if (WelleLorApplication.isSkinApp() && locale.equalsIgnoreCase(context.getString(R.string.united_states))) {
                pharmacy = 3;
            }
        }

        return pharmacy;
    }

    public String getPreferencesJson() {
        return preferencesJson;
    }

    /**
     * Returns -1 when the JSON fails to parse, has no keys, or lacks this key, so the callers'
     * -1 defaults apply.
     */
    public int optPreferenceInt(Context context, int preferenceName) {
        int preference = -1;
        try {
            JSONObject jsonObjectPreferences = new JSONObject(preferencesJson);

            if (jsonObjectPreferences.length() > 0) {
                // optInt also accepts a numeric string value, and any value that is not numeric
                // falls back to -1.
                preference = jsonObjectPreferences.optInt(context.getString(preferenceName), -1);
            }
        } catch (JSONException e) {
            String message = e.getMessage();
            // Logged as a warning with id -1 and entity type OTHER; the exception is not rethrown.
            AppLogger.logWarning(context, e, PrescriptionSettings.class, "Caught exception on extracting preferred pharmacy clinic field. Exception is: " + message, -1, "", AppLogger.ActionType.update, Diagnosis.EntityType.OTHER);
        }
        return preference;
    }

    public int loadSkinType(Context context) {
        this.skinType = optPreferenceInt(context, R.string.skin_type);

        if (skinType == -1) {
            this.skinType = 2;
        }

        return this.skinType;
    }

    public int getPatientId() {
        return patientId;
    }

    boolean isEmailVerified() {
        return emailVerified;
    }

    void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    void setEmailVerified(boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setPreferencesJson(String preferencesJson) {
        this.preferencesJson = preferencesJson;
    }
}
