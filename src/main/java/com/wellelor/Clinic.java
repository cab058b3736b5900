/*
 * Plain data holder for one clinic entry tied to a service user. ClinicDatabaseHandler fills it
 * from the clinic table and writes it back through the package-private setters and getters; only
 * getUser_ssid is public.
 */
package com.wellelor;

public class Clinic {
    private int user_ssid; // Service user id that this Clinic item belongs to.
    private int clinicId;
    private String name;
    private String logoUrl;
    /**
     * Stored in the table as the text "true" or "false", and read back by comparing the stored
     * text with "true".
     */
    private boolean is_joined;
    private String lastLogin;
    private String joinDate;
    /**
     * Encoded image bytes. When this is null or empty, ClinicDatabaseHandler.setLogoThumbnail
     * downloads the image from logoUrl and fills it in.
     */
    private byte[] logoThumbnail;

    public int getUser_ssid() {
        return user_ssid;
    }

    void setUser_ssid(int user_ssid) {
        this.user_ssid = user_ssid;
    }

    int getClinicId() {
        return clinicId;
    }

    void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getLogoUrl() {
        return logoUrl;
    }

    void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    boolean isIs_joined() {
        return is_joined;
    }

    void setIs_joined(boolean is_joined) {
        this.is_joined = is_joined;
    }

    String getLastLogin() {
        return lastLogin;
    }

    void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    String getJoinDate() {
        return joinDate;
    }

    void setJoinDate(String joinDate) {
        this.joinDate = joinDate;
    }

    byte[] getLogoThumbnail() {
        return logoThumbnail;
    }

    void setLogoThumbnail(byte[] logoThumbnail) {
        this.logoThumbnail = logoThumbnail;
    }
}
