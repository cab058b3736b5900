/*
 * Static helpers that style and recolor views, show snackbars and toasts, animate views, run work
 * on background threads and read bundled assets. In the skin app, getAppColor reads a hex color
 * string that saveAppColor keeps in the app's named shared preferences; in other apps it returns
 * the app_color resource. applyAppTheme and recolorViews use that color: they walk the view tree
 * through getAllDescendants and swap the default app color for it, widget type by widget type.
 * Background work runs as startBackgroundThread posting runTask to a new HandlerThread after 100
 * ms. runTask runs the task, quits the thread, and then posts the optional callback to the UI
 * thread when the context is an Activity. The asset helpers read text, copy a file into internal
 * storage and pull string lists out of XML assets.
 */
package com.wellelor;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;
import com.google.android.material.slider.Slider;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ThemeHelper {

    /**
     * Gives the view a white background with an app-colored stroke and rounded corners. The text
     * is switched to the app color only when it still shows the default app_color resource, so any
     * custom text color is kept.
     */
    public static void setOutlinedStyle(Context context, TextView button) {
        if( context == null) {
            return;
        }

        // In the skin app these two values can differ; elsewhere both come from app_color, so the
        // text check below changes nothing.
        int appColor = getAppColor(context);
        int defaultAppColor = context.getResources().getColor(R.color.app_color);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setStroke(
                context.getResources().getDimensionPixelOffset(R.dimen.border_size_small),
                appColor
        );
        drawable.setCornerRadius(
                context.getResources().getDimensionPixelOffset(R.dimen.border_size_round)
        );
        button.setBackground(drawable);

        if (button.getCurrentTextColor() == defaultAppColor) {
            button.setTextColor(appColor);
        }
    }

    /**
     * A null or empty color removes the key, which makes getAppColor fall back to the app_color
     * resource. A stored value may omit the leading '#', because getAppColor adds it before
     * parsing.
     */
    public static void saveAppColor(Context context, String color) {
        SharedPreferences prefs =
                context.getSharedPreferences(context.getString(R.string.shared_preferences),
                        Context.MODE_PRIVATE);
        if(color == null || color.isEmpty()) {
            prefs.edit().remove((context.getString(R.string.key_app_color))).apply();
        } else {
            prefs.edit().putString((context.getString(R.string.key_app_color)),
                    color).apply();
        }
    }

    /**
     * setCompoundDrawables draws the drawable at its current bounds, so the bounds are set to the
     * large icon size first. mutate gives this drawable its own state, so the white tint does not
     * carry over to other uses of ic_tick.
     */
    private static void setTickIcon(Context context, TextView toast) {
        if( toast == null ) {
            return;
        }
        Drawable tick = AppCompatResources.getDrawable(context, R.drawable.ic_tick);
        if( tick != null ) {
            int imageSize = context.getResources().getDimensionPixelOffset(R.dimen.icon_size_large);
            tick.setBounds(0, 0, imageSize, imageSize);
            tick.mutate().setTint(context.getResources().getColor(R.color.white));
            toast.setCompoundDrawables(tick, null, null, null);
            toast.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.text_margin));
        }
    }

    /**
     * Only FrameLayout.LayoutParams carry a gravity field; with any other params the view keeps
     * its default position. The params are set again so that the changed gravity triggers a new
     * layout.
     */
    private static void setTopGravity(View v) {
        if( !(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        params.gravity  = Gravity.TOP;
        v.setLayoutParams(params);
    }

    /**
     * Finds the snackbar's own message view by R.id.snackbar_text. If the context, the view or
     * that child is missing, the default styling stays as it is.
     */
    private static void styleSnackbarText(Context context, View snackbarView) {
        if (context == null || snackbarView == null) {
            return;
        }
        TextView snackbarText =  snackbarView.findViewById(R.id.snackbar_text);
        if( snackbarText == null ) {
            return;
        }
        int verticalMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        snackbarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                context.getResources().getInteger(R.integer.medium_font_size_sp));
        snackbarText.setTypeface(Typeface.create(context.getString(R.string.font_semibold), Typeface.NORMAL));
        snackbarText.setPadding(0, verticalMargin, 0, verticalMargin);
        snackbarText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    /**
     * The caption is captured once, and the whole text is set to currentColor. On each frame
     * updateAnimatedText then colors a growing prefix with newColor. That method parses the
     * animated value as an integer, so the animator must produce int values, e.g. from
     * ValueAnimator.ofInt. The repeat count is infinite, so the animation runs until the caller
     * cancels the animator.
     */
    public static void animateTextColor(Context context, TextView view, int currentColor,
                                        int newColor, ValueAnimator animator) {
        if (context == null || view == null || animator == null) {
            return;
        }
        String caption = view.getText().toString();
        view.setTextColor(currentColor);
        animator.addUpdateListener(animation -> updateAnimatedText(caption, newColor, view,
                animation));
        animator.setDuration(context.getResources().getInteger(R.integer.duration_rotation));
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    /**
     * The tag marks the toolbar as custom, which isCustomToolbar checks. It has to be set before
     * applyAppTheme at the end, because that method recolors the toolbar only when it finds the
     * tag. A second setupToolbar call on the same toolbar also does nothing once the tag is set.
     */
    public static void styleToolbar(Context context, Toolbar myToolbar) {
        myToolbar.setTag(R.id.customToolbar);
        myToolbar.setBackgroundColor(Color.WHITE);
        myToolbar.setTitleTextAppearance(context, R.style.TextAppearance_AppCompat_Title);

        myToolbar.setElevation(context.getResources().getDimension(R.dimen.elevation));
        if (myToolbar.getNavigationIcon() != null) {
            myToolbar.getNavigationIcon().setTint(
                    ContextCompat.getColor(context, R.color.text_color));
        }
        applyAppTheme(context, myToolbar);
    }

    /**
     * Skipped in the DermTech and skin apps, and when the activity has no R.id.toolbar or the
     * toolbar was already styled. The drawer indicator is turned off so that the up arrow from
     * setDisplayHomeAsUpEnabled shows in its place.
     */
    public static void setupToolbar (BaseActivity activity) {
        if( WelleLorApplication.isDermTechOrSkinApp()) {
            return;
        }
        Toolbar myToolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (myToolbar == null || isCustomToolbar(myToolbar)) {
            return;
        }

        if(activity.drawerToggle != null) {
            activity.drawerToggle.setDrawerIndicatorEnabled(false);
        }
        activity.setSupportActionBar(myToolbar);
        if( activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        styleToolbar(activity, myToolbar);
    }

    /**
     * Builds a long, fading snackbar and styles its text. It is then moved to the top of its
     * parent, but only when the snackbar's layout params are FrameLayout params.
     */
    public static void showSnackbar(Context context, View view, int stringId) {
        if (context == null || view == null) {
            return;
        }
        Snackbar snackbar = Snackbar.make(view, stringId, Snackbar.LENGTH_LONG)
                .setBackgroundTint(context.getResources().getColor(R.color.snackbar_background_transparent))
                .setTextColor(context.getResources().getColor(R.color.text_color)).setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        View snackbarView = snackbar.getView();

        styleSnackbarText(context, snackbarView);
        setTopGravity(snackbarView);

        snackbar.show();
    }

    /**
     * Uses a hand-built TextView as the toast view: white text on the snackbar background, with
     * equal padding on all sides and a tick icon at the start. The toast is pinned to the top and
     * stretched across the full width.
     */
    public static void showToast(Context context, String toastText){
        if( context == null ) {
            return;
        }
        int lineMargin = context.getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin);
        TextView toastView = new TextView(context);
        toastView.setText(toastText);
        toastView.setTextColor(Color.WHITE);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                context.getResources().getInteger(R.integer.font_size_sp));
        toastView.setBackgroundColor(context.getResources().getColor(R.color.snackbar_background));
        toastView.setPadding(lineMargin, lineMargin, lineMargin, lineMargin);
        setTickIcon(context, toastView);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.setGravity(
                Gravity.TOP | Gravity.FILL_HORIZONTAL,
                0, 0);
        toast.show();
    }

    /**
     * Names the thread after the context's class simple name, e.g. a MainActivity context gives a
     * thread called "MainActivity".
     */
    public static void runInBackground(Context activity, Runnable runnable) {
        if( activity == null ) {
            return;
        }
        startBackgroundThread(activity, activity.getClass().getSimpleName(), runnable, null);
    }

    /**
     * No null check is needed here, because startBackgroundThread returns before starting anything
     * when the context is null.
     */
    public static void runInBackground(Context activity, String name, Runnable runnable) {
        startBackgroundThread(activity, name, runnable, null);
    }

    /**
     * Each call starts its own HandlerThread and posts the task to it after 100 ms. A failure to
     * start the thread or post the task is logged rather than thrown. timeoutRunnable, when given,
     * runs on the UI thread only after runnable finishes without throwing.
     */
    public static void startBackgroundThread(Context activity, String name, Runnable runnable,
                                             Runnable timeoutRunnable) {
        HandlerThread backgroundThread = new HandlerThread(name);
        if (activity == null) {
            return;
        }

        try {
            backgroundThread.start();
            Handler handler = new Handler(backgroundThread.getLooper());
            handler.postDelayed(
                () -> runTask(activity, runnable, timeoutRunnable, backgroundThread),
                100);
        } catch (Exception e) {
            AppLogger.logWarning(activity, e, ThemeHelper.class,
                    "Exception " + e.getMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * A negative direction slides the view off to the left by one display width. Zero or a
     * positive direction snaps the view one width to the right and then animates it back to 0, so
     * it slides in from the right edge.
     */
    public static void slideView(Context context, View view, int direction){
        int displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        if( direction < 0 ) {
            view.animate().translationX(-displayWidth);
        } else {
            view.setVisibility(android.view.View.GONE);
            view.setTranslationX(displayWidth);
            view.setVisibility(android.view.View.VISIBLE);
            view.animate().translationX(0);
        }
    }

    /**
     * Any parse failure gives null, including null input, because Double.parseDouble(null) throws
     * a NullPointerException that is caught here. parseDouble trims surrounding whitespace, so "
     * 2.5 " gives 2.5, while "abc" gives null.
     */
    public static Double parseDoubleOrNull(String s) {
        try {
            return Double.parseDouble(s);
        } catch( Exception e ) {
            return null;
        }
    }

    /**
     * Null or empty input returns null without throwing. Integer.parseInt does not trim, so " 5"
     * and "12a" both throw; the stack trace is printed and null is returned.
     */
    public static Integer parseIntOrNull(String s) {
        try {
            return s != null && !s.isEmpty() ? Integer.parseInt(s) : null;
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The newline is part of the spanned text, so the whole appended line is at 80% size. For
     * example, "Note" is appended as "\nNote". A blank smallText leaves the builder unchanged.
     */
    public static void appendSmallLine(SpannableStringBuilder spannable, String smallText) {
        if( !StringUtils.isBlank(smallText) ) {
            SpannableString smallFont = new SpannableString("\n" + smallText);
            smallFont.setSpan(
                    new RelativeSizeSpan(0.8f), 0, smallFont.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.append(smallFont);
        }
    }

    /**
     * Lines are read one by one and joined with '\n', so the result always ends in a newline and
     * CRLF becomes LF: "a\r\nb" comes back as "a\nb\n". assetStr is assigned only after the full
     * read, so any failure returns "" and the error is logged.
     */
    public static String readAssetText(Context context, String assetName){
        String assetStr = "";
        try {
            InputStream inputStream = context.getAssets().open(assetName);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }
            assetStr = total.toString();
            inputStream.close();
        } catch (Exception e) {
            AppLogger.logWarning(context, e, context.getClass(),
                    "Exception: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        return assetStr;
    }

    /**
     * The same name is used for the asset and for the file under getFilesDir. An existing
     * non-empty file is returned as a cached copy without reading the asset again. On an
     * IOException the partial file is deleted, so a later call retries the copy; this call returns
     * null.
     */
    public static String copyAssetToFile(Context context, String filename) {
        File outFile = new File(context.getFilesDir(), filename);
        if( outFile.exists() && outFile.length() > 0) {
            return outFile.getAbsolutePath();
        }

        try (InputStream in = context.getAssets().open(filename); OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            out.flush();
            return outFile.getAbsolutePath();
        } catch (IOException e) {
            outFile.delete();
            AppLogger.logWarning(context, e, context.getClass(),
                    "Error processing asset " + filename + " to file path", -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        return null;
    }

    /**
     * Shrinks the view from its last measured height to 0 in a straight line, then marks it GONE
     * on the final frame. The height in the layout params is not reset at the end.
     * willChangeBounds returns true because the animation changes the view's layout height, not
     * just how it is drawn.
     */
    static void collapseView(View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration is the height in dp taken as milliseconds: a 300 px view at density 2.0
        // collapses in 150 ms. A view that has not been measured has height 0 and gets a zero
        // duration.
        float density = view.getContext().getResources().getDisplayMetrics().density;
        collapseAnimation.setDuration((int)(initialHeight / density));
        view.startAnimation(collapseAnimation);
    }

    /**
     * Gesture exclusion rects exist only from API 29 (Q), so older devices return early. The work
     * is posted so that it runs after layout, when the view's position and size are known.
     */
    public static void setGestureExclusion(Activity activity, View view) {
        if (activity == null || view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        view.post(() -> applyGestureExclusion(view, activity));
    }

    /**
     * Measures the view at exactly its parent's width with no height limit, to get the full
     * content height. The parent must be a non-null View that has already been laid out.
     */
    static void expandView(View view) {
        // Measure the target height
        view.measure(
                View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        final int targetHeight = view.getMeasuredHeight();

        // Start from a height of 1px
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);

        Animation expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Wrap content once complete
                lp.height = (interpolatedTime == 1)
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        float density = view.getContext().getResources().getDisplayMetrics().density;
        // Same dp-to-ms rule as collapseView: a target height of 450 px at density 3.0 expands in
        // 150 ms.
        int duration = (int) (targetHeight / density);
        expandAnimation.setDuration(duration);
        view.startAnimation(expandAnimation);
    }

    /**
     * Depth-first, pre-order walk. A non-group view yields a list holding just itself, while a
     * group's own root is left out of the list. Null input yields an empty list.
     */
    private static List<View> getAllDescendants(View view) {
        List<View> descendants = new ArrayList<>();
        if (view == null) {
            return descendants;
        }

        if (!(view instanceof ViewGroup)) {
            return Collections.singletonList(view);
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            descendants.add(childView);
            descendants.addAll(getAllDescendants(childView));
        }
        return descendants;
    }

    /**
     * Only the skin app reads the stored color; every other case returns app_color. A '#' is added
     * when it is missing, so "1A73E8" parses as "#1A73E8". An unparseable string is logged and
     * falls back to app_color.
     */
    public static int getAppColor(Context context) {
        if( !WelleLorApplication.isSkinApp() ) {
            return ContextCompat.getColor(context, R.color.app_color);
        }
        SharedPreferences prefs =
                context.getSharedPreferences(context.getString(R.string.shared_preferences),
                        Context.MODE_PRIVATE);

        String strCol = prefs.getString(
                context.getString(R.string.key_app_color), null);
        if( strCol != null && !strCol.isEmpty() ) {
            try {
                if( !strCol.startsWith("#")) {
                    strCol = "#" + strCol;
                }
                return Color.parseColor(strCol);
            } catch (Exception e) {
                AppLogger.logException(context, e, ThemeHelper.class,
                        "Exception setting app color " + strCol, "", AppLogger.ActionType.none, "", "");
            }
        }
        return ContextCompat.getColor(context, R.color.app_color);
    }

    /**
     * Alpha 80 out of 255 is about 31% opacity. Callers composite this over white to get a solid
     * pale version of the app color.
     */
    private static int getLightAppColor(Context context) {
        if( !WelleLorApplication.isSkinApp() ) {
            return ContextCompat.getColor(context, R.color.app_color_disabled);
        }
        int appColor = getAppColor(context);
        return ColorUtils.setAlphaComponent(appColor, 80);
    }

    /**
     * ColorStateList uses the first state set that matches, so checked is listed before
     * not-checked: checked views get the app color, unchecked ones get dermtech_grey.
     */
    public static ColorStateList createCheckedColorStateList(Context context) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] { -android.R.attr.state_checked }
        };

        int[] colors = new int[] {
                getAppColor(context), ContextCompat.getColor(context, R.color.dermtech_grey) // checked, unchecked colors
        };

        return new ColorStateList(states, colors);
    }

    public static int getTransparentAppColor(Context context) {
        if( !WelleLorApplication.isSkinApp() ) {
            return ContextCompat.getColor(context, R.color.app_color_transparent);
        }
        return getLightAppColor(context);
    }

    /**
     * The string resource holds an asset file name; that file is parsed as XML. Each non-blank
     * text node is collected when the last start tag seen was "string". nodeName is not cleared at
     * end tags. After a parse failure, whatever was collected so far is returned.
     */
    public static List<String> readStringArray(Context context, int strArrayId) {
        String nodeName = "";
        List<String> strings = new ArrayList<>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            String xml = readAssetText(context, context.getString(strArrayId));
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    nodeName = xmlPullParser.getName();
                } else if (eventType == XmlPullParser.TEXT) {
                    if (nodeName.equals("string") && !StringUtils.isBlank(xmlPullParser.getText())) {
                        strings.add(xmlPullParser.getText());
                    }
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            AppLogger.logWarning(context, e, ThemeHelper.class,
                    "Exception: " + e.getMessage(), -1, "",
                    AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
        }
        return strings;
    }

    /**
     * Reads the default shared preferences, not the named file that getAppColor uses. A null
     * context or a missing key gives false.
     */
    private static boolean getBooleanPreference(Context context, int prefId) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(prefId), false);
    }

    /**
     * Compares against the app_color resource, not the color saved for the skin app.
     */
    public static boolean isAppColor(Context context, int color) {
        return color == ContextCompat.getColor(context, R.color.app_color);
    }

    public static boolean isDermdxFdaStudy(Context context) {
        return getBooleanPreference(context, R.string.is_dermdx_fda_study);
    }

    /**
     * The tag is set by styleToolbar; equals compares the boxed resource id by value.
     */
    public static boolean isCustomToolbar(Toolbar toolbar) {
       return toolbar != null && toolbar.getTag() != null && toolbar.getTag().equals(R.id.customToolbar);
    }

    /**
     * True only outside the DermTech and skin apps, for the R.id.title view sitting directly
     * inside a toolbar that styleToolbar has tagged.
     */
    public static boolean isCustomToolbarTitle(TextView view) {
        return !WelleLorApplication.isDermTechOrSkinApp() && view.getId() == R.id.title
                && view.getParent() instanceof Toolbar && isCustomToolbar((Toolbar)view.getParent());
    }

    /**
     * getLocationInWindow gives window coordinates, but exclusion rects use the root content
     * view's own coordinates, so the root's offset is subtracted. For example, a view at window y
     * 300 under a root at y 80 gets top 220. Any exclusion rects already set on the root are
     * replaced by this single rect.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static void applyGestureExclusion(View view, Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        int[] viewLocation = new int[2];
        int[] rootLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        root.getLocationInWindow(rootLocation);
        int left = viewLocation[0] - rootLocation[0];
        int top = viewLocation[1] - rootLocation[1];
        List<Rect> exclusionRects = Collections.singletonList(new Rect(left, top, left + view.getWidth(), top + view.getHeight()));
        root.setSystemGestureExclusionRects(exclusionRects);
    }

    /**
     * The span colors characters [0, i). Reaching the last index is bumped to the full length, so
     * the last frame colors the whole caption. With "Saving" (length 6), value 2 colors "Sa" and
     * value 5 colors all six characters.
     */
    private static void updateAnimatedText(String caption, int newColor, TextView view,
                                   ValueAnimator animation) {
        int i = Integer.parseInt(animation.getAnimatedValue().toString());
        if (i == caption.length() - 1) {
            i = caption.length();
        }
        SpannableString spannableString = new SpannableString(caption);
        spannableString.setSpan(new ForegroundColorSpan(newColor),
                0, i, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        view.setText(spannableString);
    }

    private static void runTask(
            Context activity, Runnable method, Runnable timeoutMethod,
            HandlerThread backgroundThread) {
        runTaskAndNotify(activity, method, timeoutMethod, backgroundThread);
    }

    /**
     * A null context skips the task entirely. quitSafely lets messages already due finish before
     * the looper stops. The callback is posted only for Activity contexts, since runOnUiThread
     * belongs to Activity.
     */
    private static void runTaskAndNotify(
            Context activity, Runnable method, Runnable timeoutMethod,
            HandlerThread backgroundThread) {
        if (activity == null) {
            return;
        }
        try {
            method.run();
            // If method throws, the exception is logged and the thread quits; the UI callback is
            // skipped.
            backgroundThread.quitSafely();
            if (activity instanceof Activity && timeoutMethod != null) {
                ((Activity) activity).runOnUiThread(timeoutMethod);
            }
        } catch (Exception e) {
            backgroundThread.quitSafely();
            AppLogger.logWarning(activity, e, ThemeHelper.class,
                    "Exception " + e.getMessage(), -1, "",
                    AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * Two independent steps. Outside the DermTech and skin apps, a tagged toolbar found in the
     * activity has its iconColor views recolored to the app color. Only in the skin app are the
     * given view's default-colored widgets recolored as well. A null context fails the instanceof
     * check, so the first step is skipped too.
     */
    public static void applyAppTheme(Context context, View view) {
        if(!WelleLorApplication.isDermTechOrSkinApp() && context instanceof  Activity) {
            Toolbar myToolbar = (Toolbar) ((Activity) context).findViewById(R.id.toolbar);
            if (isCustomToolbar(myToolbar)) {
                int iconColor = ContextCompat.getColor(context, R.color.iconColor);
                int appColor = getAppColor(context);
                ThemeHelper.recolorViews(context, myToolbar, iconColor, appColor);
            }
        }

        if( !WelleLorApplication.isSkinApp() || context == null) {
            return;
        }

        int appColor = getAppColor(context);
        int defaultColor = ContextCompat.getColor(context, R.color.app_color);
        // When no custom color is stored (or it equals the resource), there is nothing to swap.
        if (appColor == ContextCompat.getColor(context, R.color.app_color)) {
            return;
        }

        recolorViews(context, view, defaultColor, appColor);
    }

    /**
     * Handles each descendant with the first rule that fits, using continue to move on.
     * CompoundButton and CheckedTextView are TextViews, so they pass through the text-color rules
     * first. A checkbox whose text color equals defaultColor is therefore only recolored in its
     * text and skips the button tint below.
     */
    public static void recolorViews(Context context, View view, int defaultColor, int appColor) {
        List<View> views = ThemeHelper.getAllDescendants(view);
        for( View child : views ) {
            // State-list backgrounds on text views and progress bars are tinted whole with the app
            // color. When disabled they get the pale app color composited over white instead.
            // ToggleButton and CheckedTextView are left out and handled later.
            if ((child instanceof TextView || child instanceof ProgressBar)
                    && child.getBackground() instanceof StateListDrawable
                    && !(child instanceof ToggleButton) && !(child instanceof CheckedTextView)) {
                // Tint the state background, lighter when disabled
                int backgroundColor = !child.isEnabled()
                        ? ColorUtils.compositeColors(getLightAppColor(context), Color.WHITE) : appColor;
                child.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC));
                continue;
            }
            int newAppColor;
            if(child instanceof TextView ) {
                TextView textView = (TextView) child;
                if( isCustomToolbarTitle(textView) ) {
                    // Custom toolbar title uses the regular text color
                    textView.setTextColor(context.getResources().getColor(R.color.text_color));
                    continue;
                }
                // Text using the clickable_text_color list gets a new list: the app color when
                // enabled and the pale app color when disabled.
                if(textView.getTextColors().equals(ContextCompat.getColorStateList(context, R.color.clickable_text_color))) {
                    newAppColor = getAppColor(context);
                    int pastAppColor = getLightAppColor(context);
                    int[][] states = new int[][] {
                            new int[] { android.R.attr.state_enabled},
                            new int[] { -android.R.attr.state_enabled}
                    };

                    int[] colors = new int[] {
                            newAppColor, pastAppColor
                    };
                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    textView.setTextColor(colorStateList);
                    continue;
                }
                if (defaultColor == textView.getCurrentTextColor()) {
                    newAppColor = appColor;
                    textView.setTextColor(newAppColor);
                    continue;
                }
            }
            if( child instanceof ImageView) {
                ImageView imgView = (ImageView) child;
                ColorStateList tint = ImageViewCompat.getImageTintList(imgView);

                // Only images whose tint list's default color is the old default color are
                // recolored; untinted images have a null tint and are skipped.
                if(tint != null && defaultColor == tint.getDefaultColor()) {
                    imgView.setColorFilter(appColor);
                    continue;
                }
            }
            // Checkboxes and radio buttons get the checked/unchecked list on their button. A
            // SwitchCompat also gets it on the thumb, plus a track that is pale app color over
            // white when checked and grey when unchecked.
            if( child instanceof CompoundButton) {
                ColorStateList checkedColorStateList = createCheckedColorStateList(context);
                // Changes box
                CompoundButtonCompat.setButtonTintList((CompoundButton) child, checkedColorStateList);
                if( child instanceof SwitchCompat) {
                    // Changes switch
                    SwitchCompat switchView = (SwitchCompat) child;
                    switchView.setThumbTintList(checkedColorStateList);
                    int[][] states = new int[][] {
                            new int[] { android.R.attr.state_checked }, // checked
                            new int[] { -android.R.attr.state_checked }  // unchecked
                    };

                    int[] colors = new int[] {
                            ColorUtils.compositeColors(
                                    getLightAppColor(context), Color.WHITE), // light app color over white
                            ContextCompat.getColor(context, R.color.grey) // gray for unchecked
                    };

                    ColorStateList switchColorStateList = new ColorStateList(states, colors);
                    switchView.setTrackTintList(switchColorStateList);
                }
            } else if( child instanceof CheckedTextView) {
                CheckedTextView nvView = (CheckedTextView) child;
                boolean isChecked = nvView.isChecked();
                boolean hasDrawable = false;
                for (Drawable dr : nvView.getCompoundDrawablesRelative()) {
                    if (dr != null) {
                        PorterDuffColorFilter porterDuff = new PorterDuffColorFilter(
                                isChecked ? getAppColor(context) :
                                        ContextCompat.getColor(context, R.color.dermtech_grey), PorterDuff.Mode.SRC_IN);
                        dr.setColorFilter(porterDuff);
                        hasDrawable = true;
                    }
                }
                if( !hasDrawable && isChecked && child.getBackground() != null ) {
                    child.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(appColor, PorterDuff.Mode.SRC));
                }
            } else if( child instanceof Slider) {
                Slider slider = (Slider)child;
                int[][] states = new int[][] {
                        new int[] { } // default state (no states)
                };

                int[] colors = new int[] {
                        appColor
                };

                ColorStateList appTint = new ColorStateList(states, colors);
                if(slider.getTrackActiveTintList().getDefaultColor() == defaultColor) {
                    slider.setTrackActiveTintList(appTint);
                }
            } else {
                // Any other view is recolored only when its background is a plain ColorDrawable of
                // exactly the default color.
                if (child.getBackground() instanceof ColorDrawable) {
                    if (defaultColor == ((ColorDrawable) child.getBackground()).getColor()) {
                        child.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(appColor, PorterDuff.Mode.SRC));
                    }
                }
            }
        }
    }
}
