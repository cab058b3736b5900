/*
 * Builds the navigation drawer for BaseActivity screens at run time and wires each entry to start
 * an activity. setupDrawer installs the toolbar and an ActionBarDrawerToggle, then
 * addLeftDrawerView fills menuLayout in this order: a clinic or app logo, a line, role-dependent
 * buttons each followed by a divider, and a bottom row with logout and settings. rebuildDrawer
 * empties menuLayout first so the same fill can run again. setupMenuButton styles each button
 * through styleMenuButton and picks its click action by comparing the target class with the
 * current activity. The static appContext must be set through initAppContext, which setupDrawer
 * calls, before styleMenuButton, addLogoView or the tint methods run.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class MenuHandler {
    /**
     * Written only by initAppContext and never cleared; the tint methods dereference it, so they
     * need a prior setupDrawer or initAppContext call.
     */
    private static Context appContext = null; /* Resources from the Application Context are available at any time */

    /**
     * The default header used for patients, for other roles and for doctors with no clinics; it
     * uses the app logo at menu_height_logo height.
     */
    private static void addLogoView(LinearLayout menuLayout) {
        int padding = (int) appContext.getResources().getDimension(R.dimen.text_margin);

        ImageView logoView = new ImageView(appContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) appContext.getResources().getDimension(R.dimen.menu_height_logo),
                1);

        logoView.setLayoutParams(params);
        logoView.setPadding(padding, padding, padding, padding);
        logoView.setImageDrawable(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.imgadr_logo, null));
        logoView.setClickable(true);

        menuLayout.addView(logoView);
    }

    /**
     * For a doctor, the shared intent is ignored and a fresh one is built so the screen opens for
     * a new patient. For a patient, the parent-class flag is added to the shared intent. Any other
     * role starts the intent unchanged.
     */
    private static void onPatientInfoClick(Intent intent, BaseActivity activity, View view) {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            // If the button is for PatientInformationActivity, then create a new patient
            intent = new Intent(activity, PatientInformationActivity.resolveActivityClass(activity));
            intent.putExtra(activity.getString(R.string.intent_new_patient), true); // patient information activity should treat this as new patient
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            intent.putExtra(activity.getString(R.string.intent_parent_class_patient), true);
        }
        startRootActivity(activity, intent);
    }

    private static void onRootActivityClick(Intent intent, BaseActivity activity, View view) {
        // CLEAR_TOP makes Android finish the activities above an existing patient list in the
        // task, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startRootActivity(activity, intent);
    }

    private static void onClinicSelectClick(BaseActivity activity, View view) {
        // The task is only constructed here, with the current user id and with the activity passed
        // for two of its parameters; nothing keeps a reference to it.
        new ClinicSyncTask(activity, SessionState.getUserId(activity), activity);
    }

    public static void navigateUp(BaseActivity activity) {
        // Get the parent activity of the current activity
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        // An activity with no declared parent gets a null intent, and nothing happens.
        if (upIntent != null) {
            // NavUtils reports true when the activity runs outside its own task; the parent chain
            // is then rebuilt as a synthetic back stack instead of navigating within the current
            // task.
            if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
                // Use the artificial navigation backstack
                TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
            }
            else {
                // Use the physical backstack
                NavUtils.navigateUpTo(activity, upIntent);
            }
        }
    }

    /**
     * Removing the old views first keeps addLeftDrawerView from appending a second copy of the
     * whole menu. Returns null when the layout has no menuLayout, even if it has a drawer.
     */
    public static ActionBarDrawerToggle rebuildDrawer(final BaseActivity activity) {
        final LinearLayout menuLayout = ((LinearLayout) activity.findViewById(R.id.menuLayout));
        if(menuLayout != null) {
            menuLayout.removeAllViews();
            return setupDrawer(activity);
        }
        return null;
    }

    /**
     * Activities are matched by simple class name, so two classes with the same simple name in
     * different packages count as the same screen. One intent is created per button and reused on
     * every click, so extras put on it by one click stay there for the next.
     */
    private static void setupMenuButton(final BaseActivity activity, final Button button, final int imageResource, final Class<?> learnClass) {
        styleMenuButton(button, imageResource);

        // A button for another activity opens that activity
        if (!activity.getClass().getSimpleName().equals(learnClass.getSimpleName())) {
            final Intent intent = new Intent(activity, learnClass);

            if (learnClass.getSimpleName().equals(BodyMapActivity.class.getSimpleName())) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The default task is read when the button is clicked, not when the menu
                        // is built.
                        int task = BodyMapActivity.defaultTask;
                        intent.putExtra("task", task);
                        startRootActivity(activity, intent);
                    }
                });
            }
            else if (learnClass.getSimpleName().equals(PatientInformationActivity.resolveActivityClass(activity).getSimpleName())) {
                button.setOnClickListener(view -> onPatientInfoClick(intent, activity, view));
            }
            else if (learnClass.getSimpleName().equals(PatientListActivity.class.getSimpleName())) {
                button.setOnClickListener(view -> onRootActivityClick(intent, activity, view));
            }
            else {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startRootActivity(activity, intent);
                    }
                });
            }
        } else {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reselecting the user information screen while its password view is visible
                    // restarts the screen with its original intent; this branch assumes the layout
                    // contains passwordView.
                    if(activity instanceof UserInformationActivity && activity.findViewById(R.id.passwordView).getVisibility
                            () == View.VISIBLE) {
                        activity.finish();
                        activity.startActivity(activity.getIntent());
                    }else if (activity instanceof PatientInformationActivity && ((PatientInformationActivity) activity).formMode == UserInformationActivity.FormMode.updatePatient) {
                        // Same parent class, new patient
                        Intent newIntent = new Intent(activity, learnClass);
                        newIntent.putExtra(activity.getString(R.string.intent_new_patient), true); // patient information activity should treat this as new patient
                        startRootActivity(activity, newIntent);
                    }
                    else {
                        // The instanceof check also covers a layout without drawer_layout, since a
                        // null view fails it; in every other reselect case only the drawer closes.
                        if (activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout) {
                            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
                        }
                    }
                }
            });
        }
    }

    /**
     * The touch listener returns true for every event, so it takes over from the button's own
     * touch handling. It paints the pressed highlight itself and calls performClick on ACTION_UP.
     * A down event sets the header colour; up clears it and then clicks; cancel clears it with no
     * click.
     */
    @SuppressLint("ClickableViewAccessibility")
    private static void styleMenuButton(final Button button, int imageResource) {
        button.setClickable(true);
        button.setCompoundDrawablePadding((int) appContext.getResources().getDimension(R.dimen.padding_menu_drawable));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextSize(appContext.getResources().getInteger(R.integer.menu_text_size));
        button.setTextColor(ContextCompat.getColor(appContext, R.color.darkteal));
        button.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 16);
        button.setLayoutParams(layoutParams);
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setBackgroundColor(ContextCompat.getColor(appContext, R.color.header));
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    button.setBackgroundColor(Color.TRANSPARENT);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    view.performClick();
                }
                return true;
            }
        });

        // Logout and settings get their icon on top, all other items get it on the left.
        // getCompoundDrawables lists left, top, right, bottom, so the index used for tinting must
        // match that slot: 1 here, 0 below.
        if(imageResource == R.drawable.ic_logout_light || imageResource == R.drawable.ic_settings_sm) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, imageResource, 0, 0);
            // set icon color to darkteal
            button.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(appContext, R.color.darkteal), PorterDuff.Mode.SRC_ATOP);
        }
        else {
            // mutate gives this button its own drawable state, so the colour filter does not reach
            // other views that use the same icon resource.
            button.setPadding((int) appContext.getResources().getDimension(R.dimen.padding_menu_item), 0, 0, 0);
            button.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
            // set icon color to darkteal
            button.getCompoundDrawables()[0].mutate().setColorFilter(ContextCompat.getColor(appContext, R.color.darkteal),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /* Initializes appContext in MenuHandler as static */
    public static void initAppContext(BaseActivity activity) {
        // Only the first call stores a context; the application context is shared by every
        // activity in the process, so later callers can reuse it.
        if(appContext == null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * Returns null when the layout has no drawer_layout; a missing toolbar only skips the action
     * bar replacement.
     */
    public static ActionBarDrawerToggle setupDrawer(final BaseActivity activity) {
        initAppContext(activity);

        activity.setTitle("");

        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }

        // BaseActivity drawer, which contains the menu
        DrawerLayout drawerLayout = ((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        if (drawerLayout != null) {
            // ActionBarDrawerToggle ties together the proper interactions between the sliding drawer and the action bar app icon
            final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.open, android.R.string.cancel) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Setting the slide offset to 0 after opening keeps the toggle drawn in its
                    // closed-state shape instead of the open-state arrow.
                    super.onDrawerSlide(drawerView, 0);
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // hide keyboard only when another view has keyboard focus
                    if(activity.getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                    }
                    // Any action mode running on the screen is ended when the drawer opens.
                    activity.dismissActionMode();
                }
            };
            // Watch for the drawer interactions
            drawerLayout.addDrawerListener(drawerToggle);

            // Responsible for drawing the "hamburger" icon.
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // The menu is filled before the toggle is returned, so callers get a drawer whose
            // items are in place.
            addLeftDrawerView(activity);

            // For these apps the toggle keeps listening to the drawer but shows no drawer
            // indicator in the toolbar.
            if(WelleLorApplication.isDermTechOrSkinApp()) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
            return drawerToggle;
        }
        return null;
    }

    /**
     * Child order matters: the hidden-item cases below remove the last child, which at that point
     * must be the divider of the previous button.
     */
    private static void addLeftDrawerView(BaseActivity activity) {
        LinearLayout menuLayout = (LinearLayout) activity.findViewById(R.id.menuLayout);
        if(menuLayout != null) { /* Set modal view */
            menuLayout.setBackgroundColor(Color.WHITE);
            menuLayout.setFocusable(true);
            menuLayout.setClickable(true);

            // A doctor with one or more clinics gets a clinic header; a doctor with none, and
            // every other role, gets the app logo.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                ClinicDao clinicDao = new ClinicDao(activity);
                final int userId = SessionState.getUserId(activity);
                ArrayList<PrescriptionSettings> clinicsForUser = clinicDao.getClinicsForUser(userId);
                if(clinicsForUser.size() >= 1) {
                    int padding = (int) activity.getResources().getDimension(R.dimen.text_margin);

                    FrameLayout frameLayout = new FrameLayout(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            (int) activity.getResources().getDimension(R.dimen.drawer_clinic_logo_size),
                            1);
                    params.gravity = Gravity.CENTER_HORIZONTAL;

                    frameLayout.setLayoutParams(params);
                    frameLayout.setPadding(padding, padding, padding, padding);
                    ImageView logoView = new ImageView(activity);
                    frameLayout.addView(logoView);

                    PrescriptionSettings clinicProfile = ClinicSelectionDialog.getClinicById(activity,
                            userId);
                    Bitmap bitmap;
                    // The logo view was added to the FrameLayout before this point, which gives it
                    // default layout params, so getLayoutParams() below is non-null in the
                    // fallback branch.
                    if ((bitmap = clinicProfile.decodePhoto(activity, true)) != null) {
                        logoView.setImageBitmap(bitmap);
                    }
                    else {
                        // getDimension returns pixels, and the same value is used for both width
                        // and height of the fallback logo.
                        int photoWidthDp = (int) activity.getResources().getDimension(R.dimen.clinic_loader_image_size);
                        Drawable photoDrawable = activity.getDrawable(R.drawable.imgadr_logo);
                        logoView.getLayoutParams().height = photoWidthDp;
                        logoView.getLayoutParams().width = photoWidthDp;
                        logoView.setImageDrawable(photoDrawable);
                        // set padding
                        logoView.setPadding(padding, padding, padding, padding);
                    }

                    // clinic selection button //
                    ImageView clinicSelectionButton = new ImageView(activity);
                    frameLayout.addView(clinicSelectionButton);
                    Drawable clinicSelectDrawable = activity.getResources().getDrawable(R.drawable.clinic_selection_icon);
                    FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout
                            .LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.BOTTOM);

                    clinicSelectionButton.setLayoutParams(newParams);
                    // The selection icon and the click listener appear only with more than one
                    // clinic. With one clinic only the logo shows; with three, the icon sits at
                    // the bottom end and a tap starts a clinic sync.
                    if(clinicsForUser.size() > 1) {
                        clinicSelectionButton.setImageDrawable(clinicSelectDrawable);
                        frameLayout.setOnClickListener(view -> onClinicSelectClick(activity, view));
                    }
                    menuLayout.addView(frameLayout);
                }
                else {
                    addLogoView(menuLayout);
                }
            }
            else {
                addLogoView(menuLayout);
            }

            View line = new View(activity);
            line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) activity.getResources().getDimension(R.dimen.line_size)));
            line.setBackgroundColor(ContextCompat.getColor(activity, R.color.header));

            menuLayout.addView(line);

            // The switch below works on list position, so the order of the adds must match the
            // case order; for PATIENT and DOCTOR the list has six entries, indices 0 to 5.
            final List<String> titleList = new ArrayList<>();
            titleList.add(activity.getString(R.string.menu_homepage));

            // depending on role, add menu items. Doctor and patient have different menu options
            UserProfile.UserRole role = LoginActivity.getUserRole();
            switch (role) {
                case PATIENT:
                    titleList.add(activity.getString(R.string.menu_molebox));
                    titleList.add(activity.getString(R.string.menu_body_map));
                    titleList.add(activity.getString(R.string.menu_body_imaging));
                    break;
                case DOCTOR:
                    titleList.add(activity.getString(R.string.menu_patient_list));
                    titleList.add(activity.getString(R.string.menu_add_patient));
                    titleList.add(activity.getString(R.string.menu_quick_snap));
                    break;
                default:
                    break;
            }

            titleList.add(activity.getString(R.string.menu_help));
            titleList.add(activity.getString(R.string.menu_profile));

            // add the menu items
            for (int i = 0; i < titleList.size(); i++) {
                final Button button = new Button(activity);
                button.setText(titleList.get(i));
                switch (i) {
                    case 0:
                        button.setId(R.id.menu_notification);
                        // Home page button
                        setupMenuButton(activity, button, R.drawable.ic_menu_home, HomePageActivity.class);
                        // onHomeItemAdded has an empty body here.
                        onHomeItemAdded(activity);
                        break;
                    case 1:
                        // Picture button
                        if (role == UserProfile.UserRole.PATIENT) // Show picture button only for patients
                        {
                            setupMenuButton(activity, button, R.drawable.ic_picture_sm, WoundListActivity.class);
                        } else if (role == UserProfile.UserRole.DOCTOR) {
                            setupMenuButton(activity, button, R.drawable.ic_patientlist_sm, PatientListActivity.class);
                        }
                        break;
                    case 2:
                        if (role == UserProfile.UserRole.PATIENT) {
                            setupMenuButton(activity, button, R.drawable.ic_bodymap_sm, BodyMapActivity.class);
                        } else if (role == UserProfile.UserRole.DOCTOR) {
                            setupMenuButton(activity, button, R.drawable.ic_patient_info, PatientInformationActivity.resolveActivityClass(activity));
                        }
                        break;
                    case 3:
                        // Full body imaging button
                        if (role == UserProfile.UserRole.PATIENT) {
                            // Show full body imaging button only for total body patients
                            UserProfile user = SessionState.getUser(activity);
                            // A patient without the total-body flag gets a hidden button. The last
                            // child at that point is the divider after the body map button, so
                            // removing it leaves one line, the hidden button's own divider,
                            // between body map and help. With the flag, the total_body_2
                            // preference, false by default, picks TbpActivity or
                            // FullBodyImagingMapActivity.
                            if (user != null && user.isTotalBody()) {
                                // If the shared preference value for 'Total Body 2' option is true
                                SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
                                boolean totalBody2Visibility = sharedPreferences.getBoolean(activity.getString(R.string.total_body_2), false);
                                if (totalBody2Visibility)
                                    // Start Total Body 2 activity
                                    setupMenuButton(activity, button, R.drawable.ic_fullbody_sm, TbpActivity.class);
                                else // Start Full Body Imaging Activity
                                    setupMenuButton(activity, button, R.drawable.ic_fullbody_sm, FullBodyImagingMapActivity.class);
                            } else {
                                // Hide full body imaging button for non total body users
                                button.setVisibility(View.GONE);
                                // Remove the preceding divider line
                                menuLayout.removeViewAt(menuLayout.getChildCount() - 1);
                            }
                        } else if (role == UserProfile.UserRole.DOCTOR) {
                            // The app is identified by comparing its package name with the
                            // app_sundoctors string; the hidden button's line is removed as in the
                            // patient case.
                            if (activity.getPackageName().equals(activity.getString(R.string.app_sundoctors))) {
                                // Hide the quick snap menu option in this app
                                button.setVisibility(View.GONE);
                                // Remove the preceding divider line
                                menuLayout.removeViewAt(menuLayout.getChildCount() - 1);
                            }else {
                                setupMenuButton(activity, button, R.drawable.ic_take_photo, QuickSnapActivity.class);
                            }
                        }
                        break;
                    case 4:
                        // Guide button
                        setupMenuButton(activity, button, R.drawable.ic_guide_sm, GuideActivity.class);
                        break;
                    case 5:
                        // Profile
                        if (role == UserProfile.UserRole.PATIENT) {
                            setupMenuButton(activity, button, R.drawable.ic_doctor_outline_sm, PatientInformationActivity.class);
                        } else if (role == UserProfile.UserRole.DOCTOR) {
                            setupMenuButton(activity, button, R.drawable.ic_my_doctor_sm, DoctorInformationActivity.class);
                        }
                        break;
                }
                // Every button is added, including hidden ones, and each is followed by its own
                // divider.
                menuLayout.addView(button);
                View divider = new View(activity);
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) activity.getResources().getDimension(R.dimen.line_size)));
                divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.header));
                menuLayout.addView(divider);
            }

            // logout button
            final LinearLayout logoutLayout = new LinearLayout(activity);
            logoutLayout.setGravity(Gravity.CENTER_VERTICAL);
            logoutLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 16));
            final Button button = new Button(activity);
            // Logout uses styleMenuButton directly rather than setupMenuButton, because it starts
            // no activity: it runs a full Facebook logout, a Google sign-out and then the server
            // logout, in that order.
            styleMenuButton(button, R.drawable.ic_logout_light);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FacebookLoginFragment.logoutFacebook(activity, true);
                    GoogleLoginFragment.signOutGoogle(activity);
                    HttpRequest.logout(activity);
                }
            });
            // Set after styleMenuButton so this smaller size replaces the size styleMenuButton
            // applied.
            button.setTextSize(activity.getResources().getInteger(R.integer.menu_text_size_small));
            button.setText(activity.getString(R.string.menu_logout));
            button.setGravity(Gravity.CENTER);
            logoutLayout.addView(button);

            // Settings button
            final Button settingButton = new Button(activity);
            // Goes through setupMenuButton, so on SettingsActivity itself this button acts as a
            // reselect and just closes the drawer.
            setupMenuButton(activity, settingButton, R.drawable.ic_settings_sm, SettingsActivity.class);
            settingButton.setTextSize(activity.getResources().getInteger(R.integer.menu_text_size_small));
            settingButton.setText(activity.getString(R.string.menu_settings));
            settingButton.setGravity(Gravity.CENTER);
            logoutLayout.addView(settingButton);

            menuLayout.addView(logoutLayout);
        }
    }

    public static void onHomeItemAdded(BaseActivity activity) {
    }

    // Start activity with specified intent as the root activity of app
    public static void startRootActivity(BaseActivity activity, Intent intent) {
        // Every navigation from the drawer resets QuickSnapOverlay first; the root flag is put on
        // the caller's intent itself, so an intent that is reused keeps it.
        QuickSnapOverlay.reset();
        intent.putExtra(activity.getString(R.string.intent_root_activity), true);
        activity.startActivity(intent);
    }

    /* this set of methods will tint a menu item */
    public static void tintMenuItem(final Menu menu, int menuItemId) {
        // A colour that ThemeHelper counts as an app colour is swapped for the theme's app colour.
        // mutate keeps the filter on this item's icon only. The item must exist and have an icon.
        int iconColor = ContextCompat.getColor(appContext, R.color.iconColor);
        iconColor = ThemeHelper.isAppColor(appContext, iconColor) ? ThemeHelper.getAppColor(appContext) : iconColor;
        menu.findItem(menuItemId).getIcon().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    public static void tintMenuItemWithColor(final Menu menu, int menuItemId, int menuItemColorId) {
        // Same swap as tintMenuItem, but starting from the colour resource given by the caller.
        int iconColor = ContextCompat.getColor(appContext, menuItemColorId);
        iconColor = ThemeHelper.isAppColor(appContext, iconColor) ? ThemeHelper.getAppColor(appContext) : iconColor;
        menu.findItem(menuItemId).getIcon().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    public static void tintMenuItemForToolbar(final Menu menu, int menuItemId, BaseActivity activity) {
        // A custom toolbar selects app_color, otherwise iconColor, and the result can still be
        // swapped for the theme's app colour inside tintMenuItemWithColor.
        tintMenuItemWithColor(menu, menuItemId, ThemeHelper.isCustomToolbar((Toolbar) activity.findViewById(R.id.toolbar)) ?
                R.color.app_color : R.color.iconColor);
    }
}
