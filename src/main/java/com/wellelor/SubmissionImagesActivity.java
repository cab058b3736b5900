/*
 * Shows the review step for one mole before submission: it hosts SubmissionImagesFragment and
 * sends the user on to the camera, the submission screen or the dashboard. onCreate finds the mole
 * from intent extras, by id first and then by uuid, shows the fragment, and wires the cancel
 * button and the add-photo popup. Depending on build flavor and user role, it may then open the
 * camera at once or forward doctors to DermEngineSubmissionActivity. Every camera start goes
 * through launchCamera, which also carries over the existing-spot flag. onContinue, called by the
 * fragment, either reopens the camera, returns to the dashboard, or starts SubmissionActivity with
 * request code 2, and cancelling that screen rebuilds the fragment here.
 */
package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;

import com.drmolescope.R;
import com.google.gson.Gson;

public class SubmissionImagesActivity extends BaseActivity implements SubmissionImagesFragment.SubmissionListener {

    /**
     * The mole under review, loaded in onCreate. Every camera and submission intent reads its id
     * or uuid, so it must be set before those paths run.
     */
    private Mole spot;
    /**
     * The last fragment passed to showFragment, which lets the cancel and sync callbacks tell
     * which screen is showing.
     */
    private Fragment currentFragment;
    /**
     * Last-modified string from the launching intent, handed unchanged to every new
     * SubmissionImagesFragment.
     */
    private String lastModified;

    @Override
    protected void onPreResume() {

        // Returning here when tracking is disabled also skips the base call below, not only the
        // screen tag.
        if (UxCamTracker.isTrackingDisabled(this)) return;

        super.onPreResume();

        UxCamTracker.tagScreen(this, "Review Lesion", "Submit Lesion");
    }

    @Override
    protected void onSyncComplete() {
        // Only the image list fragment can refresh, so sync results are ignored while another
        // fragment is current.
        if (currentFragment instanceof SubmissionImagesFragment) {
            ((SubmissionImagesFragment)currentFragment).refresh();
        }
    }

    private void onCancelClicked(View view) {
        SpotNavigator.trackSubmissionCancelled();

        // From a ContentView screen, cancel swaps back to a new image list fragment. From the
        // image list itself it acts like back, going to the dashboard or the previous screen.
        if (currentFragment instanceof ContentView) {
            showFragment(SubmissionImagesFragment.newInstance(this, spot, lastModified));
        } else {
            onBackPressed();
        }
    }

    private boolean onImageTypeSelected(MenuItem item) {
        if (item.getItemId() == R.id.image_type_dermoscopic) {
            // The enum ordinal is what travels in the intent, so reordering SnapItem.ImageType
            // changes the value the camera receives. Any item other than the dermoscopic one
            // counts as clinical.
            startCameraForType(SnapItem.ImageType.MICROIMAGE.ordinal());
        } else {
            startCameraForType(SnapItem.ImageType.CLINICAL.ordinal());
        }

        return true;
    }

    /**
     * DermTech builds skip the popup and start clinical capture directly. Other builds show the
     * type choice. The capture event is reported in both cases, even before a type is picked from
     * the popup.
     */
    private void onAddPhotoClicked(PopupMenu popup, int moleId, View view) {
        if (WelleLorApplication.isDermTech()) {
            final int imageType = SnapItem.ImageType.CLINICAL.ordinal();
            startCameraForType(imageType);
        } else {
            popup.show();
        }
        MarketingEvents.reportImageCapture(this, moleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 matches the submission start in onContinue. When that screen is
        // cancelled, a new image list fragment replaces whatever is showing.
        if (requestCode == 2
                && resultCode == RESULT_CANCELED) {
            showFragment(SubmissionImagesFragment.newInstance(this, spot, lastModified));
        }
    }

    /**
     * Single-image mode, the only path on which the imageType argument reaches the camera intent.
     */
    public void startCameraForType(int imageType) {
        launchCamera(imageType, CameraXActivity.ImageSource.DERMTECH_SINGLE_IMAGE);
    }

    /**
     * For DERMTECH_2_IMAGES neither the source nor the image-type extra is set, so imageType is
     * dropped; launchCameraIfImagesMissing passes either -1 or the clinical ordinal here. Only
     * DermTech builds add the instructions flag. Every other source carries both extras.
     */
    public void launchCamera(int imageType, CameraXActivity.ImageSource type) {
        final Intent intent = ActivityNavigator.newSpotIntent(this, spot);
        if (type == CameraXActivity.ImageSource.DERMTECH_2_IMAGES) {
            if (WelleLorApplication.isDermTech()) {
                intent.putExtra(getString(R.string.show_instructions), true);
            }
        } else {
            intent.putExtra(getString(R.string.type), type);
            intent.putExtra(getString(R.string.intent_image_type), imageType);
        }

        // Passes the existing-spot flag on, so the camera screen sees the same value that
        // onBackPressed uses here.
        if (getIntent().getBooleanExtra(getString(R.string.intent_is_existing_spot), false)) {
            intent.putExtra(getString(R.string.intent_is_existing_spot), true);
        }

        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Existing spots go back normally, while newly created ones go to the dashboard instead of
        // the previous screen.
        if (getIntent().getBooleanExtra(getString(R.string.intent_is_existing_spot), false)) {
            super.onBackPressed();
        } else {
            ActivityNavigator.openDashboard(this, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_derm_tech_submission);

        Toolbar toolbar = findViewById(R.id.customToolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        MoleRepository moleRepository = MoleRepository.getInstance(this);

        final int moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        final String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));

        // The id lookup uses -1 when the extra is absent, and a miss falls back to a lookup on the
        // uuid column.
        spot = moleRepository.getMoleBySsid(moleId);
        if (spot == null) {
            spot = moleRepository.getMoleByColumn(getString(R.string.uuid), moleUuid);
        }

        lastModified = getIntent().getStringExtra(getString(R.string.last_modified));

        showFragment(SubmissionImagesFragment.newInstance(this, spot, lastModified));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        View modifyHeader = getSupportActionBar().getCustomView();

        TextView cancel = findViewById(R.id.cancel_submission_option);
        final ImageButton addPhoto = findViewById(R.id.add_a_photo);

        cancel.setOnClickListener(this::onCancelClicked);

        // The popup is built once, anchored to the add-photo button. The click lambda reuses this
        // instance and also captures moleId for the marketing event.
        PopupMenu popup = new PopupMenu(this, addPhoto);
        Menu menu = popup.getMenu();
        MenuInflater menuInflater = popup.getMenuInflater();

        menuInflater.inflate(R.menu.submission_add_image_type, menu);

        MenuCompat.setGroupDividerEnabled(menu, true  );
        popup.setOnMenuItemClickListener(this::onImageTypeSelected);
        addPhoto.setOnClickListener(v -> onAddPhotoClicked(popup, moleId, v));

        actionBar.setCustomView(modifyHeader);
        actionBar.setDisplayShowCustomEnabled(true);

        // DermTech builds open the camera if images are missing. Doctors in other builds go to the
        // camera if images are missing, otherwise straight to DermEngineSubmissionActivity, and
        // this activity finishes. Everyone else stays on the review list.
        if (WelleLorApplication.isDermTech()) {
            startImageCapture();
        } else if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            if (!launchCameraIfImagesMissing()) {
                final Intent intent = new Intent(this, DermEngineSubmissionActivity.class);
                intent.putExtra(getString(R.string.mole_ssid), spot.getSsid());
                intent.putExtra(getString(R.string.mole_uuid), spot.getUuid());

                // A non-blank condition key from the intent wins. A blank or absent one falls back
                // to the mole's stored skin condition.
                String key = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
                if (StringUtils.isBlank(key)) {
                    key = spot.getSkinCondition();
                }
                intent.putExtra(getString(R.string.selectedConditionKey), key);

                startActivity(intent);
                finish();
            }
        }
    }

