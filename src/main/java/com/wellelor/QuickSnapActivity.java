/*
 * Shows a grid of snapshot images read from a local image repository, lets the user tap one to
 * zoom it into a full preview, and lets them pick items in a contextual action mode to delete
 * them, pass them to the patient list for a profile, or return one item's ssid to the caller.
 * Launch intent extras choose the mode: with isFbiAssignment set, the screen offers only cancel
 * and select and ends with a result; otherwise it has a navigation drawer and an add menu that
 * opens the camera. The selectedImages list is shared state: grid taps fill it, the action mode
 * callback reads it to enable items and act on them, and ending the action mode clears it along
 * with the preview. Fetch, delete and load work runs through HttpRequest.executeTask, while
 * onSyncComplete and onImageChanged update the images list and refresh the grid adapter.
 */
package com.wellelor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class QuickSnapActivity extends BaseActivity {
    /**
     * Annotated preview, created in showImage only when the item has annotation data; it is
     * released before being replaced, in onStop, and when the action mode ends.
     */
    private MappingOverlay imagePreviewView;

    /**
     * Grid taps add to and remove from this list; the action mode callbacks read it and
     * onDestroyActionMode clears it. Its first entry is the item shown in the zoom view and the
     * one returned by action_select.
     */
    public ArrayList<SnapItem> selectedImages;

    /**
     * Read from the launch intent in onCreate. When true the screen shows cancel and select; when
     * false it shows the drawer, add, profile and delete.
     */
    boolean isFbiAssignment;

    /**
     * Full-size container for the zoomed image; it is visible only between a grid tap and the end
     * of the action mode.
     */
    private View zoomLayout;
    /**
     * Zoom animation still running, or null; it is kept so a new zoom can cancel the old one
     * first.
     */
    private Animator zoomAnimator;

    /**
     * Contextual bar shared by selection and zoom; its prepare step rebuilds the menu on every
     * supportActionMode.invalidate(), which grid taps, showImage and onSyncComplete trigger.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Prepare runs again on each invalidate, so without this clear the inflated items and
            // the delete submenu entries would be added a second time.
            menu.clear();
            mode.getMenuInflater().inflate(R.menu.quick_snap_context_menu, menu);
            // The two modes show disjoint item sets: cancel and select for isFbiAssignment,
            // profile and delete otherwise.
            menu.findItem(R.id.action_cancel).setVisible(isFbiAssignment);
            menu.findItem(R.id.action_select).setVisible(isFbiAssignment);
            menu.findItem(R.id.action_profile).setVisible(!isFbiAssignment);
            menu.findItem(R.id.action_delete).setVisible(!isFbiAssignment);
            // The delete icon stays tinted as disabled unless something is selected and no load is
            // showing its progress bar. Only in that case does the delete submenu get its cancel
            // and confirm entries, so a delete takes a second tap on action_delete_1.
            int resourceId = R.color.iconColorDisabled;
            if (selectedImages.size() > 0 && findViewById(R.id.progressBar).getVisibility() == View.GONE) {
                resourceId = R.color.iconColor;

                Menu deleteMenu = menu.findItem(R.id.action_delete).getSubMenu();
                deleteMenu.add(0, R.id.action_delete_cancel, 0, android.R.string.cancel);
                deleteMenu.add(0, R.id.action_delete_1, 0, getString(R.string.delete));
            }
            menu.findItem(R.id.action_profile).setEnabled(selectedImages.size() > 0);
            menu.findItem(R.id.action_delete).setEnabled(selectedImages.size() > 0);

            MenuHandler.tintMenuItemWithColor(menu, R.id.action_delete, resourceId);

            return false;
        }

        // True when at least one image is selected and none of them is a body part image.
        private boolean canCreateProfile() {
            boolean bodyPartAssigned = selectedImages.size() > 0;
            if (bodyPartAssigned) {
                for (SnapItem snapItem : selectedImages) {
                    // For example, a selection of one clinical image and one body part image
                    // yields false, as does an empty selection.
                    if (snapItem.getType() == SnapItem.ImageType.BODY_PART_IMAGE) {
                        bodyPartAssigned = false;
                        break;
                    }
                }
            }
            return bodyPartAssigned;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action needs a non-empty selection; with nothing selected the tap is consumed
            // and nothing happens.
            if (selectedImages.size() > 0) {
                final int id = item.getItemId();
                // The delete runs only from the confirm entry and only while no progress bar is
                // showing. One DeleteTask starts per selected item, then finishing the mode
                // triggers onDestroyActionMode, which clears the selection.
                if (id == R.id.action_delete_1 && findViewById(R.id.progressBar).getVisibility() == View.GONE) {
                    for (SnapItem snapItem : selectedImages) {
                        HttpRequest.executeTask(QuickSnapActivity.this, new DeleteHandler(QuickSnapActivity.this, snapItem).new DeleteTask());
                    }

                    supportActionMode.finish();
                } else if (id == R.id.action_profile) {
                    // The selection is handed to QuickSnapOverlay before the patient list opens.
                    // If no zoom view is open, the download state is reset and an ImageLoadTask is
                    // started for each selected item first.
                    if (canCreateProfile()) {
                        QuickSnapOverlay.activate(selectedImages);
                        if (zoomLayout.getVisibility() != View.VISIBLE) {
                            ImageLoadTask.resetDownloadState();
                            for (SnapItem snapItem : selectedImages) {
                                HttpRequest.executeTask(QuickSnapActivity.this, new ImageLoadTask(QuickSnapActivity.this, refreshLayout, snapItem));
                            }
                        }

                        Intent intent = new Intent(QuickSnapActivity.this, PatientListActivity.class);
                        startActivity(intent);
                    } else {
                        // A selection with a body part image only gets an error dialog, whose OK
                        // button just dismisses it.
                        AlertDialog.Builder builder = new AlertDialog.Builder(QuickSnapActivity.this);
                        builder.setMessage(R.string.quick_snap_error_fbi);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                } else if (id == R.id.action_cancel) {
                    // Leaves the screen without setting a result here.
                    dismissActionMode();
                    finish();
                } else if (id == R.id.action_select) {
                    // Only the first selected item is returned, as its ssid under this extra key
                    // with RESULT_OK; any other selected items are ignored.
                    SnapItem selectedImage = selectedImages.get(0);
                    Intent data = new Intent();
                    data.putExtra("com.wellelor.QuickSnap.image_ssid", selectedImage.getSsid());
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Shared teardown for every way the mode ends: back, a tap on the zoom view, opening
            // the drawer, restart or delete. Nulling supportActionMode makes the next grid tap
            // open a zoom instead of toggling selection. Notifying the adapter at the end removes
            // the selection borders from visible cells.
            supportActionMode = null;
            selectedImages.clear();
            QuickSnapOverlay.reset();
            if (imagePreviewView != null) {
                imagePreviewView.release();
            }
            imagePreviewView = null;
            ViewGroup imageView = (ViewGroup) findViewById(R.id.imageView);
            imageView.removeAllViews();
            zoomLayout.setVisibility(View.GONE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.progressMessage).setVisibility(View.GONE);
            gridAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Zooms zoomLayout from the bounds of the tapped grid cell to the full bounds of the drawer
     * layout, using one uniform scale.
     */
    private void animateFromView(View view) {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }

        Rect startRect = new Rect();
        Rect endRect = new Rect();
        Point offset = new Point();
        view.getGlobalVisibleRect(startRect);
        findViewById(R.id.drawer_layout).getGlobalVisibleRect(endRect, offset);

        // Both rectangles are shifted by the drawer layout's global offset, so positions are
        // measured from its top-left corner.
        startRect.offset(-offset.x, -offset.y);
        endRect.offset(-offset.x, -offset.y);

        float initialScale;
        float initialDimensionRatio = (float) endRect.width() / endRect.height();
        float initialRatio = (float) startRect.width() / startRect.height();

        // The start rectangle is stretched on one axis to the end rectangle's aspect ratio so a
        // single scale fits. Example: end 1000x2000 (ratio 0.5) and start 200x200 (ratio 1). The
        // else branch gives scale 200/1000 = 0.2 and delta (0.2*2000-200)/2 = 100, so the start
        // becomes 200x400, which is ratio 0.5.
        if (initialDimensionRatio > initialRatio) {
            initialScale = (float) startRect.height() / endRect.height();
            float delta = (initialScale * endRect.width() - startRect.width()) / 2;
            startRect.left -= delta;
            startRect.right += delta;
        } else {
            initialScale = (float) startRect.width() / endRect.width();
            float delta = (initialScale * endRect.height() - startRect.height()) / 2;
            startRect.top -= delta;
            startRect.bottom += delta;
        }

        zoomLayout.setVisibility(View.VISIBLE);
        // With a top-left pivot, the scaled view's corner stays at the animated X and Y, which
        // start at startRect.left and top.
        zoomLayout.setPivotX(0);
        zoomLayout.setPivotY(0);
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(zoomLayout, View.X, startRect.left, endRect.left))
                .with(ObjectAnimator.ofFloat(zoomLayout, View.Y, startRect.top, endRect.top))
                .with(ObjectAnimator.ofFloat(zoomLayout, View.SCALE_X, initialScale, 1f))
                .with(ObjectAnimator.ofFloat(zoomLayout, View.SCALE_Y, initialScale, 1f))
        ;

        // Uses the platform's short animation time with deceleration. The listener clears
        // zoomAnimator when the set ends or is cancelled, so a later zoom does not cancel a
        // finished set.
        set.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                zoomAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                zoomAnimator = null;
            }
        });
        set.start();
        // Stored after start so the next animateFromView call can cancel it.
        zoomAnimator = set;
    }

    @Override
    protected void onHelpShown() {
        // Outside the action mode, the zoom hint points at the first thumbnail (only when images
        // exist) and the select hint sits beside action_select. Inside it, the create-profile hint
        // sits beside action_profile.
        if (supportActionMode == null) {
            if (images.size() > 0) {
                GuideActivity.showPrompt(this, getString(R.string.help_zoom),
                        0, getResources().getDimension(R.dimen.thumbnail_size), GuideActivity.GuideDirection.left);
            }
            GuideActivity.showPromptBeside(this, getString(R.string.help_select),
                    findViewById(R.id.action_select), GuideActivity.GuideDirection.right);
        } else {
            GuideActivity.showPromptBeside(this, getString(R.string.help_create_profile),
                    findViewById(R.id.action_profile), GuideActivity.GuideDirection.right);
        }

        // Shown in every state, anchored at the right screen edge and camera_size above the
        // bottom.
        GuideActivity.showPrompt(this, getString(R.string.help_microscopic),
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels - getResources().getDimension(R.dimen.camera_size),
                GuideActivity.GuideDirection.right);
    }

    @Override
    protected void onSyncComplete() {
        // When a zoomed image is open, its first selected item is re-read from the repository and
        // redrawn with the menu refreshed. Otherwise the whole list is reloaded. showImage ignores
        // a null item, so a vanished image leaves the old preview in place.
        if (zoomLayout.getVisibility() == View.VISIBLE && selectedImages.size() > 0) {
            SnapItem selectedItem = selectedImages.get(0);
            selectedItem = imageRepository.findImage(selectedItem);

            supportActionMode.invalidate();
            showImage(selectedItem);
        } else {
            reloadImages();
        }
    }

    @Override
    public void onBackPressed() {
        // With a selection, back closes the action mode and zoom view instead of leaving the
        // screen.
        if (selectedImages.size() > 0) {
            dismissSupportActionMode();
        } else {
            super.onBackPressed();
        }
    }

    private GalleryImageDatabaseHandler imageRepository;
    private ActionMode supportActionMode;
    /**
     * Backing list of the grid; reloadImages replaces it and onImageChanged patches it in place.
     */
    private List<SnapItem> images;
    /**
     * Image type filter from the launch intent, -1 when absent; it is passed to every repository
     * query.
     */
    int imageType;
    private Spinner imageTypeSpinner;
    private SwipeRefreshLayout refreshLayout;

    private ImageGridAdapter gridAdapter;

    /**
     * Cached in each recycled cell's tag so binding does not look up the label view again.
     */
    static class ViewHolder {
        protected TextView label;
    }

    class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Besides counting, this toggles the empty-state placeholder. Index 1 of the compound
            // drawables is the top icon, which is faded and tinted teal at camera_size.
            TextView placeholder = (TextView) findViewById(R.id.placeholder);
            if (images.size() == 0) {
                placeholder.setVisibility(View.VISIBLE);

                Drawable icon = placeholder.getCompoundDrawables()[1];
                if (icon != null) {
                    // Mutated first so the alpha and color filter do not change other users of the
                    // same drawable resource.
                    icon = icon.mutate();
                    icon.setAlpha(50);
                    icon.setColorFilter(ContextCompat.getColor(QuickSnapActivity.this, R.color.teal), PorterDuff.Mode.SRC_ATOP);
                    icon.setBounds(0, 0, (int) getResources().getDimension(R.dimen.camera_size), (int) getResources().getDimension(R.dimen.camera_size));
                    placeholder.setCompoundDrawables(null, icon, null, null);
                }
            } else {
                placeholder.setVisibility(View.GONE);
            }
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parentView) {
            View rowView = row;
            ViewHolder holder;
            // Inflates only when the grid passes no recycled view; a recycled view already carries
            // its holder in the tag.
            if (rowView == null) {
                LayoutInflater inflater = getLayoutInflater();
                rowView = inflater.inflate(R.layout.list_item_quicksnap, null);

                holder = new ViewHolder();
                holder.label = (TextView) rowView.findViewById(R.id.view);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            SnapItem snapItem = images.get(position);

            // With image bytes, a decoded bitmap becomes the top icon. Without them, the icon is
            // removed and the cell gets a fixed height of thumbnail size, text size and twice the
            // margin; for example 100, 14 and 8 give 130 pixels.
            if (snapItem.getImageData() != null && snapItem.getImageData().length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(snapItem.getImageData(), 0, snapItem.getImageData().length);
                BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                holder.label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            } else if (snapItem.getImageData() == null || snapItem.getImageData().length == 0) {
                int fullHeight = (int) getResources().getDimension(R.dimen.thumbnail_size) +
                        (int) getResources().getDimension(R.dimen.size_text) +
                        ((int) getResources().getDimension(R.dimen.text_margin)) * 2;

                holder.label.setHeight(fullHeight);
                holder.label.setCompoundDrawables(null, null, null, null);
            }
            int margin = (int) getResources().getDimension(R.dimen.text_margin);
            holder.label.setPadding(margin, margin, margin, margin);
            holder.label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

            holder.label.setText(DateFormatter.formatLocalDate(snapItem));

            // The border is set on every bind because recycled cells keep the previous item's
            // background.
            if (!selectedImages.contains(snapItem)) {
                holder.label.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.label.setBackgroundResource(R.drawable.border_clinical);
            }

            return rowView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_snap);

        // Both extras are read once; their keys come from the camera screen's namespace.
        isFbiAssignment = getIntent().getBooleanExtra("com.wellelor.cameraActivity.isFBIAssignment", false);
        imageType = getIntent().getIntExtra("com.wellelor.cameraActivity.imageType", -1);
        // Result mode uses a plain toolbar with an empty title. Full mode sets up the drawer and
        // registers this activity as its listener, so onDrawerOpened can end the action mode.
        if (isFbiAssignment) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setTitle("");
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        } else {
            drawerToggle = MenuHandler.setupDrawer(this);
            ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(this);
        }

        imageRepository = GalleryImageDatabaseHandler.getInstance(this);
        // After the first query, the options menu is rebuilt so action_select is enabled only when
        // images exist.
        images = imageRepository.getImageList(isFbiAssignment, imageType);
        invalidateOptionsMenu();
        selectedImages = new ArrayList<>();

        zoomLayout = findViewById(R.id.imageViewLayout);
        // A tap on the zoom view closes it. ACTION_DOWN records the position and a slop of 20
        // density-independent pixels (40 px at density 2). An ACTION_UP within the slop on both
        // axes finishes the action mode, which hides the view.
        zoomLayout.setOnTouchListener(new View.OnTouchListener() {
            private float touchSlop;
            private float touchDownX;
            private float touchDownY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && zoomLayout.getVisibility() == View.VISIBLE) {
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    touchSlop = 20 * getResources().getDisplayMetrics().density;
                } else if (touchDownX > 0 && touchDownY > 0) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && zoomLayout.getVisibility() == View.VISIBLE) {
                        if (Math.abs(touchDownX - motionEvent.getX()) < touchSlop && Math.abs(touchDownY - motionEvent.getY()) < touchSlop) {
                            dismissSupportActionMode();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh starts another fetch, the same one that onCreate starts.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HttpRequest.executeTask(QuickSnapActivity.this, new QuickSnapFetchTask(QuickSnapActivity.this));
            }
        });

        gridAdapter = new QuickSnapActivity.ImageGridAdapter();
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(gridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long imageRowId) {
                // Inside the action mode a tap toggles the item's selection and border, then
                // rebuilds the menu.
                SnapItem snapItem = images.get(position);
                if (supportActionMode != null) {
                    if (selectedImages.contains(snapItem)) {
                        selectedImages.remove(snapItem);
                        view.setBackgroundResource(0);
                    } else {
                        selectedImages.add(snapItem);
                        view.setBackgroundResource(R.drawable.border_clinical);
                    }
                    supportActionMode.invalidate();
                } else {
                    // Outside it, the item is re-read from the repository; a missing or deleted
                    // item just dismisses any open mode.
                    snapItem = imageRepository.findImage(snapItem);
                    if (snapItem == null || snapItem.isDeleted()) {
                        dismissSupportActionMode();
                    } else {
                        // The tapped item becomes the selection, is shown, and if it has no
                        // annotation data a load starts with the progress bar as its indicator.
                        selectedImages.add(snapItem);
                        showImage(snapItem);
                        if (snapItem.getAnnotationData() == null || snapItem.getAnnotationData().length == 0) {
                            HttpRequest.executeTask(QuickSnapActivity.this, new ImageLoadTask(QuickSnapActivity.this, findViewById(R.id.progressBar), snapItem));
                        }
                        final SnapItem selectedItem = snapItem;
                        animateFromView(view);
                        imageTypeSpinner = (Spinner) findViewById(R.id.imageTypeSelection);
                        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(QuickSnapActivity.this, R.array.image_type_array, android.R.layout.simple_spinner_item);
                        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
                        imageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                                // Spinner positions correspond to ImageType ordinals. The
                                // setSelection below may fire this listener with the current
                                // ordinal, and this check limits changeImageType to real changes.
                                if (i != selectedItem.getType().ordinal() && i >= 0) {
                                    changeImageType(selectedItem, i);
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        imageTypeSpinner.setAdapter(adapter);
                        imageTypeSpinner.setSelection(selectedItem.getType().ordinal());

                        // Started last; from here on, grid taps toggle selection instead of
                        // opening a zoom.
                        supportActionMode = QuickSnapActivity.this.startSupportActionMode(actionModeCallback);
                    }
                }
            }
        });

        // Initial fetch; the grid shows the local list until the fetch ends.
        HttpRequest.executeTask(this, new QuickSnapFetchTask(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt on each invalidateOptionsMenu, so action_select tracks whether the list is
        // empty.
        getMenuInflater().inflate(R.menu.quick_snap, menu);
        if (isFbiAssignment) {
            menu.findItem(R.id.action_cancel).setVisible(true);
            menu.findItem(R.id.action_select).setVisible(false);
            menu.findItem(R.id.action_add).setVisible(false);
        } else {
            menu.findItem(R.id.action_cancel).setVisible(false);
            menu.findItem(R.id.action_select).setVisible(true);
            menu.findItem(R.id.action_add).setVisible(true);
            menu.findItem(R.id.action_select).setEnabled(images.size() > 0);

            MenuHandler.tintMenuItem(menu, R.id.action_add);
        }
        return true;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening the drawer ends any selection or zoom.
        drawerToggle.onDrawerOpened(drawerView);
        if (supportActionMode != null) {
            supportActionMode.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Outside FBI mode, an item for which drawerToggle.onOptionsItemSelected returns true is not handled further
        // and true is returned.
        if (isFbiAssignment || !drawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            // Select opens the action mode without a zoom view. The three image type items open
            // the camera for their type. Every handled item still falls through to super.
            if (id == R.id.action_select) {
                if (supportActionMode == null) {
                    supportActionMode = this.startSupportActionMode(actionModeCallback);
                }
            } else if (id == R.id.action_cancel) {
                finish();
            } else if (id == R.id.image_type_dermoscopic) {
                openCamera(SnapItem.ImageType.MICROIMAGE);
            } else if (id == R.id.image_type_overview) {
                openCamera(SnapItem.ImageType.CLINICAL);
            } else if (id == R.id.image_type_fbi) {
                openCamera(SnapItem.ImageType.BODY_PART_IMAGE);
            }

            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onRestart() {
        // Coming back from the camera or the patient list reloads the list and closes any action
        // mode, which also resets QuickSnapOverlay.
        super.onRestart();

        reloadImages();
        if (supportActionMode != null) {
            supportActionMode.finish();
        }
    }

    @Override
    protected void onStop() {
        // Frees the bitmaps of visible grid cells and resets each cell to the empty thumbnail
        // height, then releases the preview.
        super.onStop();
        GridView gridView = (GridView) findViewById(R.id.gridview);
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View child = gridView.getChildAt(i);
            if (child instanceof TextView) {
                TextView snapCell = (TextView) child;
                for (Drawable drawable : snapCell.getCompoundDrawables()) {
                    if (drawable instanceof BitmapDrawable) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                        if (bitmapDrawable.getBitmap() != null) {
                            bitmapDrawable.getBitmap().recycle();
                        }
                    }
                }

                int fullHeight = (int) getResources().getDimension(R.dimen.thumbnail_size) +
                        (int) getResources().getDimension(R.dimen.size_text) +
                        ((int) getResources().getDimension(R.dimen.text_margin)) * 2;

                snapCell.setHeight(fullHeight);
                snapCell.setCompoundDrawables(null, null, null, null);
            }
        }

        if (imagePreviewView != null) {
            imagePreviewView.release();
        }
        imagePreviewView = null;
    }

    public void openCamera(SnapItem.ImageType imageType) {
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        // The extra keys come from string resources; the type is passed as its ordinal.
        cameraIntent.putExtra(getString(R.string.image_type), imageType.ordinal());
        cameraIntent.putExtra(getString(R.string.has_parent), false);
        startActivity(cameraIntent);
    }

    public void dismissSupportActionMode() {
        if (supportActionMode != null) {
            supportActionMode.finish();
        }
    }

    public void changeImageType(SnapItem snapItem, int newValue) {
        // This runs through the task's own execute, not HttpRequest.executeTask.
        new ChangeImageTypeTask(this, snapItem, newValue).execute();
    }

    public List<SnapItem> getSelectedImages() {
        return selectedImages;
    }

    /**
     * A null item is ignored. With annotation data, the progress views are hidden, the menus are
     * refreshed, and a new MappingOverlay replaces the old one after it is released.
     */
    public void showImage(SnapItem snapItem) {
        if (snapItem != null) {
            boolean hasAnnotation = snapItem.getAnnotationData() != null && snapItem.getAnnotationData().length > 0;
            if (hasAnnotation) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.progressMessage).setVisibility(View.GONE);

                if (supportActionMode != null) {
                    supportActionMode.invalidate();
                }
            }

            RelativeLayout imageView = (RelativeLayout) findViewById(R.id.imageView);
            // Empties the preview container so an old overlay is not left under a thumbnail.
            imageView.removeAllViews();

            ImageView thumbnailView = (ImageView) findViewById(R.id.thumbnailView);
            if (hasAnnotation) {
                invalidateOptionsMenu();
                thumbnailView.setVisibility(View.GONE);

                if (imagePreviewView != null) {
                    imagePreviewView.release();
                }
                imagePreviewView = new MappingOverlay(QuickSnapActivity.this, snapItem);
                imageView.addView(imagePreviewView);
            } else {
                // Without annotation data, the decoded thumbnail is shown, or a null bitmap if
                // there are no bytes. Setting the height to the width makes it square.
                Bitmap bitmap = snapItem.getImageData() != null && snapItem.getImageData().length > 0
                        ? BitmapFactory.decodeByteArray(snapItem.getImageData(), 0, snapItem.getImageData().length)
                        : null;
                thumbnailView.getLayoutParams().height = thumbnailView.getLayoutParams().width;
                thumbnailView.setImageBitmap(bitmap);
                thumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void reloadImages() {
        // The adapter sees an empty list first, and then the fresh query result; the menu is
        // refreshed between the two.
        images.clear();
        gridAdapter.notifyDataSetChanged();

        images = imageRepository.getImageList(isFbiAssignment, imageType);
        invalidateOptionsMenu();
        gridAdapter.notifyDataSetChanged();
    }

    protected void onImageChanged(final SnapItem snapItem) {
        // Posted to the UI thread because the list and adapter may only be touched there. A null
        // or deleted item is removed. In isFbiAssignment mode only body part images are added;
        // otherwise any item is added.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (snapItem == null || snapItem.isDeleted()) {
                    images.remove(snapItem);
                } else if (isFbiAssignment && snapItem.getType() == SnapItem.ImageType.BODY_PART_IMAGE) {
                    images.add(snapItem);
                } else if (!isFbiAssignment) {
                    images.add(snapItem);
                }

                gridAdapter.notifyDataSetChanged();
            }
        });
    }
}
