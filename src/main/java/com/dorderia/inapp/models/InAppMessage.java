/*
 * Represents one campaign's in-app message and its local stored state. The JSON constructor reads
 * the id and status and applies STOP or PAUSE at once to the mkto_inapp table and the cached
 * files. For ACTIVE messages it also parses the version, trigger, frequency, schedule and the
 * layout-specific child models. save() stores the raw JSON and schedule in the table, and
 * cacheAssets() downloads the uri assets named in that JSON. disable(), markActionTaken() and
 * isNotExpired() change or check display state according to the display frequency. Database and
 * file work locks on the shared InAppDatabase or FileStorage instance, and the database paths run
 * only when context is set.
 */
package com.dorderia.inapp.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorderia.database.InAppDatabase;

import dorderia.inapp.ApiHelper;

import com.dorderia.cache.FileStorage;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppMessage implements Parcelable {

    // region - PROPERTIES
    public enum MessageStatus {
        PAUSE, ACTIVE, STOP
    }

    public enum DisplayFrequency {
        ONCE,
        EVERY_TIME,
        ONCE_PER_SESSION,
        EVERY_TIME_UNTIL_ACTION,
        ONCE_PER_SESSION_UNTIL_ACTION
    }

    /**
     * These strings must match "display_frequency" exactly, since parseDisplayFrequency compares
     * with equals, not ignoring case as the other parsers do.
     */
    private static final String DISPLAY_FREQ_ONCE = "once";
    private static final String DISPLAY_FREQ_EVERY_TIME = "everytime";
    private static final String DISPLAY_FREQ_ONCE_PER_SESSION = "once_per_session";
    private static final String DISPLAY_FREQ_EVERY_TIME_UNTIL_CTA = "everytime_until_cta";
    private static final String DISPLAY_FREQ_ONCE_PER_SESSION_UNTIL_CTA = "once_per_session_until_cta";

    /**
     * Key of the message's database row and prefix of its cached file names; it is passed through
     * String.valueOf wherever it is used as a query argument.
     */
    public String campaignId;
    public MessageStatus status;
    public DisplayFrequency displayFrequency;
    public String displayTrigger;
    public ApiHelper.LayoutType layoutType;
    public InAppBackground background;
    public InAppImage image;
    public InAppButton primaryButton;
    public InAppButton secondaryButton;
    public InAppText primaryText;
    public InAppText secondaryText;
    public InAppCloseButton closeButton;
    public int version;
    /**
     * The complete incoming JSON kept as text; save() stores it as inapp_msg and cacheAssets()
     * parses it again to find asset uris.
     */
    public String jsonString;
    /**
     * Set only by the JSON constructor, and only when that constructor receives non-null input;
     * the database-writing methods do nothing while this is null.
     */
    public Context context = null;
    /**
     * startTime and endTime hold epoch milliseconds as decimal strings, for example "10000" for
     * ten seconds past the epoch; isNotExpired parses endTime back with Long.parseLong.
     */
    public String startTime;
    public String endTime;
    // endregion //- PROPERTIES

    // region - Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only version, the ids, the schedule, frequency, layout type and child models are
        // written; status, jsonString and context are not, so a copy rebuilt from a Parcel has
        // them null and save() skips it.
        dest.writeInt(version);
        dest.writeString(campaignId);
        dest.writeString(displayTrigger);
        // name() needs displayFrequency and layoutType to be non-null, which holds for messages
        // parsed as ACTIVE, since only that branch assigns them.
        dest.writeString(displayFrequency.name());
        dest.writeString(endTime);
        dest.writeString(startTime);
        dest.writeString(layoutType.name());
        // A null child is written as a null marker and readParcelable returns null for it, so
        // layout parts that a layout does not use come back as null.
        dest.writeParcelable(background, 1);
        dest.writeParcelable(image, 1);
        dest.writeParcelable(closeButton, 1);
        dest.writeParcelable(primaryButton, 1);
        dest.writeParcelable(secondaryButton, 1);
        dest.writeParcelable(primaryText, 1);
        dest.writeParcelable(secondaryText, 1);
    }

    public static final Creator<InAppMessage> CREATOR = new Creator<InAppMessage>() {
        @Override
        public InAppMessage createFromParcel(Parcel source) {
            InAppMessage msg = new InAppMessage();
            msg.version = source.readInt();
            msg.campaignId = source.readString();
            msg.displayTrigger = source.readString();
            // Reads occur in exactly the order writeToParcel wrote them; the two InAppButton reads
            // restore primary and then secondary.
            msg.displayFrequency = DisplayFrequency.valueOf(source.readString());
            msg.endTime = source.readString();
            msg.startTime = source.readString();
            msg.layoutType = ApiHelper.LayoutType.valueOf(source.readString());
            msg.background = source.readParcelable(InAppBackground.class.getClassLoader());
            msg.image = source.readParcelable(InAppImage.class.getClassLoader());
            msg.closeButton = source.readParcelable(InAppCloseButton.class.getClassLoader());
            msg.primaryButton = source.readParcelable(InAppButton.class.getClassLoader());
            msg.secondaryButton = source.readParcelable(InAppButton.class.getClassLoader());
            msg.primaryText = source.readParcelable(InAppText.class.getClassLoader());
            msg.secondaryText = source.readParcelable(InAppText.class.getClassLoader());
            return msg;
        }

        @Override
        public InAppMessage[] newArray(int size) {
            return new InAppMessage[size];
        }
    };
    //endregion //- Parcelable

    public InAppMessage(){}

    /**
     * If the JSON is null or empty, or the context is null, no field is set and the object stays
     * as empty as the no-argument constructor leaves it.
     */
    public InAppMessage(final JSONObject jsonObject, final Context context) throws ParseException, JSONException {
        if (jsonObject != null && jsonObject.length() != 0 && context != null) {
            this.context = context;
            jsonString = jsonObject.toString();
            campaignId = jsonObject.getString("cid");
            status = parseStatus(jsonObject.getString("status"));
            // Status is applied before the ACTIVE check, so a STOP or PAUSE message updates stored
            // data right away even though the rest of its JSON is never parsed.
            applyStatus(status);
            if (status == MessageStatus.ACTIVE) {
                version = jsonObject.getInt("version");
                displayTrigger = jsonObject.getString("display_trigger");
                displayFrequency = parseDisplayFrequency(jsonObject.getString("display_frequency"));
                // The trailing Z is a quoted literal, not a zone pattern, so the zone is forced to
                // GMT to read the timestamps as UTC; a malformed value throws ParseException.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                startTime = String.valueOf(sdf.parse(jsonObject.getString("start_time")).getTime());
                endTime = String.valueOf(sdf.parse(jsonObject.getString("end_time")).getTime());
                JSONObject layout = jsonObject.getJSONObject("layout");
                layoutType = parseLayoutType(layout.getString("type"));
                parseLayout(layoutType, layout);
            }
        }
    }

    /**
     * Case-insensitive: "Active" gives ACTIVE; any other value throws JSONException, which escapes
     * the constructor before applyStatus runs.
     */
    public final MessageStatus parseStatus(String status) throws JSONException {
        if (status.equalsIgnoreCase("pause")) {
            return MessageStatus.PAUSE;
        } else if (status.equalsIgnoreCase("stop")) {
            return MessageStatus.STOP;
        } else if (status.equalsIgnoreCase("active")) {
            return MessageStatus.ACTIVE;
        } else {
            throw new JSONException("'status' having invalid values");
        }
    }

    /**
     * Exact match: "once" gives ONCE, but "Once" or "every_time" throws JSONException.
     */
    public DisplayFrequency parseDisplayFrequency(String frequency) throws JSONException {
        if (frequency.equals(DISPLAY_FREQ_ONCE)) {
            return DisplayFrequency.ONCE;
        } else if (frequency.equals(DISPLAY_FREQ_EVERY_TIME)) {
            return DisplayFrequency.EVERY_TIME;
        } else if (frequency.equals(DISPLAY_FREQ_ONCE_PER_SESSION)) {
            return DisplayFrequency.ONCE_PER_SESSION;
        } else if (frequency.equals(DISPLAY_FREQ_EVERY_TIME_UNTIL_CTA)) {
            return DisplayFrequency.EVERY_TIME_UNTIL_ACTION;
        } else if (frequency.equals(DISPLAY_FREQ_ONCE_PER_SESSION_UNTIL_CTA)) {
            return DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION;
        } else {
            throw new JSONException("'displayFrequency' having invalid values");
        }
    }

    /**
     * Maps "layout1" to "layout6", ignoring case, onto LAYOUT_1 to LAYOUT_6; anything else throws
     * JSONException.
     */
    public final ApiHelper.LayoutType parseLayoutType(String layoutType) throws JSONException {
        if (layoutType.equalsIgnoreCase("layout1")) {
            return ApiHelper.LayoutType.LAYOUT_1;
        } else if (layoutType.equalsIgnoreCase("layout2")) {
            return ApiHelper.LayoutType.LAYOUT_2;
        } else if (layoutType.equalsIgnoreCase("layout3")) {
            return ApiHelper.LayoutType.LAYOUT_3;
        } else if (layoutType.equalsIgnoreCase("layout4")) {
            return ApiHelper.LayoutType.LAYOUT_4;
        } else if (layoutType.equalsIgnoreCase("layout5")) {
            return ApiHelper.LayoutType.LAYOUT_5;
        } else if (layoutType.equalsIgnoreCase("layout6")) {
            return ApiHelper.LayoutType.LAYOUT_6;
        } else {
            throw new JSONException("'layout type' having invalid values");
        }
    }

    /**
     * Parse layout json.
     *
     * @param layoutType - Indicates the layout selected by marketer for this message campaign.
     * @param layoutJson - Json object for layout.
     * @throws JSONException JSON Exception
     */
    public final void parseLayout(ApiHelper.LayoutType layoutType, JSONObject layoutJson) throws JSONException {
        // cases follow the declaration order of ApiHelper.LayoutType
        switch (layoutType.ordinal()) {
            // Each case fills only the parts its layout uses; fields it does not assign keep their
            // current value, which is null on a freshly parsed message, and with no default
            // branch, an ordinal above 5 assigns nothing.
            case 0:
                this.background = parseBackground(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                this.image = parseImage(layoutJson);
                this.primaryButton = parsePrimaryButton(layoutJson);
                this.primaryText = parsePrimaryText(layoutJson);
                this.secondaryText = parseSecondaryText(layoutJson);
                break;
            // This layout uses background, image, close button and primary button only, so the
            // texts and the secondary button stay unset.
            case 1:
                this.background = parseBackground(layoutJson);
                this.image = parseImage(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                this.primaryButton = parsePrimaryButton(layoutJson);
                break;
            case 2:
                this.background = parseBackground(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                this.primaryButton = parsePrimaryButton(layoutJson);
                // A missing or JSON-null "secondary_button" leaves the secondary button null;
                // otherwise it is parsed like the primary one.
                this.secondaryButton = !layoutJson.isNull("secondary_button") ? new InAppButton(layoutJson.optJSONObject("secondary_button")) : null;
                this.primaryText = parsePrimaryText(layoutJson);
                this.secondaryText = parseSecondaryText(layoutJson);
                break;
            // This layout has no buttons or texts apart from the close button.
            case 3:
                this.background = parseBackground(layoutJson);
                this.image = parseImage(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                break;
            case 4:
                this.background = parseBackground(layoutJson);
                this.image = parseImage(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                this.primaryButton = parsePrimaryButton(layoutJson);
                this.primaryText = parsePrimaryText(layoutJson);
                this.secondaryText = parseSecondaryText(layoutJson);
                break;
            case 5:
                this.background = parseBackground(layoutJson);
                this.image = parseImage(layoutJson);
                this.closeButton = parseCloseButton(layoutJson);
                this.primaryButton = parsePrimaryButton(layoutJson);
                this.secondaryButton = !layoutJson.isNull("secondary_button") ? new InAppButton(layoutJson.optJSONObject("secondary_button")) : null;
                this.primaryText = parsePrimaryText(layoutJson);
                this.secondaryText = parseSecondaryText(layoutJson);
                break;
        }

    }

    /**
     * Each parseX helper returns null when its key is absent or JSON null and otherwise builds the
     * child model, whose constructor may throw JSONException on bad content.
     */
    public final InAppImage parseImage(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("image")) {
            return new InAppImage(jsonObject.optJSONObject("image"));
        } else {
            return null;
        }
    }

    public final InAppBackground parseBackground(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("background")) {
            return new InAppBackground(jsonObject.getJSONObject("background"));
        } else {
            return null;
        }
    }

    public final InAppText parsePrimaryText(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("primary_text")) {
            return new InAppText(jsonObject.optJSONObject("primary_text"));
        } else {
            return null;
        }
    }

    public final InAppText parseSecondaryText(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("secondary_text")) {
            return new InAppText(jsonObject.optJSONObject("secondary_text"));
        } else {
            return null;
        }
    }

    public final InAppButton parsePrimaryButton(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("primary_button")) {
            return new InAppButton(jsonObject.optJSONObject("primary_button"));
        } else {
            return null;
        }
    }

    public final InAppCloseButton parseCloseButton(JSONObject jsonObject) throws JSONException {
        if (!jsonObject.isNull("close_button")) {
            return new InAppCloseButton(jsonObject.getJSONObject("close_button"));
        } else {
            return null;
        }
    }

    /**
     * Returns true only when uri and campaign id are non-empty and FileStorage reports an existing
     * asset file for that pair; && short-circuits, so an empty uri never reaches getAssetFile.
     */
    public final boolean hasCachedFile(String uri) {
        FileStorage fileStorage = FileStorage.getInstance(context.getPackageName());
        String campaignId = this.campaignId;
        // Locks on the shared FileStorage instance, the same lock applyStatus uses, so the
        // existence check does not interleave with other work synchronised on that instance.
        synchronized (fileStorage) {
            return !TextUtils.isEmpty(uri) && !TextUtils.isEmpty(String.valueOf(campaignId))
                    && fileStorage.getAssetFile(uri, String.valueOf(campaignId)).exists();
        }
    }

    /**
     * Apply status for the message.
     *
     * @param status {@link MessageStatus#ACTIVE},
     *               {@link MessageStatus#STOP},
     *               {@link MessageStatus#PAUSE}
     */
    public final void applyStatus(MessageStatus status) {
        // STOP deletes the campaign's row and its cached files, PAUSE sets mkto_is_paused to 1 on
        // the row, and ACTIVE changes nothing here; save() later writes the row with
        // mkto_is_paused 0.
        switch (status) {
            case STOP:
                if (this.context != null) {
                    InAppDatabase db = InAppDatabase.getInstance(this.context);
                    String campaignId = this.campaignId;
                    synchronized (db) {
                        // Open, change and close all happen inside the lock on the shared database
                        // instance, so one thread cannot close the connection while another is
                        // still using it.
                        db.open();
                        db.database.delete("mkto_inapp", "campaignId=?", new String[]{String.valueOf(campaignId)});
                        db.close();
                    }
                    //clear local cache for images or files..
                    FileStorage fs = FileStorage.getInstance(this.context.getPackageName());
                    String directoryPath;
                    synchronized (fs) {
                        // The cache directory is derived from FileStorage.DIRECTORY_FORMAT and the
                        // package name, and the lock is held only while reading packageName.
                        directoryPath = String.format(FileStorage.DIRECTORY_FORMAT, fs.packageName);
                    }
                    File directory = new File(directoryPath);
                    if (directory.exists() && directory.isDirectory()) {
                        for (File file : directory.listFiles()) {
                            // Each file whose name begins with the campaign id is deleted; the
                            // result of delete() is not checked.
                            if (file.getName().startsWith(String.valueOf(campaignId))) {
                                file.delete();
                            }
                        }
                    }
                }
                break;
            case PAUSE:
                if (this.context != null) {
                    InAppDatabase db = InAppDatabase.getInstance(this.context);
                    String campaignId = this.campaignId;
                    synchronized (db) {
                        db.open();
                        ContentValues values = new ContentValues();
                        values.put("mkto_is_paused", 1);
                        // Only the pause flag changes; mkto_is_enable and the stored JSON stay as
                        // they were.
                        db.database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
                        db.close();
                    }
                }
                break;
            case ACTIVE:
            default:
                break;
        }
    }

    /**
     * Cache the assets from the JSON to our Local cache.
     *
     * @throws MktoException MktoException
     * @throws IOException   IOException
     * @throws JSONException JSONException
     */
    public void cacheAssets() throws MktoException, IOException, JSONException {
        // Parses jsonString again instead of using the child models, so it needs the original JSON
        // with a "layout" object; only background, image, primary button and secondary button can
        // have assets cached.
        JSONObject layoutJson = new JSONObject(this.jsonString).getJSONObject("layout");
        if (!layoutJson.isNull("background")) {
            cacheAsset(layoutJson.getJSONObject("background"));
        }
        if (!layoutJson.isNull("image")) {
            cacheAsset(layoutJson.getJSONObject("image"));
        }
        if (!layoutJson.isNull("primary_button")) {
            cacheAsset(layoutJson.getJSONObject("primary_button"));
        }
        if (!layoutJson.isNull("secondary_button")) {
            cacheAsset(layoutJson.getJSONObject("secondary_button"));
        }
    }

    /**
     * A download happens only when the asset has a non-null "uri", and FileStorage files it under
     * this campaign's id, which hasCachedFile and the STOP cleanup rely on.
     */
    public final void cacheAsset(JSONObject asset) throws MktoException, IOException, JSONException {
        if (asset != null) {
            String uri = null;
            if (!asset.isNull("uri")) {
                uri = asset.getString("uri");
            }
            if (uri != null) {
                FileStorage.getInstance(this.context.getPackageName()).downloadAsset(uri, campaignId);
            }
        }
    }

    /**
     * Used to check whether the InApp data will be displayed or not.
     *
     * @return true if the end time has not passed yet
     */
    public boolean isNotExpired() {
        // A missing or empty end time counts as expired; otherwise endTime is read as epoch
        // milliseconds and compared with now, so "10000" returns false, and a non-numeric value
        // throws NumberFormatException.
        if (endTime == null) {
            return false;
        }

        if (TextUtils.isEmpty(endTime)) {
            return false;
        }
        long time = Long.parseLong(endTime);
        Date date = new Date(time);
        Date now = new Date();
        if (now.before(date)) {
            return true;
        }

        return false;
    }

    /**
     * Mark action taken for the message.
     */
    public void markActionTaken() {
        // Only the two *_UNTIL_ACTION frequencies react to an action; for these, the campaign is
        // marked done and the in-app list is refreshed.
        if (context != null) {
            if (displayFrequency == DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION
                    || displayFrequency == DisplayFrequency.EVERY_TIME_UNTIL_ACTION) {
                //close the message.
                InAppDatabase.getInstance(context).markAsDone(campaignId);
                Dorderia.updateInAppList(context);
            }
        }
    }

    /**
     * Disables the message depending on whether it is ONCE / ONCE_PER_SESSION / ONCE_PER_SESSION_UNTIL_ACTION.
     */
    public void disable() {
        // Both ONCE_PER_SESSION frequencies clear mkto_is_enable and ONCE marks the campaign done;
        // EVERY_TIME and EVERY_TIME_UNTIL_ACTION change nothing, but the list refresh runs for
        // every frequency once context is set.
        if (context != null) {
            InAppDatabase db = InAppDatabase.getInstance(context);
            if (displayFrequency == DisplayFrequency.ONCE_PER_SESSION_UNTIL_ACTION
                    || displayFrequency == DisplayFrequency.ONCE_PER_SESSION) {
                // mark the campaign as disabled.
                String campaignId = this.campaignId;
                synchronized (db) {
                    db.open();
                    ContentValues values = new ContentValues();
                    values.put("mkto_is_enable", 0);
                    db.database.update("mkto_inapp", values, "campaignId=?", new String[]{String.valueOf(campaignId)});
                    db.close();
                }
            }
            if (displayFrequency == DisplayFrequency.ONCE) {
                db.markAsDone(campaignId);
            }
            //notify on change of InApp data.
            Dorderia.updateInAppList(context);
        }
    }

    public synchronized void save() {
        // Every column value must be present; a message that is not ACTIVE, or one rebuilt from a
        // Parcel, fails this check and nothing is written.
        if (context != null && displayFrequency != null && jsonString != null && campaignId != null && displayTrigger != null && startTime != null && endTime != null) {
            InAppDatabase db = InAppDatabase.getInstance(context);
            String frequency = displayFrequency.name();
            synchronized (db) {
                // sqlEscapeString quotes each text value and doubles any single quotes in it, and
                // the %d slots become the literals '1' for enabled and '0' for not paused; INSERT
                // OR REPLACE replaces any existing row that conflicts on a unique key of
                // mkto_inapp.
                String query = String.format("INSERT OR REPLACE INTO mkto_inapp (inapp_msg, campaignId, mkto_inapp_start_at, mkto_inapp_trigger_event, mkto_is_enable, mkto_inapp_endtime, mkto_is_paused, mkto_inapp_frequency) VALUES (%s,%s,%s,%s,'%d',%s,'%d',%s);",
                        DatabaseUtils.sqlEscapeString(jsonString), DatabaseUtils.sqlEscapeString(String.valueOf(campaignId)),
                        DatabaseUtils.sqlEscapeString(startTime), DatabaseUtils.sqlEscapeString(displayTrigger), 1,
                        DatabaseUtils.sqlEscapeString(endTime), 0, DatabaseUtils.sqlEscapeString(frequency));
                // The lock is taken on the message first, then on the database instance, and open
                // and close stay inside it, as in the other table updates.
                db.open();
                db.database.execSQL(query);
                db.close();
            }
        }
    }

}
