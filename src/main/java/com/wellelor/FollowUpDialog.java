/*
 * Lists the follow-up intervals from the followUp_array resource and reports the choice to a
 * DiagnosisActivity host. A tap on any row but 9 calls onFollowUpSelected with the row index and
 * an empty date. Row 9 opens a DateSelectionFragment tagged followup_date_request with this dialog
 * as its listener, and the picked date comes back through onDateSelected. selectedIndex and
 * customDate come from the arguments and only decide the tick and the date shown under row 9.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

public class FollowUpDialog extends DialogFragment implements DateSelectionFragment.DateSelectedListener {

    private int selectedIndex;
    private String customDate;

    public FollowUpDialog() {
    }

    /**
     * Both values are kept in the arguments, so a dialog that the system re-creates shows the same
     * ones.
     */
    FollowUpDialog(int selectedIndex, String customDate) {
        this.selectedIndex = selectedIndex;
        this.customDate = customDate;
        Bundle args = new Bundle();
        args.putInt("selected_index", selectedIndex);
        args.putString("custom_date", customDate);
        setArguments(args);
    }

    @Override
    public void onDateSelected(String date) {
        // Finds the picker by the tag it was shown with in the row click handler, closes it and
        // then this dialog, and reports index 9 with the picked date; the host must be a
        // DiagnosisActivity.
        DateSelectionFragment dateFragment = (DateSelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("followup_date_request");
        dateFragment.dismiss();
        dismiss();
        ((DiagnosisActivity) getActivity()).onFollowUpSelected(9, date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores both values so that a re-created dialog ticks the same row and shows the
            // same date.
            selectedIndex = getArguments().getInt("selected_index");
            customDate = getArguments().getString("custom_date");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_followup_selection, container, false);
        ListView intervalsView = (ListView) view.findViewById(R.id.followup_selection_list_view);
        FollowUpAdapter adapter = new FollowUpAdapter(getActivity(), getContext().getResources().getStringArray(R.array.followUp_array));
        intervalsView.setAdapter(adapter);
        return view;
    }

    private class FollowUpAdapter extends ArrayAdapter {

        private Context context;
        private CharSequence[] intervals;

        FollowUpAdapter(Activity context, CharSequence[] items) {
            super(context, R.layout.list_item_followup_selection, items);
            intervals = items;
            this.context = context;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            FollowUpViewHolder holder = null;
            if (view == null) {
                holder = new FollowUpViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_item_followup_selection, parent, false);
                holder.intervalText = (TextView) view.findViewById(R.id.interval_text);
                holder.customDateText = (TextView) view.findViewById(R.id.custom_interval_date);
                holder.tickIcon = (ImageView) view.findViewById(R.id.tick_icon);
                view.setTag(holder);
            } else
                holder = (FollowUpViewHolder) view.getTag();

            holder.intervalText.setText(intervals[position]);
            // Row 0 never shows the tick, even when selectedIndex is 0; with selectedIndex 3 only
            // row 3 is ticked.
            if (selectedIndex == position && position > 0)
                holder.tickIcon.setVisibility(View.VISIBLE);
            else
                holder.tickIcon.setVisibility(View.GONE);
            // customDate must be non-null when row 9 is bound; an empty string hides the date
            // line.
            if (position == 9 && !customDate.isEmpty()) {
                holder.customDateText.setVisibility(View.VISIBLE);
                holder.customDateText.setText(customDate);
            } else
                holder.customDateText.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Row 9 is the custom-date entry, so it waits for the picker instead of
                    // reporting at once.
                    if (position == 9) {
                        DateSelectionFragment dialogFragment = new DateSelectionFragment(DateSelectionFragment.DateRequestType.FOLLOW_UP_DATE_REQUEST, FollowUpDialog.this);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "followup_date_request");
                    } else {
                        // The context is the activity passed in from onCreateView, cast here to
                        // DiagnosisActivity.
                        DiagnosisActivity activity = (DiagnosisActivity) context;
                        activity.onFollowUpSelected(position, "");
                    }
                }
            });
            return view;
        }

        private class FollowUpViewHolder {
            TextView intervalText;
            TextView customDateText;
            ImageView tickIcon;
        }
    }
}
