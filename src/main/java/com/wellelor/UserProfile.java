/*
 * Holds a user's account and contact details, read from and written to JSON with Gson, plus
 * downloaded signature and picture bytes. When Gson is set to honour @Expose, fields marked
 * serialize = false are only read in, and consent_signature_url is skipped entirely. Most methods
 * only get or set a field. getProvinceAbbreviation looks up US state codes from an asset,
 * loadConsentSignature downloads the signature image, and getAge works out whole years from the
 * stored date of birth.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;

import com.drmolescope.R;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds all the information for a User.
 */
public class UserProfile extends SyncedRecord {

    public String getFirstName() {
        return first_name;
    }

    public int getGender() {

        return gender;
    }

    /**
     * Gender codes 0, 1 and 2 map to the female, male and other icons; any other value gets the
     * empty-check icon.
     */
    public int getGenderIconRes() {
        switch (gender) {
            case 0:
                return R.drawable.ic_female;
            case 1:
                return R.drawable.ic_male;
            case 2:
                return R.drawable.ic_gender_other;
            default:
                return R.drawable.ic_empty_check;
        }
    }

    public boolean hasTempPassword() {
        return has_temp_pw;
    }

    public enum UserRole {
        PATIENT,
        DOCTOR
    }

    /**
     * Also returned by getEmailAddress and toString, and compared by equals.
     */
    @Expose
    protected String email;

    @Expose(serialize = false)
    protected UserRole role;

    @Expose
    protected String first_name;

    @Expose
    protected String last_name;

    @Expose
    private String address;

    @Expose
    private String secondary_address;

    @Expose
    private String city;

    private String consent_signature_url;

    @Expose
    private String country;

    /**
     * Date of birth as yyyy-MM-dd text, parsed by getAge.
     */
    @Expose
    private String dob;

    @Expose
    private int gender;

    @Expose(serialize = false)
    private boolean has_temp_pw;

    @Expose
    protected String mobile_phone;

    @Expose
    private String personal_phone;

    @Expose
    private String postal_code;

    @Expose
    private String profile_picture_url;

    @Expose
    private String province;

    @Expose
    private String serial_number;

    @Expose
    private String username;

    @Expose
    private String work_phone;

    @Expose(serialize = false)
    private int id;

    @Expose(serialize = false)
    private int is_activated;

    /**
     * Image bytes rather than URLs; the getters turn null into an empty array.
     */
    @Expose(serialize = false)
    private byte[] consent_signature;

    @Expose(serialize = false)
    private byte[] profile_picture;

    @Expose(serialize = false)
    private boolean total_body;

    @Expose(serialize = false)
    private boolean total_body_2;

    public int getId() {
        return id;
    }


    public int getActivationState() {

        return is_activated;
    }

    public String getLastName() {

        return last_name;
    }

    public String getMobilePhone() {

        return mobile_phone;
    }

    public String getEmail() {

        return email;
    }

    public String getPersonalPhone() {

        return personal_phone;
    }

    public String getPostalCode() {

        return postal_code;
    }

    /**
     * Replaces null with an empty array in the field itself, so callers never get null.
     */
    public byte[] getProfilePicture() {
        if (profile_picture == null)
            profile_picture = new byte[0];
        return profile_picture;
    }

