/*
 * Holds the sync metadata shared by server records: ssid, uuid, deletion flag, modification time,
 * permission, account id and data source. Gson annotations shape the JSON: the deletion flag and
 * permission are read but never written, the uuid uses the sync_uuid key, and account_id and
 * source have no Expose annotation. resolveAccountId fills the account id lazily, and addSourceTo
 * copies the source into an outgoing JSON object.
 */
package com.wellelor;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.drmolescope.R;

import java.util.UUID;

import org.json.JSONObject;

/**
 * A record that can be synced with the server.
 */
public class SyncedRecord
{
    /**
     * -1 means unknown; resolveAccountId tries to load it on every call while it is still -1.
     */
    protected int account_id = -1;
    public int getAccountId(){return this.account_id;}

    /**
     * Example: a doctor's record with ssid 0 takes the selected clinic id, say 12, and returns 12.
     * Any other role, or a record with a nonzero ssid, sets -1 and returns null.
     */
    public Integer resolveAccountId(Context c)
    {
        if (account_id == -1)
        {
            loadAccountId(c);
        }

        int accountId = account_id;
        return accountId == -1 ? null : Integer.valueOf(accountId);
    }

    @Expose(serialize = false)
    private boolean is_deleted;
    public boolean isDeleted(){return this.is_deleted;}

    @Expose
    private String last_modified;
    public String getLastModified(){return this.last_modified;}

    @Expose(serialize = false)
    private int permission;
    public int getPermission(){return this.permission;}

    @Expose
    protected int ssid;
    public int getSsid(){return this.ssid;}

    @Expose
    @SerializedName("sync_uuid") //serialized under a different key
    private String uuid;
    public String getUuid(){return this.uuid;}
    /**
     * Overwrites any existing uuid with a new random one and returns it.
     */
    public String generateUuid(){
        this.uuid = UUID.randomUUID().toString();
        return this.uuid;
    }

    public static String getClientId()
    {
        return "YOUR_API_CLIENT_ID";
    }

    public void setAccountId(int accountId) { this.account_id = accountId; }

    public void loadAccountId(Context context)
    {
        final UserProfile.UserRole userRole = LoginActivity.getUserRole();
        if (userRole == UserProfile.UserRole.DOCTOR && ssid == 0)
        {
            //unsynced doctor records belong to the selected clinic
            final int userId = SessionState.getUserId(context);
            this.account_id = ClinicSelectionDialog.getSelectedClinicId(context, userId);
        }
        else
        {
            this.account_id = -1;
        }
    }

    public void setDeleted(boolean isDeleted) { this.is_deleted = isDeleted; }
    public void setLastModified(String value) { this.last_modified = value; }
    public void setPermission(int value) { this.permission = value; }

    /**
     * Writes source under the string-resource key only when it is not blank. A JSON failure is
     * logged, not thrown, and a null context or object does nothing.
     */
    public void addSourceTo(Context context, JSONObject recordJson)
    {
        if (context == null || recordJson == null)
        {
            return;
        }

        if (!StringUtils.isBlank(source))
        {
            try {
                recordJson.put(context.getString(R.string.source), source);
            } catch (Exception e) {
                AppLogger.logException(context, e, getClass(), "Exception: " + e.getMessage(), "", AppLogger.ActionType.update, recordJson.toString(), "");
            }
        }

    }

    private String source;
    public void setSource(String value) { this.source = value; }


    public void setSsid(int value) { this.ssid = value; }
    public void setUuid(String value) { this.uuid = value; }

    /**
     * Kinds of synced records.
     */
    public enum EntityType
    {
        DOCTOR, PATIENT, MOLE, CHECKUP, IMAGE, DIAGNOSIS, SELF_EXAM, BODY_PART_IMAGE, BODY_PART_MOLE, GALLERY_IMAGE, DIAGNOSIS_IMAGE, OTHER, QUESTION, BODY_PART_MOLE_PAIR, APPOINTMENT
    }
}
