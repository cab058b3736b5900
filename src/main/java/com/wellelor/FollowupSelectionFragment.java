/*
 * Shows a dialog listing the follow-up interval labels from a string array, with a tick on the
 * selected row and the stored custom date under the custom row. Tapping an ordinary row hands its
 * position and an empty date straight to the hosting DiagnosisActivity. Tapping the custom row
 * opens a DateSelectionFragment under FOLLOWUP_DATE_TAG, whose callback setDate closes both
 * dialogs and passes CUSTOM_INDEX with the chosen date to the same activity. The host must
 * therefore be a DiagnosisActivity.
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

/**
 * Dialog listing the follow-up intervals; the custom entry opens a date selector.
 */
public class FollowupSelectionFragment extends DialogFragment implements DateSelectionFragment.DateSelectorInterface {
    private int selectedItemPosition;
    private String customIntervalDate;
    /**
     * Position of the custom entry in followUp_array, its ninth item. The array needs at least
     * nine entries for the custom row to appear.
     */
    private static final int CUSTOM_INDEX = 8;
    /**
     * Used both when showing the date dialog and when setDate looks it up again to dismiss it.
     */
    private static final String FOLLOWUP_DATE_TAG = "followup_date_request";

    /**
     * Lets the framework re-create the dialog, after which the values come back from the arguments
     * in onCreate.
     */
    public FollowupSelectionFragment() {}

    /**
     * selectedItemPosition is the row that shows the tick icon. Both values are kept in the
     * arguments, so a fragment that the system re-creates shows the same ones.
     */
    FollowupSelectionFragment(int selectedItemPosition, String customIntervalDate){
        this.selectedItemPosition = selectedItemPosition;
        this.customIntervalDate = customIntervalDate;
        Bundle args = new Bundle();
        args.putInt("selected_item_position", selectedItemPosition);
        args.putString("custom_interval_date", customIntervalDate);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: position 0 gets the tick and
        // customIntervalDate stays null. getView calls isEmpty on that date for the custom row, so
        // a non-null date is expected.
        if (getArguments() != null) {
            selectedItemPosition = getArguments().getInt("selected_item_position");
            customIntervalDate = getArguments().getString("custom_interval_date");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View inflatedView = inflater.inflate(R.layout.fragment_followup_selection, container, false);
        // view to be returned
        final ListView listView = inflatedView.findViewById(R.id.followup_selection_list_view);
        final FollowupAdapter listViewAdapter = new FollowupAdapter(getActivity(),getContext().getResources().getStringArray(R.array.followUp_array));
        listView.setAdapter(listViewAdapter);
        return inflatedView;
    }

    @Override
    public void setDate(String date) {
        // Runs only as the callback of the date dialog shown from the custom row, so the tag
        // lookup is expected to find it.
        final DateSelectionFragment dateSelectionFragment = (DateSelectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag(FOLLOWUP_DATE_TAG);
        // closing the date fragment selection
        dateSelectionFragment.dismiss();
        // closing the current fragment (the interval selector)
        dismiss();
        // setting the chosen date in diagnosis activity
        ((DiagnosisActivity) getActivity()).setFollowupIntervalSelection(CUSTOM_INDEX, date);

    }

    private class FollowupAdapter extends ArrayAdapter {

        FollowupAdapter(Activity context, CharSequence[] data) {
            super(context,R.layout.list_item_followup_selection , data);
            this.data = data;
            this.context = context;
        }

        private CharSequence[] data;
        private Context context;

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final View view;
            final ViewHolder holder;
            // View-holder reuse: a new row inflates its three child views and caches them in the
            // tag, while a recycled row reads them back.
            if(convertView == null){
                holder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.list_item_followup_selection,parent,false);
                holder.intervalTitle = view.findViewById(R.id.interval_text);
                holder.customDate = view.findViewById(R.id.custom_interval_date);
                holder.tickIcon = view.findViewById(R.id.tick_icon);
                view.setTag(holder);
            }else{
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.intervalTitle.setText(data[position]);
            // Visibility is set on both branches because a recycled row may still carry the tick
            // or date of the row it showed before.
            if(selectedItemPosition == position){
                holder.tickIcon.setVisibility(View.VISIBLE);
            }else{
                holder.tickIcon.setVisibility(View.GONE);
            }
            if(position == CUSTOM_INDEX && ! customIntervalDate.isEmpty()){
              holder.customDate.setVisibility(View.VISIBLE);
              holder.customDate.setText(customIntervalDate);
            }else{
                holder.customDate.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so that the captured position is the row's
            // current one, not that of an earlier use of the recycled view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(position == CUSTOM_INDEX){
                        // user would like to choose a date for follow up interval
                        // launch date selection fragment
                        final DateSelectionFragment fragment = new DateSelectionFragment(DateSelectionFragment.DateRequest.FOLLOW_UP_DATE_REQUEST,FollowupSelectionFragment.this);
                        fragment.show(getActivity().getSupportFragmentManager(), FOLLOWUP_DATE_TAG);
                    }else{
                        // follow up interval selected
                      ((DiagnosisActivity) context).setFollowupIntervalSelection(position, "");
                    }
                }
            });


            return view;
        }

        private class ViewHolder{
            TextView intervalTitle;
            TextView customDate;
            ImageView tickIcon;
        }

    }
}