    public String getProfilePictureUrl() {
        return profile_picture_url;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Returns an empty string for a blank province or a null context. In a US-only build the
     * country field is overwritten with the US name as a side effect. For US profiles the asset is
     * a JSON array of objects with name and abbreviation, and the first name equal to province
     * gives the result. No match, a non-US country or bad JSON returns province unchanged, and bad
     * JSON is also logged.
     */
    public String getProvinceAbbreviation(Context context) {
        if (StringUtils.isBlank(province) || context == null)
            return "";
        if (WelleLorApplication.isUsOnlyBuild()) {
            country = context.getString(R.string.country_united_states);
        }
        if (!StringUtils.isBlank(country) && country.equals(context.getString(R.string.country_united_states))) {
            String data = ThemeHelper.readAssetText(context, "us_state_abbreviation.json");
            try {
                JSONArray states = new JSONArray(data);
                for (int i = 0; i < states.length(); i++) {
                    JSONObject state = states.getJSONObject(i);
                    if (province.equals(state.getString("name"))) {
                        return state.getString("abbreviation");
                    }
                }
            } catch (JSONException e) {
                String message = e.getMessage();
                AppLogger.logException(context, e, ThemeHelper.class, "Exception " + message, "", AppLogger.ActionType.none, data, "");
            }
        }
        return province;
    }

    public UserRole getRole() {
        return role;
    }

    public String getSecondaryAddress() {
        return secondary_address;
    }

    public String getSerialNumber() {
        return serial_number;
    }

    public boolean isTotalBody() {
        return total_body;
    }

    public boolean isTotalBodyTwo() {
        return total_body_2;
    }

    public String getUsername() {
        return username;
    }


    public String getWorkPhone() {

        return work_phone;
    }

    /**
     * An empty array counts as no signature, which matches what getConsentSignature returns in
     * place of null.
     */
    public boolean hasConsentSignature() {
        return consent_signature != null && consent_signature.length > 0;
    }

    /**
     * A non-blank URL or non-empty bytes is enough on its own.
     */
    public boolean hasProfileImage() {
        boolean hasUrl = !StringUtils.isBlank(profile_picture_url);
        boolean hasImage = profile_picture != null && profile_picture.length > 0;
        return hasUrl || hasImage;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public void setCity(String city) {
        this.city = city;
    }

    /**
     * field is the string resource id of the JSON key. A missing or blank value returns early and
     * leaves the stored signature alone. Otherwise the URL is kept, and the image is downloaded at
     * the signature size and stored as PNG bytes. The bitmap is returned directly, so the call
     * blocks until the download ends.
     */
    public void loadConsentSignature(Context context, JSONObject object, int field) {
        if (context == null || object == null)
            return;
        String consent = object.optString(context.getString(field));
        if (StringUtils.isBlank(consent))
            return;
        this.consent_signature_url = consent;
        float size = context.getResources().getDimension(R.dimen.consent_signature_size);
        // Doctor profiles request the doctor signature type; every other profile requests the
        // patient type.
        int type = this instanceof Doctor ? R.string.type_doctor_signature : R.string.type_patient_signature;
        Bitmap bitmap = HttpRequest.downloadBitmap(context, WelleLorApplication.baseUrl + consent_signature_url, size, type, ssid);
        consent_signature = BitmapUtils.bitmapToBytes(bitmap, Bitmap.CompressFormat.PNG);
        AppLogger.logInfo(context, "setConsentSignature: " + consent_signature_url);
    }

    public void setConsentSignature(byte[] consentSignature) {

        this.consent_signature = consentSignature;
    }

    public void setConsentSignatureUrl(String consentSignatureUrl) {

        this.consent_signature_url = consentSignatureUrl;
    }

    public void setCountry(String country) {

        this.country = country;
    }

    public void setDob(String dob) {

        this.dob = dob;
    }

    /**
     * Any exception makes the result false, such as a null argument, one that is not a
     * UserProfile, or a null email on this profile.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        try {
            UserProfile profile = (UserProfile) object;
            result = (this.getEmail().equals(profile.getEmail()) && this.getEmailAddress().equals(profile.getEmailAddress()));
        } catch (Exception e) {
        }

        return result;
    }

    public void setEmail(String email) {

        this.email = email;
    }

    public void setFirstName(String firstName) {

        this.first_name = firstName;
    }

    public void setGender(int gender) {

        this.gender = gender;
    }

    public void setHasTempPassword(boolean hasTempPassword) {

        this.has_temp_pw = hasTempPassword;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setActivationState(int activationState) {

        this.is_activated = activationState;
    }

    public void setLastName(String lastName) {

        this.last_name = lastName;
    }

    public void setMobilePhone(String mobilePhone) {

        this.mobile_phone = mobilePhone;
    }


    public void setPersonalPhone(String personalPhone) {

        this.personal_phone = personalPhone;
    }

    public void setPostalCode(String postalCode) {

        this.postal_code = postalCode;
    }

    public void setProfilePicture(byte[] image) {

        this.profile_picture = image;
    }

    public void setProfilePictureUrl(String url) {

        this.profile_picture_url = url;
    }

    public void setProvince(String province) {

        this.province = province;
    }

    public String getAddress() {

        return address;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondary_address = secondaryAddress;
    }

    /**
     * Returns 0 at once for a null, empty or literal "null" date string.
     */
    public int getAge() {
        int age = 0;
        try {
            String dateString = getDob();
            if (dateString == null || dateString.equals("null") || dateString.equals("")) {
                return 0;
            }
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing rejects out-of-range dates such as month 13. A failed parse leaves
            // birthDate null; setTime then throws, and the outer catch returns 0.
            dateFormat.setLenient(false);
            Date birthDate = null;
            try {
                birthDate = dateFormat.parse(dateString);
            } catch (ParseException e) {
                // EMPTY
            }
            Calendar when = Calendar.getInstance();
            when.setTime(birthDate);
            Calendar today = Calendar.getInstance();
            // Takes the year difference, then rolls today's year back to the birth year. If that
            // date is before the birthday, the birthday hasn't come yet this year and one is taken
            // off; for someone born in autumn and checked in spring, the difference is one too
            // high and this corrects it. On the birthday itself today's time of day is after the
            // parsed midnight, so the new year counts.
            int diff = today.get(Calendar.YEAR) - when.get(Calendar.YEAR);
            today.roll(Calendar.YEAR, -diff);
            if (today.before(when)) {
                diff--;
            }
            age = diff;
        } catch (Exception exp) {
            // EMPTY
        }
        return age;
    }

    public void setSerialNumber(String serialNumber) {

        this.serial_number = serialNumber;
    }

    /**
     * Returns the email, which may be null.
     */
    @Override
    public String toString() {
        return getEmail();
    }

    public String getCity() {

        return city;
    }

    public void setTotalBody(boolean totalBody) {

        this.total_body = totalBody;
    }

    /**
     * Like getProfilePicture, stores and returns an empty array in place of null.
     */
    public byte[] getConsentSignature() {
        if (consent_signature == null)
            consent_signature = new byte[0];
        return consent_signature;
    }

    public void setTotalBodyTwo(boolean totalBodyTwo) {

        this.total_body_2 = totalBodyTwo;
    }

    public String getConsentSignatureUrl() {
        return consent_signature_url;
    }

    public void setUsername(String username) {

        this.username = username;
    }

    public String getCountry() {

        return country;
    }

    public void setWorkPhone(String workPhone) {

        this.work_phone = workPhone;
    }

    public String getDob() {

        return dob;
    }

    public String getEmailAddress() {
        return email;
    }
}
