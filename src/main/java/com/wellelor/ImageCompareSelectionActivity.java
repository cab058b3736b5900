/*
 * Lets the user pick exactly two images of the current mole and opens them side by side. initViews
 * collects the images of every checkup that the repository returns for SessionState.getMole and
 * shows them in a grid through ImageAdapter. The Compare button stays disabled until the shared
 * selectedImages list holds two entries. Each cell click toggles its image in that list, adding
 * only while fewer than two are selected, and redraws the grid so selected cells get a border and
 * white text. openCompare passes both images' session ids and ssids to ImageCompareActivity.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.List;

public class ImageCompareSelectionActivity extends BaseActivity {

    /**
     * Holds at most two answers, in the order they were tapped; read by the cell click listeners,
     * by getView for highlighting, and by openCompare.
     */
    ArrayList<Answer> selectedImages;
    private ImageRepository database;
    private CheckupDatabaseHandler repository;
    /**
     * Filled checkup by checkup in the order the repository returns them, so the grid follows that
     * order.
     */
    private ArrayList<Answer> allImages;

    /**
     * Requires two entries in selectedImages; the button that calls this is enabled only once the
     * count reaches two. The first tapped image becomes image_1, shown on the left.
     */
    private void openCompare() {
        Intent compare = new Intent(this, ImageCompareActivity.class);

        Answer firstImage = selectedImages.get(0);

        Answer secondImage = selectedImages.get(1);

        // Session id and ssid are both sent because ImageCompareActivity looks an image up by
        // session id first and falls back to the ssid.
        compare.putExtra("image_1_id", firstImage.getSessionId());

        compare.putExtra("image_2_id", secondImage.getSessionId());

        compare.putExtra("image_1_ssid", firstImage.getSsid());

        compare.putExtra("image_2_ssid", secondImage.getSsid());

        startActivity(compare);
    }

    private void setCompareEnabled(boolean enabled) {
        Button compareButton = (Button) findViewById(R.id.compareButton);

        compareButton.setEnabled(enabled);
    }

    private void initViews() {
        database = ImageRepository.getInstance(this);

        repository = CheckupDatabaseHandler.getInstance(this);

        selectedImages = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        // An empty title leaves only the Up arrow on the toolbar.
        setTitle("");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        GridView gridView = (GridView) findViewById(R.id.image_compare_grid_view);

        Mole mole = SessionState.getMole(this);

        List<Checkup> checkupList = repository.getCheckupsForMole(mole);

        allImages = new ArrayList<>();

        for (Checkup c : checkupList) {
            allImages.addAll(database.getAllImagesForCheckup(c));
        }

        ImageAdapter adapter = new ImageAdapter(allImages);

        gridView.setAdapter(adapter);

        Button compareButton = (Button) findViewById(R.id.compareButton);

        compareButton.setEnabled(false);

        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompare();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_compare_selection);

        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true, but only the Up arrow closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }

        return true;
    }

    class ImageAdapter extends BaseAdapter {

        private ArrayList<Answer> images;

        public ImageAdapter(ArrayList<Answer> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A new cell is inflated only when no recycled view is offered; recycled cells reuse
            // the holder stored in their tag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_quicksnap, null);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.view);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Grab the image at the current location
            final Answer answer = images.get(i);

            // The thumbnail is decoded from the image bytes on every bind and placed above the
            // date text.
            if (answer.getImageData() != null && answer.getImageData().length > 0) {

                Bitmap bm = BitmapFactory.decodeByteArray(answer.getImageData(), 0,
                        answer.getImageData().length);

                BitmapDrawable thumbnail = new BitmapDrawable(getResources(), bm);

                holder.label.setCompoundDrawablesWithIntrinsicBounds(null, thumbnail, null, null);
            } else if (answer.getImageData() == null || answer.getImageData().length == 0) {

                // Without image data the cell gets a fixed height of thumbnail plus text plus two
                // margins, e.g. 100 + 20 + 2 × 8 = 136 px, so empty cells line up with cells that
                // have thumbnails.
                int size = (int) getResources().getDimension(R.dimen.thumbnail_size) +
                        (int) getResources().getDimension(R.dimen.size_text) +
                        (int) getResources().getDimension(R.dimen.text_margin) * 2;

                holder.label.setHeight(size);

                holder.label.setCompoundDrawables(null, null, null, null);
            }

            int margin = (int) getResources().getDimension(R.dimen.text_margin);

            holder.label.setPadding(margin, margin, margin, margin);

            holder.label.setGravity(Gravity.CENTER | Gravity.BOTTOM);

            holder.label.setText(DateFormatter.formatLocalDate(answer));

            // A fresh listener is set on each bind so it captures the answer for this position,
            // even in a recycled view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tapping a selected image deselects it; the button turns off once one or no
                    // image remains.
                    if (selectedImages.contains(answer)) {
                        selectedImages.remove(answer);
                        // Redrawing the grid lets each cell's highlight be recomputed from the new
                        // selection.
                        notifyDataSetChanged();
                        invalidateOptionsMenu();
                        if (selectedImages.size() <= 1) {
                            setCompareEnabled(false);
                        }

                    } else if (!selectedImages.contains(answer) && selectedImages.size() <= 1) {

                        // Reached only while the image is unselected and at most one is selected,
                        // so a third tap while two are selected does nothing.
                        selectedImages.add(answer);
                        notifyDataSetChanged();
                        invalidateOptionsMenu();

                        if (selectedImages.size() == 2) {
                            setCompareEnabled(true);
                        }
                    }
                }
            });

            // Colors are set on every bind because a recycled view keeps the previous cell's
            // styling.
            if (!selectedImages.contains(answer)) {
                holder.label.setBackgroundColor(Color.TRANSPARENT);
                holder.label.setTextColor(Color.BLACK);
            } else {
                holder.label.setBackgroundResource(R.drawable.border_selected_image_ab_compare);
                holder.label.setTextColor(Color.WHITE);
            }

            return view;
        }

        private class ViewHolder {
            protected TextView label;
        }
    }

}
