/*
 * Shows a dialog listing spot colors with their meaning. Four entries come from resources when the
 * view is created. A background task then fetches the server's map of colors to labels and, on
 * success, appends the labeled colors followed by the unlabeled ones. LegendAdapter draws each
 * color as a filled circle beside its label, and onResume sizes the dialog to 90% of the display
 * width and 75% of its height.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotColorLegendFragment2 extends DialogFragment {
    /**
     * Backing list shared with legendAdapter; the task's onPostExecute appends to it and then
     * notifies the adapter.
     */
    private ArrayList<ColorLegendItem> colorLegendItems;
    private LegendAdapter legendAdapter;
    /**
     * Kept so that onDestroyView can cancel the fetch.
     */
    private LoadSpotColorLegendTask loadLegendTask;

    /**
     * One legend row: a display label and a color string that Color.parseColor must be able to
     * parse.
     */
    private class ColorLegendItem {
        String label;
        String colorCode;

        ColorLegendItem(String label, String colorCode) {
            this.label = label;
            this.colorCode = colorCode;
        }
    }

    private class LegendAdapter extends ArrayAdapter<ColorLegendItem> {
        private Context context;

        public LegendAdapter(Context context, ArrayList<ColorLegendItem> items) {
            super(context, R.layout.list_item_spot_color_legend, items);
            this.context = context;
        }
        private class LegendViewHolder {
            TextView labelText;
            ImageView colorImage;
        }

        /**
         * Reuses convertView through the LegendViewHolder tag, but draws a new 100 by 100 bitmap
         * for every row it binds. The bitmap holds a circle centred at (50, 50) with radius 50,
         * touching all four edges of the square.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LegendViewHolder holder;

            ColorLegendItem item = getItem(position);
            if (convertView == null) {
                holder = new LegendViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.list_item_spot_color_legend, parent, false);

                holder.labelText = (TextView) convertView.findViewById(R.id.spot_color_label_text_view);
                holder.colorImage = (ImageView) convertView.findViewById(R.id.spot_color_image_view);
                convertView.setTag(holder);
            } else {
                holder = (LegendViewHolder) convertView.getTag();
            }

            Bitmap colorIcon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(colorIcon);
            Paint p = new Paint();
            // Color.parseColor throws IllegalArgumentException for a string it can't parse, such
            // as a server key that is not a color code.
            p.setColor(Color.parseColor(item.colorCode));
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawCircle(colorIcon.getWidth()/2.0f, colorIcon.getWidth()/2.0f, (float)colorIcon.getWidth()/2.0f, p);

            holder.labelText.setText(item.label);
            holder.colorImage.setImageBitmap(colorIcon);

            convertView.setOnClickListener(null);

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spot_color_legend, container, false);
        ListView spotColorListView =  (ListView) view.findViewById(R.id.spot_color_list_view);

        // The four built-in entries always lead the list; one uses a literal color code, and the
        // others read theirs from string resources.
        colorLegendItems = new ArrayList<ColorLegendItem>();
        colorLegendItems.add(new ColorLegendItem(getString(R.string.default_color_coding), "#00C853"));
        colorLegendItems.add(new ColorLegendItem(getString(R.string.being_monitored), getString(R.string.color_being_monitored)));
        colorLegendItems.add(new ColorLegendItem(getString(R.string.awaiting_pathology_result), getString(R.string.color_awaiting_pathology_result)));
        colorLegendItems.add(new ColorLegendItem(getString(R.string.further_action_needed), getString(R.string.color_further_action_needed)));

        legendAdapter = new LegendAdapter(getContext(), colorLegendItems);
        spotColorListView.setAdapter(legendAdapter);

        // Started after the adapter is set, so server items are appended below rows already shown.
        loadLegendTask = new LoadSpotColorLegendTask(getContext());
        loadLegendTask.execute();

        return view;
    }

    /**
     * Cancelling the AsyncTask means onPostExecute is not called, so the task can't change the
     * adapter after the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        loadLegendTask.cancel(true);
    }

    /**
     * Example: a 1080 by 1920 display gives a dialog of 972 by 1440 pixels.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Define custom dialog width and height
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        int dialogWidth = (int) (width * .9);
        int dialogHeight = (int) (height * .75);

        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    /**
     * Fetches the spot color legend on a background thread into two private lists. These are
     * copied into colorLegendItems only on the main thread, in onPostExecute.
     */
    class LoadSpotColorLegendTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private ArrayList<ColorLegendItem> successfulItems;
        private ArrayList<ColorLegendItem> unlabeledItems;

        LoadSpotColorLegendTask(Context context) {
            this.context = context;
            successfulItems = new ArrayList<ColorLegendItem>();
            unlabeledItems = new ArrayList<ColorLegendItem>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns false only when there is no response or when the server's result is not success.
         * success starts true, so a JSONException, for instance from a missing object key, still
         * returns true with whatever items were collected before it.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            String getLegendURL = WelleLorApplication.baseUrl + context.getString(R.string.url_spot_color_legend);

            AppLogger.logRequestWithFlag(context, "In doInBackground of GetSpotColorLegendTask", "", getLegendURL, AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "none", false);
            JSONObject jsonResult = HttpRequest.getJson(context, getLegendURL);
            if (jsonResult == null) return false;
            boolean success = true;

            try{
                JSONObject allColors = jsonResult.getJSONObject(context.getString(R.string.object));

                JSONObject jsonResponse = jsonResult.getJSONObject(context.getString(R.string.response));

                String jsonResponseResult = jsonResponse.getString(context.getString(R.string.result));
                success = jsonResponseResult.equals(context.getString(R.string.success));

                AppLogger.logRequestWithFlag(context, "GetSpotColorLegendTask got result from server.", jsonResult.toString(), getLegendURL, AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER, AppLogger.Severity.information, "success", false);

                // Each key of the object map is a color code and its value is the label. An empty
                // or missing label puts the color in unlabeledItems under a generic label.
                Iterator<String> iter = allColors.keys();
                while (iter.hasNext()) {
                    String colorCode = iter.next();
                    String label = allColors.optString(colorCode, "");
                    if (label.isEmpty()) {
                        unlabeledItems.add(new ColorLegendItem(context.getString(R.string.unlabeled_spot_color), colorCode));
                    }
                    else {
                        successfulItems.add(new ColorLegendItem(label, colorCode));
                    }
                }
            } catch (JSONException je) {
                AppLogger.logWarning(context, je, getClass(), "Caught JSONException at GetSpotColorLegendTask. Exception is: " + je.getMessage(), -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
            }

            return success;
        }

        /**
         * Runs on the main thread. Items are added only on success and only when the dialog's
         * context is a WoundListActivity, with labeled colors before unlabeled ones.
         */
        @Override
        protected void onPostExecute(Boolean isSuccess) {
          if (isSuccess && getContext() instanceof WoundListActivity) {
              try{
                colorLegendItems.addAll(successfulItems);
                colorLegendItems.addAll(unlabeledItems);
                legendAdapter.notifyDataSetChanged();
              } catch (Exception e) {
                  AppLogger.logWarning(context, e, getClass(), "Caught Exception while getting spot color legend. Exception is: " + e.getMessage(), -1, "", AppLogger.ActionType.none, SyncedRecord.EntityType.OTHER);
              }

          }
        }
    }
}
