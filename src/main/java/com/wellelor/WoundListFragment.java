/*
 * Shows one patient's wounds as a sortable list, leaving out any wound linked to the body-part
 * mole picked in the quick-snap profile view. onCreate loads the patient and collects those linked
 * ids. onCreateView calls setup, which starts a server sync and builds the adapter over the items
 * list, and then calls showList for the current sort type. Each sort path clears and refills that
 * same items list object, so notifyDataSetChanged on the adapter shows the new rows. The host
 * activity must implement WoundListFragmentListner, or attaching throws.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** A fragment representing a list of Wounds. */
public class WoundListFragment extends Fragment {
	private static final String PATIENT_ARG = "patient_arg";

	private WoundListFragmentListner mListener;

	private View layout;
	private FragmentActivity context;

	private PatientDatabaseHandler patientDB;
	private Patient patient;
	private List<Wound> list;
	private List<Item> items;
	private ListViewAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Index into sort_titles and one of the SORT_ constants below, which follow the same order; it
	 * starts at 0, which is SORT_LOCATION.
	 */
	private int currentSortType;
	private String[] sort_titles;
	private static final int SORT_LOCATION = 0;
	private static final int SORT_DATE_CREATED = 1;
	private static final int SORT_LAST_MODIFIED = 2;
	private static final int SORT_SPOT_COLOR = 3;

