/*
 * Doctor profile on top of UserProfile, fixing the role to DOCTOR and adding credentials,
 * specialty flags, and clinic and billing details. Its display name comes from getFullName, which
 * also backs getEmail, and its specialty label is looked up in two parallel string arrays.
 * Equality compares ssid and account id, with an extra name-based match in the derm flavor for
 * doctors that have no ssid.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

/**
 * Contact details for a doctor.
 */
public class Doctor extends UserProfile {
    private int selectedClinicId;
    private String degree;
    private boolean is_general_dermatology;
    private boolean is_hair;
    private boolean is_skin_cancer;
    private String specialty;
    private String title;
    private String education;
    private String policy;
    private String provider_no;
    private String license_id;
    private boolean alwaysUseSameClinic;
    private String clinic;
    private String billing_no;
    private int total_patients;
    private int accountuser_id;

    public Doctor() {
        role = UserRole.DOCTOR;
    }

    public String getClinic() {
        return clinic;
    }

    public String getDegree() {
        return degree;
    }

    public String getEducation() {
        return education;
    }

    public boolean isGeneralDermatology() {
        return is_general_dermatology;
    }

    public boolean isHair() {
        return is_hair;
    }

    public boolean isSkinCancer() {
        return is_skin_cancer;
    }

    public String getLicenseId() {
        return license_id;
    }

    // Return Dr. [doctor name]
    public String getFullName(boolean fullLastName) {
        // Builds "first last" or "first L.". For example, first "Ann" and last "Lee" with
        // fullLastName false give "Ann L."; a specialty of "Dermatology" turns that into "Dr. Ann
        // L.", while "nurse" or "other" leaves it unprefixed.
        String fullName = "";
        if(!StringUtils.isBlank(first_name)) {
            fullName = first_name;
        }
        if(!StringUtils.isBlank(last_name)) {
            if (fullLastName) {
                fullName += " " + last_name;
            } else {
                fullName += " " + last_name.charAt(0) + ".";
            }
        }
        // Fall back to the email field when no name is set.
        if(StringUtils.isBlank(fullName) && !StringUtils.isBlank(email)) {
            // An email fallback never gets the "Dr. " prefix, and a name already starting with
            // "Dr. " is not prefixed twice.
            fullName = email;
        } else if(!StringUtils.isBlank(fullName) && !StringUtils.isBlank(specialty) &&
                !specialty.equalsIgnoreCase("nurse") && !specialty.equalsIgnoreCase("other") &&
                !fullName.startsWith("Dr. ")) {
            fullName = "Dr. " + fullName;
        }

        if(StringUtils.isBlank(fullName)) {
            fullName = "";
        }
        return fullName;
    }

    @Override
    public String getEmail() {
        // Returns the display name from getFullName rather than the raw address; the email field
        // appears only when no first or last name is set.
        return getFullName(true);
    }

    public String getPolicy() {
        return policy;
    }

    public String getProviderNo() {
        return provider_no;
    }

    public int getSelectedClinicId() {
        return selectedClinicId;
    }

    public String getSpecialty() {
        return specialty;
    }

    /**
     * The two resource arrays are read in parallel: index i of specialty_array_values maps to the
     * label at index i of specialty_array, matched case-insensitively. For example, a stored
     * "DERM" that equals a value "derm" at index 2 yields label 2. With no match the raw specialty
     * is returned, and a null context or blank specialty gives an empty string.
     */
    public String getSpecialtyLabel(Context context) {
        String result = "";
        if(context == null) {
            return result;
        }
        if(!StringUtils.isBlank(specialty)) {
            result = specialty;
            String[] specialtyList = context.getResources().getStringArray(R.array.specialty_array);
            String[] specialtyListValues = context.getResources().getStringArray(R.array.specialty_array_values);
            for (int i = 0; i < specialtyList.length; i++) {
                if (specialty.equalsIgnoreCase(specialtyListValues[i])) {
                    result = specialtyList[i];
                    break;
                }
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalPatients() {
        return total_patients;
    }

    boolean isAlwaysUseSameClinic() {
        return alwaysUseSameClinic;
    }

    public void setAccountUserId(int accountuser_id) {
        this.accountuser_id = accountuser_id;
    }

    void setAlwaysUseSameClinic(boolean alwaysUseSameClinic) {
        this.alwaysUseSameClinic = alwaysUseSameClinic;
    }

    public void setBillingNo(String billing_no) {
        this.billing_no = billing_no;
    }

    public void setClinic(String clinic) {
        this.clinic = clinic;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setGeneralDermatology(boolean bGeneralDermatology) {
        this.is_general_dermatology = bGeneralDermatology;
    }

    public void setHair(boolean bHair) {
        this.is_hair = bHair;
    }

    public void setSkinCancer(boolean bSkinCancer) {
        this.is_skin_cancer = bSkinCancer;
    }

    public void setLicenseId(String license_id) {
        this.license_id = license_id;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setProviderNo(String provider_no) {
        this.provider_no = provider_no;
    }

    public void setSelectedClinicId(int selectedClinicId) {
        this.selectedClinicId = selectedClinicId;
    }

    public void setSpecialty(String specialty) {
        this.specialty = specialty;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        // In this flavor a doctor without an ssid may carry the name as "<first name> <last initial>.";
        // match it against this doctor's first name and last initial.
        if(WelleLorApplication.isDermFlavor() && o instanceof Doctor) {
            Doctor doctor = (Doctor) o;
            String name = doctor.getFirstName();
            if (doctor.getSsid() == 0 && name.contains(" ") && name.endsWith(".")) {
                // For example, a doctor without an ssid whose first name is "Ann L." splits at the
                // last space into "Ann" and "L", and equals this doctor when first_name is "Ann"
                // and last_name starts with "L".
                int lastDeliminator = name.lastIndexOf(" ");
                String part0 = name.substring(0, lastDeliminator);
                String part1 = name.substring(lastDeliminator + 1, lastDeliminator + 2);
                String lastName = last_name.substring(0, 1);
                return part0.equals(first_name) && part1.equals(lastName);
            }
        }

        // Outside that case, two doctors match only when both ssid and account id are equal; any
        // object that is not a Doctor gives false.
        if(o instanceof Doctor){
            Doctor doctor = (Doctor)o;
            return doctor.getSsid() == ssid &&
                    doctor.getAccountId() == account_id;
        }
        return false;
    }

    public void setTotalPatients(int total_patients) {
        this.total_patients = total_patients;
    }

    public int getAccountUserId() {
        return accountuser_id;
    }
    public String getBillingNo() { return billing_no; }
}
