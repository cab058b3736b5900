/*
 * Shows a patient's body-part photos in a list filtered by a toolbar spinner, and lets the user
 * add a photo or step through the spinner rows. A stored preference picks one of two modes at
 * creation: total-body mode builds the spinner from template groups passed as JSON in the intent,
 * while body-part mode builds it from the fixed sitePositions table. In both modes, choosing a
 * spinner row updates the selection fields, reloads the images from BodyPartDatabase through
 * loadBodyPartImages and redraws the options menu, so the menu's next/done label follows the
 * selection. onSyncComplete, also run from onRestart, reloads the patient and refills the current
 * list adapter in place. Header rows in either spinner are disabled, and the next action steps
 * over one.
 */
package com.wellelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class FullBodyImagingActivity extends BaseActivity {
    /**
     * bodySite, facing and bodySide together form the body-part mode selection, in the same column
     * order as sitePositions rows; -1 means unset.
     */
    private int bodySite;
    private int facing;
    private int bodySide;
    /**
     * Spinner header texts indexed by facing code (0 to 7); the last entry labels the All rows in
     * total-body mode.
     */
    private final int[] facingLabels = new int[]{
            R.string.anterior_facing,
            R.string.posterior_facing,
            R.string.right_facing,
            R.string.left_facing,
            R.string.top_facing,
            R.string.bottom_facing,
            R.string.custom_facing,
            R.string.all_facing };
    private Patient patient;
    private Spinner spinner;
    private BodyPartDatabase database;
    private List<BodyPartImage> bodyPartImages;
    private ListItemAdapter adapter;
    /**
     * Each row is {bodySite, facing, laterality} for one body-part spinner entry, in list order,
     * giving 34 rows with facing groups 0, 1, 3, 2 in that order. Rows whose site is -1 are
     * headers and are disabled, except the final {-1, -1, -1} row, which stays selectable.
     */
    private static final int[][] sitePositions = new int[][]{
            {-1, 0, -1},
            {11, 0, -1},
            {9, 0, 1},
            {12, 0, -1},
            {9, 0, 0},
            {2, 0, 1},
            {2, 0, 0},
            {1, 0, 1},
            {1, 0, 0},
            {-1, 1, -1},
            {11, 1, -1},
            {9, 1, 0},
            {12, 1, -1},
            {9, 1, 1},
            {2, 1, 0},
            {2, 1, 1},
            {1, 1, 0},
            {1, 1, 1},
            {-1, 3, -1},
            {11, 3, -1},
            {12, 3, -1},
            {2, 3, 1},
            {1, 3, 1},
            {2, 3, 0},
            {1, 3, 0},
            {-1, 2, -1},
            {11, 2, -1},
            {12, 2, -1},
            {2, 2, 1},
            {1, 2, 1},
            {2, 2, 0},
            {1, 2, 0},
            {-1, -2, -1}, // All patients, without a specific facing.
            {-1, -1, -1}, // All patients, all facings
    };

    /**
     * Read once in onCreate from shared preferences; decides which init, query and add-image path
     * is used.
     */
    private boolean totalBodyMode;
    private ImagingBodySite template;
    /**
     * Parallel to the total-body spinner list: spinner position i maps to templates.get(i), with
     * placeholder entries at header rows so the indexes stay aligned.
     */
    private ArrayList<ImagingBodySite> templates;
    private BodyDiagram templateGroup;
    /**
     * Raw template-group JSON from the intent, forwarded unchanged to the camera when adding an
     * image.
     */
    private String templateJson;

    /**
     * Get the name of body-part selection.
     *
     * @return Text decribing the selection.
     */
    private String describePosition(int site, int facingPos, int part) {
        // All three -1 gives the all-patients text; site -1 with facing 0 to 3 gives a facing
        // header and facing -2 the all-patients text. Any other combination, including site -1
        // with another facing, is described by a temporary BodyPartImage.
        String name;
        if (site == -1 && facingPos == -1 && part == -1)
            return getString(R.string.allPatients);
        else if (site == -1) {
            String label = " " + getString(R.string.facing);
            switch (facingPos) {
                case -2: // All patients, without a facing.
                    return getString(R.string.allPatients);
                case 0:
                    return getString(R.string.frontLocation) + label;
                case 1:
                    return getString(R.string.backLocation) + label;
                case 2:
                    return getString(R.string.right, label);
                case 3:
                    return getString(R.string.left, label);
                default:
                    break;
            }
        }
        BodyPartImage selection = new BodyPartImage();
        selection.setBodySite(site);
        selection.setFacing(facingPos);
        selection.setLaterality(part);
        name = selection.describe(this);
        return name;
    }

    /**
     * Are we on the last image?
     *
     * @return  Either we have not lists or the last item.
     */
    private boolean isOnLastItem() {
        // With 34 rows and row 33 selected, 33 + 1 >= 34 holds, so it counts as last; a missing
        // spinner or adapter also counts as last, so the menu shows done.
        return (spinner == null) ||
                (spinner.getAdapter() == null) ||
                (spinner.getSelectedItemPosition() + 1 >= spinner.getAdapter().getCount());
    }

    /**
     * Boolean.compare orders false before true, so groups whose refreshUserDefined is false come
     * first, each block sorted by ascending facing code. Because facing is only the second key,
     * one facing code can appear in both blocks and so get two headers.
     */
    private static int compareTemplates(ImagingBodySite first, ImagingBodySite second) {
        // Sorting order.
        int rank = Boolean.compare(first.refreshUserDefined(), second.refreshUserDefined());
        if (rank != 0)
            return rank;

        return Integer.compare(first.getFacingCode(), second.getFacingCode());
    }
    private void reloadBodyPartImages(final SwipeRefreshLayout swipeLayout) {
        // Runs on pull-to-refresh; unlike the load in loadBodyPartImages it passes true as the
        // last ImageTask argument, and it uses whatever adapter the field holds at that moment.
        new ImageTask(this, swipeLayout, patient, adapter, true);
    }

    private void setupTemplateSpinner() {
        spinner = (Spinner) findViewById(R.id.fbi_list);
        final List<String> list = new ArrayList<String>();
        ArrayList<ImagingBodySite> groups = templateGroup.getGroups();
        // Sorts the list returned by getGroups in place; the header insertion below relies on
        // equal facing codes sitting next to each other.
        Collections.sort(groups, FullBodyImagingActivity::compareTemplates);

        final HashSet<Integer> headers = new HashSet<>();
        int index = -1;
        int lastFacing = -1;

        // Add "All" facing
        list.add(getString(facingLabels[facingLabels.length - 1]));
        // Rows 0 and 1 both read All: row 0 is a disabled header and row 1 the selectable row.
        // templates gets the same id -3 placeholder twice so both indexes resolve, and
        // startAddImage treats id -3 as the All choice.
        ImagingBodySite allFacing = new ImagingBodySite();
        allFacing.setId(-3);
        templates.add(allFacing);
        templates.add(allFacing);

        headers.add(0);
        list.add(getString(facingLabels[facingLabels.length - 1]));
        for (ImagingBodySite group : groups) {
            // A change of facing code starts a new disabled header row, paired with an empty
            // ImagingBodySite so templates keeps one entry per row. For example, sorted codes 0,
            // 0, 1 add the rows header 0, group, group, header 1, group after the two All rows.
            if (lastFacing != group.getFacingCode()) {
                // New heading
                lastFacing = group.getFacingCode();
                list.add(getString(facingLabels[group.getFacingCode()]));
                headers.add(list.size() - 1);
                templates.add(new ImagingBodySite());
            }
            templates.add(group);

            list.add(group.getDisplayName(this));

            // Records the row of the template passed in; if several groups share its id, the last
            // one wins.
            if (template.getId() == group.getId())
                index = list.size() - 1;
        }

        // With no matching group, row 1, the selectable All row, is selected.
        if (index == -1)
            index = 1;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_tbp_toolbar_spinner, R.id.text_view, list) {
            final LayoutInflater inflater;

            {
                inflater = LayoutInflater.from(FullBodyImagingActivity.this);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuse or create the row view
                ViewHolder holder;
                // Reused dropdown rows carry their ViewHolder in the view tag, so findViewById
                // runs only on newly inflated rows.
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    holder = new ViewHolder();
                    holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder) convertView.getTag();

                // Set the text for this view
                int lookId = R.style.TextStyle;
                int bkId = R.color.background;
                // Headers are detected through isEnabled and drawn upper-cased with the header
                // style and colour.
                if (!isEnabled(position)) {
                    lookId = R.style.HeaderTextStyle;
                    bkId = R.color.header;
                    holder.textView.setText(list.get(position).toUpperCase());
                }
                else {
                    holder.textView.setText(list.get(position));
                }

                // The single-argument setTextAppearance exists from API 23; older versions need
                // the Context overload.
                if (Build.VERSION.SDK_INT >= 23)
                    holder.textView.setTextAppearance(lookId);
                else
                    holder.textView.setTextAppearance(FullBodyImagingActivity.this, lookId);

                holder.textView.setBackgroundColor(ContextCompat.getColor(FullBodyImagingActivity.this, bkId));

                return holder.textView;
            }

            @Override
            public boolean isEnabled(int position) {
                // Header rows are not selectable
                return !headers.contains(position);
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // templates runs parallel to list, so the position picks the matching group;
                // header placeholders can't be chosen because isEnabled rejects them.
                template = templates.get(position);
                // Reloading and then invalidating the menu makes onCreateOptionsMenu re-check
                // isOnLastItem for the new row.
                loadBodyPartImages();
                // Redraw menu
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Selecting the computed row runs the listener, which performs the first image load.
        spinner.setSelection(index);
    }

    /**
     * Setup the form for total body photography.
     */
    private void initTotalBodyMode() {
        Gson gson = new Gson();
        Intent intent = getIntent();
        // The group extra holds the chosen ImagingBodySite as JSON; the template extra holds the
        // whole BodyDiagram, parsed into templateGroup below.
        String json = intent.getStringExtra("TbpTemplateGroupExtra");
        templateJson = intent.getStringExtra("TbpTemplateExtra");
        templates = new ArrayList<ImagingBodySite>();
        // With no group extra, an empty ImagingBodySite is used. Its id then matches no listed group, so
        // the spinner falls back to the "All" row.
        if (json != null)
            template = gson.fromJson(json, ImagingBodySite.class);
        else
            template = new ImagingBodySite();
        // templateGroup must be parsed before setupTemplateSpinner, which reads its groups.
        templateGroup = gson.fromJson(templateJson, BodyDiagram.class);
        setupTemplateSpinner();
    }

    /**
     * Initialize the activity with the list items (only for body-part photography).
     */
    private void initBodyPartMode() {
        // Load parameters
        bodySite = getIntent().getIntExtra(getString(R.string.body_site), -1);
        // With none of these extras all three stay -1 and match the last table row {-1, -1, -1},
        // index 33.
        facing = getIntent().getIntExtra(getString(R.string.facing), -1);
        bodySide = getIntent().getIntExtra(getString(R.string.body_side), -1);

        spinner = (Spinner) findViewById(R.id.fbi_list);

        final List<String> list = new ArrayList<String>();
        int index = -1;
        for (int i = 0; i < sitePositions.length; i++) {
            int[] pos = sitePositions[i];
            list.add(describePosition(pos[0], pos[1], pos[2]));

            // The index < 0 test keeps the first matching row.
            if (index < 0 && pos[0] == bodySite && pos[1] == facing && pos[2] == bodySide)
                index = i;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.toolbar_text_view, list) {
            final LayoutInflater inflater;

            {
                inflater = LayoutInflater.from(FullBodyImagingActivity.this);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Reuse or create the row view
                ViewHolder holder;
                if (convertView == null) {
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
                    holder = new ViewHolder();
                    holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
                    convertView.setTag(holder);
                }
                else
                    holder = (ViewHolder) convertView.getTag();

                // Set the text for this view
                int lookId = R.style.TextStyle;
                int bkId = R.color.background;
                if (!isEnabled(position)) {
                    lookId = R.style.HeaderTextStyle;
                    bkId = R.color.header;
                }

                if (Build.VERSION.SDK_INT >= 23)
                    holder.textView.setTextAppearance(lookId);
                else
                    holder.textView.setTextAppearance(FullBodyImagingActivity.this, lookId);

                holder.textView.setText(list.get(position));
                holder.textView.setBackgroundColor(ContextCompat.getColor(FullBodyImagingActivity.this, bkId));

                return holder.textView;
            }

            // By this rule row 32 {-1, -2, -1} is disabled, while row 33 {-1, -1, -1} is enabled.
            @Override
            public boolean isEnabled(int position) {
                // Facing headers are not selectable
                return sitePositions[position][0] != -1 || sitePositions[position][1] == -1;
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        spinner.setAdapter(adapter);
        final int finalIndex = index;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the table row into the selection fields before reloading, so
                // loadBodyPartImages queries the new selection.
                bodySite = sitePositions[position][0];
                facing   = sitePositions[position][1];
                bodySide = sitePositions[position][2];
                loadBodyPartImages();
                // Redraw menu
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        spinner.setSelection(finalIndex);
    }

    /**
     * Load body-part photos.
     */
    private void loadBodyPartImages() {
        // Both modes filter by the session patient's ssid: total-body mode by the whole template,
        // body-part mode by site, facing and side.
        if (totalBodyMode)
            bodyPartImages = database.getImageListByGroups(patient.getSsid(), template);
        else
            bodyPartImages = database.getImageList(patient.getSsid(), bodySite, facing, bodySide);

        ListView listView = findViewById(R.id.listView);
        List<ItemViewFactory> items = new ArrayList<ItemViewFactory>();
        for (BodyPartImage item : bodyPartImages)
            items.add(new BodyImageListItem(this, item));

        // Each load replaces the list adapter, so the adapter field always points at what the
        // ListView shows; onSyncComplete and pull-to-refresh depend on that.
        adapter = new ListItemAdapter(this, R.layout.list_item_checkup, items);
        listView.setAdapter(adapter);

        final SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is set again on every load; the lambda reads the adapter field only
        // when it fires.
        new ImageTask(this, swipeLayout, patient, adapter, false);
        swipeLayout.setOnRefreshListener(() -> this.reloadBodyPartImages(swipeLayout));

        // An empty list opens the add-image flow straight away, unless the patient's last
        // full-body date equals DateFormatter.isoTimestamp(1).
        if (!patient.getLastDateFbi().equals(DateFormatter.isoTimestamp(1)) && bodyPartImages.size() == 0)
            startAddImage();
    }

    @Override
    public void onHelpShown() {
        // Guide first button.
        GuideActivity.showPromptBeside(
            this,
            getString(R.string.help_fbi_add_new),
            findViewById(R.id.action_add),
            GuideActivity.GuideDirection.right);

        // Guide list
        if (bodyPartImages != null && bodyPartImages.size() > 0) {
            View listItem = findViewById(R.id.list_item);
            if (listItem != null) {
                // px is the bottom edge of the row found by list_item; the prompt goes at half the
                // screen width and at twice that height.
                int px = (int) (listItem.getY() + listItem.getHeight());
                GuideActivity.showPrompt(
                        this,
                        getString(R.string.help_fbi_select_row),
                        getResources().getDisplayMetrics().widthPixels / 2f,
                        2 * px,
                        GuideActivity.GuideDirection.center);
            }
        }
    }

    @Override
    public void onSyncComplete() {
        // Re-reads the patient, because a sync may have removed or changed it; a missing or
        // deleted patient closes the screen.
        patient = SessionState.getPatient(this);
        if (patient == null || patient.isDeleted()) {
            finish();
        } else {
            if (totalBodyMode)
                bodyPartImages = database.getImageListByGroups(patient.getSsid(), template);
            else
                bodyPartImages = database.getImageList(patient.getSsid(), bodySite, facing, bodySide);

            // Gotta update the ListView
            if (adapter != null) {
                    // Refills the existing adapter in place rather than building a new one, so the
                    // ListView keeps its adapter and no new ImageTask starts.
                    adapter.clear();
                    for (BodyPartImage item : bodyPartImages)
                        adapter.add(new BodyImageListItem(this, item));

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Add new image
     */
    public void startAddImage() {
        Intent intent;

        if (totalBodyMode) {
            // A null template or the id -3 All placeholder returns to TbpActivity with RESULT_OK
            // and closes this screen; any other group opens the camera with that group and the
            // full template JSON.
            if (template == null || template.getId() == -3) {
                intent = new Intent(FullBodyImagingActivity.this, TbpActivity.class);
                intent.putExtra(getString(R.string.show_message), true);
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                Gson gson = new Gson();
                intent = new Intent(FullBodyImagingActivity.this, CameraActivity.class);
                intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
                intent.putExtra("TbpTemplateGroupExtra", gson.toJson(template));
                intent.putExtra("TbpTemplateExtra", templateJson);

                startActivity(intent);
            }
        }
        else {
            // Site -1 covers the All selection, which has no specific site, so the map screen
            // opens instead of the camera.
            if (bodySite != -1) {
                // Specific body site
                intent = new Intent(FullBodyImagingActivity.this, CameraActivity.class);
                intent.putExtra(getString(R.string.image_type), SnapItem.ImageType.BODY_PART_IMAGE.ordinal());
                intent.putExtra(getString(R.string.body_site), bodySite);
                intent.putExtra(getString(R.string.facing), facing);
                intent.putExtra(getString(R.string.body_side), bodySide);
            } else {
                intent = new Intent(FullBodyImagingActivity.this, FullBodyImagingMapActivity.class);
                intent.putExtra(getString(R.string.show_message), true);
            }

            startActivity(intent);
        }
    }

    /**
     * Do argument values match the current position?
     */
    public boolean isSameSelection(int imageTemplateId, int imageBodySite, int imageFacing, int imageLaterality) {
        // Total-body mode compares only template ids; body-part mode needs all three fields to be
        // equal.
        if (totalBodyMode)
            return template.getId() == imageTemplateId;
        else
            return bodySite == imageBodySite && facing == imageFacing && bodySide == imageLaterality;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fbi_list);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        // The mode is fixed for the activity's lifetime; onRestart doesn't re-read it.
        totalBodyMode = preferences.getBoolean(getString(R.string.total_body_2), false);

        database = BodyPartDatabase.getInstance(this);
        patient = SessionState.getPatient(this);
        if (patient == null)
            finish();

        if (totalBodyMode)
            initTotalBodyMode();
        else
            initBodyPartMode();

        drawerToggle = MenuHandler.setupDrawer(this);
        drawerToggle.setDrawerIndicatorEnabled(false);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fbi_list, menu);
        MenuHandler.tintMenuItem(menu, R.id.action_add);

        // The menu is rebuilt after each selection, so next is renamed done on the last row.
        if (isOnLastItem())
            menu.findItem(R.id.action_next).setTitle(R.string.done);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            MenuHandler.navigateUp(this);
            return true;
        }

        // Add new
        if (id == R.id.action_add) {
            startAddImage();
            return true;
        }

        // Load next image
        if (id == R.id.action_next) {
            int position = spinner.getSelectedItemPosition();
            if (isOnLastItem()) {
                // Finish
                MenuHandler.navigateUp(this);
                return true;
            }

            // Steps over at most one disabled row; for example, in body-part mode the row after
            // row 8 is the facing-1 header at row 9, so row 10 is selected.
            int newPosition = position + 1;
            if (!((ArrayAdapter) spinner.getAdapter()).isEnabled(newPosition))
                newPosition++;
            spinner.setSelection(newPosition);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen refreshes the patient and the list the same way a finished sync
        // does.
        onSyncComplete();
    }

    /**
     * Holds the dropdown row's TextView so it can be stored in the view tag and reused.
     */
    static class ViewHolder {
        TextView textView;
    }
}
