package com.wellelor;

import android.os.Bundle;
import android.view.MenuItem;

import com.drmolescope.R;

/**
 * Home screen that the drawer's Home item opens in the builds without the patient dashboard. It
 * shows the notification feed (NotificationFragment) under the toolbar, with the side drawer.
 */
public class HomePageActivity extends BaseActivity {

    private NotificationFragment notificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        drawerToggle = MenuHandler.setupDrawer(this);

        notificationFragment = new NotificationFragment();
        showFragment(notificationFragment, R.id.fragment_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onHelpShown() {
        notificationFragment.showHelp();
    }

    /**
     * A finished sync may have brought new diagnoses, so the feed is read again.
     */
    @Override
    protected void onSyncComplete() {
        notificationFragment.loadNotifications();
    }
}
