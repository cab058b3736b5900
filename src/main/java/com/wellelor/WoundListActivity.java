/*
 * Shows the current patient's spots in a SpotListFragment and handles the bottom toolbar: delete
 * mode, body map, add spot, total body imaging and starting a consultation. onCreate calls
 * loadWounds, which opens the PatientDatabaseHandler, loads the session patient (finishing if
 * there is none), counts the spots and attaches the list fragment; onDestroy closes the
 * repository. onSyncComplete, also run from onRestart, reloads the patient from the repository and
 * refreshes the list. The smart snap tutorial flows from a popup to an optional video. Whether it
 * is shown, and a snooze time, are kept in default shared preferences.
 */
package com.wellelor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.util.Calendar;

public class WoundListActivity extends BaseActivity {

    protected Patient patient;
    private PatientDatabaseHandler repository;
    private View deleteButton;
    private View deleteDoneButton;
    private View bodyMapButton;
    private View addSpotButton;
    private SpotListFragment listFragment;
    /**
     * -1 means spots have not been counted yet, and openBodyMap ignores taps until a count exists.
     */
    private int spotCount = -1;

    @Override
    protected void onHelpShown() {
        // The add-spot prompt shows for every role; the body map prompt only for patients.
        GuideActivity.showPromptForResource(WoundListActivity.this, addSpotButton, R.string.help_add_mole, R.id.toolbar_bottom, GuideActivity.GuideDirection.center);
        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            GuideActivity.showPromptForResource(WoundListActivity.this, bodyMapButton, R.string.help_body_map, R.id.toolbar_bottom, GuideActivity.GuideDirection.left);
        }
        // The list prompt is centred horizontally and placed two item heights below the first list
        // item, offset by the refresh layout's top. An item at y 40 with height 100 under a layout
        // at y 200 gives y = 200 + 40 + 200 = 440.
        if (spotCount > 0) {
            View item = findViewById(R.id.list_item);
            View pullToRefresh = findViewById(R.id.swipeRefreshLayout);
            float top = pullToRefresh != null ? pullToRefresh.getY() : 0;
            float y = item.getHeight() * 2 + item.getY() + top;
            GuideActivity.showPrompt(WoundListActivity.this, getString(R.string.help_molebox), getResources().getDisplayMetrics().widthPixels / 2F, y, GuideActivity.GuideDirection.center);
        }
    }

    /**
     * These protected hooks (button id, consultation click, welcome dialog, list fragment) let a
     * subclass replace each piece without changing onCreate.
     */
    protected int getStartConsultationButtonId() {
        return R.id.button_start_consultation;
    }

    protected void onConsultationClicked(View view) {
        ActivityNavigator.openSubmissionCheck(WoundListActivity.this);
    }

    protected void showWelcome() {
        ActivityNavigator.showSubmittedDialog(this);
    }

    @Override
    protected void onSyncComplete() {
        Patient storedPatient = repository.findExistingPatient(patient);
        // Four cases are handled. Finish if no patient is known either way, or if the stored one
        // is deleted. A stored patient found replaces the current one and reloads the list. A
        // current patient missing from storage is kept unchanged.
        if (storedPatient == null && patient == null || storedPatient != null && storedPatient.isDeleted()) {
            finish();
        } else if (storedPatient != null) {
            patient = storedPatient;
            SessionState.setPatient(this, storedPatient);
            listFragment.reloadOnResume();
        }
        // The count is refreshed after every sync so openBodyMap and the help prompt see the
        // current number of spots.
        spotCount = MoleRepository.getInstance(this).getMolesByBodySite(patient).size();
    }

    protected SpotListFragment createListFragment() {
        return SpotListFragment.newInstance();
    }

    public PatientDatabaseHandler getRepository() {
        return repository;
    }

    /***
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK starts a new condition; any other result is
        // ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            ActivityNavigator.startNewCondition(this);
        }
    }

    @Override
    public void onBackPressed() {
        final VideoView smartSnapVideoView = findViewById(R.id.smart_snap_video_view);
        // While the tutorial video overlay is up, back closes it and restores the content instead
        // of leaving. The shake sensor is restarted because showSmartSnapVideo released it.
        if (((ViewGroup) findViewById(R.id.smart_snap_video_layout)).getVisibility() == View.VISIBLE) {
            smartSnapVideoView.suspend();
            findViewById(R.id.smart_snap_video_layout).setVisibility(View.GONE);
            findViewById(R.id.wound_activity_content_view).setVisibility(View.VISIBLE);
            startShakeSensor();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound_list);

        // loadWounds must come first: it creates the repository, patient and list fragment that
        // the listeners and onSyncComplete rely on.
        loadWounds();

        deleteButton = findViewById(R.id.menu_delete);
        deleteDoneButton = findViewById(R.id.menu_delete_done);
        bodyMapButton = findViewById(R.id.menu_bodymap);
        addSpotButton = findViewById(R.id.menu_add_spot);
        View totalBodyButton = findViewById(R.id.menu_total_body);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        deleteDoneButton.setOnClickListener(this::onDeleteDoneClicked);
        bodyMapButton.setOnClickListener(this::onBodyMapClicked);
        addSpotButton.setOnClickListener(this::onAddSpotClicked);
        totalBodyButton.setOnClickListener(this::onTotalBodyClicked);

        UserProfile clientProfile = SessionState.getUser(WoundListActivity.this);

        // The total body button appears only when the signed-in profile has total body enabled.
        setViewVisible(totalBodyButton, clientProfile != null && clientProfile.isTotalBody());

        View startNewConditionButton = findViewById(getStartConsultationButtonId());
        // The consultation button is only made visible when available, but its click listener is
        // attached either way.
        if (ActivityNavigator.isAvailable()) {
            startNewConditionButton.setVisibility(View.VISIBLE);
        }
        startNewConditionButton.setOnClickListener(this::onConsultationClicked);

        showWelcome();
        PushNotificationActivity.showNotification(this, getIntent());
        ReminderNotification.openWoundFromIntent(this, getIntent());
    }

    private void openBodyImaging() {
        Intent intent;
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        // A stored flag chooses between the two body imaging screens, and CLEAR_TOP reuses an
        // existing instance of that screen in the task.
        if (sharedPreferences.getBoolean(getString(R.string.total_body_2), false)) {
            intent = new Intent(WoundListActivity.this, TbpActivity.class);
        } else {
            intent = new Intent(WoundListActivity.this, FullBodyImagingMapActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onTotalBodyClicked(View view) {
        openBodyImaging();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Exactly one of the two buttons shows, driven by the shared ListItemAdapter.editMode flag.
        setViewVisible(deleteDoneButton, ListItemAdapter.editMode);
        setViewVisible(deleteButton, !ListItemAdapter.editMode);

        // The delete buttons are views outside the menu, so only their visibility changes here and
        // the menu itself is left to the superclass.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The repository is created in loadWounds even when that returns early, so it is always
        // there to close.
        repository.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is passed to the drawer toggle; this activity handles none itself.
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (listFragment != null) {
            // The list fragment is told its refresh is done before the sync reload runs.
            listFragment.onRefreshDone();
        }
        onSyncComplete();
    }

    @SuppressLint("ResourceAsColor")
    private void loadWounds() {

        // The drawer is set up before the patient check, so it is in place even when the activity
        // finishes for lack of a patient.
        drawerToggle = MenuHandler.setupDrawer(this);
        repository = new PatientDatabaseHandler(this);
        patient = SessionState.loadPatient(this, repository);
        if (patient == null) {
            finish();
            return;
        }

        // The patient's last checked date is updated in the database each time this screen opens
        // with a patient.
        repository.updateLastCheckedDate(patient);

        // Clearing the selected mole keeps a selection from another screen from carrying over into
        // this list.
        SessionState.setMole(this, null);

        spotCount = MoleRepository.getInstance(this).getMolesByBodySite(patient).size();

        listFragment = createListFragment();

        showFragment(listFragment, R.id.list_fragment_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void showSmartSnapVideo() {
        // The video overlay replaces the main content, and any guide prompt is dismissed so it
        // does not sit over the video.
        findViewById(R.id.smart_snap_video_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.wound_activity_content_view).setVisibility(View.GONE);

        GuideActivity.dismissPrompt(WoundListActivity.this);

        final VideoView videoView = findViewById(R.id.smart_snap_video_view);
        MediaController controller = new MediaController(WoundListActivity.this);
        controller.setAnchorView(videoView);
        Uri video = Uri.parse(getString(R.string.url_smart_snap_tutorial_video));
        videoView.setMediaController(controller);
        videoView.setVideoURI(video);
        videoView.start();
        // The shake sensor and receiver are released while the video plays. Back and video
        // completion both restart the sensor.
        releaseSensorAndReceiver();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                //Matching the aspect ratio of Video and Screen of User for adjusting to full screen.
                float videoProportion = (float) mp.getVideoWidth() / (float) mp.getVideoHeight();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                float screenProportion = (float) screenWidth / (float) screenHeight;

                ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                // For example, a 1920x1080 video (1.78) on a 1080x2340 screen (0.46) is wider than
                // the screen. It fills the width and keeps its aspect by wrapping the height; a
                // taller video fills the height instead.
                if (videoProportion > screenProportion) {
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // On completing the video, set flag for showing the Pop up to FALSE
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WoundListActivity.this);
                // Watching to the end turns the popup flag off locally, and SaveUserPreferenceTask
                // below stores the same value under the user preference.
                prefs.edit().putBoolean(getString(R.string.key_show_smart_snap_popup), false).apply();

                videoView.suspend();
                findViewById(R.id.smart_snap_video_layout).setVisibility(View.GONE);
                findViewById(R.id.wound_activity_content_view).setVisibility(View.VISIBLE);
                SpotNavigator.trackSmartSnapIntroSeen();
                new SaveUserPreferenceTask(WoundListActivity.this, getString(R.string.user), getString(R.string.key_show_smart_snap_popup), String.valueOf(false)).execute();
                startShakeSensor();
            }
        });
    }

    /**
     * Clears hidden rows and reloads the list, for callers within the package.
     */
    void updateListFragment() {
        if (listFragment != null) {
            listFragment.resetHiddenAndReload();
        }
    }

    /**
     * The popup needs the show flag to be true. It then shows when no snooze stamp is stored, or
     * when the stamp from isoTimestamp(0) is on or after the stored snooze stamp.
     */
    protected void showSmartSnapPopup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WoundListActivity.this);
        if (prefs.getBoolean(getString(R.string.key_show_smart_snap_popup), false)) {
            String timestamp = prefs.getString(getString(R.string.key_smart_snap_popup_show_after), "");
            if (!DateFormatter.isOnOrAfter(DateFormatter.isoTimestamp(0), timestamp) && !timestamp.isEmpty()) {
                return;
            }
        } else {
            return;
        }

        AppLogger.logInfo(WoundListActivity.this, "Showing smart snap popup");
        // Build an AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.smart_snap_popup_layout);
        final AlertDialog dialog = builder.create();
        // Touching outside does not close the dialog, so the user must choose one of its three
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        // Clear focus
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        // show() comes before the findViewById calls, because the dialog only inflates its setView
        // layout once shown.
        dialog.show();
        // On clicking watch the video button, show the video
        dialog.findViewById(R.id.smart_snap_watch_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showSmartSnapVideo();
                AppLogger.logInfo(WoundListActivity.this, "Showing smart snap video");
            }
        });
        // On clicking remind me later, set the next timestamp to tommorrow
        dialog.findViewById(R.id.smart_snap_remind_me_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Snoozing stores the time exactly one day ahead, so the popup stays hidden until
                // a later call reaches that stamp; the show flag stays true.
                Calendar now = Calendar.getInstance();
                now.add(Calendar.DATE, 1);
                long showAfterMillis = now.getTimeInMillis();
                SpotNavigator.trackSmartSnapIntroSnoozed();
                prefs.edit().putString(getString(R.string.key_smart_snap_popup_show_after), DateFormatter.formatIsoTimestamp(showAfterMillis)).apply();
            }
        });
        // Dismiss the pop up and set the show pop up flag to false
        dialog.findViewById(R.id.smart_snap_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing turns the flag off for good, locally and through
                // SaveUserPreferenceTask, like finishing the video.
                prefs.edit().putBoolean(getString(R.string.key_show_smart_snap_popup), false).apply();
                SpotNavigator.trackSmartSnapIntroDismissed();
                new SaveUserPreferenceTask(WoundListActivity.this, getString(R.string.user), getString(R.string.key_show_smart_snap_popup), String.valueOf(false)).execute();
            }
        });
    }

    /**
     * Null views are ignored, and hidden views use GONE so they take no layout space.
     */
    protected void setViewVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onDeleteClicked(View view) {
        // Entering delete mode only refreshes the list adapter.
        refreshListFragment();
    }

    private void refreshListFragment() {
        if (listFragment != null) {
            listFragment.refreshAdapter();
        }
    }

    private void onBodyMapClicked(View view) {
        openBodyMap(BodyMapActivity.TASK_OPEN_MAP);
    }

    private void onAddSpotClicked(View view) {
        openBodyMap(BodyMapActivity.TASK_ADD_SPOT);
    }

    private void openBodyMap(int task) {
        // Taps before the first spot count are ignored.
        if (spotCount == -1) {
            return;
        }

        // The same method serves both buttons; the task picks the tracked event name and is passed
        // to BodyMapActivity.
        SpotNavigator.trackEvent(this, task == BodyMapActivity.TASK_ADD_SPOT ? "Add Spot Tapped" : "Bodymap Opened");

        // Start the body map activity.
        Intent i = new Intent(WoundListActivity.this, BodyMapActivity.class);
        i.putExtra(getString(R.string.intent_bodymap_task), task);
        startActivity(i);
    }

    private void onDeleteDoneClicked(View view) {
        // Leaving delete mode does the same adapter refresh as entering it.
        refreshListFragment();
    }

    public static Class<?> getListClass() {
        // The doctor role gets DermEngineSpotListActivity as its list screen; every other role
        // gets this class.
        return (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR)
                ? DermEngineSpotListActivity.class
                : WoundListActivity.class;
    }

    public void openCameraSmartSnap() {
        startActivity(new Intent(WoundListActivity.this, CameraSmartSnapActivity.class));
    }
}
