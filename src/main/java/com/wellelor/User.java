/*
 * User profile model kept as a SyncEntity, with Gson @Expose marking which fields are read and
 * written. getAge derives whole years from the dob string. The two byte-array getters replace null
 * with an empty array. toString and equals both rest on the email address that getName returns.
 */
package com.wellelor;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class User extends SyncEntity {

    @Expose(serialize = false)
    private int id;
    @Expose
    private String dob;
    @Expose
    protected String email;
    @Expose
    protected String first_name;
    @Expose
    private int gender;
    @Expose
    protected String last_name;
    @Expose(serialize = false)
    protected Role role;
    @Expose
    private String username;
    @Expose
    private String address;
    @Expose
    private String country;
    @Expose
    private String province;
    @Expose
    private String city;
    @Expose
    private String postal_code;
    @Expose
    private String personal_phone;
    @Expose
    private String work_phone;
    @Expose
    private String serial_number;
    @Expose(serialize = false)
    private int is_activated;
    @Expose
    private String profile_picture_url;
    @Expose(serialize = false)
    private byte[] profile_picture; //for offline usage only and not for UL
    private String consent_signature_url;
    @Expose(serialize = false)
    private byte[] consent_signature; //for offline usage only and not for UL
    @Expose(serialize = false)
    private boolean total_body;
    @Expose(serialize = false)
    private boolean total_body_2;
    @Expose(serialize = false)
    private boolean has_temp_pw;

    public int getId() {
        return id;
    }

    /**
     * Returns 0 when dob is null, the text "null" or empty, and also when it is not yyyy-MM-dd:
     * the parse error leaves date null, setTime then throws, and the outer catch keeps age at 0.
     */
    public int getAge() {
        int age = 0;
        try {
            String age_date = getDob();
            if (age_date != null && !age_date.equals("null") && !age_date.equals("")) {

                // validating date
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Non-lenient parsing rejects out-of-range parts such as month 13 instead of
                // rolling them into the next year.
                formatter.setLenient(false);
                Date date = null;
                try {
                    date = formatter.parse(age_date);
                } catch (ParseException e) {
                }

                //processing date
                Calendar dob = Calendar.getInstance();
                Calendar today = Calendar.getInstance();
                dob.setTime(date);

                // Takes the year difference first, then rolls today back by that many years; if
                // the result lies before dob, the birthday has not come yet this year. E.g. a
                // birth 30 calendar years back with the birthday still ahead gives 30, the
                // rolled-back today precedes dob, so the result is 29.
                age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                today.roll(Calendar.YEAR, -age);
                if (today.before(dob))
                    age--;
            }

        } catch (Exception e) {

        }

        return age;
    }

    public Role getRole() {
        return role;
    }

    public enum Role {
        PATIENT,
        DOCTOR,
    }

    public String getName() {
        // The display name is the email address, so it is null when no email is set.
        return email;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public int getGender() {
        return gender;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUsername() {
        return username;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public String getPersonal_phone() {
        return personal_phone;
    }

    public String getWork_phone() {
        return work_phone;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public int getIs_activated() {
        return is_activated;
    }

    public String getProfile_picture_url() {
        return profile_picture_url;
    }

    public byte[] getProfile_picture() {
        // Replaces null with an empty array and keeps it, so callers never receive null.
        if (profile_picture == null)
            profile_picture = new byte[0];
        return profile_picture;
    }

    public String getConsent_signature_url() {
        return consent_signature_url;
    }

    public byte[] getConsent_signature() {
        // Same lazy empty-array rule as the profile picture.
        if (consent_signature == null)
            consent_signature = new byte[0];
        return consent_signature;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    public void setPersonal_phone(String personal_phone) {
        this.personal_phone = personal_phone;
    }

    public void setWork_phone(String work_phone) {
        this.work_phone = work_phone;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public void setIs_activated(int is_activated) {
        this.is_activated = is_activated;
    }

    public void setProfile_picture_url(String profile_picture_url) {
        this.profile_picture_url = profile_picture_url;
    }

    public void setProfile_picture(byte[] profile_picture) {
        this.profile_picture = profile_picture;
    }

    public void setConsent_signature_url(String consent_signature_url) {
        this.consent_signature_url = consent_signature_url;
    }

    public void setConsent_signature(byte[] consent_signature) {
        this.consent_signature = consent_signature;
    }

    public boolean getTotal_body() {
        return total_body;
    }

    public boolean getTotal_body_2() {
        return total_body_2;
    }

    public void setTotal_body(boolean total_body) {
        this.total_body = total_body;
    }

    public void setTotal_body_2(boolean total_body_2) {
        this.total_body_2 = total_body_2;
    }

    public boolean getHas_temp_pw() {
        return has_temp_pw;
    }

    public void setHas_temp_pw(boolean has_temp_pw) {
        this.has_temp_pw = has_temp_pw;
    }

    @Override
    public String toString() {
        // Null when no email is set.
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        try {
            User u = (User) obj;
            // Since getName returns the email, this compares emails; a null or non-User argument,
            // or a null email on this user, throws inside the try and gives false.
            isEqual = getName().equals(u.getName()) && getEmail().equals(u.getEmail());

        } catch (Exception e) {
        }

        return isEqual;
    }

}
