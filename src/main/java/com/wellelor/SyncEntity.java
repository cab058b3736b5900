/*
 * Base for locally stored records that sync with a remote copy. Each record carries an ssid, a
 * sync uuid, a deletion flag, a last-modified value and a permission, plus an account id resolved
 * on demand from the current login. When Gson filters by Expose, account_id is never serialized,
 * while is_deleted and permission are read in but not written out.
 */
package com.wellelor;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 *
 * Objects in our db to support offline mode.
 *
 */

public class SyncEntity {

    public enum Type {
        DOCTOR, PATIENT, MOLE, CHECKUP, IMAGE, DIAGNOSIS, SELF_EXAM, BODY_PART_IMAGE, BODY_PART_MOLE, GALLERY_IMAGE, DIAGNOSIS_IMAGE, OTHER, QUESTION, BODY_PART_MOLE_PAIR
    }

    @Expose
    protected int ssid;

    @Expose
    @SerializedName("sync_uuid")
    private String uuid;

    @Expose(serialize = false)
    private boolean is_deleted;

    @Expose
    private String last_modified;

    // -1 means no account id is set
    protected int account_id = -1;

    @Expose(serialize = false)
    private int permission;

    // Generates and stores a new random uuid.
    public String newUuid() {
        // Replaces any uuid already set, including one read from JSON.
        uuid = UUID.randomUUID().toString();
        return uuid;
    }

    public boolean getIs_deleted() {
        return is_deleted;
    }

    public String getLast_modified() {
        return last_modified;
    }

    public int getSsid() {
        return ssid;
    }

    public String getUuid() {
        return uuid;
    }

    public int getPermission() {
        return permission;
    }

    public void setIs_deleted(boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public int getAccount_id() {
        return account_id;
    }

    public Integer getAccount_id(Context c) {
        // Resolves lazily: only when account_id is unset does it consult the login state, and it
        // returns null instead of -1 so callers can tell that no account applies.
        if (account_id == -1)
            setAccount_id(c);
        return (account_id == -1) ? null : account_id;
    }

    public void setAccount_id(int accountId) {
        this.account_id = accountId;
    }

    public void setAccount_id(Context c) {
        // Only a doctor's entity with ssid 0 takes the current clinic id; every other case resets
        // account_id to -1, discarding any value set earlier.
        if (LoginActivity.getRole() == User.Role.DOCTOR && ssid == 0) {
            int userId = PageChangeClickListener.Current.getUserId(c);
            this.account_id = ClinicSelectionFragment.getCurrentClinicId(c, userId);
        } else {
            this.account_id = -1;
        }
    }

    public static String getUuidPlaceholder() {
        return "3f8d7421-5af4-4410-a8f9-999345b05a09";
    }

}
