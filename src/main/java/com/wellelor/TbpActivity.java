package com.wellelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.richpath.RichPath;
import com.richpath.RichPathView;

import java.util.ArrayList;

/**
 * The TBP Main screen.
 */
public class TbpActivity extends BaseActivity {

    private BodyDiagram bodyDiagram;
    private Patient patient;

    private RichPathView anteriorView, posteriorView, leftView, rightView, topView, bottomView;
    /**
     * Rebuilt by groupBodyParts. Groups with user-defined sites go to excludedGroups, which backs
     * the custom list.
     */
    private ArrayList<ImagingBodySite> anteriorGroups, posteriorGroups,
            leftViewGroups, rightViewGroups, topViewGroups, bottomViewGroups, excludedGroups;

    private ArrayAdapter<ImagingBodySite> bodyPartAdapter;
    private float scale;

    /**
     * Indexed by body part id minus 1; the values are fractions of the template width and height.
     */
    TypedArray anchorYs;
    TypedArray anchorXs;
    private int[] partNameResIds;
    private String templateJson;

    /**
     * Indexed by a site's facing code (0 to 5). The order must match countContainerIds and the
     * getBodyImage indices in loadTemplateImages.
     */
    private final int[] imageIds = {R.id.image_anterior, R.id.image_posterior,
            R.id.image_facing_right, R.id.image_facing_left, R.id.image_top, R.id.image_bottom};
    private final int[] countContainerIds = {R.id.counts_anterior_container,
            R.id.counts_posterior_container, R.id.counts_facing_right_container,
            R.id.counts_facing_left_container, R.id.counts_facing_top_container,
            R.id.counts_facing_bottom_container};


    /**
     * Group bodyDiagram body part groups by their view (front, back, left, right, top, bottom) for placing path views
     */
    private void groupBodyParts(){
        ArrayList<ImagingBodySite> groups = bodyDiagram.getGroups();
        anteriorGroups = new ArrayList<>();
        posteriorGroups = new ArrayList<>();
        leftViewGroups = new ArrayList<>();
        rightViewGroups = new ArrayList<>();
        topViewGroups = new ArrayList<>();
        bottomViewGroups = new ArrayList<>();
        excludedGroups = new ArrayList<>();

        for (ImagingBodySite group : groups) {
            // User-defined sites get no path on the diagram; they are shown in the custom list
            // instead.
            if (group.refreshUserDefined()) {
                excludedGroups.add(group);
                continue;
            }

            // Only the first body part decides the view, so a group must not span ranges. Ids
            // outside 1 to 32 are placed in no view.
            int bodyPart = group.getBodyParts()[0];
            if (bodyPart >= 1 && bodyPart <= 9) {
                anteriorGroups.add(group);
            } else if (bodyPart >= 10 && bodyPart <= 18) {
                posteriorGroups.add(group);
            } else if (bodyPart >= 19 && bodyPart <= 24) {
                rightViewGroups.add(group);
            } else if (bodyPart >= 25 && bodyPart <= 30) {
                leftViewGroups.add(group);
            } else if (bodyPart == 31) {
                topViewGroups.add(group);
            } else if (bodyPart == 32) {
                bottomViewGroups.add(group);
            }
        }
    }

    /**
     * Get the number of all images of the patient.
     *
     * @return the number of items in the library.
     */
    private long countAllImages() {
        BodyPartDatabase db = BodyPartDatabase.getInstance(this);
        return db.countImages(patient.getSsid(), -1, -1, -1);
    }

