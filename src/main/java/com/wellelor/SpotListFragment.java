/*
 * Shows a patient's moles (spots) as a swipe-refreshable list whose rows loadList rebuilds for one
 * of five sort types: 0 diagnosis status, 1 body site, 2 spot order, 3 last modified and 4 color.
 * These indexes match both sortLabels and the child order of the sort radio group. Most sorts
 * fetch and build on the calling thread; last-modified sorting fetches and sorts on a background
 * thread in sortAndRefresh, then rebuilds on the UI thread with type 3, which reuses the sorted
 * spots. Moles whose ids are in hiddenIds, filled while QuickSnap targets a body-part lesion, are
 * left out of every sort. The adapter wraps the rows list, which each build refills in place, so
 * setupList must run before any sort.
 */
package com.wellelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SpotListFragment extends QuestionnaireBaseFragment {

    /**
     * Moles in the current sort's order; replaced by each fetch, and sorted in place for sort type
     * 3.
     */
    private List<Mole> spots;
    /**
     * Rows shown by the adapter; the builders append to this same list and return it, so the
     * adapter sees each rebuild after notifyDataSetChanged.
     */
    private List<ItemViewFactory> rows;
    private SwipeRefreshLayout swipeRefresh;
    private Activity activity;
    private Patient patient;
    private PatientDatabaseHandler database;
    protected View rootView;
    /**
     * Index into sortLabels and into the radio group's children: 0 diagnosis, 1 location, 2 spot
     * order, 3 last modified, 4 color.
     */
    private int sortType;
    private String[] sortLabels;
    private ListItemAdapter adapter;
    private ListView listView;
    /**
     * Ssids of moles left out of the list while QuickSnap is active; cleared on resume once
     * QuickSnap has ended.
     */
    private HashSet<Integer> hiddenIds;
    /**
     * String resource id of the diagnosis section to scroll to, or 0 for none; only
     * buildDiagnosisRows, used for sort 0, checks it.
     */
    private int pendingSection;
    /**
     * Row index that loadList scrolls to when it is above 0; reset to 0 whenever pendingSection
     * changes.
     */
    private int selectionIndex;

    /**
     * The scroll index is recorded before anything is appended, so it points where this section's
     * header goes; it is recorded even for an empty section, then pointing at the next non-empty
     * section's header.
     */
    private void addSection(int sectionId, List<Mole> sortedMoles) {
        if (pendingSection == sectionId) {
            selectionIndex = rows.size();
        }
        if (sortedMoles.size() > 0) {
            SectionHeader header = new SectionHeader(activity.getString(sectionId));
            rows.add(header);
            addSpotRows(sortedMoles);
        }
    }

    /**
     * While QuickSnap is active on a BodypartMole, moles already placed on that lesion's image are
     * hidden. Mole ids of zero or below are ignored.
     */
    private void loadHiddenIds() {
        if (QuickSnapOverlay.isActive() && QuickSnapOverlay.getSnapItems().size() > 0 &&
                QuickSnapOverlay.getSnapItems().get(0) instanceof BodypartMole) {
            BodypartMole lesion = (BodypartMole) QuickSnapOverlay.getSnapItems().get(0);
            BodyPartDatabase database = BodyPartDatabase.getInstance(getContext());
            BodyPartImage partImage = new BodyPartImage();
            partImage.setSsid(lesion.getImageId());
            List<BodypartMole> partMoles = database.getMolesForImage(partImage);
            for(BodypartMole item : partMoles) {
                if (item.getMoleId() > 0) {
                    hiddenIds.add(item.getMoleId());
                }
            }
        }
    }

    /**
     * Orders two moles by their latest modified ISO date strings; sortAndRefresh sorts with this
     * and then reverses the list.
     */
    private int compareSpots(Mole first, Mole second) {
        String firstDate = first.getLatestModified(activity);
        String secondDate = second.getLatestModified(activity);
        return DateFormatter.compareIsoDates(firstDate, secondDate);
    }

    /**
     * Pull-to-refresh handler: drops any pending section scroll, then fetches moles with the
     * reload flag set.
     */
    private void onRefresh() {
        setSortPending(false);
        loadSpotsAndRefresh(true);
    }

    /**
     * Expands the sort choices when hidden and collapses them otherwise, then reapplies the app
     * theme to the group.
     */
    private void toggleSortMenu(RadioGroup radioGroup, View sortButton) {
        if (radioGroup.getVisibility() == RadioGroup.GONE) {
            ThemeHelper.expandView(radioGroup);
        } else {
            ThemeHelper.collapseView(radioGroup);

        }
        ThemeHelper.applyAppTheme(activity, radioGroup);
    }

    private void onSortChecked(RadioGroup group, int checkedId) {
        onSortSelected(checkedId);
    }

    public static SpotListFragment newInstance() {
        return new SpotListFragment();
    }

    /**
     * Runs on a background thread started by sortByLastModified; synchronized so overlapping runs
     * replace and sort spots one at a time. Returns early until setupList has filled spots.
     */
    private synchronized void sortAndRefresh() {
        if (activity == null || spots == null) {
            return;
        }
        spots = MoleRepository.getInstance(activity).getMolesByLastModified(patient);
        // Reversed after sorting, so the list ends up in the opposite of compareSpots' order.
        Collections.sort(spots, this::compareSpots);
        Collections.reverse(spots);

        // List views may only be touched on the UI thread; refreshListUi rebuilds the rows from
        // the spots sorted here.
        activity.runOnUiThread(this::refreshListUi);
    }

    private void setSortType(int sortType) {
        loadList(sortType, activity);
    }

    /**
     * Rebuilds rows for sortType and updates the list view. Does nothing, and leaves sortType
     * unchanged, before setupList has found swipeRefresh or while it is refreshing.
     */
    private void loadList(int sortType, Activity activity) {
        if (activity == null || swipeRefresh == null || swipeRefresh.isRefreshing()) {
            return;
        }
        if (this.activity == null) {
            this.activity = activity;
        }
        this.sortType = sortType;
        if (rows == null) {
            rows = new ArrayList<>();
        }
        // The builders below only append, so without this the previous sort's rows would stay in
        // front of the new ones.
        rows.clear();
        switch (sortType) {
            case 0:
                spots = MoleRepository.getInstance(activity).getMolesByLastModified(patient);
                rows = buildDiagnosisRows();
                break;
            case 1:
                spots = MoleRepository.getInstance(activity).getMolesByBodySite(patient);
                rows = buildLocationRows();
                break;
            case 2:
                spots = MoleRepository.getInstance(activity).getMolesBySpotOrder(patient);
                rows = buildAllRows();
                break;
            // Sort 3 keeps spots as sortAndRefresh left them instead of fetching again.
            case 3:
                rows = buildAllRows();
                break;
            case 4:
                spots = MoleRepository.getInstance(activity).getMolesByColor(patient);
                rows = buildAllRows();
                break;
        }
        // Emptiness is checked before hidden moles are filtered out, so a list whose moles are all
        // hidden shows no placeholder. With no moles at all, the patient's last date is cleared in
        // the database and a placeholder row is added.
        if (spots.size() == 0 && patient != null && database != null) {
            // no moles
            patient = database.findExistingPatient(patient);
            patient.setLastDate(null);
            database.updatePatient(patient);
            database.close();
            String placeholderCopy = activity.getString(R.string.placeholder_mole);
            rows.add(new PlaceholderItem(activity, placeholderCopy));
        }
        activity.invalidateOptionsMenu();
        // Redraws through the adapter that already wraps rows.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // DermTech and skin builds attach a fresh adapter and jump to the recorded section row;
        // index 0 is the top anyway, so it is skipped.
        if (listView != null && WelleLorApplication.isDermTechOrSkinApp()) {
            adapter = new ListItemAdapter(activity, R.layout.list_item, rows);
            listView.setAdapter(adapter);
            if (selectionIndex > 0) {
                listView.setSelectionFromTop(selectionIndex, 0);
            }
        }
    }

    /**
     * Hides progress, then rebuilds with sort 3, which reuses the spots sorted in the background.
     */
    private void refreshListUi() {
        HttpRequest.setProgressVisible(swipeRefresh, false);
        setSortType(3);
    }

    private List<ItemViewFactory> buildAllRows() {
        return addSpotRows(spots);
    }

    /**
     * Appends a row for each mole not in hiddenIds, keeping the given order, and returns the
     * shared rows list.
     */
    private List<ItemViewFactory> addSpotRows(List<Mole> sortedSpots) {
        for (Mole spot : sortedSpots) {
            if (!hiddenIds.contains(spot.getSsid())) {
                MoleListItem listRow = new MoleListItem(activity, spot);
                rows.add(listRow);
            }
        }
        return rows;
    }

    /**
     * Maps the checked radio button to a sort and refreshes the heading. Last modified goes
     * through sortByLastModified, which sets sortType to 3 at once and loads in the background.
     */
    private void onSortSelected(int checkedId) {
        setSortPending(false);
        if (checkedId == R.id.sort_location_radio_btn) {
            setSortType(1);
            UxCamTracker.logEventWithData(activity, "set_sort_order", "choice", "bodyPart");

        } else if (checkedId == R.id.sort_date_created_radio_btn) {
            setSortType(2);
            UxCamTracker.logEventWithData(activity, "set_sort_order", "choice", "moleNumber");

        } else if (checkedId == R.id.sort_last_modified_radio_btn) {
            sortByLastModified();

        } else if (checkedId == R.id.sort_spot_color_radio_btn) {
            setSortType(4);

        } else if (checkedId == R.id.sort_diagnosis_status_radio_btn) {
            setSortType(0);
            UxCamTracker.logEventWithData(activity, "set_sort_order", "choice", "status");
        }

        // update ui
        TextView currentSortType = rootView.findViewById(R.id.current_sort_type);
        // The heading uses sortType as the load left it, so if the load was skipped during a
        // refresh the previous label stays.
        String sortMessage = String.format(getString(R.string.sort_by), sortLabels[sortType]);
        AppLogger.logInfo(activity, "Spot list: " + sortMessage);
        currentSortType.setText(sortMessage);
        RadioGroup radioGroup = rootView.findViewById(R.id.sortTypeRadioGroup);
        ThemeHelper.collapseView(radioGroup);
    }

    /**
     * Groups the visible moles by their latest diagnosis and adds one section per non-empty group,
     * in a fixed order.
     */
    private List<ItemViewFactory> buildDiagnosisRows() {
        List<Mole> physicalSpots = new ArrayList<>();
        List<Mole> dermtechResultSpots = new ArrayList<>();
        List<Mole> pendingSpots = new ArrayList<>();
        List<Mole> dermtechSpots = new ArrayList<>();
        List<Mole> inProgressSpots = new ArrayList<>();
        List<Mole> unsubmittedSpots = new ArrayList<>();

        DiagnosisRepository diagnoses = DiagnosisRepository.getInstance(activity);

        // Sort into groups
        for (Mole spot : spots) {
            if (hiddenIds.contains(spot.getSsid())) {
                continue;
            }
            Diagnosis dx = diagnoses.getLastDiagnosisForMole(spot);
            int dermtechStatus = DiagnosisRepository.getInstance(activity).getLastDermTechStatus(dx);
            // A mole with no diagnosis is not submitted yet. One whose diagnosis text is the
            // DermTech-result string, or whose DermTech status is 9 or 10, goes to the result
            // section before its status id is checked. The rest are split by status id, and
            // unknown ids go to the doctor-review group.
            if (dx == null) {
                unsubmittedSpots.add(spot);
            } else if (spot.getDiagnosisText(activity).equals(activity.getString(R.string.dermtech_result_available)) ||
                    dermtechStatus == 10 || dermtechStatus == 9) {
                dermtechResultSpots.add(spot);
            } else {
                switch (dx.getStatusId()) {
                    case Diagnosis.placeholder:
                        inProgressSpots.add(spot);
                        break;
                    case Diagnosis.dermtech:
                        dermtechSpots.add(spot);
                        break;
                    case Diagnosis.physicalexam:
                        physicalSpots.add(spot);
                        break;
                    default:
                        pendingSpots.add(spot);
                }
            }
        }
        // Add sections in order
        addSection(R.string.diagnosis_physicalExam, physicalSpots);
        // The section order is fixed, physical exam first; pendingSection can match only one of
        // these six resource ids.
        addSection(R.string.dermtech_result_available, dermtechResultSpots);
        addSection(R.string.doctor_review_available, pendingSpots);
        addSection(R.string.diagnosis_dermtech, dermtechSpots);
        addSection(R.string.submitted, inProgressSpots);
        addSection(R.string.not_submitted_yet, unsubmittedSpots);

        return rows;
    }

    /**
     * Shows progress, sets sortType to 3 right away so the heading label matches, and hands
     * fetching and sorting to a background thread. Skipped, with sortType unchanged, before
     * setupList or while a refresh is running.
     */
    private void sortByLastModified() {
        if (activity == null || swipeRefresh == null || swipeRefresh.isRefreshing()) {
            return;
        }
        HttpRequest.setProgressVisible(swipeRefresh, true);
        sortType = 3;
        ThemeHelper.runInBackground(activity, this::sortAndRefresh);
        UxCamTracker.logEventWithData(activity, "set_sort_order", "choice", "dateModified");
    }

    /**
     * Expects spots ordered by body site, as sort 1 fetches them. A header is added whenever a
     * visible mole's site label differs from the previous visible one, so moles with equal labels
     * must be adjacent to share one header.
     */
    private List<ItemViewFactory> buildLocationRows() {
        String lastSite = "";
        for (Mole spot : spots) {
            if (hiddenIds.contains(spot.getSsid())) {
                continue;
            }
            String site = spot.buildBodySiteLabel(activity);
            if (!site.equals(lastSite)) {
                // start new group
                SectionHeader groupRow = new SectionHeader(site);
                rows.add(groupRow);
                lastSite = site;
            }
            MoleListItem listRow = new MoleListItem(activity, spot);
            rows.add(listRow);
        }
        return rows;
    }

    /**
     * Switches the adapter's edit mode and redraws; skipped until both the adapter and the
     * activity exist.
     */
    void refreshAdapter() {
        if (adapter != null && activity != null) {
            adapter.toggleEditMode();
            adapter.notifyDataSetChanged();
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Fetches through WoundListTask, which gets the swipe layout and adapter; reload is true only
     * for a pull-to-refresh.
     */
    protected void loadSpotsAndRefresh(boolean reload) {
        HttpRequest.executeTask(activity, new WoundListTask(activity, swipeRefresh, reload, adapter));
    }

    /**
     * Called when a fetch finishes: stops the spinner, leaves edit mode and fetches again without
     * the reload flag. Needs swipeRefresh and adapter from setupList.
     */
    void onRefreshDone() {
        swipeRefresh.setRefreshing(false);
        adapter.exitEditMode();
        loadSpotsAndRefresh(false);
    }

    /**
     * True makes the next diagnosis-status build scroll to the not-submitted-yet section; false
     * clears the target.
     */
    public void setSortPending(boolean pending) {
        setPendingSection(pending ? R.string.not_submitted_yet : 0);
    }

    /**
     * Android resource ids are never 0, so 0 matches no section; the index is reset so the next
     * build looks it up again.
     */
    public void setPendingSection(int sectionId) {
        pendingSection = sectionId;
        selectionIndex = 0;
    }

    /**
     * Needs activity, patient and sortType from onCreate, and an inflated rootView. The adapter
     * wraps rows, which later builds refill in place; the shared edit mode flag is reset so an
     * earlier list's state does not carry over.
     */
    protected void setupList() {
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        rows = new ArrayList<>();
        spots = MoleRepository.getInstance(activity).getMolesByBodySite(patient);
        database = new PatientDatabaseHandler(activity);
        adapter = new ListItemAdapter(activity, R.layout.list_item, rows);
        ListItemAdapter.editMode = false;
        listView = rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Recycled row views have their swipe buttons hidden, so a reused view does not show
        // another row's buttons.
        listView.setRecyclerListener(ListItemAdapter.SwipeActionViews::hideSwipeButtons);
        setupSortHeader();
        loadSpotsAndRefresh(false);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }

    protected View setupSortHeader() {
        final View sortHeader = rootView.findViewById(R.id.sort_header);
        sortHeader.setFocusable(false);
        sortHeader.setClickable(false);
        TextView currentSortType = sortHeader.findViewById(R.id.current_sort_type);
        // sortType still holds onCreate's default here, so the heading names diagnosis status or
        // location.
        String sortByHeading = String.format(getString(R.string.sort_by), sortLabels[sortType]);
        currentSortType.setText(sortByHeading);
        RadioGroup groupSort = sortHeader.findViewById(R.id.sortTypeRadioGroup);
        final ImageButton sortButton = sortHeader.findViewById(R.id.sortButton);
        sortButton.setOnClickListener(v -> toggleSortMenu(groupSort, v));
        // The hidden diagnosis button stays in the group, so the child indexes still match
        // sortType.
        if (!WelleLorApplication.isDermTechOrSkinApp()) {
            View diagnosisSortButton = sortHeader.findViewById(R.id.sort_diagnosis_status_radio_btn);
            diagnosisSortButton.setVisibility(View.GONE);
        }
        // select the radio button matching sort
        RadioButton sortButtonActive = (RadioButton) groupSort.getChildAt(sortType);
        // The button is picked by child index, so the layout's radio order must match sortType. It
        // is checked before the listener is attached, which keeps this from triggering
        // onSortSelected.
        sortButtonActive.setChecked(true);
        groupSort.setOnCheckedChangeListener(this::onSortChecked);
        return sortHeader;
    }

    /**
     * Shows every mole again by rebuilding the current sort; with sort 3 it reuses the existing
     * spots order.
     */
    void resetHiddenAndReload() {
        hiddenIds.clear();
        setSortType(sortType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        patient = SessionState.getPatient(activity);
        // The labels follow sortType indexes 0 to 4.
        sortLabels = new String[]{
                getString(R.string.sort_diagnosis_status),
                getString(R.string.sort_location),
                getString(R.string.sort_date_created),
                getString(R.string.sort_last_modified),
                getString(R.string.sort_spot_color),
        };
        // location sort unless diagnosis sort is available
        sortType = WelleLorApplication.isDermTechOrSkinApp() ? 0 : 1;
        // Must exist before loadHiddenIds fills it and before any rows are built.
        hiddenIds = new HashSet<>();
        loadHiddenIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wound_list, container, false);
        setupList();
        // Builds the first rows after setupList has started the WoundListTask fetch.
        setSortType(sortType);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment keeps rows after its view is gone, so each BaseListItem is cleared before
        // the list is emptied.
        if (rows != null) {
            for (ItemViewFactory item : rows) {
                if (item instanceof BaseListItem) {
                    ((BaseListItem) item).clear();
                }
            }
            rows.clear();
        }
    }

    /**
     * Sort 3 must re-sort on a background thread; the other sorts fetch inside loadList.
     */
    void reloadOnResume() {
        if (sortType == 3) {
            sortByLastModified();
        } else {
            loadList(sortType, activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once QuickSnap has ended, the hidden moles are shown again; resetHiddenAndReload
        // rebuilds, and reloadOnResume below rebuilds a second time.
        if (!QuickSnapOverlay.isActive() && hiddenIds.size() > 0) {
            resetHiddenAndReload();
        }
        reloadOnResume();
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        UxCamTracker.tagScreen(activity, "View Cases", "Records");
    }
}
