package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Spot profile: the latest image of the session spot, its visits newest first (one
 * CheckupListItem each, with the visit's images and last diagnosis) and the button that starts a
 * consultation for the spot. Subclasses add the checks of their flavour before the consultation
 * starts; getSpotProfileActivityClass picks the screen for the current user.
 */
public class WoundActivity extends BaseActivity {

    /** Request code of the condition choice; ConditionSelectionActivity returns its result for it. */
    private static final int REQUEST_CONDITION = 102;

    protected Mole currentSpot;
    protected ImageRepository imageRecordStore;
    /** Visits of the spot, newest first. */
    protected List<Checkup> checkups = new ArrayList<>();
    protected ImageView headerImageView;
    protected View startConsultationButton;

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    private List<ItemViewFactory> rows = new ArrayList<>();
    private ImageRegistration registration;
    private String selectedConditionKey;
    private String selectedConditionValue;
    private boolean pendingSkipPhotos;
    private String pendingAnalysisId;

    /**
     * Doctors get DermEngineSpotProfileActivity, the skin app gets SkinAppSpotProfileActivity and
     * every other user this class.
     */
    public static Class<?> getSpotProfileActivityClass() {
        if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            return DermEngineSpotProfileActivity.class;
        }
        return WelleLorApplication.isSkinApp() ? SkinAppSpotProfileActivity.class : WoundActivity.class;
    }

    public static Class<?> getWoundActivityClass() {
        return getSpotProfileActivityClass();
    }

    public static Class<?> getTargetClass() {
        return getSpotProfileActivityClass();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound);
        drawerToggle = MenuHandler.setupDrawer(this);
        imageRecordStore = ImageRepository.getInstance(this);

        // A mole id in the intent wins over the session spot. Without either the screen closes.
        int moleId = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        Mole spot = moleId > 0 ? MoleRepository.getInstance(this).getMoleBySsid(moleId) : null;
        if (spot == null) {
            spot = SessionState.getMole(this);
        }
        currentSpot = MoleRepository.getInstance(this).findExistingMole(spot);
        if (currentSpot == null) {
            finish();
            return;
        }
        SessionState.setMole(this, currentSpot);

        headerImageView = findViewById(R.id.spot_header_image);
        listView = findViewById(R.id.listView);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        initMenuButtons();
        loadSpotImages(false);
    }

    private void onRefresh() {
        loadSpotImages(true);
    }

    /**
     * Sets the toolbar title to the spot label and wires the start button in the bottom toolbar.
     */
    protected void initMenuButtons() {
        TextView title = findViewById(R.id.toolbar_title);
        title.setText(currentSpot.getSpotLabel(this));
        findViewById(R.id.toolbar_bottom).setVisibility(View.VISIBLE);
        startConsultationButton = findViewById(R.id.button_start_consultation);
        startConsultationButton.setVisibility(ActivityNavigator.isAvailable() ? View.VISIBLE : View.GONE);
        startConsultationButton.setOnClickListener(this::onStartConsultationClicked);
    }

    /**
     * Rebuilds the header and the visit rows from the local database. With fromServer the spot
     * data is fetched again first; the sync broadcast then brings the screen back here through
     * onSyncComplete.
     */
    protected void loadSpotImages(boolean fromServer) {
        if (fromServer) {
            HttpRequest.executeTask(this, new WoundListTask(this, swipeRefresh, true));
        }
        Bitmap header = imageRecordStore.getImageBitmap(SyncedRecord.EntityType.MOLE,
                currentSpot.getSsid(), SnapItem.ImageType.CLINICAL.ordinal());
        if (header == null) {
            header = imageRecordStore.getImageBitmap(SyncedRecord.EntityType.MOLE,
                    currentSpot.getSsid(), SnapItem.ImageType.MICROIMAGE.ordinal());
        }
        headerImageView.setImageBitmap(header);

        checkups = CheckupDatabaseHandler.getInstance(this).getCheckupsForMole(currentSpot);
        boolean spotTypeMole = currentSpot.getMoleType() == 0;
        rows = new ArrayList<>();
        for (Checkup checkup : checkups) {
            rows.add(new CheckupListItem(this, checkup, !spotTypeMole, spotTypeMole));
        }
        if (rows.isEmpty()) {
            rows.add(new PlaceholderItem(this, getString(R.string.placeholder_checkup)));
        }
        listView.setAdapter(new ListItemAdapter(this, R.layout.list_item, rows));

        // The micro images of a mole are registered against the first one, so the rows can show
        // them turned alike.
        List<Answer> microImages = imageRecordStore.getMicroImagesForMole(currentSpot);
        if (registration == null && spotTypeMole && microImages != null && microImages.size() > 1) {
            registration = new ImageRegistration(this, microImages);
        } else if (registration != null) {
            updateRegistrationRotation();
        }
    }

    public ImageRegistration getImageRegistration() {
        return registration;
    }

    /**
     * Called by ImageRegistration when its angles are ready.
     */
    public void updateRegistrationRotation() {
        if (registration == null) {
            return;
        }
        for (ItemViewFactory row : rows) {
            if (row instanceof CheckupListItem) {
                ((CheckupListItem) row).applyRotations(registration);
            }
        }
    }

    @Override
    protected void onSyncComplete() {
        Mole stored = MoleRepository.getInstance(this).findExistingMole(currentSpot);
        // A spot deleted meanwhile closes its profile.
        if (stored == null || stored.isDeleted()) {
            finish();
            return;
        }
        currentSpot = stored;
        SessionState.setMole(this, currentSpot);
        loadSpotImages(false);
    }

    private void onStartConsultationClicked(View view) {
        startConsultation(false, null);
    }

    /**
     * Starts a consultation for the spot, after the condition choice where the flavour needs one.
     * skipPhotos goes straight to the submission screen with the spot's images; otherwise new
     * photos are taken first. analysisId is handed on to openSubmissionScreen.
     */
    protected void startConsultation(boolean skipPhotos, String analysisId) {
        if (needsConditionSelection() && StringUtils.isBlank(selectedConditionKey)) {
            pendingSkipPhotos = skipPhotos;
            pendingAnalysisId = analysisId;
            Intent intent = new Intent(this, ConditionSelectionActivity.class);
            intent.putExtra(getString(R.string.request_data), REQUEST_CONDITION);
            // The spot's own condition, when it has one, is passed as the previous one, so it is
            // not asked again.
            if (!StringUtils.isBlank(currentSpot.getSkinCondition())) {
                intent.putExtra(getString(R.string.selectedConditionKey), currentSpot.getSkinCondition());
            }
            ActivityNavigator.addTimeSlotExtra(this, intent);
            startActivityForResult(intent, REQUEST_CONDITION);
            return;
        }
        openSubmissionScreen(!skipPhotos, analysisId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONDITION && resultCode == RESULT_OK && data != null) {
            selectedConditionKey = data.getStringExtra(getString(R.string.selectedConditionKey));
            selectedConditionValue = data.getStringExtra(getString(R.string.selectedConditionValue));
            // The pick is kept on the spot, where the camera reads it, as the body map keeps it on a new spot.
            currentSpot.setSkinConditionFromOption(this, selectedConditionKey, selectedConditionValue);
            MoleRepository.getInstance(this).saveMole(currentSpot);
            openSubmissionScreen(!pendingSkipPhotos, pendingAnalysisId);
        }
    }

    /**
     * With takePhotos the spot is photographed again in the camera first; without it the
     * submission screen opens on the spot's existing images. analysisId, when given, goes with
     * the spot extras.
     */
    protected void openSubmissionScreen(boolean takePhotos, String analysisId) {
        Intent intent = takePhotos ? ActivityNavigator.newSpotIntent(this, currentSpot)
                : new Intent(this, SubmissionImagesActivity.class);
        putSpotExtras(intent);
        if (!StringUtils.isBlank(analysisId)) {
            intent.putExtra(getString(R.string.intent_analysis_id), analysisId);
        }
        if (needsLocationCheck()) {
            ActivityNavigator.startWithLocationCheck(this, intent, 2);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The spot and, once chosen, its condition, for the camera and submission screens.
     */
    protected void putSpotExtras(Intent output) {
        output.putExtra(getString(R.string.mole_id), currentSpot.getSsid());
        output.putExtra(getString(R.string.mole_uuid), currentSpot.getUuid());
        output.putExtra(getString(R.string.intent_spot_type), currentSpot.getMoleType());
        output.putExtra(getString(R.string.last_modified), currentSpot.getLastModified());
        output.putExtra(getString(R.string.intent_is_existing_spot), true);
        if (!StringUtils.isBlank(selectedConditionKey)) {
            output.putExtra(getString(R.string.selectedConditionKey), selectedConditionKey);
            output.putExtra(getString(R.string.selectedConditionValue), selectedConditionValue);
        }
        ActivityNavigator.addTimeSlotExtra(this, output);
    }

    protected boolean needsConditionSelection() {
        return false;
    }

    protected boolean needsLocationCheck() {
        return false;
    }
}
