/*
 * Shows a full-screen list of strings from an array resource, with a tick on the current choice;
 * the last row is an "other" entry with free text. Picking any other row dismisses at once.
 * Picking the last row moves the tick and keeps the dialog open. onDismiss then reports either the
 * chosen index or the other index with its text. The package-private constructor supplies the
 * listener, selection, text and array. Only the array resource is saved across recreation, so a
 * recreated dialog has no listener and reports nothing.
 */
package com.wellelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

public class SelectionDialogFragment extends DialogFragment {

    /**
     * Not saved in instance state, so it is null after the system recreates the dialog through the
     * no-argument constructor.
     */
    private SelectionListener listener;
    private int selectedPosition;
    private String otherText;
    /**
     * Always the last index; set in onCreateView from the list count.
     */
    private int otherPosition;
    private ListView listView;
    private int itemsArrayRes;

    public SelectionDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {
            // ADJUST_RESIZE makes the window shrink when the keyboard opens, instead of being
            // covered by it.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selection, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ThemeHelper.styleToolbar(getContext(), toolbar);

        listView = rootView.findViewById(R.id.list_selection);
        if (savedInstanceState != null) {
            // After recreation the saved resource id is restored; otherwise the constructor value
            // is kept.
            itemsArrayRes = savedInstanceState.getInt("itemsArrayRes", itemsArrayRes);
        }
        TickSpinnerAdapter adapter = new TickSpinnerAdapter(getActivity(), R.layout.simple_spinner_item_selected_tick, R.id.text_value, getResources().getStringArray(itemsArrayRes), true, selectedPosition);
        adapter.setSelectedWithOtherText(selectedPosition, otherText);
        listView.setAdapter(adapter);
        // For example, an array of six strings gives otherPosition 5.
        otherPosition = listView.getCount() - 1;
        // Text passed in is dropped unless the "other" row is preselected, so a regular pick never
        // reports stale text.
        if (selectedPosition != otherPosition) {
            otherText = "";
        }
        listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(adapter, parent, view, position, id));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        // The window exists by onStart, and MATCH_PARENT in both directions makes the dialog fill
        // the screen.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("itemsArrayRes", itemsArrayRes);
    }

    private void onNavigationClick(View v) {
        dismiss();
    }

    private void onItemSelected(TickSpinnerAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        selectItem(adapter, position);
    }

    private void selectItem(TickSpinnerAdapter adapter, int position) {
        // The choice is stored before dismiss so that onDismiss reports the new position.
        selectedPosition = position;
        if (position != otherPosition) {
            dismiss();
            return;
        }
        // Choosing "other" keeps the dialog open; the tick moves and the list redraws.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (listener == null) {
            return;
        }
        if (selectedPosition == otherPosition) {
            // getChildAt indexes visible rows only, so the position is offset by the first visible
            // row; when the row is off screen the last known text is kept.
            View otherLayout = listView.getChildAt(otherPosition - listView.getFirstVisiblePosition());
            if (otherLayout != null) {
                // Reads the current text from the row's ethnicity_other_text field.
                TextView chosenText = otherLayout.findViewById(R.id.ethnicity_other_text);
                otherText = chosenText.getText().toString();
            }
            listener.onOtherEntered(selectedPosition, otherText);
            return;
        }
        listener.onItemChosen(selectedPosition);
    }

    SelectionDialogFragment(SelectionListener listener, int selectedPosition, String otherText, int itemsArrayRes) {
        this.listener = listener;
        this.selectedPosition = selectedPosition;
        this.otherText = otherText;
        this.itemsArrayRes = itemsArrayRes;
    }

    interface SelectionListener {

        void onOtherEntered(int selectedPosition, String otherText);

        void onItemChosen(int selectedPosition);
    }
}
