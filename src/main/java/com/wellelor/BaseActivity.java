/*
 * Base activity that the app's screens extend, bundling shared behaviour. onResume registers an
 * accelerometer listener (for listed screen types) and one broadcast receiver for sync and spinner
 * actions; onPause releases both through releaseSensorAndReceiver. A quick double shake toggles
 * help through onHelpShown, and help prompts also appear once per screen class after both onResume
 * and onPrepareOptionsMenu have run. Dialog builders chain down to buildAlertDialog, which tracks
 * the current dialog in alertDialog. Back presses close the drawer and in-screen overlays before
 * leaving. The static resumedState is shared by every instance and reports whether some screen is
 * in the foreground.
 */
package com.wellelor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

public class BaseActivity extends AppCompatActivity implements TextWatcher,DrawerLayout.DrawerListener,FormCallback{

    /**
     * Created lazily by initShakeDetector; both stay null until a shake-enabled screen resumes or
     * startShakeSensor is called.
     */
    private SensorManager sensorManager;
    private SensorEventListener shakeListener;

    /**
     * Timestamps in milliseconds of the first and latest peaks of the current shake burst; 0 means
     * no burst has started.
     */
    private long firstShakeTime;
    private long lastShakeTime;
    /**
     * Number of peaks in the current burst that each came less than 400 ms after the previous one.
     */
    private int shakeCount;
    private float lastMagnitude;
    private float currentMagnitude;
    /**
     * Smoothed change in acceleration magnitude; a peak is any sensor event where it exceeds
     * gravity plus 2.
     */
    private float shakeLevel;
    /**
     * Shared by all activities: -1 before any resume, 0 after a pause, 1 once a screen other than
     * login or the new-account form has resumed.
     */
    protected static int resumedState = -1;
    /**
     * Set when the first back press on a root activity opened the drawer, so the next press
     * leaves; cleared in onResume.
     */
    private boolean exitPending;
    /**
     * Flips on each accepted double shake; true means help was just shown, false means the next
     * double shake dismisses it.
     */
    private boolean shakeToggled;
    /**
     * While true, dispatchTouchEvent swallows every touch.
     */
    private boolean inputBlocked;
    /**
     * Handshake between onResume and onPrepareOptionsMenu: whichever runs second calls
     * showHelpPrompts.
     */
    private boolean menuPending = false;
    private boolean menuPrepared = false;
    private ActionMode actionMode;
    private float[] shakeValues = new float[]{0f, 0f, 0f};
    protected ActionBarDrawerToggle drawerToggle;
    protected AlertDialog alertDialog;
    /**
     * Prevents a second clinic selection fragment from being added while one is pending; cleared
     * only through setClinicSelectionShown.
     */
    private boolean clinicSelectionShown = false;
    private final int requestCode = 1001;

    /**
     * Builds the accelerometer listener and clears shake state; it does not register the listener,
     * which startShakeSensor and onResume do.
     */
    private void initShakeDetector() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        resetShakeState();
        shakeListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // DATA_X, DATA_Y and DATA_Z are the indices 0, 1 and 2 of the x, y and z axes in
                // the values array.
                float ax = event.values[SensorManager.DATA_X];
                float ay = event.values[SensorManager.DATA_Y];
                float az = event.values[SensorManager.DATA_Z];

