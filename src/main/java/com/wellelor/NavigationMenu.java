package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

public class NavigationMenu {

    private static Context context; // Global context

    /**
     * Initialize the context.
     *
     * @param contextIn The activity where the context is retrieved.
     */
    public static void setContext(BaseActivity contextIn) {
        // Only the first call stores a context, and later calls are ignored. The application
        // context is kept, not the activity, so this static field does not hold a finished
        // activity.
        if (context == null)
            context = contextIn.getApplicationContext();
    }

    /**
     * Set up a navigation drawer menu onto the activity and initialize global context.
     *
     * @param contextIn The activity where the drawer will be installed.
     * @return The toggle attached to the drawer.
     */
    public static ActionBarDrawerToggle setup(BaseActivity contextIn) {
        // This local shadows the static field. Inside setup, "context" is the activity, while
        // addMenuLogo and setButtonDrawable use the stored application context.
        final BaseActivity context = contextIn;
        setContext(contextIn);
        final DrawerLayout drawerLayout;
        // Set the action title
        context.setTitle("");
        // Initialize the toolbar
        Toolbar toolbar = context.findViewById(R.id.toolbar);
        // Show the toolbar
        if (toolbar != null)
            context.setSupportActionBar(toolbar);
        // Initialize the drawer
        drawerLayout = context.findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Create a toggle
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(context, drawerLayout, R.string.open, android.R.string.cancel) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Forces the toggle's slide offset back to 0 after opening, so the indicator
                    // is drawn in its closed state rather than as an arrow.
                    super.onDrawerSlide(drawerView, 0);
                    //Hide the keyboard
                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // There may be no focused view, and hiding the keyboard needs a window token
                    // from one.
                    if (context.getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), 0);
                    }
                    context.finishActionMode();
                }
            };
            // Attach the toggle to the drawer
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
            if (context.getSupportActionBar() != null) {
                // Allow to navigate up using action bar
                context.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // Set up the menu
            LinearLayout menuLayout = context.findViewById(R.id.menuLayout);
            if (menuLayout != null) {
                menuLayout.setBackgroundColor(Color.WHITE);
                // Focusable and clickable let the menu consume touches, so taps on empty menu
                // space do not reach the content underneath.
                menuLayout.setFocusable(true);
                menuLayout.setClickable(true);
                // Add the menu logo
                if (LoginActivity.getRole() == User.Role.DOCTOR) {
                    int userId = PageChangeClickListener.Current.getUserId(context);
                    ClinicDatabaseHandler db = new ClinicDatabaseHandler(context);
                    List<Clinic> clinicList = db.getClinicList(userId);
                    // Clinic selection
                    if (clinicList.size() > 1) {
                        int padding = (int) context.getResources().getDimension(R.dimen.text_margin);
                        FrameLayout frameLayout = new FrameLayout(context);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                (int) context.getResources().getDimension(R.dimen.drawer_clinic_logo_size),
                                1.0f
                        );
                        params.gravity = Gravity.CENTER_HORIZONTAL;
                        frameLayout.setLayoutParams(params);
                        frameLayout.setPadding(padding, padding, padding, padding);
                        ImageView imageView = new ImageView(context);
                        // The view is added before its layout params are read below. addView gives
                        // it default FrameLayout params, and without them getLayoutParams() would
                        // return null in the placeholder branch.
                        frameLayout.addView(imageView);
                        byte[] logoThumbnail = ClinicSelectionFragment.getCurrentClinic(context, userId).getLogoThumbnail();
                        // Decode the logo
                        int size = (int) context.getResources().getDimension(R.dimen.clinic_loader_image_size);
                        // A null or empty thumbnail shows the placeholder at size by size instead.
                        // A decoded logo is scaled to a size by size square without filtering,
                        // then clipped to a circle.
                        if (logoThumbnail != null && logoThumbnail.length > 0) {
                            Bitmap logo = BitmapFactory.decodeByteArray(logoThumbnail, 0, logoThumbnail.length);
                            logo = Bitmap.createScaledBitmap(logo, size, size, false);
                            // Display clinic logo
                            imageView.setImageBitmap(ImageUtils.createCircularBitmap(logo));
                        } else {
                            // Use the placeholder image
                            Drawable placeholder = context.getDrawable(R.drawable.ic_clinic_thumbnail_placeholder);
                            imageView.getLayoutParams().height = size;
                            imageView.getLayoutParams().width = size;
                            imageView.setImageDrawable(placeholder);

                        }
                        // Selection button
                        ImageView selectionImageView = new ImageView(context);
                        frameLayout.addView(selectionImageView);
                        Drawable logo = context.getResources().getDrawable(R.drawable.clinic_selection_icon);
                        // END | BOTTOM places the selection icon over the lower right corner of
                        // the logo inside the FrameLayout.
                        FrameLayout.LayoutParams paramsLayer = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.END | Gravity.BOTTOM
                        );
                        selectionImageView.setLayoutParams(paramsLayer);
                        selectionImageView.setImageDrawable(logo);
                        // Listener
                        frameLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The user id is read again when clicked, so the request uses
                                // whoever is current at that moment rather than at menu build
                                // time.
                                int userId = PageChangeClickListener.Current.getUserId(context);
                                HttpRequest.connectServer(context,new GetClinicData(context,userId,context));

                            }
                        });
                        menuLayout.addView(frameLayout);
                    } else {
                        // Add a drawable logo
                        addMenuLogo(menuLayout);
                    }
                } else {
                    // Add a drawable logo
                    addMenuLogo(menuLayout);
                }
                // Add a line separator
                View line = new View(context);
                line.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) context.getResources().getDimension(R.dimen.line_size)));
                line.setBackgroundColor(ContextCompat.getColor(context, R.color.header));
                menuLayout.addView(line);
                // Create a list of buttons' text
                List<String> buttons = new ArrayList<>();
                buttons.add(context.getString(R.string.menu_homepage));
                switch (LoginActivity.getRole()) {
                    case PATIENT:
                        buttons.add(context.getString(R.string.menu_molebox));
                        buttons.add(context.getString(R.string.menu_body_map));
                        buttons.add(context.getString(R.string.menu_body_imaging));
                        break;
                    case DOCTOR:
                        buttons.add(context.getString(R.string.menu_patient_list));
                        buttons.add(context.getString(R.string.menu_add_patient));
                        buttons.add(context.getString(R.string.menu_quick_snap));
                        break;
                }
                buttons.add(context.getString(R.string.menu_help));
                buttons.add(context.getString(R.string.menu_profile));
                User.Role role = LoginActivity.getRole();
                for (int i = 0; i < buttons.size(); i++) {
                    Button button = new Button(context);
                    button.setText(buttons.get(i));
                    switch (i) {
                        case 0:
                            // Home page button
                            button.setId(R.id.menu_notification);
                            setButton(context, button, R.drawable.menu_feed, HomePageActivity.class);
                            showNotificationCount(context);
                            break;
                        case 1:
                            // Mole list button
                            if (role == User.Role.PATIENT)
                                setButton(context, button, R.drawable.menu_molebox, WoundListActivity.class);
                            else if (role == User.Role.DOCTOR)
                                setButton(context, button, R.drawable.menu_patientlist, PatientListActivity.class);
                            break;
                        case 2:
                            // Body map button
                            if (role == User.Role.PATIENT)
                                setButton(context, button, R.drawable.menu_bodymap, BodyMapActivity.class);
                            else if (role == User.Role.DOCTOR)
                                setButton(context, button, R.drawable.menu_addpatient, PatientInformationActivity.class);
                            break;
                        case 3:
                            // Full-body imaging map button
                            if (role == User.Role.PATIENT) {
                                User user = PageChangeClickListener.Current.getUser(context);
                                if (user != null && user.getTotal_body()) {
                                    // The stored flag, default false, selects TbpActivity over
                                    // FullBodyImagingMapActivity. The entry appears only for users
                                    // whose getTotal_body() is true.
                                    if (context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE).getBoolean(context.getString(R.string.total_body_2), false)) {
                                        setButton(context, button, R.drawable.full_body, TbpActivity.class);
                                    } else {
                                        setButton(context, button, R.drawable.full_body, FullBodyImagingMapActivity.class);
                                    }
                                } else {
                                    button.setVisibility(View.GONE);
                                    // The hidden entry's button has not been added yet, so the
                                    // last child is the divider after the body map button.
                                    // Removing it lets this GONE button's own divider, added
                                    // below, stand in for it, leaving exactly one line between
                                    // entries 2 and 4.
                                    menuLayout.removeViewAt(menuLayout.getChildCount() - 1);
                                }
                            } else if (role == User.Role.DOCTOR) {
                                // When the package name equals the app_sundoctors string, quick
                                // snap is hidden the same way as the patient case above.
                                if (context.getPackageName().equals(context.getString(R.string.app_sundoctors))) {
                                    button.setVisibility(View.GONE);
                                    menuLayout.removeViewAt(menuLayout.getChildCount() - 1);
                                } else {
                                    setButton(context, button, R.drawable.menu_quick_snap, QuickSnapActivity.class);
                                }
                            }
                            break;
                        case 4:
                            // Help button
                            setButton(context, button, R.drawable.menu_guide, GuideActivity.class);
                            break;
                        case 5:
                            // Profile button
                            if (role == User.Role.PATIENT)
                                setButton(context, button, R.drawable.menu_profile_patient, PatientInformationActivity.class);
                            else if (role == User.Role.DOCTOR)
                                setButton(context, button, R.drawable.menu_profile_doctor, DoctorInformationActivity.class);
                            break;
                    }
                    menuLayout.addView(button);
                    // Add a line separator
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (int) context.getResources().getDimension(R.dimen.line_size)));
                    divider.setBackgroundColor(ContextCompat.getColor(context, R.color.header));
                    menuLayout.addView(divider);
                }
                // Add settings and logout button
                LinearLayout buttonLayout = new LinearLayout(context);
                buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
                // The weight of 16 is the same one setButtonDrawable gives each menu button.
                buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        16.0f));
                // Logout goes through setButtonDrawable, not setButton, so it has no navigation.
                // Its click runs the Facebook, Google and server logout calls in that order.
                final Button button = new Button(context);
                setButtonDrawable(button, R.drawable.menu_logout);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LoginFacebookFragment.logout(context, true);
                        LoginGoogleFragment.logout(context);
                        HttpRequest.logout(context);
                    }
                });
                button.setTextSize(context.getResources().getInteger(R.integer.menu_text_size_small));
                button.setText(context.getString(R.string.menu_logout));
                button.setGravity(Gravity.CENTER);
                buttonLayout.addView(button);
                Button button1 = new Button(context);
                // Settings uses setButton, so on SettingsActivity it closes the drawer instead of
                // reopening itself.
                setButton(context, button1, R.drawable.menu_settings, SettingsActivity.class);
                button1.setTextSize(context.getResources().getInteger(R.integer.menu_text_size_small));
                button1.setText(context.getString(R.string.menu_settings));
                button1.setGravity(Gravity.CENTER);
                buttonLayout.addView(button1);
                menuLayout.addView(buttonLayout);
            }
            // Do not show the arrow
            if (WelleLorApplication.isDermtech()) {
                actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
            }
            return actionBarDrawerToggle;
        }
        // Returns null when the layout has no drawer_layout, so callers must handle a missing
        // toggle.
        return null;
    }

    /**
     * Clean up the menu and reset its content.
     *
     * @param activity The activity that is currently opened.
     * @return The new drawer toggle of the drawer menu.
     */
    public static ActionBarDrawerToggle reset(BaseActivity activity) {
        LinearLayout linearLayout = activity.findViewById(R.id.menuLayout);
        if (linearLayout != null) {
            // Views are cleared first because setup only appends to menuLayout; without this every
            // reset would duplicate the menu. When menuLayout is absent, null is returned even if
            // a drawer exists.
            linearLayout.removeAllViews();
            return setup(activity);
        }
        return null;
    }

    /**
     * Add a generic menu logo to the menu.
     *
     * @param menuLayout Current menu's layout.
     */
    private static void addMenuLogo(LinearLayout menuLayout) {
        int padding = (int) context.getResources().getDimension(R.dimen.text_margin);
        ImageView brownImageView = new ImageView(context);
        brownImageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) context.getResources().getDimension(R.dimen.menu_height_logo),
                1.0f));
        brownImageView.setPadding(padding, padding, padding, padding);
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.app_icon, null);
        brownImageView.setImageDrawable(drawable);
        brownImageView.setClickable(true);
        // Add the button to the drawer
        menuLayout.addView(brownImageView);
    }

    /**
     * Set up a given button with a drawable and a click action.
     *
     * @param context         The context of the application.
     * @param menuItem        The button used in the drawer.
     * @param imageId         The integer of the icon used in the button.
     * @param startActivityId The class of the new activity.
     */
    private static void setButton(BaseActivity context, Button menuItem, int imageId, final Class<?> startActivityId) {
        setButtonDrawable(menuItem, imageId);
        // Retrieve whether the activity is the same as the activity class to be called
        if (!context.getClass().getSimpleName().equals(startActivityId.getSimpleName())) {
            // One Intent is built per button and reused on every click. Extras written in the
            // listeners below overwrite the same keys, and setFlags replaces all earlier flags.
            final Intent intent = new Intent(context, startActivityId);
            // Detect a click event
            if (startActivityId.getSimpleName().equals(BodyMapActivity.class.getSimpleName())) {
                menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("task", BodyMapActivity.SELECT);
                        startActivityAsRoot(context, intent);
                    }
                });
            }
            // Check whether it is the patient information button
            else if (startActivityId.getSimpleName().equals(PatientInformationActivity.class.getSimpleName())) {
                menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The role is read at click time, so the extra reflects the role then, not
                        // when the menu was built.
                        if (LoginActivity.getRole() == User.Role.DOCTOR)
                            intent.putExtra(context.getString(R.string.intent_new_patient), true);
                        else if (LoginActivity.getRole() == User.Role.PATIENT)
                            intent.putExtra(context.getString(R.string.intent_parent_class_patient), true);
                        // Start the new activity
                        startActivityAsRoot(context, intent);
                    }
                });
            } else if (startActivityId.getSimpleName().equals(PatientListActivity.class.getSimpleName())) {
                menuItem.setOnClickListener(view -> {
                    // CLEAR_TOP returns to an existing patient list instance in the task instead
                    // of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityAsRoot(context, intent);
                });
            } else {
                menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start the new activity
                        startActivityAsRoot(context, intent);
                    }
                });
            }
        } else {
            // Close the drawer
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the password view is showing, the activity is finished and relaunched
                    // with its own intent, which rebuilds the page instead of just closing the
                    // drawer.
                    if (context instanceof UserInformationActivity) {
                        if (context.findViewById(R.id.passwordView).getVisibility() == View.VISIBLE) {
                            context.finish();
                            context.startActivity(context.getIntent());
                        } else {
                            // While editing a patient, the profile or add patient entry opens a
                            // fresh new-patient form instead of closing the drawer.
                            if (context instanceof PatientInformationActivity && ((UserInformationActivity) context).task == UserInformationActivity.Task.updatePatient) {
                                Intent intent = new Intent(context, startActivityId);
                                intent.putExtra(context.getString(R.string.intent_new_patient), true);
                                // Start the new profile activity
                                startActivityAsRoot(context, intent);
                            } else if (context.findViewById(R.id.drawer_layout) instanceof DrawerLayout) {
                                ((DrawerLayout) context.findViewById(R.id.drawer_layout)).closeDrawers();
                            }
                        }
                    } else {
                        if (context instanceof PatientInformationActivity && ((UserInformationActivity) context).task == UserInformationActivity.Task.updatePatient) {
                            Intent intent = new Intent(context, startActivityId);
                            intent.putExtra(context.getString(R.string.intent_new_patient), true);
                            // Start the new profile activity
                            startActivityAsRoot(context, intent);
                        } else if (context.findViewById(R.id.drawer_layout) instanceof DrawerLayout) {
                            ((DrawerLayout) context.findViewById(R.id.drawer_layout)).closeDrawers();
                        }

                    }

                }
            });
        }
    }

    /**
     * Set the drawable of the button.
     *
     * @param menuItem Button where the drawable must be installed.
     * @param imageId  ID of the image.
     */
    private static void setButtonDrawable(final Button menuItem, int imageId) {
        menuItem.setClickable(true);
        menuItem.setCompoundDrawablePadding((int) context.getResources().getDimension(R.dimen.padding_menu_drawable));
        menuItem.setBackgroundColor(Color.TRANSPARENT);
        menuItem.setTextSize(context.getResources().getInteger(R.integer.menu_text_size));
        menuItem.setTextColor(ContextCompat.getColor(context, R.color.darkteal));
        menuItem.setGravity(Gravity.CENTER_VERTICAL);
        menuItem.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                16.0f));
        // Set a color filter on the button
        menuItem.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    menuItem.setBackgroundColor(ContextCompat.getColor(context, R.color.header));
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_UP)
                    menuItem.setBackgroundColor(Color.TRANSPARENT);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                    view.performClick();
                return true;
            }
        });
        // Set the drawable for the logout and settings button
        if (imageId == R.drawable.menu_logout || imageId == R.drawable.menu_settings) {
            // Set the drawable to the button according to the image ID
            menuItem.setCompoundDrawablesWithIntrinsicBounds(0, imageId, 0, 0);
            // Set the color filter to the drawable
            menuItem.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(context, R.color.darkteal), PorterDuff.Mode.SRC_ATOP);
        } else {
            // Left padding is set only for entries with a side icon.
            menuItem.setPadding((int) context.getResources().getDimension(R.dimen.padding_menu_item), 0, 0, 0);
            // Set the drawable to the button according to the image ID
            menuItem.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
            // Set the color filter to the drawable
            menuItem.getCompoundDrawables()[0].setColorFilter(ContextCompat.getColor(context, R.color.darkteal), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Start a new activity marked as a root activity.
     *
     * @param activity      The activity where the new activity is called.
     * @param newActivityId The activity to be called.
     */
    public static void startActivityAsRoot(final BaseActivity activity, final Intent newActivityId) {
        // Called before every menu navigation, and marks each launched intent with the root
        // activity extra.
        QuickSnapProfileView.stopShowing();
        newActivityId.putExtra(activity.getString(R.string.intent_root_activity), true);
        activity.startActivity(newActivityId);
    }

    /**
     * Set the drawable of the item menu to a color.
     *
     * @param menu   Current menu where the item is instantiated.
     * @param itemId The item ID to set the icon color.
     */
    public static void tint(Menu menu, int itemId) {
        // Set the corresponding icon and color change according to the menu item
        Drawable drawable = menu.findItem(itemId).getIcon();
        // mutate() gives this icon its own state, so the filter does not recolor other users of
        // the same drawable. SRC_IN keeps the icon's alpha and replaces its color.
        drawable = drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, R.color.iconColor), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set the drawable of the item menu to a color.
     *
     * @param menu   Current menu where the item is instantiated.
     * @param itemId The item ID to set the icon color.
     * @param color  The color of the icon.
     */
    public static void tint(Menu menu, int itemId, int color) {
        // Set the corresponding icon and color change according to the menu item
        Drawable drawable = menu.findItem(itemId).getIcon();
        // color is a color resource id, resolved here, not an ARGB value.
        drawable = drawable.mutate();
        drawable.setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Navigate up the newly visited page.
     *
     * @param activity The activity where the layout is instantiated.
     */
    public static void navigateUp(BaseActivity activity) {
        // getParentActivityIntent returns null when no parent is declared, and then nothing
        // happens.
        final Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent != null) {
            // When the parent belongs to another task, a new back stack is built from the declared
            // parents instead of navigating up within the current one.
            if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
                TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities();
            } else NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    public static void showNotificationCount(BaseActivity activity) {
    }
}
