/*
 * Main patient screen: a bottom navigation bar swaps tab fragments, held in a list, into one
 * container. Index 0 is home, 1 records, 2 notifications and 3 account, plus 4 appointments only
 * when isDermTech is true. onCreate loads the patient from SessionState before setupFragments,
 * because the appointment badge needs it. It then selects the tab named by the fragment_extra
 * intent value and starts the wound list task. Sync callbacks refresh the selected tab and recount
 * the badge, and onBackPressed chooses between default back handling, the card form and returning
 * to home.
 */
package com.wellelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;

public class PatientDashboardActivity extends BaseActivity implements AppointmentSyncTask.SyncListener
{
    /**
     * Session patient set in onCreate; while it is null, updateAppointmentBadge does nothing.
     */
    Patient patient;
    /**
     * Tab fragments in a fixed order. selectTab, onSyncComplete and the navigation listener all
     * index this list by position, so the order here must match them.
     */
    ArrayList<Fragment> fragments;

    private void setupFragments()
    {
        fragments = new ArrayList<>();
        fragments.add(HomeFragment.newInstance());
        fragments.add(SpotListFragment.newInstance());
        fragments.add(new NotificationFragment());
        fragments.add(new AccountFragment());

        if(WelleLorApplication.isDermTech())
        {
            fragments.add(AppointmentListFragment2.newInstance());
            // This relies on onCreate having set patient; otherwise it returns early and no badge
            // appears.
            updateAppointmentBadge();
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_menu);
        ColorStateList colorStateList = ThemeHelper.createCheckedColorStateList(this);
        bottomNavigationView.setItemIconTintList(colorStateList);
        bottomNavigationView.setItemTextColor(colorStateList);

        // Clears the padding of each item's large label text view. The navigation view's first
        // child is cast to its menu view, and items without that label are skipped.
        if (bottomNavigationView.getChildCount() > 0) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigationView.getChildAt(0);
            for (int i = 0; i < menuView.getChildCount(); ++i) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
                View labelView = itemView.findViewById(R.id.navigation_bar_item_large_label_view);
                if (labelView instanceof TextView) {
                    TextView textView = (TextView) labelView;
                    textView.setPadding(0, 0, 0, 0);
                }
            }
        }

        // The listener is attached last, so the first tab change it sees comes from selectTab in
        // onCreate.
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);
    }

    private void showStartupAlert()
    {
        if (WelleLorApplication.isDermTech() && getIntent().getBooleanExtra(getString(R.string.intent_show_alert), false)) {
            String msg = getString(R.string.alert_dermtech_login_suspension);
            buildMessageDialog(msg, getString(R.string.alert_title_notice));
        }
    }

    @Override
    protected void onPreResume()
    {
        super.onPreResume();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof QuestionnaireBaseFragment)
        {
            ((QuestionnaireBaseFragment) fragment).onDataRefresh();
        }
    }

    @Override
    public void onSyncFinished(boolean success)
    {
        // The success flag is ignored, so the refresh runs after failed syncs too.
        onSyncComplete();
    }

    protected void onSyncComplete()
    {
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_menu);
        // Only the visible tab is refreshed. The direct casts of entries 0 and 1 rely on
        // setupFragments having put HomeFragment and SpotListFragment there.
        int menuItemId = bottomNavigationView.getSelectedItemId();
        if (menuItemId == R.id.navigation_home)
        {
            ((HomeFragment)fragments.get(0)).bindWelcomeView(this);
        } else if (menuItemId == R.id.navigation_records)
        {
            ((SpotListFragment)fragments.get(1)).reloadOnResume();
        }
        else if (menuItemId == R.id.navigation_notifications) {
            Fragment notificationsFragment = fragments.get(2);
            if (notificationsFragment instanceof NotificationFragment) {
                ((NotificationFragment)notificationsFragment).loadNotifications();
            }
        }

        // The badge is recounted after every sync, whichever tab is selected.
        updateAppointmentBadge();
    }

    public Fragment getFragment(int index) {
        return fragments.get(index);
    }

    protected void handleAppointmentRequest(String appointmentJson, int diagnosisId) {
        if(!WelleLorApplication.isDermTech() || appointmentJson == null) {
            return;
        }

        Appointment appointment = new Appointment();
        appointment.parseJson(this, appointmentJson);

        // A cancelled or no-show appointment reopens scheduling with the appointment re-serialized
        // by toJson; any other status shows the confirmation.
        if(appointment.isCancelledOrNoShow()) {
            Intent scheduleAppointmentIntent = new Intent(this, DermTechAppointmentActivity.class);
            scheduleAppointmentIntent.putExtra("REQUEST_APPOINTMENT_CONFIRM", appointment.toJson());
            startActivity(scheduleAppointmentIntent);
        } else {
            // Selecting tab 4 first lets the navigation listener install the appointment list and
            // its title. The confirmation fragment is then shown in the same container.
            selectTab(4);
            Fragment fragment = AppointmentConfirmedFragment.newInstance(appointmentJson);
            showFragment(fragment, R.id.fragment_container);
        }
    }

    protected void updateAppointmentBadge() {
        if(!WelleLorApplication.isDermTech() || patient == null) {
            return;
        }

        try {
            AppointmentStore store = AppointmentStore.getInstance(this);
            int appointmentCount = store.loadPatientAppointments(patient.getSsid(), true).size();

            BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_menu);
            BottomNavigationItemView tabItem = bottomNavigationView.findViewById(R.id.navigation_appointments);
            // Any earlier badge is removed by its tag first, so repeated calls never stack badges.
            // A count of 3 followed by a count of 0 leaves the tab with no badge.
            View oldBadge = tabItem.findViewWithTag("appointment_badge");
            if(oldBadge != null) {
                tabItem.removeView(oldBadge);
            }

            if(appointmentCount <= 0) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            // The badge is inflated with the tab as parent but not attached, then tagged so the
            // next call can find and remove it.
            View badgeView = inflater.inflate(R.layout.menu_badge, tabItem, false);
            badgeView.setTag("appointment_badge");
            TextView badgeText = badgeView.findViewById(R.id.text_badge);
            badgeText.setText(String.valueOf(appointmentCount));
            tabItem.addView(badgeView);
        } catch (Exception e) {
            // Failures while counting or building the badge are logged instead of being thrown out
            // of the dashboard.
            AppLogger.logException(this, e, getClass(), "Exception: " + e.getMessage(), "", AppLogger.ActionType.none, "", "");
        }
    }

    public void selectTab(int tab) {
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_menu);
        // Tab numbers follow the fragments list order, and numbers outside 0 to 4 change nothing.
        // setSelectedItemId also fires the navigation listener, which swaps the fragment.
        switch (tab) {
            case 0:
                bottomNavigationView.setSelectedItemId(R.id.navigation_home);
                break;
            case 1:
                bottomNavigationView.setSelectedItemId(R.id.navigation_records);
                break;
            case 2:
                bottomNavigationView.setSelectedItemId(R.id.navigation_notifications);
                break;
            case 3:
                bottomNavigationView.setSelectedItemId(R.id.navigation_account);
                break;
            case 4:
                bottomNavigationView.setSelectedItemId(R.id.navigation_appointments);
                break;
        }
    }

    public void setToolbarVisible(boolean visible) {
        if(!WelleLorApplication.isDermTech()) {
            return;
        }

        View pdfView = findViewById(R.id.pdf_layout_view);
        // While a PDF view is showing, the toolbar and fullscreen state are left unchanged.
        if(pdfView != null && pdfView.getVisibility() == View.VISIBLE) {
            return;
        }

        findViewById(R.id.toolbar).setVisibility(visible ? View.VISIBLE : View.GONE);
        // Hiding the toolbar turns fullscreen on, and showing it turns fullscreen off.
        setFullscreen(!visible);
    }

    BottomNavigationView.OnNavigationItemSelectedListener navigationListener =
        new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // When isDermTech is true the home tab leaves toolbar visibility unchanged. Every
                // other tab, and every tab in other builds, forces the toolbar back on.
                if(!WelleLorApplication.isDermTech() || item.getItemId() != R.id.navigation_home) {
                    setToolbarVisible(true);
                }

                Fragment currentFragment = null;
                if (item.getItemId() == R.id.navigation_home)
                {
                    SpotNavigator.trackHomeTabSelected();
                    MarketingEvents.reportNavTop(MarketingEvents.TAB_HOME);
                    currentFragment = fragments.get(0);
                    ((TextView) findViewById(R.id.page_title)).setText("");
                    findViewById(R.id.page_logo).setVisibility(View.VISIBLE);
                }
                else if (item.getItemId() == R.id.navigation_records)
                {
                    SpotNavigator.trackRecordsTabSelected();
                    MarketingEvents.reportNavTop(MarketingEvents.TAB_RECORDS);
                    currentFragment = fragments.get(1);
                    // Tapping records clears the pending sort. onCreate sets it back to true after
                    // selectTab when the screen opens on the records tab.
                    if (currentFragment instanceof SpotListFragment)
                    {
                        ((SpotListFragment) currentFragment).setSortPending(false);
                    }
                    ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_records);
                    findViewById(R.id.page_logo).setVisibility(View.GONE);
                }
                else if (item.getItemId() == R.id.navigation_notifications)
                {
                    SpotNavigator.trackNotificationsTabSelected();
                    MarketingEvents.reportNavTop(MarketingEvents.TAB_NOTIFICATIONS);
                    currentFragment = fragments.get(2);
                    ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_notifications);
                    findViewById(R.id.page_logo).setVisibility(View.GONE);
                    // The notifications tab always opens filtered to diagnosis items.
                    if (currentFragment instanceof NotificationFragment) {
                        ((NotificationFragment) currentFragment).setFilter(NewsItem.ItemType.diagnosis);
                    }
                }
                else if (item.getItemId() == R.id.navigation_account)
                {
                    SpotNavigator.trackAccountTabSelected();
                    MarketingEvents.reportNavTop(MarketingEvents.TAB_ACCOUNT);
                    currentFragment = fragments.get(3);
                    ((TextView) findViewById(R.id.page_title)).setText(R.string.dashboard_account);
                    findViewById(R.id.page_logo).setVisibility(View.GONE);
                } else if (item.getItemId() == R.id.navigation_appointments) {
                    // fragments has a fifth entry only when isDermTech is true, where
                    // setupFragments adds the appointment list.
                    currentFragment = fragments.get(4);
                    ((TextView) findViewById(R.id.page_title)).setText(R.string.title_scheduled_appointments);
                    findViewById(R.id.page_logo).setVisibility(View.GONE);
                }

                // Replaced without adding to the back stack, so back never undoes a tab switch.
                getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,currentFragment)
                    .commit();
                return true;
            }
        };

    @Override
    public void onBackPressed()
    {
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_menu);
        View pdfLayout = findViewById(R.id.pdf_layout_view);
        View webLayout = findViewById(R.id.web_view_layout);

        boolean isHomeSelected = bottomNavigationView.getSelectedItemId() == R.id.navigation_home;
        boolean isPdfVisible = pdfLayout != null && pdfLayout.getVisibility() == View.VISIBLE;
        boolean isWebVisible = webLayout != null && webLayout.getVisibility() == View.VISIBLE;

        // True unless the shown fragment is one of the tab fragments
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean shouldShowBottomNav = true;
        if(currentFragment != null) {
            for (Fragment f : fragments) {
                // Matching is by class, so any instance of a tab fragment's class counts as a tab,
                // even one that is not in the list.
                if (currentFragment.getClass().equals(f.getClass())) {
                    shouldShowBottomNav = false;
                    break;
                }
            }
        }

        Fragment cardFormFragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.payment_method_credit_card));
        // Default back handling runs on home, when a PDF or web view is showing, or when a non-tab
        // fragment fills the container. If home was selected with a PDF showing, the toolbar is
        // hidden again afterwards.
        if (isHomeSelected || isPdfVisible || isWebVisible || shouldShowBottomNav) {
            super.onBackPressed();
            if(isHomeSelected && isPdfVisible) {
                setToolbarVisible(false);
            }
        } else if (cardFormFragment instanceof CreditCardFragment)
        {
            ((CreditCardFragment) cardFormFragment).handleBackPressed();
        } else
        {
            // Otherwise back from any other tab selects home, which also runs the listener.
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_dashboard);

        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_help), MODE_PRIVATE);
        // Help is shown once, until these preferences are cleared. The flag is keyed by this
        // class's local name in the help preferences and set to false right after showing.
        boolean firstLaunch = sharedPreferences.getBoolean(getLocalClassName(),true);
        if(firstLaunch) {
            onHelpShown();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(getLocalClassName(), false);
            edit.apply();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Get patient object
        patient = SessionState.getPatient(this);

        // This must follow SessionState.getPatient, since setupFragments updates the appointment
        // badge from patient.
        setupFragments();

        // Show submitted dialog
        ActivityNavigator.showSubmittedDialog(this);

        // A string intent_show_alert extra shows its text in an untitled dialog. showStartupAlert
        // reads the same key as a boolean when isDermTech is true.
        String message = getIntent().getStringExtra(getString(R.string.intent_show_alert));
        if (message != null)
        {
            buildMessageDialog(message, "");
        }

        // Navigate to fragment if a fragment is specified
        int fragment = getIntent().getIntExtra("fragment_extra", 0);
        // A missing extra means tab 0, home.
        selectTab(fragment);
        // This is set after selectTab because selecting records through the listener resets the
        // sort flag to false.
        if(fragment == 1 && fragments.get(1) instanceof SpotListFragment) {
            ((SpotListFragment)fragments.get(1)).setSortPending(true);
        } else if(fragment == 4) {
            // For tab 4 the appointment extra is also handled. handleAppointmentRequest does
            // nothing when isDermTech is false or no appointment JSON is given.
            handleAppointmentRequest(
                    getIntent().getStringExtra(getString(R.string.appointment)),
                    getIntent().getIntExtra(getString(R.string.diagnosis_id),-1));
        }
        // Starts the wound list load for the session patient through HttpRequest.executeTask,
        // passing the screen's progress bar to the task.
        HttpRequest.executeTask(this, new WoundListTask(this, null, findViewById(R.id.progressBar), new PatientDatabaseHandler(this), patient));
        PushNotificationActivity.showNotification(this, getIntent());
        ReminderNotification.openWoundFromIntent(this, getIntent());
        showStartupAlert();
    }
}
