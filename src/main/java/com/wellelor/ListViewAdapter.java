/*
 * An ArrayAdapter for a ListView that hands both the row type and the row view to each Item,
 * passing it the adapter's inflater and the recycled view. A static showDelete flag is shared by
 * every adapter instance. The constructor and resetDelete() clear it, delete() flips it, and
 * ViewHolder.removeDeleteButton acts only while it is set. ViewHolder.setDeleteButton remembers
 * the last shown delete button and its row type. This lets a later call restore that row's icons
 * before hiding the icons of the new row and showing its delete and archive buttons.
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

/**
 * Adapter for ListView.
 */
public class ListViewAdapter extends ArrayAdapter<Item> {
    private LayoutInflater inflater;
    /**
     * Static, so one value is seen by all adapters and rows; each new adapter resets it to false.
     */
    static boolean showDelete;

    /** Row type definition (corresponding to items). */
    public enum RowType {
        PATIENT_LIST_ITEM,
        WOUND_LIST_ITEM,
        CHECKUP_LIST_ITEM,
        HEADER_ITEM,
        HOME_PAGE_LIST_ITEM,
        PLACEHOLDER_LIST_ITEM,
        BODY_IMAGE_LIST_ITEM,
        CLINIC_LIST_ITEM
    }

    public ListViewAdapter(Activity parent, @SuppressWarnings("SameParameterValue") int resource, List<Item> objects) {
        super(parent, resource, objects);
        inflater = LayoutInflater.from(parent);
        showDelete = false;
    }

    @Override
    public int getViewTypeCount() {
        // Eight types, one per RowType constant; ListView requires each Item.getViewType result to
        // fall in 0..7.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // The position is passed on, so an item may choose a different type depending on where it
        // sits.
        return getItem(position).getViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        // ListView only recycles a convertView of the same view type, so the item may reuse it
        // instead of inflating.
        return item.getView(inflater, convertView);
    }

    /**
     * Toggles the visibility state of the delete button for all rows.
     */
    public void delete() {
        showDelete = !showDelete;
    }

    /** Resets the delete state (forces the delete button to not be shown). */
    public void resetDelete() {
        showDelete = false;
    }

    /** Holds the fields for each row (item). */
    static class ViewHolder {
        TextView name;
        TextView date;
        TextView subtitle;
        TextView reportText;
        TextView diagnosisText;
        TextView statusDescription;
        TextView spotLocation;
        TextView editOverlay;
        Button[] buttons;
        ImageView[] images;
        ImageView reportIcon;
        ImageView selectedItemTickIcon;
        ImageView smallIcon;
        ImageView thumbnailImage;
        ImageView extraImage;
        ImageView extraImage1;
        RelativeLayout layout;
        View deleteButton;
        /**
         * The delete button made visible last; it is shared by all rows so the next
         * setDeleteButton call can hide it again.
         */
        static View deleteButtonStatic;
        /** Type of the row whose delete button is currently shown. */
        static SyncEntity.Type deleteTypeStatic;

        /**
         * Sets up the delete button view for a list item.
         * @param item List item view.
         */
        public static void setDeleteButton(View item, SyncEntity.Type type) {
            if(item != null && item.getParent() instanceof ViewGroup) {
                // These views are hidden while a row shows its delete and archive buttons, and
                // shown again when another row takes over.
                int[] ids = {R.id.list_smallIcon, R.id.list_thumbnail, R.id.list_editOverlay};
                // -1 is View.NO_ID, for which findViewById returns null, so the loops skip it and
                // a MOLE row keeps its thumbnail visible.
                if (type == SyncEntity.Type.MOLE)//exclude the thumbnail
                    ids[1] = -1;

                if (deleteButtonStatic != null && deleteButtonStatic.getParent() instanceof ViewGroup) {
                    ViewGroup parent = ((ViewGroup) deleteButtonStatic.getParent());
                    int[] previousIds = {R.id.list_smallIcon, R.id.list_thumbnail, R.id.list_editOverlay};
                    // The previous row's own type decides whether its thumbnail is restored, not
                    // the type of the row now being set.
                    if (deleteTypeStatic == SyncEntity.Type.MOLE)
                        previousIds[1] = -1;
                    for (int id : previousIds) {
                        View view = parent.findViewById(id);
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                    }

                    View buttonArchive = parent.findViewById(R.id.list_buttonArchive);
                    if (buttonArchive != null)
                        buttonArchive.setVisibility(View.GONE);

                    deleteButtonStatic.setVisibility(View.GONE);
                }

                ViewGroup parent = ((ViewGroup) item.getParent());
                // The buttons are looked up among the siblings of item, that is, inside item's
                // parent, not inside item itself.
                deleteButtonStatic = parent.findViewById(R.id.list_buttonDelete);
                deleteTypeStatic = type;

                for (int id : ids) {
                    View view = parent.findViewById(id);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                View buttonArchive = parent.findViewById(R.id.list_buttonArchive);
                if (buttonArchive != null)
                    buttonArchive.setVisibility(View.VISIBLE);

                deleteButtonStatic.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Hides the delete and archive buttons of a list item.
         * @param item List item view.
         */
        public static void removeDeleteButton(View item) {
            // Does nothing unless delete mode is on.
            if (showDelete && item != null) {
                int[] ids = {R.id.list_buttonDelete, R.id.list_buttonArchive};
                for (int id : ids) {
                    View button = item.findViewById(id);
                    if (button != null && button.getVisibility() == View.VISIBLE) {
                        button.setVisibility(View.GONE);
                        // Forgetting the button stops the next setDeleteButton call from trying to
                        // restore this already hidden row.
                        deleteButtonStatic = null;
                    }
                }
            }
        }
    }
}
