/*
 * Builds news-list entries (NewsItem) from two sources and stores each one through
 * NewsItemDatabaseHandler.addNews. getReminderNews turns reminders from a window of one month
 * before to one month after now into items, then calls removeReminderNews with the same bounds.
 * getNewsList copies whichever fields are present in each JSON object; it both returns the items
 * and stores them. It records the update time through DateUtil.setLastDate only after the whole
 * array has parsed. JSON keys and reminder titles come from string resources read through the
 * passed Activity.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationUtils
 * Get notification list according to reminder and news
 */
public class NotificationUtils {

    /**
     * Get Reminder List and news
     * @param activity activity called from
     * @param db newsItemDataBaseHandler
     */
    public static void getReminderNews(Activity activity, NewsItemDatabaseHandler db){
        // Nothing is read, added or removed while Reminder.isDeleted() reports true.
        if(!Reminder.isDeleted()) {
            final ReminderDatabaseHandler reminderDB = new ReminderDatabaseHandler(activity);
            Calendar c = Calendar.getInstance();
            // The single Calendar is moved +1 month for the upper bound and then -2 months, so the
            // lower bound ends up one month before now, not two.
            c.add(Calendar.MONTH, 1);
            final String upPeriod = DateUtil.getDate(c.getTimeInMillis());
            c.add(Calendar.MONTH, -2);
            final String lowerPeriod = DateUtil.getDate(c.getTimeInMillis());
            final List<Reminder> reminderList = reminderDB.getReminderList(upPeriod, lowerPeriod);
            for (Reminder reminder : reminderList) {
                NewsItem item = new NewsItem();
                // The reminder id is stored twice: as a string in action and as the numeric id.
                item.setAction(reminder.getId() + "");
                item.setDate(reminder.getFireDate());
                item.setType(NewsItem.Type.reminder.name());
                item.setId(reminder.getId());
                // This empty default keeps the image non-null when the drawable is missing or no
                // mole is found.
                item.setImage(new byte[0]);
                // type 0: general app reminder, 1: mole specific, 2: follow-up
                if (reminder.getType() == 0) {
                    item.setImage(new byte[0]);
                    item.setTitle(activity.getString(R.string.reminder_title_default));
                    item.setContent(activity.getString(R.string.reminder_description_default));

                    // The drawable is painted at its intrinsic size onto an ARGB_8888 bitmap and
                    // stored as PNG. PNG is lossless, so the quality value of 100 has no effect
                    // there.
                    Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_settings_bodymap, null);
                    if (drawable != null) {
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        item.setImage(stream.toByteArray());
                    }
                } else {
                    // Types other than 0 look up the reminder's mole. If none is found, the item
                    // keeps the empty image and gets no content.
                    WoundDatabaseHandler db1 = WoundDatabaseHandler.getInstance(activity);
                    Wound mole = db1.getMole(reminder.getMole_id());
                    if (mole != null) {
                        int size = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
                        final Bitmap thumbnail = BodyMapUtils.getBodymapThumbnail(activity, mole, size, size, 1.0f);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        item.setImage(stream.toByteArray());

                        item.setContent(mole.getBody_site(activity));
                    }

                    // A type other than 0, 1 or 2 leaves the title unset, but the item is still
                    // stored.
                    if (reminder.getType() == 1) {
                        item.setTitle(activity.getString(R.string.reminder_title_moleSpecific));
                    } else if (reminder.getType() == 2) {
                        item.setTitle(activity.getString(R.string.reminder_title_followUp));
                    }
                }
                // Each reminder yields one stored item, whether or not its mole or drawable was
                // found.
                db.addNews(item);
            }

            // This runs after all the inserts, with the same upPeriod and lowerPeriod used for the
            // query.
            db.removeReminderNews(upPeriod, lowerPeriod);
        }
    }

    /**
     * Get news list array from json object
     * @param activity activity called from
     * @param jsonObject json object which contains information
     * @param db newsItemDatabaseHandler
     * @return A list array of NewsItem
     */

    public static List<NewsItem> getNewsList(Activity activity, JSONObject jsonObject, NewsItemDatabaseHandler db){
        // The list is returned empty when jsonObject is null or the object array is missing.
        List<NewsItem> result = new ArrayList<>();
        if(jsonObject != null) {
            try {
                // A JSONException anywhere ends the loop early. Items already added stay in both
                // the result and the database, and setLastDate is skipped.
                JSONArray jsonArray = jsonObject.getJSONArray(activity.getString(R.string.object));
                for (int i = 0; i < jsonArray.length(); i++) {
                    NewsItem newsItem = new NewsItem();
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Absent keys leave the matching NewsItem fields at their defaults rather than
                    // failing.
                    if (object.has(activity.getString(R.string.action)))
                        newsItem.setAction(object.getString(activity.getString(R.string.action)));
                    if (object.has(activity.getString(R.string.content)))
                        newsItem.setContent(object.getString(activity.getString(R.string.content)));
                    if (object.has(activity.getString(R.string.date)))
                        newsItem.setDate(object.getString(activity.getString(R.string.date)));
                    if (object.has(activity.getString(R.string.id)))
                        newsItem.setId(getInteger(object.getString(activity.getString(R.string.id))));
                    if (object.has(activity.getString(R.string.title)))
                        newsItem.setTitle(object.getString(activity.getString(R.string.title)));
                    if (object.has(activity.getString(R.string.type)))
                        newsItem.setType(object.getString(activity.getString(R.string.type)));
                    result.add(newsItem);
                    db.addNews(newsItem);
                }
                // This is reached only when every object in the array parsed without a
                // JSONException.
                DateUtil.setLastDate(activity);
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns -1 instead of throwing for text that is not an int, including null, because
     * Integer.parseInt reports both as NumberFormatException.
     */
    private static int getInteger(String value) {
        int i = -1;
        try {
            i = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return i;
    }
}
