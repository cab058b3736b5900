/*
 * Displays one stored total-body image, looked up in BodyPartDatabase by the ssid and uuid passed
 * in the Intent, either as a plain thumbnail or, once annotation data exists, as a MappingView
 * holding its spots. The map action opens an action mode in which taps on the image become new
 * markings through the MappingListener callbacks; these collect in selectedSpots and are
 * serialized for CameraTBPMappingActivity when Next is pressed. Tapping an existing spot shows its
 * circular micro image and a shortcut to its profile. onRestart and onSyncComplete reload the
 * image and spots from the database and close the screen once the image is gone or marked deleted.
 */
package com.wellelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.drmolescope.R;
import com.wellelor.UserProfile.UserRole;

import java.util.ArrayList;
import java.util.List;

public class FullBodyImagingViewActivity extends BaseActivity implements MappingListener {

    /**
     * Circular preview of the tapped spot's micro image; clicking it opens that spot's profile.
     */
    private ImageView selectedImageView;
    /**
     * Spot last tapped in the mapping view, or null; it drives the preview and whether the profile
     * menu item is shown.
     */
    private BodypartMole selectedSpot;
    /**
     * Built by showBodyPartImage only once annotation data exists, and released and nulled in
     * onStop, so every use checks for null.
     */
    private MappingView mappingView;
    private BodyPartDatabase imageDatabase;
    private BodyPartImage bodyPartImage;
    private List<BodypartMole> spots;
    /**
     * Markings added in the current mapping session; cleared when the session ends, when the view
     * is rebuilt, and once they are handed to the mapping camera.
     */
    private List<BodypartMole> selectedSpots;
    /**
     * Non-null only while the mapping action mode is active; onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode mappingActionMode;
    /**
     * True from the map action until the action mode ends; decides whether spots are shown through
     * setMoles or setActiveMoles.
     */
    private boolean mapping;
    /**
     * Makes the map action start the lesion fetch at most once per activity instance.
     */
    private boolean hasPromptedSync = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_view);
        this.drawerToggle = MenuHandler.setupDrawer(this);

        this.selectedImageView = (ImageView)findViewById(R.id.selectedImageView);
        this.selectedImageView.setOnClickListener(this::onSelectedImageClicked);

        this.imageDatabase = BodyPartDatabase.getInstance(this);
        // A missing extra gives -1, which fails the ssid > 0 check below, so no server fetch is
        // started.
        int ssid = getIntent().getIntExtra(getString(R.string.bodypart_image_id), -1);
        String uuid = getIntent().getStringExtra(getString(R.string.uuid));
        // A probe holding only ssid and uuid is used for the lookup and then replaced by the
        // stored record.
        this.bodyPartImage = new BodyPartImage();
        this.bodyPartImage.setSsid(ssid);
        this.bodyPartImage.setUuid(uuid);
        this.bodyPartImage = imageDatabase.findExistingImage(bodyPartImage);
        this.spots = imageDatabase.getMolesForImage(bodyPartImage);
        showBodyPartImage(bodyPartImage);

        // Only an image known to the server (ssid above 0) that still lacks annotation data starts
        // a lesion fetch; until annotation data is present the screen shows only the thumbnail.
        if (this.bodyPartImage.getSsid() > 0 &&
                (this.bodyPartImage.getAnnotationData() == null || this.bodyPartImage.getAnnotationData().length == 0)) {
            new TotalBodyGetLesionsTask(this, this.bodyPartImage.getSsid());
        }

        // Created after showBodyPartImage, which skips clearing while this list is still null.
        this.selectedSpots = new ArrayList<>();
        SpotNavigator.trackTbpImageViewed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fbi_view, menu);

        // A body site of -1 marks the image as local; for patients the crop, map and delete icons
        // are greyed on such images.
        boolean isLocal = this.bodyPartImage.getBodySite() == -1;
        int disabledColor = R.color.iconColor;
        // While the progress bar is visible every editing icon is greyed and the delete submenu
        // stays empty; onOptionsItemSelected ignores actions in that state too.
        if (findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
            disabledColor = R.color.iconColorDisabled;
        } else {
            if (isLocal && LoginActivity.getUserRole() == UserRole.PATIENT) {
                disabledColor = R.color.iconColorDisabled;
            }
            else {
                // Populate delete submenu
                SubMenu deleteMenu = menu.findItem(R.id.action_delete).getSubMenu();
                if (deleteMenu != null) {
                    deleteMenu.add(Menu.NONE, R.id.action_delete_cancel, Menu.NONE, android.R.string.cancel);
                    deleteMenu.add(Menu.NONE, R.id.action_delete_1, Menu.NONE, getString(R.string.delete));
                }
            }
        }

        MenuItem moleProfileMenuItem = menu.findItem(R.id.action_mole_profile);
        // Shown only for a selected spot already linked to a mole (id above 0); showSelectedSpot
        // invalidates the menu, so this is re-evaluated on every selection change.
        boolean enableProfile = this.selectedSpot != null && this.selectedSpot.getMoleId() > 0;
        setMenuItemAction(moleProfileMenuItem, enableProfile, R.string.action_mole_profile, this::onMoleProfileClicked);

        MenuHandler.tintMenuItemWithColor(menu, R.id.action_crop, disabledColor);
        MenuHandler.tintMenuItemWithColor(menu, R.id.action_map, disabledColor);
        MenuHandler.tintMenuItemWithColor(menu, R.id.action_delete, disabledColor);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        View progressBar = findViewById(R.id.progressBar);
        int id = item.getItemId();

        // Any progress bar state other than GONE blocks actions, and on a local image only doctors
        // may act; returning true consumes the event before the drawer toggle sees it.
        if (progressBar.getVisibility() != View.GONE ||
                (bodyPartImage.getBodySite() == -1 && LoginActivity.getUserRole() != UserRole.DOCTOR)) {
            return true;
        }

        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (id == R.id.action_crop) {
            Intent cropIntent = new Intent(this, ImageCropActivity.class);
            // Flag to not show the "retake" image option
            cropIntent.putExtra(getResources().getString(R.string.intent_allow_retake), false);
            cropIntent.putExtra(getString(R.string.ssid), this.bodyPartImage.getSsid());
            cropIntent.putExtra(getString(R.string.uuid), this.bodyPartImage.getUuid());
            cropIntent.putExtra(getString(R.string.type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
            startActivity(cropIntent);
        } else if (id == R.id.action_map) {
            // mapping must be true before the view is (re)built so showBodyPartImage,
            // clearMarkings and onSyncComplete show spots in mapping form.
            this.mapping = true;
            this.mappingActionMode = startSupportActionMode(this.actionModeCallback);
            // Sync lesions from server, but only do it once
            if (!hasPromptedSync) {
                new TotalBodyGetLesionsTask(this, this.bodyPartImage.getSsid());
                hasPromptedSync = true;
            }
            // The view is still null if annotation data hasn't arrived; showBodyPartImage then
            // applies the spots when it builds the view.
            if (mappingView != null && this.spots != null) {

                mappingView.setMoles(this.spots);
            }
            // Drops any tapped spot so its preview and profile shortcut don't carry into mapping.
            showSelectedSpot(null);
            showMappingTipIfUnseen();
        } else if (id == R.id.action_delete_1) {
            confirmDeleteImage();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishing the mode runs onDestroyActionMode, which turns mapping off and drops pending
        // markings before the view is rebuilt.
        if (this.mappingActionMode != null) {
            this.mappingActionMode.finish();
        }
        // The crop screen or a sync may have changed or deleted the record meanwhile; a null or
        // deleted record closes this screen.
        this.bodyPartImage = imageDatabase.findExistingImage(bodyPartImage);
        if (this.bodyPartImage == null || this.bodyPartImage.isDeleted()) {
            finish();
        } else {
            this.spots = imageDatabase.getMolesForImage(bodyPartImage);
            showBodyPartImage(bodyPartImage);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Released here and rebuilt by showBodyPartImage in onRestart, so callbacks between stop
        // and restart find it null.
        if (mappingView != null) {
            mappingView.release();
            mappingView = null;
        }
    }

    /**
     * Runs the DeleteHandler's delete task for the current image through HttpRequest; it backs
     * both the delete confirmation and the no-spots shortcut.
     */
    private void launchMappingCapture() {
        DeleteHandler handler = new DeleteHandler(this, bodyPartImage);
        HttpRequest.executeTask(this, handler.new DeleteTask());
    }

    private void showSelectedSpot(BodypartMole spot) {
        this.selectedSpot = spot;
        Bitmap selectedImageBmp = null;
        // A null spot leaves the bitmap null, the preview hidden and the selection cleared;
        // otherwise the micro image is loaded by the spot's mole id.
        if (spot != null) {
            selectedImageBmp = ImageRepository.getInstance(this).getImageBitmap(SyncedRecord.EntityType.MOLE,
                    this.selectedSpot.getMoleId(), SnapItem.ImageType.MICROIMAGE.ordinal());
        }
        selectedImageView.setImageBitmap(BitmapUtils.cropToCircle(selectedImageBmp));
        selectedImageView.setVisibility(this.selectedSpot != null ? View.VISIBLE : View.GONE);

        // Update mole profile action
        invalidateOptionsMenu();
        // Only clearing resets the view's highlight; a new selection keeps the highlight the view
        // drew for the tap.
        if (mappingView != null && spot == null) {
            mappingView.clearSelection();
        }
    }

    /**
     * A disabled item is hidden rather than greyed; the label and click listener go on the
     * TextView with id text inside the item's action view, and a missing item or action view is
     * skipped.
     */
    private void setMenuItemAction(MenuItem menuItem, boolean enabled, int title, View.OnClickListener listener) {

        if (menuItem == null) return;

        menuItem.setVisible(enabled);
        View view = menuItem.getActionView();

        if (view == null) return;

        TextView actionText = (TextView) view.findViewById(R.id.text);
        actionText.setText(title);
        actionText.setOnClickListener(listener);
    }

    /**
     * Hiding returns early; showing wires both the got-it and close buttons to
     * onMappingTipDismissed. The action mode's tip button calls this directly, so it shows the tip
     * even after dismissal.
     */
    private void setMappingTipVisible(boolean visible) {
        ViewGroup mappingTip = (ViewGroup) findViewById(R.id.tbp_mapping_tip_view);
        findViewById(R.id.tbp_mapping_tip_view).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }

        View.OnClickListener onCloseListener = (click) -> onMappingTipDismissed(mappingTip, click);

        findViewById(R.id.tbp_mapping_tip_got_it).setOnClickListener(onCloseListener);
        findViewById(R.id.tbp_mapping_tip_close).setOnClickListener(onCloseListener);
    }

    private void showMappingTipIfUnseen() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        // Defaults to false, so the tip appears on the first mapping session.
        boolean haveSeen = prefs.getBoolean(getString(R.string.have_seen_tbp_mapping_tip), false);
        setMappingTipVisible(!haveSeen);
    }

    private void confirmDeleteImage() {
        // An image with no spots, or only spots with mole id 0, is deleted without asking.
        if (!hasSpots()) {
            // Automatically delete empty images
            this.launchMappingCapture();
            return;
        }

        // Any exception while building or styling the dialog is logged as a warning and no delete
        // starts.
        try {

            // Create reference to positive button
            TextView positiveText = buildTwoButtonDialog(getString(R.string.confirm_deletion_tbp_image),
                    getString(R.string.warning),
                    this::onDeleteConfirmed,
                    FullBodyImagingViewActivity::onDeleteCancelled).getButton(DialogInterface.BUTTON_POSITIVE);
            positiveText.setText(R.string.delete);
            positiveText.setTextColor(this.getResources().getColor(R.color.red_alert));
        }
        catch (Exception e){
            AppLogger.logWarning(this, e, getClass(),
                    String.format("Alert error: %s", e.getMessage()), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
        }
    }

    /**
     * True only when at least one stored spot has a mole id above 0: ids 0 and 0 give false, ids 0
     * and 12 give true.
     */
    private boolean hasSpots() {

        if (this.spots == null || this.spots.size() == 0) {
            return false;
        }

        for (BodypartMole spot : this.spots) {
            // Check that at least one spot has a mole id
            if (spot.getMoleId() > 0) {
                return true;
            }
        }

        return false;
    }

    private void onDeleteConfirmed(DialogInterface dialog, int id) {
        this.launchMappingCapture();
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onSelectedImageClicked(View view) {
        openMoleProfile();
    }

    private void onMoleProfileClicked(View view) {
        openMoleProfile();
    }

    /**
     * Stores the seen flag with apply, so showMappingTipIfUnseen keeps the tip hidden in later
     * mapping sessions.
     */
    private void onMappingTipDismissed(ViewGroup mappingTip, View view) {
        mappingTip.setVisibility(View.GONE);
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preferences), MODE_PRIVATE);
        prefs.edit().putBoolean(getString(R.string.have_seen_tbp_mapping_tip), true).apply();
    }

    private void continueToTbpMapping() {
        // Re-reads the image because a sync may have given it a server id after the markings were
        // made; each pending marking then takes that ssid.
        this.bodyPartImage = this.imageDatabase.findExistingImage(bodyPartImage);
        if (this.bodyPartImage != null && this.bodyPartImage.getSsid() > 0) {
            for (BodypartMole spot : this.selectedSpots) {
                spot.setImageId(this.bodyPartImage.getSsid());
            }

            Intent spotMappingIntent = new Intent(this, CameraTBPMappingActivity.class);
            // The Intent carries the markings as a JSON string, so clearing the list afterwards
            // leaves it intact.
            String spotsSerialized = new com.google.gson.Gson().toJson(this.selectedSpots);
            spotMappingIntent.putExtra(getString(R.string.serialized_lesions), spotsSerialized);
            spotMappingIntent.putExtra(getString(R.string.is_local_serial_spot_imaging), true);
            this.selectedSpots.clear();
            startActivity(spotMappingIntent);
            setMappingTipVisible(false);
        } else {
            Toast.makeText(this, R.string.tbp_image_not_synced_error, Toast.LENGTH_SHORT).show();
            AppLogger.logInfo(this, getString(R.string.tbp_image_not_synced_error));
        }
    }

    /**
     * Does nothing unless the selected spot is linked to a mole; after launching the profile the
     * selection is cleared so the preview is gone on return.
     */
    private void openMoleProfile() {
        if (this.selectedSpot != null && this.selectedSpot.getMoleId() > 0) {
            Intent intent = new Intent(this, WoundActivity.getSpotProfileActivityClass());
            intent.putExtra(getString(R.string.mole_id), this.selectedSpot.getMoleId());
            intent.putExtra("REQUEST_ID", "TBP_REQUEST");
            startActivity(intent);
            showSelectedSpot(null);
        }
    }

    /**
     * Drives the mapping action mode: its menu shows Next once a marking is pending and the tip
     * button otherwise; ending the mode restores the normal display.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                // Only the tip item is handled; every click is reported as consumed.
                case R.id.action_mapping_tip:
                    setMappingTipVisible(true);
                    break;
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

            // Rebuilt on every invalidate, which onMarkingAdded and onMarkingRemoved trigger, so
            // Next appears with the first pending marking and the tip button hides.
            menu.clear();
            actionMode.getMenuInflater().inflate(R.menu.fbi_view_context_menu, menu);

            boolean mappingChosen = selectedSpots != null && selectedSpots.size() > 0;

            setMenuItemAction(menu.findItem(R.id.action_next),
                        selectedSpots != null && selectedSpots.size() > 0,
                    R.string.action_next,
                    this::onNextClicked);

            menu.findItem(R.id.action_mapping_tip).setVisible(!mappingChosen);
            if (!mappingChosen) {
                MenuHandler.tintMenuItemWithColor(menu, R.id.action_mapping_tip, R.color.iconColor);
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

            // Runs when the user leaves the mode and when onRestart finishes it; the view returns
            // to showing active spots and the menu is refreshed.
            mappingActionMode = null;
            mapping = false;
            if (mappingView != null) {
                mappingView.setActiveMoles(spots);
                mappingView.resetMarkers();
                selectedSpots.clear();
            }
            setMappingTipVisible(false);
            invalidateOptionsMenu();
        }

        private void onNextClicked(View view) {
            continueToTbpMapping();
        }
    };

    /**
     * Without annotation data it decodes the image bytes as a thumbnail and returns, leaving the
     * progress bar and mapping view as they are; null bytes become an empty array, for which
     * decodeByteArray returns null and the view shows nothing.
     */
    public void showBodyPartImage(BodyPartImage image) {
        this.bodyPartImage = image;
        ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
        byte[] thumbsArr = this.bodyPartImage.getImageData();

        if (image.getAnnotationData() == null || image.getAnnotationData().length <= 0) {
            // Display a thumbnail
            byte[] bytes = thumbsArr != null ? thumbsArr : new byte[0];
            Bitmap imageBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            thumbnailView.getLayoutParams().height = thumbnailView.getLayoutParams().width;
            thumbnailView.setImageBitmap(imageBmp);
            thumbnailView.setVisibility(View.VISIBLE);

            return;
        }

        // With annotation data the progress bar is hidden, which also unlocks the menu actions on
        // the refreshed menu.
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        invalidateOptionsMenu();

        thumbnailView.setVisibility(View.GONE);
        ViewGroup layout = (RelativeLayout) findViewById(R.id.imageView);
        // Clearing first keeps rebuilds after restart from stacking mapping views.
        layout.removeAllViews();
        mappingView = new MappingView(this, this.bodyPartImage);
        // Still null when called from onCreate, which creates the list afterwards.
        if (selectedSpots != null) {
            selectedSpots.clear();
        }
        showSelectedSpot(null);
        layout.addView(mappingView);

        if (mappingView != null && this.spots != null && mapping) {
            this.mappingView.setMoles(spots);
        } else if (mappingView != null && this.spots != null) {
            this.mappingView.setActiveMoles(spots);
        }
    }

    @Override
    public BodypartMole createMarking(float xy, float yx, int imageWidth, int imageHeight) {

        BodypartMole spot = new BodypartMole();
        spot.setX(xy / (float) imageWidth);
        spot.setY(yx / (float) imageHeight);
        spot.setImageId(this.bodyPartImage.getSsid());
        spot.setMoleId(0);
        spot.setUuid(spot.generateUuid());
        spot.setDate(DateFormatter.isoTimestamp(0));

        return spot;
    }

    @Override
    public void onMarkingAdded(BodypartMole lesion) {

        // Expects the mapping action mode to be active; invalidating it re-runs
        // onPrepareActionMode so Next appears.
        selectedSpots.add(lesion);
        mappingView.setPendingMoles(selectedSpots);
        mappingActionMode.invalidate();
    }

    @Override
    public void onMarkingRemoved(BodypartMole lesion) {

        selectedSpots.remove(lesion);
        mappingView.setPendingMoles(selectedSpots);
        mappingActionMode.invalidate();
    }

    @Override
    public boolean isMarkingSelected(BodypartMole lesion) {

        // Acts as a toggle: tapping the selected spot again (same instance) clears the selection
        // and returns false; any other spot becomes selected and returns true.
        if (this.selectedSpot != null && this.selectedSpot == lesion) {
            showSelectedSpot(null);
            return false;
        }

        showSelectedSpot(lesion);
        return true;
    }

    @Override
    public void clearMarkings() {

        // Redraws current state: in mapping, all spots plus pending markings; otherwise active
        // spots, re-highlighting the selected one if any.
        if (mappingView == null) {
            return;
        } else if (mapping) {
            mappingView.setMoles(spots);
            mappingView.setPendingMoles(selectedSpots);
        } else {
            mappingView.setActiveMoles(spots);

            if (this.selectedSpot == null) {
                return;
            }

            mappingView.selectMarker(this.selectedSpot);
        }
    }

    @Override
    protected void onSyncComplete() {

        // Same reload as onRestart; outside mapping only the spots list is updated and the view is
        // left as drawn.
        bodyPartImage = imageDatabase.findExistingImage(bodyPartImage);
        if (this.bodyPartImage == null || this.bodyPartImage.isDeleted()) {
            // Deleted pending image
            finish();
        } else {
            List<BodypartMole> moles = this.spots = imageDatabase.getMolesForImage(bodyPartImage);
            if (mapping && mappingView != null) {
                mappingView.setMoles(moles);

                // Update pending IDs, if any
                if (selectedSpots != null) {
                    for (BodypartMole spot : selectedSpots) {
                        // A marking made while the image had a negative ssid takes the server id
                        // assigned by the sync.
                        if (spot.getImageId() < 0) {
                            spot.setImageId(bodyPartImage.getSsid());
                        }
                    }
                    mappingView.setPendingMoles(selectedSpots);
                }

                // Forces the view to redraw and re-measure with the new spots.
                mappingView.invalidate();
                mappingView.requestLayout();
            }
        }
    }

    @Override
    protected void onHelpShown() {
        // Outside mapping the help prompt points beside the map icon; inside mapping it shows only
        // once Next is visible, i.e. after at least one marking.
        if (this.mappingActionMode == null) {
            GuideActivity.showPromptBeside(this, getString(R.string.help_fbi_link_mole), findViewById(R.id.action_map), GuideActivity.GuideDirection.right);
        } else {
            MenuItem item = this.mappingActionMode.getMenu().findItem(R.id.action_next);
            if (item != null && item.isVisible()) {
                GuideActivity.showPromptBeside(this, getString(R.string.help_fbi_link_mole), findViewById(R.id.action_map), GuideActivity.GuideDirection.right);
            }
        }
    }

    public boolean isMapping() {
        return mapping;
    }
}
