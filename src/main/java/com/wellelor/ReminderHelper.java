/*
 * Turns reminder data into NewsItem rows and stores them through NewsDatabaseHelper.
 * parseReminders reads items from a JSON response and returns them as well as storing them.
 * buildReminderItems builds items from locally stored reminders within a month either side of now
 * and attaches a thumbnail image to each. getPendingIntentFlags chooses PendingIntent flags by API
 * level.
 */
package com.wellelor;

import android.app.Activity;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import com.drmolescope.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderHelper {

    /**
     * Maps any non-numeric text, including null, to -1 instead of throwing. For example, "12"
     * gives 12 and "abc" gives -1.
     */
    private static int parseIntSafe(String raw) {
        int value;
        try {
            value = Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            value = -1;
        }
        return value;
    }

    /**
     * A null response gives an empty list. Each element is stored and added as soon as it is
     * parsed, so a JSONException at element 3 keeps elements 0 to 2 in both the list and the
     * database and skips resetListDate.
     */
    public static List<NewsItem> parseReminders(Activity activity, JSONObject response, NewsDatabaseHelper newsDatabaseHelper) {
        List<NewsItem> result = new ArrayList<>();
        if (response == null) return result;

        try {
            JSONArray reminders = response.getJSONArray(activity.getString(R.string.object));
            for (int i = 0; i < reminders.length(); i++) {
                // add to newsDatabaseHelper
                NewsItem newsItem = new NewsItem();
                JSONObject reminder = reminders.getJSONObject(i);
                // Every key is a resource string, and a missing key leaves that NewsItem field
                // unset.
                if (reminder.has(activity.getString(R.string.action)))
                    newsItem.setTitle(reminder.getString(activity.getString(R.string.action)));
                if (reminder.has(activity.getString(R.string.content)))
                    newsItem.setSubtitle(reminder.getString(activity.getString(R.string.content)));
                if (reminder.has(activity.getString(R.string.date)))
                    newsItem.setDetail(reminder.getString(activity.getString(R.string.date)));
                if (reminder.has(activity.getString(R.string.id)))
                    newsItem.setItemId(parseIntSafe(reminder.getString(activity.getString(R.string.id))));
                if (reminder.has(activity.getString(R.string.title)))
                    newsItem.setLabel(reminder.getString(activity.getString(R.string.title)));
                if (reminder.has(activity.getString(R.string.type)))
                    newsItem.setTypeName(reminder.getString(activity.getString(R.string.type)));
                result.add(newsItem);

                newsDatabaseHelper.addNews(newsItem);
            }
            // Runs only once every element has been parsed without a JSONException.
            DateFormatter.resetListDate(activity);
        } catch (JSONException ex) {
            // fail silently
        }

        return result;
    }

    public static int getPendingIntentFlags() {
        int flags;
        // From API 23, where FLAG_IMMUTABLE is available, the PendingIntent is also made
        // immutable. Older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return flags;
    }

    /**
     * Does all its work only when Reminder.areRemindersEnabled() returns false.
     */
    public static void buildReminderItems(Activity activity, NewsDatabaseHelper newsDatabaseHelper) {
        if (!Reminder.areRemindersEnabled()) {
            Calendar calendar = Calendar.getInstance();
            // The same Calendar is moved +1 then −2 months, so from a time in month m, fromDate
            // falls in month m+1 and toDate in month m−1.
            calendar.add(Calendar.MONTH, 1);
            String fromDate = DateFormatter.formatIsoTimestamp(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, -2);
            String toDate = DateFormatter.formatIsoTimestamp(calendar.getTimeInMillis());

            List<Reminder> reminders = new ReminderDatabaseHandler(activity).getRemindersInRange(fromDate, toDate);
            for (Reminder reminder : reminders) {
                NewsItem item = new NewsItem();
                item.setTitle("" + reminder.getReminderId());
                item.setDetail(reminder.getFireDate());
                item.setTypeName(NewsItem.ItemType.reminder.name());
                item.setItemId(reminder.getReminderId());
                // The thumbnail stays an empty byte array unless one of the branches below draws a
                // bitmap.
                item.setThumbnail(new byte[0]);
                item.setSortOrder(SessionState.getUserId(activity));

                // reminder type 0: default, 1: mole-specific, 2: follow-up
                if (reminder.getReminderType() == 0) {
                    item.setThumbnail(new byte[0]);
                    item.setLabel(activity.getString(R.string.reminder_title_default));
                    item.setSubtitle(activity.getString(R.string.reminder_description_default));
                    // The drawable is drawn at its intrinsic size into an ARGB bitmap and stored
                    // as PNG at quality 100. A null drawable keeps the empty thumbnail.
                    Drawable drawable = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_settings_bodymap, null);
                    if (drawable != null) {
                        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        drawable.draw(canvas);

                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
                        item.setThumbnail(blob.toByteArray());
                    }
                } else {
                    // For every other type the mole is looked up by the reminder's wound id. If no
                    // mole is found, the item keeps the empty thumbnail and gets no subtitle.
                    int woundId = reminder.getWoundId();
                    MoleBase mole = MoleRepository.getInstance(activity).getMoleBySsid(woundId);
                    if (mole != null) {
                        // getDimension returns pixels, which are truncated to int for a square
                        // marker bitmap that is stored as JPEG.
                        int size = (int) activity.getResources().getDimension(R.dimen.thumbnail_size);
                        Bitmap bitmap = BodyMapGeometry.buildMarkerBitmap(activity, mole, size, size, 1.0F);
                        ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, blob);
                        item.setThumbnail(blob.toByteArray());

                        item.setSubtitle(mole.buildBodySiteLabel(activity));
                    }

                    // Type 1 and type 2 get labels, and any other type value leaves the label
                    // unset.
                    if (reminder.getReminderType() == 1) {
                        item.setLabel(activity.getString(R.string.reminder_title_moleSpecific));
                    } else if (reminder.getReminderType() == 2) {
                        item.setLabel(activity.getString(R.string.reminder_title_followUp));
                    }
                }

                newsDatabaseHelper.addNews(item);
            }
            // Runs after the loop has added every item, with the same fromDate and toDate strings
            // that were used for the query.
            newsDatabaseHelper.removeNewsBetween(fromDate, toDate);
        }
    }
}