                lastMagnitude = currentMagnitude;
                // Length of the acceleration vector; a phone lying still reads about 9.81.
                currentMagnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);

                // Decays the previous level by 0.8 and adds the change in magnitude. Example:
                // level 0, magnitude jumping from 9.8 to 22 gives 12.2, above the 11.8 threshold;
                // a steady phone adds nothing, so the level shrinks by a fifth per event.
                shakeLevel = Math.abs(0.8f * shakeLevel + (currentMagnitude - lastMagnitude));
                // Treat a level above gravity + 2 as a shake
                if (shakeLevel > (SensorManager.GRAVITY_EARTH + 2)) {

                    long now = System.currentTimeMillis();

                    // The first peak seeds both timestamps, so the gap check below sees 0 ms and
                    // counts it.
                    if (firstShakeTime == 0) {
                        firstShakeTime = now;
                        lastShakeTime = now;
                    }

                    // A peak 400 ms or more after the previous one discards the whole burst;
                    // events below the threshold never reset it.
                    if (now - lastShakeTime < 400) {
                        lastShakeTime = now;
                        shakeCount++;
                        shakeValues = event.values;

                        // Only the second peak can toggle; later peaks push the count past 2 until
                        // a pause of 400 ms resets it.
                        if (shakeCount == 2) {
                            // Both peaks must fall within 800 ms of the first, e.g. peaks at 0 and
                            // 350 ms toggle, while 0, 390 and 790 ms would only toggle at 390.
                            if (now - firstShakeTime < 800) {
                                shakeToggled = !shakeToggled;

                                // Showing help vibrates 50 ms and blocks touches for 800 ms so the
                                // shaking hand does not tap the screen; hiding calls
                                // GuideActivity.dismissPrompt.
                                if (shakeToggled) {
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(50);
                                    inputBlocked = true;
                                    // Interval equals the total duration, so only onFinish
                                    // matters; resetShakeState also clears the block early.
                                    new CountDownTimer(800, 800) {
                                        @Override
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        @Override
                                        public void onFinish() {
                                            inputBlocked = false;
                                        }
                                    }.start();
                                    onHelpShown();
                                } else
                                    GuideActivity.dismissPrompt(BaseActivity.this);

                            }
                        }
                    } else resetShakeState();
                }
            }
        };
    }

    /**
     * Same registration as in onResume, without the usesShakeSensor check; sensor events arrive at
     * the UI delay rate.
     */
    void startShakeSensor() {
        if (sensorManager == null) initShakeDetector();
        sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Called from onPause. unregisterReceiver throws IllegalArgumentException for a receiver that
     * is not registered, so catching it lets this run before any onResume or twice in a row.
     */
    void releaseSensorAndReceiver() {
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeListener);
        try {
            unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException iae) {
            //do nothing
        }
    }

    /**
     * Only these screen types get shake detection and first-visit help prompts in onResume.
     */
    private boolean usesShakeSensor() {
        return (this instanceof CameraActivity || this instanceof PatientListActivity || this instanceof WoundListActivity || this instanceof WoundActivity
                || this instanceof ImageViewActivity || this instanceof BodyMapActivity || this instanceof DiagnosisActivity || this instanceof HomePageActivity || this instanceof QuickSnapActivity
                || this instanceof GuideActivity || this instanceof ABCDActivity || this instanceof FullBodyImagingActivity || this instanceof FullBodyImagingViewActivity
                || this instanceof FullBodyImagingMapActivity);
    }

    /**
     * Ends any burst and zeroes the magnitudes so the next event starts from a level of 0; it also
     * lifts the touch block.
     */
    protected void resetShakeState() {
        firstShakeTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastMagnitude = 0f;
        currentMagnitude = 0f;
        shakeLevel = 0f;
        shakeValues[0] = 0f;
        shakeValues[1] = 0f;
        shakeValues[2] = 0f;
        inputBlocked = false;
    }

    /**
     * Hook for subclasses, run on an accepted double shake that turns help on and on the first
     * layout of a screen whose help preference is still true.
     */
    protected void onHelpShown() {
    }

    /**
     * Fills a clinic loader view with the clinic name and photo; the image is hidden when
     * decodePhoto returns null, and nothing happens if either argument is null.
     */
    private void loadClinicIntoView(View target, PrescriptionSettings clinic) {
        if (target == null || clinic == null) return;
        target.setVisibility(View.VISIBLE);

        ImageView image = target.findViewById(R.id.loader_clinic_image);
        TextView text = target.findViewById(R.id.loader_clinic_name);

        text.setText(clinic.getGivenName());
        Bitmap profileImage = clinic.decodePhoto(this, false);
        if (profileImage != null) {
            image.setImageBitmap(profileImage);
        } else image.setVisibility(View.GONE);
    }

    /**
     * Runs help once per activity class: the preference keyed by the local class name defaults to
     * true and is set false after the first global layout of drawer_layout. The listener removes
     * itself so it fires once; without a drawer_layout the preference stays true.
     */
    private void showHelpPrompts() {
        if (this instanceof GuideActivity) return;
        SharedPreferences helpPreferences = getSharedPreferences(getString(R.string.shared_preferences_help), Context.MODE_PRIVATE);
        boolean showHelp = helpPreferences.getBoolean(this.getLocalClassName(), true);

        if (!showHelp) return;
        View baseView = findViewById(R.id.drawer_layout);

        if (baseView != null) {
            baseView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            onHelpShown();
                            helpPreferences.edit().putBoolean(getLocalClassName(), false).apply();
                            baseView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    /**
     * Returns the smallest power of two at or above size/maxSize, and 1 when the ratio is below 1.
     * Example: 3000 and 1000 give ratio 3; powers 0 and 1 fail their ranges, power 2 covers (2,
     * 4], so 4 is returned.
     */
    public static int calculateSampleSize(int size, int maxSize) {
        float divideResult = (size * 1.0f) / (maxSize);
        int sampleSize = 0;
        if (divideResult < 1)
            return 1;
        else {
            int powerValue = 0;
            while (sampleSize == 0) {
                if (divideResult > Math.pow(2, powerValue - 1) && divideResult <= Math.pow(2, powerValue))
                    sampleSize = (int) Math.pow(2, powerValue);
                powerValue++;
            }
        }
        return sampleSize;
    }

    /**
     * True only while resumedState is 1, i.e. the last lifecycle step of any shared screen was a
     * qualifying resume.
     */
    public static boolean isActivityResumed() {
        return resumedState == 1;
    }

    /**
     * Punctuation accepted in names in addition to letters and digits.
     */
    protected boolean isAllowedNameChar(char c) {
        String charsAllowed = " -'./";
        return charsAllowed.contains(Character.toString(c));
    }

    public void beforeTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Strips characters that are neither letters nor digits, or that are OTHER_LETTER (letters
     * without case, such as ideographs), unless listed by isAllowedNameChar. Example: "Ann@"
     * becomes "Ann". The length is re-read each pass because removal shortens the text.
     */
    public void afterTextChanged(Editable text) {
        for (int n = 0; n < text.toString().length(); n++) {
            char c = text.charAt(n);

            if ((!Character.isLetterOrDigit(c) || Character.getType(c) == Character.OTHER_LETTER) && !isAllowedNameChar(c))
                text.replace(n, n + 1, "");
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Replaces the builder's title with a centred 20sp medium-weight TextView; null or empty
     * titles leave the dialog untitled, and any exception is logged instead of thrown.
     */
    protected void applyDialogTitle(AlertDialog.Builder builder, String title) {
        if (title != null && !title.isEmpty()) {
            try {
                TextView dialogTitleText = new TextView(this);
                dialogTitleText.setText(title);
                dialogTitleText.setGravity(Gravity.CENTER);
                dialogTitleText.setPadding(getResources().getDimensionPixelOffset(R.dimen.text_margin), getResources().getDimensionPixelOffset(R.dimen.activity_vertical_margin),
                        getResources().getDimensionPixelOffset(R.dimen.text_margin), 0);
                dialogTitleText.setTextSize(20);
                dialogTitleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                dialogTitleText.setTextColor(getResources().getColor(R.color.alert_title_color));
                builder.setCustomTitle(dialogTitleText);
            } catch (Exception e) {
                AppLogger.logException(this, e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
            }
        }
    }

    /**
     * Expects LinearLayout parameters; a cast failure or null button is caught and logged.
     */
    protected void makeButtonFullWidth(Button button) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            button.setLayoutParams(layoutParams);
        } catch (Exception e) {
            AppLogger.logException(this, e, getClass(), "Exception " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * Each overload below fills one default and delegates: error title, then no listeners, then no
     * negative button, then centred text, then no dismiss listener.
     */
    protected AlertDialog buildErrorDialog(String message) {
        return buildMessageDialog(message, getString(R.string.error));
    }

    protected AlertDialog buildMessageDialog(String message, String title) {
        return buildClickDialog(message, title, null);
    }

    protected AlertDialog buildClickDialog(String message, String title,
                                   DialogInterface.OnClickListener onClickListener) {
        return buildTwoButtonDialog(message, title, onClickListener, null);
    }

    /**
     * A null negative listener omits the Cancel button, which also makes buildAlertDialog stretch
     * OK to full width.
     */
    protected AlertDialog buildTwoButtonDialog(String message,
                                       String title,
                                       DialogInterface.OnClickListener onPositiveClickListener,
                                       DialogInterface.OnClickListener onNegativeClickListener) {
        return buildGravityDialog(message, title, onPositiveClickListener, onNegativeClickListener, Gravity.CENTER);
    }

    protected AlertDialog buildGravityDialog(String message,
                                     String title,
                                     DialogInterface.OnClickListener onPositiveClickListener,
                                     DialogInterface.OnClickListener onNegativeClickListener,
                                     int gravity) {
        return buildAlertDialog(message, title, onPositiveClickListener, onNegativeClickListener, gravity, null);
    }

    /**
     * Builds a non-cancelable dialog with OK and an optional Cancel, shows it and returns it. If
     * the tracked dialog is showing with the same message text, that dialog is returned and
     * nothing new is built; with a different message a new one is shown and replaces the field,
     * without the earlier one being dismissed here.
     */
    protected AlertDialog buildAlertDialog(String message, String title,
                                   DialogInterface.OnClickListener onPositiveClickListener,
                                   DialogInterface.OnClickListener onNegativeClickListener,
                                   int gravity, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onPositiveClickListener).setCancelable(false);

        if (onNegativeClickListener != null) {
            builder.setNegativeButton(R.string.cancel, onNegativeClickListener);
        }

        applyDialogTitle(builder, title);

        if (alertDialog != null && alertDialog.isShowing()) {
            AppLogger.logInfo(this,"Alert dialog already showing: " + message);
            TextView textView = alertDialog.findViewById(android.R.id.message);
            if(textView != null && textView.getText().equals(message))
                return alertDialog;
        }
        if (onDismissListener != null)
            builder.setOnDismissListener(onDismissListener);

        // Created and stored before the finishing check, so callers get a dialog object even when
        // it is not shown.
        alertDialog = builder.create();
        // Gravity is applied on show because the message view only exists once the dialog is
        // shown.
        alertDialog.setOnShowListener(dialog -> applyMessageGravity(gravity, dialog));

        if(isFinishing()) {
            AppLogger.logInfo(this,"Alert not shown because activity is finishing: " + message);
            return alertDialog;
        }

        // Exceptions from show are logged as warnings and the unshown dialog is still returned.
        try {
            alertDialog.show();
            // Buttons exist only after show, so the full-width change must follow it.
            if(onNegativeClickListener == null) makeButtonFullWidth(alertDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            AppLogger.logInfo(this,"Alert shown: " + message);
        } catch (Exception e) {
            AppLogger.logWarning(this, e, getClass(), String.format("Alert not shown: %s %s", e.getMessage(), message), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
        return alertDialog;
    }

    /**
     * Decodes twice: first only the bounds, then with a sample size from the smaller side.
     * Example: a 4000x3000 resource with maxSize 1000 gives sample size 4 and a 1000x750 bitmap.
     */
    public Bitmap decodeScaledBitmap(int resId, int maxSize) {
        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), resId, options);
        options.inSampleSize = calculateSampleSize(Math.min(options.outWidth, options.outHeight), maxSize);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
        return bitmap;
    }

    /**
     * Only 0 and 1 change anything; other values leave both toggles as they are.
     */
    protected void setToggleSelection(int selection, ToggleButton toggle1, ToggleButton toggle2) {
        switch (selection) {
            case 0:
                toggle1.setChecked(true);
                updateToggleState(toggle1, toggle2);
                break;
            case 1:
                toggle2.setChecked(true);
                updateToggleState(toggle2, toggle1);
                break;
        }
    }

    /**
     * Returns -1 when neither is checked; toggle1 wins if both are.
     */
    protected int getToggleSelection(ToggleButton toggle1, ToggleButton toggle2) {
        if (toggle1.isChecked())
            return 0;
        else if (toggle2.isChecked())
            return 1;

        return -1;
    }

    /**
     * Selections 0 to 2 mark one toggle selected; any other value clears all three to the
     * unselected white style with app-coloured text.
     */
    protected void setToggleSelection3(int selection, ToggleButton toggle1, ToggleButton toggle2, ToggleButton toggle3) {
        int appColor = ThemeHelper.getAppColor(this);
        switch (selection) {
            case 0:
                toggle1.setChecked(true);
                setSingleToggleSelected(toggle1, toggle2, toggle3);
                break;
            case 1:
                toggle2.setChecked(true);
                setSingleToggleSelected(toggle2, toggle1, toggle3);
                break;
            case 2:
                toggle3.setChecked(true);
                setSingleToggleSelected(toggle3, toggle1, toggle2);

                break;
            default:
                toggle1.setChecked(false);
                toggle2.setChecked(false);
                toggle3.setChecked(false);
                toggle1.setBackgroundColor(Color.WHITE);
                toggle2.setBackgroundColor(Color.WHITE);
                toggle3.setBackgroundColor(Color.WHITE);
                toggle1.setTextColor(appColor);
                toggle2.setTextColor(appColor);
                toggle3.setTextColor(appColor);

                break;
        }
    }

    /**
     * Same priority as getToggleSelection: the first checked toggle wins and -1 means none.
     */
    protected int getToggleSelection3(ToggleButton toggle1, ToggleButton toggle2, ToggleButton toggle3) {
        if (toggle1.isChecked())
            return 0;
        else if (toggle2.isChecked())
            return 1;
        else if (toggle3.isChecked())
            return 2;

        return -1;
    }

    /**
     * Looks up the message view on the alertDialog field, the most recently built dialog, rather
     * than on the dialog argument.
     */
    private void applyMessageGravity(int gravity, DialogInterface dialog) {
        TextView textView = alertDialog.findViewById(android.R.id.message);
        if(textView != null)
            textView.setGravity(gravity);
    }

    /**
     * The fragment is added without a container and under the tag onCancel uses to find it again.
     */
    void showClinicSelection (int selectedClinicId) {
        if (!clinicSelectionShown) {
            clinicSelectionShown = true;
            ClinicSelectionDialog fragment = new ClinicSelectionDialog(selectedClinicId);
            getSupportFragmentManager().beginTransaction().add(fragment, "Clinic Selection Fragment").commit();
        }
    }

    /**
     * FormCallback entry point that opens clinic selection for the given clinic id.
     */
    @Override
    public void onProgress(int selectedClinicId) {
        showClinicSelection(selectedClinicId);
    }

    /**
     * Drawer callbacks forward to drawerToggle without a null check, so subclasses must set
     * drawerToggle before attaching this activity as a drawer listener.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
        drawerToggle.onDrawerStateChanged(newState);
    }

    protected void showFragment(Fragment fragment, int containerViewId) {
        showFragmentWithBackStack(fragment, containerViewId, false);
    }

    /**
     * Does nothing when the container is absent from the layout. The back-stack entry name is
     * whatever tag the fragment already carries, since replace here sets none.
     */
    protected void showFragmentWithBackStack(Fragment fragment, int containerViewId, boolean addToBackStack) {
        View container = findViewById(containerViewId);
        if (container == null) return;
        container.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment);

        if (addToBackStack) {
            String addToBackStackCommand = fragment.getTag();
            fragmentTransaction.addToBackStack(addToBackStackCommand);
        }

        fragmentTransaction.commit();

    }

    /**
     * Only acts on API 28 and newer and only when the display reports a cutout. Leaving fullscreen
     * clears the layout flags and light status bar and restores colorPrimaryDark; entering it
     * draws content behind a transparent status bar into the short-edge cutout area with dark
     * status icons.
     */
    protected void setFullscreen(boolean fullscreen) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = getWindow();
                View decorView = window.getDecorView();

                // Root insets are null until the decor view is attached, which also makes this a
                // no-op.
                if (decorView.getRootWindowInsets() == null || decorView.getRootWindowInsets().getDisplayCutout() == null)
                    return;

                if (!fullscreen) {
                    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LAYOUT_STABLE) &
                            (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) & (~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
                    window.setStatusBarColor(typedValue.data);
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                    int systemUiFlags = decorView.getSystemUiVisibility();

                    systemUiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

                    decorView.setSystemUiVisibility(systemUiFlags);
                    window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setStatusBarColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            AppLogger.logException(this, e, getClass(), "Exception showing fullscreen "+ e.getMessage(), "", AppLogger.ActionType.none,"", "");
        }
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        drawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    /**
     * Three cases: loading without a drawer fills the existing loader view; loading with a drawer
     * reuses or inflates the loader into it, closes the drawer without animation and fills it;
     * otherwise the loader is removed from the drawer.
     */
    @Override
    public void onResult(boolean loadingClinicSelection, PrescriptionSettings patientProfile) {
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View clinicSelectionLoaderView = findViewById(R.id.clinic_selection_loader);

        if (loadingClinicSelection && drawerLayout == null)
            loadClinicIntoView(clinicSelectionLoaderView, patientProfile);
        else if (loadingClinicSelection) {
            View loaderView = clinicSelectionLoaderView;
            if (loaderView == null) {
                loaderView = getLayoutInflater().inflate(R.layout.clinic_selection_loader, drawerLayout, false);
                drawerLayout.addView(loaderView);
            }
            drawerLayout.closeDrawer(Gravity.START, false);
            loadClinicIntoView(loaderView, patientProfile);
        } else if (drawerLayout != null && clinicSelectionLoaderView != null)
            drawerLayout.removeView(clinicSelectionLoaderView);
    }

    /**
     * Must be reset to false before showClinicSelection can add another fragment.
     */
    public void setClinicSelectionShown(boolean clinicSelectionShown) {
        this.clinicSelectionShown = clinicSelectionShown;
    }

    /**
     * Lets subclasses block or unblock touches through dispatchTouchEvent.
     */
    public void setInputBlocked(boolean inputBlocked) {
        this.inputBlocked = inputBlocked;
    }

    /**
     * Each press does one step, in order: close an open drawer, hide the PDF, web or fullscreen
     * overlay, open the drawer on a root activity, or leave. Example on a root screen: the first
     * press opens the drawer and sets exitPending; the second skips the drawer check and calls
     * super.
     */
    @Override
    public void onBackPressed() {
        View baseView = findViewById(R.id.drawer_layout);
        View pdfLayout = findViewById(R.id.pdf_layout_view);
        View webLayout = findViewById(R.id.web_view_layout);
        View fullscreenLayout = findViewById(R.id.fragment_view_fullscreen);
        String key = getString(R.string.intent_root_activity);
        if (!exitPending && baseView instanceof DrawerLayout) {
            if (((DrawerLayout) baseView).isDrawerOpen(findViewById(R.id.menuLayout))) {
                ((DrawerLayout) baseView).closeDrawers();
                return;
            }
        }
        if (pdfLayout != null && pdfLayout.getVisibility() == View.VISIBLE)
            pdfLayout.setVisibility(View.GONE);
        else if (webLayout != null && webLayout.getVisibility() == View.VISIBLE) {
            // Reverts the allowShortBreak(true) set when showWebView opened this layout.
            UxCamTracker.allowShortBreak(this, false);
            webLayout.setVisibility(View.GONE);
        } else if (fullscreenLayout != null && fullscreenLayout.getVisibility() == View.VISIBLE)
            fullscreenLayout.setVisibility(View.GONE);
        else if (!exitPending && getIntent().getBooleanExtra(key, false)) {
            // On a root activity the first back press opens the drawer instead of leaving
            if(baseView instanceof DrawerLayout)
                ((DrawerLayout)baseView).openDrawer(Gravity.START);
            exitPending = true;
        } else
            super.onBackPressed();
    }

    /**
     * Keeps the drawer toggle icon in step with rotation or other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Clears the title so the toolbar shows no activity label.
        setTitle("");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    /**
     * X that centres the help prompt over the view. Example: view at x 100, width 60, prompt width
     * 200 gives 100 + 30 - 100 = 30; the result can be negative, and a null view gives 0.
     */
    protected float computeHelpPromptX(View helpPromptDependencyView) {
        if (helpPromptDependencyView == null) return 0;
        float helpPromptWidth = getResources().getDimension(R.dimen.width_help_prompt);
        float tooltipArrowX = helpPromptDependencyView.getX() + helpPromptDependencyView.getWidth() / 2f - helpPromptWidth / 2f;
        return tooltipArrowX;
    }

    /**
     * The toolbar up arrow follows the same overlay-closing steps as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerToggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerToggle.onDrawerOpened(drawerView);
    }

    /**
     * Undoes what onResume set up: prompt, overlay, foreground flag, sensor listener and receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GuideActivity.dismissPrompt(this);
        QuickSnapOverlay.dismiss();
        resumedState = 0;
        releaseSensorAndReceiver();
    }

    /**
     * Hook called from both onStart and onResume, so it runs twice when a screen starts fresh.
     */
    protected void onPreResume() { }

    /**
     * Hook called on every resume, after an overlay was closed with onNavigatedBack, and when the
     * web view is closed.
     */
    protected void onRefreshData() { }

    /**
     * Called after an in-screen back button closed an overlay, so the screen behind it is
     * refreshed.
     */
    public void onNavigatedBack() {
        onRefreshData();
    }

    /**
     * If onResume of a shake-enabled screen ran first, help is shown now; otherwise onResume will
     * show it. Neither flag is reset, so after both have run each later call shows help, which the
     * preference limits to once per class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(menuPending)
            showHelpPrompts();
        else menuPrepared = true;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Ordering: hooks and refresh run before the drawer fix, sensor and receiver registration.
        super.onResume();

        UxCamTracker.allowShortBreak(this, false);
        onPreResume();
        onRefreshData();

        // Login and new-account screens never mark the app resumed; resumedState keeps its earlier
        // value for them.
        if(!(this instanceof LoginActivity) && !(this instanceof UserInformationActivity && ((UserInformationActivity)this).formMode == UserInformationActivity.FormMode.newAccount))
            resumedState = 1;

        // Re-arms the back-press drawer step each time the screen returns.
        exitPending = false;
        View baseView = findViewById(R.id.drawer_layout);
        // A drawer left open is moved off-screen to the left before its next draw. The drawer
        // panel is taken as the last child, and the listener removes itself and returns true so
        // drawing proceeds once.
        if (baseView instanceof DrawerLayout && ((DrawerLayout) baseView).isDrawerOpen(baseView.findViewById(R.id.menuLayout))) {
            DrawerLayout drawerLayout = (DrawerLayout) baseView;
            View drawerView = drawerLayout.getChildAt(drawerLayout.getChildCount() - 1);
            drawerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(drawerView.getWidth(), drawerView.getHeight());
                    layoutParams.gravity = Gravity.START;
                    drawerView.setLayoutParams(layoutParams);
                    drawerView.setLeft(-drawerView.getMeasuredWidth());
                    drawerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }

        if (usesShakeSensor()) {
            if(menuPrepared)
                showHelpPrompts();
            else menuPending = true;
            // Same lazy initialisation and registration as startShakeSensor.
            if (sensorManager == null)
                initShakeDetector();

            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        }

        // Both filters go to the same receiver, which branches on the action; not exported, so
        // other apps cannot deliver to it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellelor.ACTION_SYNC");
        registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter spinnerFilter = new IntentFilter();
        spinnerFilter.addAction("com.wellelor.SHOW_SPINNER");
        registerReceiver(syncReceiver, spinnerFilter, Context.RECEIVER_NOT_EXPORTED);

        // Shown on every resume and dismissed in onPause.
        QuickSnapOverlay.show(this);
        applyStatusBarColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onPreResume();

        // The layout toolbar, when present, becomes the action bar; partner and skin builds keep
        // the drawer locked closed.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);
        if (WelleLorApplication.isPartnerOrSkinApp()) {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Hook receiving the SHOW_SPINNER extra, false when the extra is missing.
     */
    protected void onSpinnerVisibilityChanged(boolean spinnerVisible) {}

    /**
     * Called after a sync broadcast has been received.
     */
    protected void onSyncComplete() {}

    /**
     * Rebuilds the drawer and shows a toast naming the newly selected clinic.
     */
    @Override
    public void onDone() {
        // The drawer is rebuilt before the toast so the menu reflects the newly selected clinic.
        MenuHandler.rebuildDrawer(this);

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_switch_clinic,
                findViewById(R.id.view_toast));

        TextView text = layout.findViewById(R.id.text_message);

        // The clinic name is read through ClinicSelectionDialog.getClinicById using the session
        // user id.
        String clinicName = ClinicSelectionDialog.getClinicById(this, SessionState.getUserId(this)).getGivenName();

        text.setText(String.format(getString(R.string.switched_to_clinic), clinicName));

        // A custom-view toast pinned to the top and stretched across the width, shown for the long
        // duration.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP| Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        int userId = SessionState.getUserId(this);
        // Reports the selected clinic stored for the current user, with false as the first
        // argument.
        SpotNavigator.trackClinicSelected(false, ClinicSelectionDialog.getSelectedClinicId(this, userId));
    }

    /**
     * On ACTION_SYNC with the archived extra set: with no valid session it clears the task, opens
     * login and shows the archive toast; the drawer is rebuilt either way and onSyncReceived runs
     * for every sync. SHOW_SPINNER forwards its boolean extra; other actions are ignored.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.wellelor.ACTION_SYNC")) {
                if (intent.getBooleanExtra(getString(R.string.archived), false)) {
                    if(!HttpRequest.hasValidSession()) {
                        Intent newIntent = new Intent(BaseActivity.this, LoginActivity.class);
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(newIntent);
                        Toast.makeText(BaseActivity.this, R.string.clinic_archive_message, Toast.LENGTH_LONG).show();
                    }
                    MenuHandler.rebuildDrawer(BaseActivity.this);
                }
                onSyncReceived(intent);
            } else if(intent.getAction().equals("com.wellelor.SHOW_SPINNER")) {
                boolean showSpinner = intent.getBooleanExtra("com.wellelor.SHOULD_SHOW_SPINNER", false);
                onSpinnerVisibilityChanged(showSpinner);
            }
        }
    };

    /**
     * Subclasses may read the intent here; an override that skips super also skips onSyncComplete.
     */
    protected void onSyncReceived(Intent intent) {
        onSyncComplete();
    }

    /**
     * While blocked, touches are reported as consumed and never reach views. Otherwise any touch
     * first dismisses a guide prompt; an exception during dispatch is logged and the event is
     * reported as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            if(inputBlocked)
                return true;
            GuideActivity.dismissPrompt(this);
            return super.dispatchTouchEvent(event);
        } catch (Exception e){
            AppLogger.logWarning(this,e,getClass(),"Exception while dispatching touch event: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
            return false;
        }
    }

    /**
     * The selected toggle gets the button drawable with white text; the other two get a white
     * background with app-coloured text.
     */
    protected void setSingleToggleSelected(ToggleButton toggleButton, ToggleButton otherToggleButton, ToggleButton otherToggleButton2) {
        int appColor = ThemeHelper.getAppColor(this);
        toggleButton.setChecked(true);

        otherToggleButton.setChecked(false);
        otherToggleButton2.setChecked(false);
        toggleButton.setBackgroundResource(R.drawable.button);
        otherToggleButton.setBackgroundColor(Color.WHITE);
        otherToggleButton2.setBackgroundColor(Color.WHITE);
        toggleButton.setTextColor(Color.WHITE);
        otherToggleButton.setTextColor(appColor);
        otherToggleButton2.setTextColor(appColor);
    }

    /**
     * Acts only when toggleButton is checked: it unchecks the other and disables the checked one
     * so tapping it again cannot leave neither selected. Unchecked input changes nothing.
     */
    protected void updateToggleState(ToggleButton toggleButton, ToggleButton otherToggleButton) {
        int appColor = ThemeHelper.getAppColor(this);
        if (toggleButton.isChecked()) {
            otherToggleButton.setChecked(false);
            toggleButton.setEnabled(false);
            otherToggleButton.setEnabled(true);
            if (WelleLorApplication.isPartnerOrSkinApp())
                styleToggleButtons(toggleButton, otherToggleButton);
            else {
                toggleButton.setBackgroundResource(R.drawable.button);
                toggleButton.setTextColor(Color.WHITE);
                otherToggleButton.setBackgroundColor(Color.WHITE);
                otherToggleButton.setTextColor(appColor);
            }
        }
    }

    /**
     * The selected toggle keeps a white background with text_color, or in partner builds is tinted
     * with the secondary border colour and gets white text; a null filter clears an earlier tint.
     * The other toggle is tinted grey. mutate keeps the tint off other views sharing the drawable.
     */
    protected void styleToggleButtons(ToggleButton toggleButton, ToggleButton otherToggleButton) {

        toggleButton.setBackgroundResource(R.drawable.white_toggle_button_background);
        int toggleButtonTextColor = getResources().getColor(R.color.text_color);
        PorterDuffColorFilter toggleButtonBackgroundColorFilter = null;
        if (WelleLorApplication.isPartnerApp()) {
            toggleButtonBackgroundColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.app_color_secondary_border), PorterDuff.Mode.SRC);
            toggleButtonTextColor = Color.WHITE;
        }
        toggleButton.getBackground().mutate().setColorFilter(toggleButtonBackgroundColorFilter);
        toggleButton.setTextColor(toggleButtonTextColor);

        otherToggleButton.setBackgroundResource(R.drawable.white_toggle_button_background);
        otherToggleButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC));
        otherToggleButton.setTextColor(getResources().getColor(R.color.text_color));
    }

    @Override
    public void onSelectionCancelled() {
        // Cancelling from the dialog goes through the same dismissal as onCancel.
        onCancel();
    }

    @Override
    public void onCancel() {
        // Finds the dialog by the tag showClinicSelection used; nothing happens if it is absent.
        DialogFragment clinicSelectionDialog = (ClinicSelectionDialog) getSupportFragmentManager().findFragmentByTag("Clinic Selection Fragment");
        if (clinicSelectionDialog != null) {
            clinicSelectionDialog.dismiss();
        }
    }

    /**
     * Non-partner, non-skin builds just apply the app theme. Skin builds outside login return
     * early when the app colour equals the default app_color; otherwise they colour the status
     * bar, then tint the toolbar background when it is an app colour, or tint its navigation icon
     * when the background is not a ColorDrawable, and finally apply the theme.
     */
    public void applyStatusBarColor() {
        View view = findViewById(android.R.id.content);
        if(!WelleLorApplication.isPartnerOrSkinApp())
            ThemeHelper.applyAppTheme(this, view);
        if (WelleLorApplication.isSkinApp() && !(this instanceof LoginActivity)) {
            int colorPrimary = ThemeHelper.getAppColor(this);
            if (colorPrimary == ContextCompat.getColor(this, R.color.app_color)) return;
            getWindow().setStatusBarColor(colorPrimary);
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) toolbar.getBackground();
                if (ThemeHelper.isAppColor(this, colorDrawable.getColor()))
                    toolbar.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(colorPrimary, PorterDuff.Mode.SRC));
            } else if(toolbar != null && toolbar.getNavigationIcon() != null)
                toolbar.getNavigationIcon().setTint(ThemeHelper.getAppColor(this));
            ThemeHelper.applyAppTheme(this, view);
        }
    }

    /**
     * Returns null when the layout has no web view. Shows its parent with a progress spinner,
     * loads the URL and hides the spinner when the page finishes; returning false keeps link
     * clicks inside the web view.
     */
    protected ViewGroup showWebView(String url, boolean webViewHasCloseButton) {
        WebView webView = findViewById(R.id.web_view);
        if (webView == null) return null;
        View progressBar = findViewById(R.id.progressBar);
        ViewGroup webViewLayout = (ViewGroup)webView.getParent();
        try {
            webViewLayout.setVisibility(View.VISIBLE);
            HttpRequest.setProgressVisible(progressBar, true);
            webView.loadUrl(url);
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient (new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    HttpRequest.setProgressVisible(progressBar, false);
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);

            AppLogger.logInfo(this, "Showing web view: " + url);

            View toolbar, closeButton;

            // With a close button the top toolbar is used and fullscreen is left; otherwise the
            // bottom toolbar's cancel button is used in fullscreen.
            if (webViewHasCloseButton) {
                setFullscreen(false);
                toolbar = webViewLayout.findViewById(R.id.toolbar);
                closeButton = toolbar.findViewById(R.id.button_close);
            } else {
                setFullscreen(true);
                toolbar = webViewLayout.findViewById(R.id.toolbar_bottom);
                closeButton = toolbar.findViewById(R.id.cancel_button);
            }

            toolbar.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            // The layout is returned even when an exception was logged, so callers may receive it
            // partly set up.
            closeButton.setOnClickListener(v -> onCloseWebView(progressBar, v));
            UxCamTracker.allowShortBreak(this, true);
        } catch (Exception e) {
            AppLogger.logException(this, e, getClass(), "Exception in WebView " + e.getMessage(), "", AppLogger.ActionType.none, "", url);
        }
        return webViewLayout;
    }

    /**
     * Refreshes the screen, then onBackPressed hides web_view_layout because it is still visible
     * at that point.
     */
    private void onCloseWebView(View progressBar, View closeButton) {
        onRefreshData();
        onBackPressed();
        HttpRequest.setProgressVisible(progressBar, false);
    }

    /**
     * Finishes the mode stored by onActionModeStarted; a second call does nothing.
     */
    public void dismissActionMode() {
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Draws a dark grey circle of circle_icon_small size with the clinic id in grey at half that
     * size. Subtracting the mean of ascent and descent centres the text, e.g. ascent -20 and
     * descent 5 put the baseline 7.5 px below centre. The last position centres on the icon size
     * instead of the current bounds; alpha and colour filter are ignored.
     */
    public Drawable createClinicIconDrawable(long clinicId, boolean isLastPosition) {
        int iconSize = (int) getResources().getDimension(R.dimen.circle_icon_small);
        Drawable circleDrawable = new Drawable() {
            @Override
            public void draw(@NonNull Canvas canvas) {
                Paint circlePaint = new Paint();
                circlePaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgrey));
                canvas.drawCircle(iconSize / 2f, iconSize / 2f, iconSize / 2f, circlePaint);

                Paint textPaint = new Paint();
                textPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                textPaint.setTextSize(iconSize / 2f);
                textPaint.setTextAlign(Paint.Align.CENTER);

                float textHeight = (textPaint.descent() + textPaint.ascent()) / 2f;
                if (!isLastPosition)
                    canvas.drawText(String.valueOf(clinicId), getBounds().width() / 2f, getBounds().height() / 2f - textHeight, textPaint);
                else
                    canvas.drawText(String.valueOf(clinicId), iconSize / 2f, iconSize / 2f - textHeight, textPaint);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return PixelFormat.OPAQUE;
            }
        };
        // Bounds default to the icon size, so both centring modes match unless a caller resizes
        // the drawable.
        circleDrawable.setBounds(0, 0, iconSize, iconSize);
        return circleDrawable;
    }

    /**
     * Screen height minus the theme's action bar size, e.g. 2000 - 168 = 1832; the full height
     * when the theme defines no action bar size.
     */
    public int getVisibleHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        TypedValue typedValue = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            int actionBarHeight = getResources().getDimensionPixelSize(typedValue.resourceId);
            return screenHeight - actionBarHeight;
        } else {
            return screenHeight;
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Kept so dismissActionMode can finish it later.
        actionMode = mode;
    }
}