    /**
     * Draws a circle iconSize wide with the count centred in it; the list rows use it as well as
     * the diagram.
     */
    private Drawable createCountBadge(final long count) {
        final int iconSize = (int) getResources().getDimension(R.dimen.circle_icon_small);
        Drawable circle = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                // Background
                Paint fillPaint = new Paint();
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.grey));
                canvas.drawCircle(iconSize / 2f, iconSize / 2f, iconSize / 2f, fillPaint);

                // Border
                Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(2);
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                // The 2 px stroke is centred on radius (iconSize - 2) / 2, so it stays inside the
                // bounds. With iconSize 48 the radius is 23 and the stroke covers 22 to 24.
                canvas.drawCircle(iconSize / 2f, iconSize / 2f, (iconSize - 2) / 2f, strokePaint);

                // Create text paint
                Paint textPaint = new Paint();
                textPaint.setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_color));
                textPaint.setTextSize(iconSize / 1.5f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                // Draw text, centered in the circle
                float baseline = -(textPaint.descent()+textPaint.ascent())/2;
                float tx = getBounds().width()/2f;
                float ty = getBounds().height()/2f + baseline;
                canvas.drawText(String.valueOf(count), tx, ty, textPaint);

            }

            @Override
            public void setAlpha(int alpha) { }

            @Override
            public void setColorFilter(ColorFilter cf) { }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };

        circle.setBounds(0, 0, iconSize, iconSize);

        return circle;
    }

    /**
     * Transform the relative anchor point (from the anchor arrays) into an absolute coordinate for a template image, using the
     * scale ratio to convert viewbox sizes into pixel sizes.
     */
    private void addCountBadge(ImagingBodySite site, BodyPartDatabase db) {
        // Skipping these also avoids using a facing code and anchor for a user-defined site.
        if (site.refreshUserDefined()) {
            return; // don't show count badges for user-defined body sites
        }

        long count = db.countImagesByFilter(patient.getSsid(), site);

        // Find the image view based on the bodyparts facing code
        ImageView templateImage = (ImageView) findViewById(imageIds[site.getFacingCode()]);
        FrameLayout containerView = (FrameLayout) findViewById(countContainerIds[site.getFacingCode()]);

        // Set the count icon absolute coordinates based on the current view on the screen and its dimensions
        if (count > 0 && templateImage.getWidth() > 0 && templateImage.getHeight() > 0) {
            int bodyPartId = site.getPrimaryBodyPart();
            // Top and bottom templates are half height, 593 units instead of 1186.
            float yScale = (bodyPartId == 31 || bodyPartId == 32) ? 593f : 1186f;
            // Example: an anchor x of 0.5 gives 300 template units. With scale 0.5 that is 150 px,
            // plus the image's x, minus half the bubble so the bubble is centred on the anchor.
            float countX = anchorXs.getFloat(bodyPartId - 1, 0) * 600f;
            float countY = anchorYs.getFloat(bodyPartId - 1, 0) * yScale;
            float bubbleSize = getResources().getDimension(R.dimen.circle_icon_small);

            ImageView bubble = new ImageView(this);
            bubble.setImageDrawable(createCountBadge(count));
            bubble.setX(countX * scale + templateImage.getX() - bubbleSize / 2f);
            bubble.setY(countY * scale + templateImage.getY() - bubbleSize / 2f);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)bubbleSize, (int)bubbleSize);
            bubble.setLayoutParams(layoutParams);

            containerView.addView(bubble);
        }
    }

    private void refreshCounts() {
        // Scale from the 600-unit template width to the width of the container
        View fill = findViewById(R.id.image_anterior_container);

        // Example: a 300 px wide container gives scale 0.5.
        scale = fill.getWidth() * 1f / 600;

        BodyPartDatabase db = BodyPartDatabase.getInstance(this);

        for (int countContainerId : countContainerIds) {
            FrameLayout containerView = (FrameLayout) findViewById(countContainerId);
            // Every container is cleared first, so calling this again does not stack badges.
            containerView.removeAllViews();
        }

        for (ImagingBodySite site : bodyDiagram.getGroups()) {
            addCountBadge(site, db);
        }
    }

    /**
     * Called when a sync has finished; refreshes the list, the counts and the menu.
     */
    @Override
    protected void onSyncComplete(){
        if(bodyPartAdapter != null) {
            bodyPartAdapter.notifyDataSetChanged();
        }
        refreshCounts();
        invalidateOptionsMenu();
    }

    /**
     * Shows an error message when the full body imaging screen asks for it.
     *
     * @param requestCode
     * @param resultCode
     * @param data The extra that is returned will be in a Boolean.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101 is the code onFullBodyImagingResult passes in; other results are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 101) {
            if (data == null) {
                return;
            }
            boolean shouldShowMessage = data.getBooleanExtra(getString(R.string.show_message), false);

            if(shouldShowMessage) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TbpActivity.this);
                alertDialogBuilder.setMessage(getString(R.string.error_select_bodypart));
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tbp);

        setTitle("");
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setTextColor(getResources().getColor(R.color.iconColor));

        ViewGroup layout = (ViewGroup) findViewById(R.id.layout);

        drawerToggle = MenuHandler.setupDrawer(this);

        patient = SessionState.getPatient(this);
        if (patient == null) {
            finish();
            return;
        } else {

            // loadTemplate finishes the activity itself when no template is stored.
            if(loadTemplate() && bodyDiagram != null) {
                ImageTask syncManager = new ImageTask(this, patient);

                // Actual size not known until page is visible
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshCounts();
                    }
                });
            }

        }

        // registerForActivityResult must be called before the activity is started, so it is done
        // here in onCreate.
        fullBodyLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onFullBodyImagingResult(result)
        );


    }

    /**
     * Passes the result of the full body imaging screen on to onActivityResult.
     *
     * @param result
     */
    private void onFullBodyImagingResult(ActivityResult result) {
        // Routes the launcher result through the same code 101 handling in onActivityResult.
        onActivityResult(101, result.getResultCode(), result.getData());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tbp_activity, menu);
        MenuItem item = menu.findItem(R.id.action_all);
        View actionView = item.getActionView();
        TextView badgeText = actionView.findViewById(R.id.action_item_badge);
        TextView itemText = actionView.findViewById(R.id.action_item_text);

        itemText.setText(getString(R.string.all_images));
        itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.font_size_sp));

        // Get the number of all images for this patient and show it
        long countAllImages = countAllImages();

        if (countAllImages > 0) {
            itemText.setPadding(0, 0, getResources().getDimensionPixelOffset(R.dimen.text_margin_top), 0);
            badgeText.setText(String.valueOf(countAllImages));
            itemText.setTextColor(Color.WHITE);
            // An action view does not pass its clicks to onOptionsItemSelected, so they are
            // forwarded by hand. With no images no listener is set, and tapping does nothing.
            actionView.setOnClickListener((v) -> {
                onAllImagesClicked(item, v);
            });
        } else {
            badgeText.setVisibility(View.GONE);
        }

        return true;
    }

    private void onAllImagesClicked(MenuItem actionAll, View actionView) {
        onOptionsItemSelected(actionAll);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == R.id.action_all) {
            openAllImages();
        }
        // Every item is reported as handled.
        return true;
    }

    /**
     * Callback for when the path of a body part group has been clicked.
     * @param path The clicked path; its name holds the group as JSON.
     */
    private void onPathClicked(RichPath path){
        if(path.getName() != null) {
            Gson gson = new Gson();
            // The name was set in addPaths to the group serialized with Gson.
            ImagingBodySite group = gson.fromJson(path.getName(), ImagingBodySite.class);
            openFullBodyImaging(group);
        }
    }

    /**
     * Callback for when an item of the custom body part list has been clicked.
     * @param parent The list view.
     */
    private void onBodyPartItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImagingBodySite bodyPart = bodyPartAdapter.getItem(position);
        openFullBodyImaging(bodyPart);
    }

    /**
     * Opens the full body imaging screen for the given body part group.
     * @param bodyPart The group of body parts to open.
     */
    private void openFullBodyImaging(ImagingBodySite bodyPart) {
        // Elements 0 to 2 are the facing, side and body site.
        int[] mappingCoords = bodyPart.getMappingCoords();
        Intent intent = new Intent(TbpActivity.this, FullBodyImagingActivity.class);
        intent.putExtra(getString(R.string.facing), mappingCoords[0]); // facing
        intent.putExtra(getString(R.string.body_side), mappingCoords[1]); // side
        intent.putExtra(getString(R.string.body_site), mappingCoords[2]); // body site
        intent.putExtra("TbpTemplateGroupExtra", new Gson().toJson(bodyPart)); // attach the bodypart
        intent.putExtra("TbpTemplateExtra", templateJson);

        // Started without a result; only openAllImages goes through fullBodyLauncher.
        startActivity(intent);
    }

    /**
     * Open the full body imaging activity for all images. Start activity for result,
     * being called back in onActivity result above.
     */
    public void openAllImages() {
        Intent intent = new Intent(TbpActivity.this, FullBodyImagingActivity.class);
        // -1 is passed instead of a specific body site, facing and side.
        intent.putExtra(getString(R.string.body_site), -1); // body site
        intent.putExtra(getString(R.string.facing), -1); // facing
        intent.putExtra(getString(R.string.body_side), -1); // side
        intent.putExtra("TbpTemplateExtra", templateJson);
        fullBodyLauncher.launch(intent);
    }

    /**
     * Load anchor point positions for the current body diagram pose and gender. Each pose
     * has its own set of anchors.
     */
    private void loadAnchors(int gender) {
        int pose = bodyDiagram.getActivePose();
        // Gender 1 uses the male anchors and any other value the female ones. Any pose other than
        // STOOL uses the walking anchors.
        if (gender == 1) {
            if (pose == BodyDiagram.Pose.STOOL.ordinal()) {
                anchorXs = getResources().obtainTypedArray(R.array.male_stool_anchors_x);
                anchorYs = getResources().obtainTypedArray(R.array.male_stool_anchors_y);
            } else {
                anchorXs = getResources().obtainTypedArray(R.array.male_walking_anchors_x);
                anchorYs = getResources().obtainTypedArray(R.array.male_walking_anchors_y);
            }
        } else {
            if (pose == BodyDiagram.Pose.STOOL.ordinal()) {
                anchorXs = getResources().obtainTypedArray(R.array.female_stool_anchors_x);
                anchorYs = getResources().obtainTypedArray(R.array.female_stool_anchors_y);
            } else {
                anchorXs = getResources().obtainTypedArray(R.array.female_walking_anchors_x);
                anchorYs = getResources().obtainTypedArray(R.array.female_walking_anchors_y);
            }
        }
    }

    /**
     * Set the six ImageView template images using drawables resolved from the body diagram
     * and the given gender.
     */
    private void loadTemplateImages(int gender) {
        ImageView imgAnterior = (ImageView) findViewById(R.id.image_anterior);
        ImageView imgPosterior = (ImageView) findViewById(R.id.image_posterior);
        ImageView imgFacingLeft = (ImageView) findViewById(R.id.image_facing_left);
        ImageView imgFacingRight = (ImageView) findViewById(R.id.image_facing_right);
        ImageView imgTop = (ImageView) findViewById(R.id.image_top);
        ImageView imgBottom = (ImageView) findViewById(R.id.image_bottom);

        imgAnterior.setImageResource(bodyDiagram.getBodyImage(0, gender));
        imgPosterior.setImageResource(bodyDiagram.getBodyImage(1, gender));
        // Index 2 is facing right and 3 facing left, the same order as imageIds.
        imgFacingRight.setImageResource(bodyDiagram.getBodyImage(2, gender));
        imgFacingLeft.setImageResource(bodyDiagram.getBodyImage(3, gender));
        imgTop.setImageResource(bodyDiagram.getBodyImage(4, gender));
        imgBottom.setImageResource(bodyDiagram.getBodyImage(5, gender));
    }

    /**
     * Bind all six RichPathView references and populate them with tappable paths for each body
     * part group. Delegates to addPaths to resolve individual paths and attach click listeners.
     */
    private void buildPathViews() {
        anteriorView = findViewById(R.id.anterior_rich_path_view);
        posteriorView = findViewById(R.id.posterior_rich_path_view);
        leftView = findViewById(R.id.left_view_rich_path_view);
        rightView = findViewById(R.id.right_view_rich_path_view);
        topView = (RichPathView) findViewById(R.id.top_rich_path_view);
        bottomView = (RichPathView) findViewById(R.id.bottom_rich_path_view);

        Gson gson = new Gson();

        // groupBodyParts and partNameResIds must be set before this runs.
        addPaths(anteriorGroups, anteriorView, gson);
        addPaths(posteriorGroups, posteriorView, gson);
        addPaths(leftViewGroups, leftView, gson);
        addPaths(rightViewGroups, rightView, gson);
        addPaths(bottomViewGroups, bottomView, gson);
        addPaths(topViewGroups, topView, gson);
    }

    /**
     * Load template from TemplateDatabase and deserialize it into a BodyDiagram object. Then,
     * setup all the UI elements
     * @return A boolean confirming that we loaded the template successfully
     */
    private boolean loadTemplate() {

        TemplateDatabase templateDatabase = new TemplateDatabase(this);
        templateJson = templateDatabase.getTemplate(SessionState.getUserId(this));
        templateDatabase.close();

        // A null or empty template starts a fetch, logs the failure and closes the screen.
        if (templateJson != null && !templateJson.isEmpty()) {
            bodyDiagram = new Gson().fromJson(templateJson, BodyDiagram.class);
        } else {
            TbpTemplateFetcher templateFetcher = new TbpTemplateFetcher(this, null, SessionState.getUserId(this));
            templateFetcher.startFetch();
            AppLogger.logResult(this, "Got empty template string from tbpTemplateDB. string: " + templateJson, AppLogger.ActionType.read, SyncedRecord.EntityType.DOCTOR, SessionState.getUserId(this), "", "failure", AppLogger.Severity.error);
            finish();
            return false;
        }

        // The order matters: paths need the groups and path ids, and the custom list needs
        // excludedGroups.
        groupBodyParts();
        partNameResIds = bodyDiagram.getPathStringIds(patient.getGender());
        loadAnchors(patient.getGender());
        loadTemplateImages(patient.getGender());

        buildPathViews();

        setupCustomList();
        return true;
    }

    /**
     * Set up a list of custom (user defined) body parts for display in list view.
     */
    private void setupCustomList() {
        ListView listView = (ListView) findViewById(R.id.custom_list_view);

        // Backed directly by excludedGroups. Counts are read in getView, so notifyDataSetChanged
        // in onSyncComplete also refreshes the badges.
        bodyPartAdapter = new ArrayAdapter<ImagingBodySite>(this, R.layout.list_item_tbp_custom_body_part, R.id.text_view, excludedGroups) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImagingBodySite site = getItem(position);
                TextView textView = view.findViewById(R.id.text_view);
                textView.setText(site.getDisplayName(TbpActivity.this));
                ImageView badge = (ImageView) view.findViewById(R.id.count_image_view);
                BodyPartDatabase db = BodyPartDatabase.getInstance(TbpActivity.this);
                long count = db.countImagesByFilter(patient.getSsid(), site);
                badge.setImageDrawable(count > 0 ? createCountBadge(count) : null);

                return view;
            }
        };

        listView.setAdapter(bodyPartAdapter);
        ListHeightUtil.setListViewHeightToContent(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onBodyPartItemClick(parent, view, position, id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCounts();
        invalidateOptionsMenu();

    }

    private void addPaths(ArrayList<ImagingBodySite> deserializedGroups, RichPathView view, Gson gson) {

        int strokeColor = ContextCompat.getColor(this, R.color.tbpVectorOutlines);

        for (ImagingBodySite deserializedGroup : deserializedGroups) {
            int[] bodyParts;
            // These are already kept out of the diagram lists by groupBodyParts.
            if (deserializedGroup.refreshUserDefined()) {
                continue;
            }
            bodyParts = deserializedGroup.getBodyParts();

            Path path;

            // If the group only maps to one body part, use the path stored in vector, otherwise,
            // compute the union of multiple body parts as one.
            RichPath richPath = null;
            if (bodyParts.length == 1) {
                // Body part ids start at 1, so id 1 reads partNameResIds[0].
                String pathString = getString(partNameResIds[bodyParts[0] - 1]); // ids are 1-based
                path = androidx.core.graphics.PathParser.createPathFromPathData(pathString);
                richPath = new RichPath(path);
            } else {
                // Union the regions of all body parts of the group.
                Region bounds = new Region(0, 0, 600, 1186);

                ArrayList<Region> bodyPartRegions = new ArrayList<>();

                for (int bodyPart : bodyParts) {
                    String pathString = getString(partNameResIds[bodyPart - 1]); // ids start with 1
                    Path bodyPartPath = androidx.core.graphics.PathParser.createPathFromPathData(pathString);

                    Region bodyPartRegion = new Region();
                    bodyPartRegion.setPath(bodyPartPath, bounds);

                    bodyPartRegions.add(bodyPartRegion);

                }
                Region drawRegion = new Region();
                for (Region bodyPartRegion : bodyPartRegions) {
                    drawRegion.op(bodyPartRegion, Region.Op.UNION);
                }
                path = drawRegion.getBoundaryPath();
                richPath = new RichPath(path);
            }

            richPath.setStrokeColor(strokeColor);
            richPath.setStrokeWidth(3);
            view.addPath(richPath);
            String grpJson = gson.toJson(deserializedGroup);
            // onPathClicked reads this JSON back to find the group that was tapped.
            richPath.setName(grpJson);
        }

        // One listener per view serves every path added above.
        view.setOnPathClickListener((rPath) -> onPathClicked(rPath));
    }

    public void startSerialImaging(View view){

        // With no groups at all the count matches the size (0 = 0), so the error is shown too.
        int excludedCount = 0;
        for (ImagingBodySite group : bodyDiagram.getGroups()) {
            excludedCount += group.isExcluded() ? 1 : 0;
        }
        if (excludedCount == bodyDiagram.getGroups().size()) {
            Toast.makeText(this, R.string.all_groups_excluded_error_message, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
            intent.putExtra(getString(R.string.is_tbp_serial_imaging), true);
            intent.putExtra("TbpTemplateExtra", templateJson);
            startActivity(intent);
        }

    }

    private ActivityResultLauncher<Intent> fullBodyLauncher;
}