	/**
	 * Wound ssids kept out of the list. findMappedMoles fills it and showAllMoles empties it.
	 */
	private HashSet<Integer> mappedMoles;

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_wound_list, container, false);
		setup();
		// setup has already filled items by location; showList clears them and rebuilds them, so
		// no row appears twice.
		showList(currentSortType);
		return layout;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		patient = PageChangeClickListener.Current.getPatient(context);
		sort_titles =
				new String[] {
					getString(R.string.sort_location),
					getString(R.string.sort_date_created),
					getString(R.string.sort_last_modified),
					getString(R.string.sort_spot_color)
				};
		mappedMoles = new HashSet<>();
		findMappedMoles();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once the quick-snap view is no longer showing, a filter still in place is dropped and
		// the full list is shown.
		if (!QuickSnapProfileView.isShowing() && mappedMoles.size() > 0) {
			showAllMoles();
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof WoundListFragmentListner) {
			mListener = (WoundListFragmentListner) context;
		} else {
			throw new RuntimeException(
					context.toString() + " must implement WoundListFragmentListner");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
		// Each ListItem is finished before the list is cleared.
		if (items != null) {
			for (Item item : items) {
				if (item instanceof ListItem) {
					((ListItem) item).finish();
				}
			}
			items.clear();
		}
	}

	private void setup() {
		/*
		 * SETTING UP SWIPE FOR REFRESH
		 */
		swipeRefreshLayout = layout.findViewById(R.id.swipeRefreshLayout);
		// One sync starts at setup with flag false; each pull-to-refresh starts another sync with
		// flag true.
		HttpRequest.connectServer(
				context, new WoundListTask(context, swipeRefreshLayout, false, adapter));
		swipeRefreshLayout.setOnRefreshListener(
				() ->
						HttpRequest.connectServer(
								context,
								new WoundListTask(context, swipeRefreshLayout, true, adapter)));

		/*
		 * SETTING UP LIST
		 */
		items = new ArrayList<>();
		list = WoundDatabaseHandler.getInstance(context).getMoleList(patient);
		// sortLocation appends to the empty items created above and returns that same object,
		// which the adapter then wraps.
		items = sortLocation();
		patientDB = new PatientDatabaseHandler(context);

		adapter = new ListViewAdapter(context, R.layout.list_item, items);
		// This is a class-level flag, so it applies to every ListViewAdapter and not only to this
		// one.
		ListViewAdapter.showDelete = false;
		ListView listView = layout.findViewById(R.id.listView);
		if (LoginActivity.getRole() == User.Role.DOCTOR) {
			View header = layout.findViewById(R.id.smart_snap_header);
			header.setVisibility(View.VISIBLE);
			header.setOnClickListener((v) -> mListener.startSmartSnap());
		}

		listView.setAdapter(adapter);
		// Views taken back for reuse lose their delete button, so recycled rows don't show a stale
		// one.
		listView.setRecyclerListener(ListViewAdapter.ViewHolder::removeDeleteButton);

		/*
		 * SHOW SORT OPTIONS
		 */
		setupSortHeader();
	}

	/**
	 * Shows mole list in given sort type in local context
	 *
	 * @param sort_type The code for the sort type
	 */
	private void showList(int sort_type) {
		showList(sort_type, context);
	}

	/**
	 * Show mole list in given sort type
	 *
	 * @param sort_type The code for the sort type
	 * @param activity The calling activity
	 */
	private void showList(int sort_type, Activity activity) {
		currentSortType = sort_type;
		if (sort_type != SORT_LOCATION) {
			ParseUtils.log(activity, "wound list activity, spot order sort type: " + sort_type);
		}
		// sortLocation and sort only append, so old rows must be removed first.
		if (items != null) {
			items.clear();
		}
		switch (sort_type) {
			case SORT_LOCATION:
				list = WoundDatabaseHandler.getInstance(activity).getMoleList(patient);
				items = sortLocation();
				break;
			case SORT_DATE_CREATED:
				list = WoundDatabaseHandler.getInstance(activity).getMoleListByDateCreated(patient);
				items = sort();

				break;
			case SORT_LAST_MODIFIED:
				list = WoundDatabaseHandler.getInstance(activity).getMoleListByDate(patient);
				items = sort();

				break;
			case SORT_SPOT_COLOR:
				list =
						WoundDatabaseHandler.getInstance(activity)
								.getMoleListBySpotColor(patient);
				items = sort();

				break;
			// An unknown code leaves items empty and list unchanged.
			default:
				break;
		}

		// The check uses the unfiltered database list. When the patient has no wounds at all, the
		// stored last date is cleared, the database is closed, and a placeholder row is shown
		// instead.
		if (list.size() == 0 && patient != null) {
			patient.setLast_date(null);
			if (patientDB != null) {
				patientDB.editPatient(patient);
				patientDB.close();
			}
			items.add(new PlaceholderListItem(activity, activity.getString(R.string.placeholder_mole)));
		}
		// mListener is null once the fragment is detached, so the menu and the adapter are
		// refreshed only while it is attached.
		if (mListener != null) {
			mListener.invalidateOptionsMenu();
			adapter.notifyDataSetChanged();
		}
	}

	/** Adds the moles grouped by body site, each group preceded by a header, and returns the items */
	private List<Item> sortLocation() {
		// A header is added each time the body site differs from the one before. For example,
		// sites A, A, B give Header A, item, item, Header B, item. A site that appears again after
		// a different site gets a second header.
		String last = "";
		for (Wound m : list) {
			// Mapped wounds are skipped before the site check, so a site whose wounds are all
			// mapped gets no header.
			if (!mappedMoles.contains(m.getSsid())) {
				String location = m.getBody_site_main(context);
				if (!location.equals(last)) {
					last = location;
					items.add(new Header(location));
				}
				items.add(new MoleListItem(context, m));
			}
		}

		return items;
	}

	private List<Item> sort() {
		for (Wound m : list) {
			if (!mappedMoles.contains(m.getSsid())) {
				items.add(new MoleListItem(context, m));
			}
		}
		return items;
	}

	private void setupSortHeader() {
		View sortHeader = layout.findViewById(R.id.sort_header);
		sortHeader.setFocusable(false);
		sortHeader.setClickable(false);
		TextView sortDescription = sortHeader.findViewById(R.id.current_sort_type);
		sortDescription.setText(
				String.format(getString(R.string.sort_by), sort_titles[currentSortType]));
		RadioGroup sortGroup = sortHeader.findViewById(R.id.sortTypeRadioGroup);

		ImageButton toggleSort = sortHeader.findViewById(R.id.sortButton);
		toggleSort.setOnClickListener(
				(view) -> {
					// The button toggles the radio group between shown and hidden.
					if (sortGroup.getVisibility() == View.GONE) {
						Utils.expandView(sortGroup);
					} else {
						Utils.collapseView(sortGroup);
					}
				});
		ImageButton colorLegendButton =
				sortHeader.findViewById(R.id.colorLegendButton);
		// Patients see neither the color legend nor the spot-color sort option.
		if (LoginActivity.getRole() == User.Role.PATIENT) {
			colorLegendButton.setVisibility(View.GONE);
			sortHeader
					.findViewById(R.id.sort_spot_color_radio_btn)
					.setVisibility(View.GONE);
		} else {
			colorLegendButton.setOnClickListener((view) -> showSpotColorLegend());
		}
		sortGroup.setOnCheckedChangeListener(
				(group, checkedButtonId) -> sortCheckedChanged(checkedButtonId));
	}

	private void sortCheckedChanged(int checkedButtonId) {
		switch (checkedButtonId) {
			case R.id.sort_date_created_radio_btn:
				showList(SORT_DATE_CREATED);
				break;
			case R.id.sort_last_modified_radio_btn:
				showList(SORT_LAST_MODIFIED);
				break;
			case R.id.sort_location_radio_btn:
				showList(SORT_LOCATION);
				break;
			case R.id.sort_spot_color_radio_btn:
				showList(SORT_SPOT_COLOR);
				break;
		}
		// showList has already set currentSortType. An unmatched button id leaves the sort type,
		// and so the title, unchanged.
		TextView sortDescription = layout.findViewById(R.id.current_sort_type);
		sortDescription.setText(
				String.format(getString(R.string.sort_by), sort_titles[currentSortType]));
		Utils.collapseView(layout.findViewById(R.id.sortTypeRadioGroup));
	}

	private void showSpotColorLegend() {
		FragmentActivity context = this.context;
		SpotColorLegendFragment colorLegend = new SpotColorLegendFragment();
		colorLegend.show(context.getSupportFragmentManager(), "spot_color_fragment");
	}

	/**
	 * Only acts when the quick-snap view is showing and its first selection is a BodyPartMole. It
	 * queries every mole on that mole's image and records each positive mole id. Ids of zero or
	 * below are skipped.
	 */
	private void findMappedMoles() {
		if (QuickSnapProfileView.isShowing()) {
			if (QuickSnapProfileView.getSelection().size() > 0) {
				if (QuickSnapProfileView.getSelection().get(0) instanceof BodyPartMole) {
					BodyPartMole mole = (BodyPartMole) QuickSnapProfileView.getSelection().get(0);
					BodyPartDatabaseHandler db =
							BodyPartDatabaseHandler.getInstance(getContext());
					// A bare image carrying only the ssid is enough for the mole-list query.
					BodyPartImage image = new BodyPartImage();
					image.setSsid(mole.getImage_id());
					for (BodyPartMole m : db.getMoleList(image)) {
						if (m.getMole_id() > 0) {
							mappedMoles.add(m.getMole_id());
						}
					}
				}
			}
		}
	}

	void updateWoundList() {
		showList(currentSortType, getActivity());
	}

	/**
	 * Rebuilds the list using the given activity for database access and strings, rather than
	 * getActivity().
	 */
	void updateWoundList(Activity activity) {
		showList(currentSortType, activity);
	}

	/**
	 * Clears the quick-snap filter and rebuilds the list with the current sort type.
	 */
	void showAllMoles() {
		mappedMoles.clear();
		showList(currentSortType);
	}

	/**
	 * Does nothing before setup has created the adapter.
	 */
	void delete() {
		if (adapter != null) {
			adapter.delete();
			adapter.notifyDataSetChanged();
			mListener.invalidateOptionsMenu();
		}
	}

	/**
	 * Stops the refresh spinner, clears any pending delete state on the adapter, and starts a sync
	 * with flag false.
	 */
	void reset() {
		swipeRefreshLayout.setRefreshing(false);
		adapter.resetDelete();
		HttpRequest.connectServer(getActivity(), new WoundListTask(getActivity(), swipeRefreshLayout, false, adapter));
	}

	/**
	 * Callbacks the host activity provides: starting a smart snap from the doctor header, and
	 * refreshing its options menu after the list changes.
	 */
	interface WoundListFragmentListner {
		void startSmartSnap();
		void invalidateOptionsMenu();
	}

	public static WoundListFragment newInstance() {
		return new WoundListFragment();
	}
}