    private void startImageCapture() {
        launchCameraIfImagesMissing();
    }

    /**
     * Returns true only when it started the camera, which tells callers to stop their own flow.
     * DermTech and skin-app builds load the mole's last clinical image and open the camera when
     * isOlderThanLimit is false for both its last-modified value and its caption. Other builds
     * open it when ActivityNavigator reports the mole and its last diagnosis ready for submission.
     */
    private boolean launchCameraIfImagesMissing() {
        SnapItem.ImageType type;
        if (WelleLorApplication.isDermTechOrSkinApp()) {
            ImageRepository database = ImageRepository.getInstance(this);
            final Answer answer = database.getLastImageByMoleId(spot.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());

            type = SnapItem.ImageType.CLINICAL;
            if (!ActivityNavigator.isOlderThanLimit(answer.getLastModified()) && !ActivityNavigator.isOlderThanLimit(answer.getCaption())) {
                launchCamera(type.ordinal(), CameraXActivity.ImageSource.DERMTECH_2_IMAGES);
                return true;
            }
        } else {
            final Diagnosis diagnosis = DiagnosisRepository.getInstance(this).getLastDiagnosisForMole(spot);
            if (ActivityNavigator.isReadyForSubmission(this, spot, diagnosis)) {
                launchCamera(-1, CameraXActivity.ImageSource.DERMTECH_2_IMAGES);
                return true;
            }
        }

        return false;
    }

    /**
     * The field is set before the transaction commits, so it already names the new fragment.
     * replace removes the previous fragment from the container.
     */
    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onContinue() {
        if (launchCameraIfImagesMissing()) return;

        // A positive time slot id is treated as offline, and the user goes to the dashboard
        // without a submission.
        boolean isOffline = ActivityNavigator.getTimeSlotId(this) > 0;
        if (isOffline) {
            ActivityNavigator.openDashboard(this, false);
        } else {
            String key = getIntent().getStringExtra(getString(R.string.selectedConditionKey));
            String value = getIntent().getStringExtra(getString(R.string.selectedConditionValue));

            Gson gson = new Gson();
            final Intent submissionIntent = new Intent(SubmissionImagesActivity.this, SubmissionActivity.class);
            submissionIntent.putExtra(getString(R.string.mole_id), spot.getSsid());
            submissionIntent.putExtra(getString(R.string.mole_uuid), spot.getUuid());
            submissionIntent.putExtra(getString(R.string.selectedConditionKey), key);
            submissionIntent.putExtra(getString(R.string.selectedConditionValue), value);
            // The whole mole travels as Gson JSON under "mole", alongside its id and uuid and the
            // condition key and value taken from this activity's intent.
            submissionIntent.putExtra("mole", gson.toJson(spot));

            // Skin-app builds pass through a location check first. Both paths use request code 2,
            // which onActivityResult handles.
            if (WelleLorApplication.isSkinApp()) {
                ActivityNavigator.startWithLocationCheck(this, submissionIntent, 2);
            } else {
                startActivityForResult(submissionIntent, 2);
            }
        }
    }
}
