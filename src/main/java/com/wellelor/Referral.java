/*
 * Holds a referral between two doctor ids, with when it was last made, whether it was an office
 * visit and the second doctor's account id. None of the values are checked or converted.
 */
package com.wellelor;

/**
 * Model Referral
 */
public class Referral {

    private int doctor_a_ssid;
    private int doctor_b_ssid;
    /**
     * Stored as the text given and never parsed here.
     */
    private String last_referred_on;
    private boolean is_office_visit;
    private int doctor_b_account_id;

    /**
     * Leaves the ids at 0, the text null and the flag false until the setters are called.
     */
    Referral() {

    }

    /**
     * doctor_b_account_id is not set here and stays 0 until setDoctor_b_account_id is called.
     */
    Referral(int doctor_a_ssid, int doctor_b_ssid, String last_referred_on, boolean is_office_visit) {
        this.doctor_a_ssid = doctor_a_ssid;
        this.doctor_b_ssid = doctor_b_ssid;
        this.last_referred_on = last_referred_on;
        this.is_office_visit = is_office_visit;
    }

    int getDoctor_a_ssid() {
        return doctor_a_ssid;
    }

    void setDoctor_a_ssid(int doctor_a_ssid) {
        this.doctor_a_ssid = doctor_a_ssid;
    }

    int getDoctor_b_ssid() {
        return doctor_b_ssid;
    }

    void setDoctor_b_ssid(int doctor_b_ssid) {
        this.doctor_b_ssid = doctor_b_ssid;
    }

    String getLast_referred_on() {
        return last_referred_on;
    }

    void setLast_referred_on(String last_referred_on) {
        this.last_referred_on = last_referred_on;
    }

    boolean getIs_office_visit() {
        return is_office_visit;
    }

    void setIs_office_visit(boolean is_office_visit) {
        this.is_office_visit = is_office_visit;
    }

    /**
     * Unlike the other accessors, which are package-private, this pair is public.
     */
    public int getDoctor_b_account_id() {
        return doctor_b_account_id;
    }

    public void setDoctor_b_account_id(int doctor_b_account_id) {
        this.doctor_b_account_id = doctor_b_account_id;
    }
}
