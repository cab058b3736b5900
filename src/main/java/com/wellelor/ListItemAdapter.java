/*
 * An ArrayAdapter whose items are ItemViewFactory objects that report their own view type and
 * build their own rows. The adapter holds a static editMode flag that it shares with the nested
 * SwipeActionViews helper. That helper shows delete and archive buttons on a swiped row and
 * remembers the row in the static swipedView, so the buttons of the previous row are put away when
 * another row is swiped. Because both are static, their state is shared by every adapter instance,
 * and constructing any adapter turns edit mode off.
 */
package com.wellelor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ItemViewFactory> {

	/**
	 * Static, so toggling it on one adapter changes it for all of them, and every new adapter
	 * resets it to false.
	 */
	static boolean editMode;
	private LayoutInflater inflater;

	public ListItemAdapter(Activity activity, int resource, List<ItemViewFactory> objects) {
		super(activity, resource, objects);
		this.inflater = LayoutInflater.from(activity);
		editMode = false;
	}

	public void toggleEditMode() {
		editMode = !editMode;
	}

	public void exitEditMode() {
		editMode = false;
	}

	@Override
	public int getItemViewType(int position) {
		ItemViewFactory factory = getItem(position);
		// ListView requires the returned type to be below getViewTypeCount, which is 8, the number
		// of ListItemType values.
		return factory.getViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return ListItemType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemViewFactory factory = getItem(position);

		// The factory receives the recycled view and decides whether to reuse it.
		return factory.createView(inflater, convertView);
	}

	static class SwipeActionViews {

		RelativeLayout		contentLayout;
		ImageView			iconView;
		ImageView			badgeIcon;
		TextView			primaryText;
		TextView			secondaryText;
		TextView			tertiaryText;
		ImageView			thumbnailView;
		ImageView			overlayIcon;
		View				overlayView;
		TextView			dateText;
		TextView			statusText;
		TextView			labelText;
		TextView			footerText;
		TextView			noteText;
		ImageView			checkIcon;
		Button				actionButtons[];
		ImageView			indicatorIcons[];
		/**
		 * The delete button of the row whose swipe buttons are showing, or null when no row has
		 * them showing.
		 */
		static View			swipedView;

		public static void hideSwipeButtons(View view) {

			// Only hides the buttons in edit mode; it clears swipedView whenever a visible button
			// is hidden.
			if (!editMode || view == null)
				return;

			int[] buttonIds = {R.id.list_buttonDelete, R.id.list_buttonArchive};

			for (int id : buttonIds) {
				View button = view.findViewById(id);

				if (button == null || button.getVisibility() != View.VISIBLE)
					continue;

				button.setVisibility(View.GONE);
				swipedView = null;
			}
		}

		/**
		 * First restores the previously swiped row (icons back, archive and delete gone), then
		 * hides the icon, thumbnail and overlay in the given view's parent and shows its archive
		 * and delete buttons.
		 */
		public static void showSwipeButtons(View view, SyncedRecord.EntityType entityType) {

			if (view == null || !(view.getParent() instanceof ViewGroup))
				return;

			int thumbId = R.id.list_thumbnail;

			if (entityType == SyncedRecord.EntityType.MOLE)
				thumbId = -1;	// Skip the thumbnail for moles

			int[] elementIds = { R.id.list_smallIcon, thumbId, R.id.list_editOverlay };

			if (swipedView != null && swipedView.getParent() instanceof ViewGroup) {

				ViewGroup lastViewed = (ViewGroup) swipedView.getParent();

				for (int id : elementIds) {
					View element = lastViewed.findViewById(id);

					if (element == null)
						continue;

					element.setVisibility(View.VISIBLE);
				}

				View archive = lastViewed.findViewById(R.id.list_buttonArchive);

				if (archive != null)
					archive.setVisibility(View.GONE);

				swipedView.setVisibility(View.GONE);
			}

			ViewGroup parent = (ViewGroup) view.getParent();
			// The new row's delete button becomes the remembered swiped view for the next call.
			swipedView = parent.findViewById(R.id.list_buttonDelete);

			for (int id : elementIds) {
				View element = parent.findViewById(id);

				if (element == null)
					continue;

				element.setVisibility(View.GONE);
			}

			View archive = parent.findViewById(R.id.list_buttonArchive);

			if (archive != null)
				archive.setVisibility(View.VISIBLE);

			swipedView.setVisibility(View.VISIBLE);
		}
	}

	public enum ListItemType {
		PATIENT_LIST_ITEM,
		WOUND_LIST_ITEM,
		CHECKUP_LIST_ITEM,
		HEADER_ITEM,
		HOME_PAGE_LIST_ITEM,
		PLACEHOLDER_LIST_ITEM,
		BODY_IMAGE_LIST_ITEM,
		CLINIC_LIST_ITEM
	}
}
