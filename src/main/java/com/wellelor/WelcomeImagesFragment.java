/*
 * Shows welcome images in a ViewPager that advances on a timer and wraps from the last page to the
 * first. A static method downloads the images beforehand and saves them in the app's files
 * directory under names guessed from their URLs. The pager computes the same names to decode them,
 * so both sides read the same URL array. A Timer fires on its own thread and posts each page
 * change through a Handler, and every page selection restarts that timer. onDestroyView cancels
 * the timer and drops pending posts.
 */
package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drmolescope.R;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeImagesFragment extends Fragment {

    /**
     * startAutoScroll creates or reuses these fields, and onDestroyView tears them down.
     */
    private Timer timer;
    private Handler handler;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    public WelcomeImagesFragment() {
    }

    /**
     * Downloads welcome message images and stores them as local files named after their urls,
     * so that local images can be looked up by url from resources.
     *
     * @param context Context to use system configuration and caching service.
     */
    static public void downloadWelcomeImages(Context context) {

        // Runs only when the application-level check passes; otherwise nothing is downloaded.
        if (!WelleLorApplication.isDermTech()) {
            return;
        }

        // One try wraps the whole loop, so the first failing download or write logs the exception
        // and skips the remaining URLs.
        try {

            final String[] imgUrls = context.getResources()
                    .getStringArray(R.array.urls_welcome_message);
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            for (String url : imgUrls) {
                final Bitmap downloadedImage = HttpRequest.downloadBitmap(context, url, screenWidth,
                        -1, -1);
                // instantiateItem repeats this same call to find the saved file.
                final String outFileName = URLUtil.guessFileName(url, null, null);
                // try-with-resources closes the stream even when compression throws.
                try (FileOutputStream out = new FileOutputStream(
                        new File(context.getFilesDir(), outFileName))) {
                    BitmapUtils
                            .compressWithinLimit(downloadedImage, 0, Bitmap.CompressFormat.PNG, out);
                }

                AppLogger.logInfo(context, "Image downloaded: " + (new File(context.getFilesDir(),
                        outFileName)).getAbsolutePath());
            }

        } catch (Exception e) {
            AppLogger.logException(context, e, context.getClass(),
                    "Exception " + e.getMessage(), "",
                    AppLogger.ActionType.none, "", "");
        }
    }

    /**
     * Returns a new instance of WelcomeImagesFragment.
     */
    public static WelcomeImagesFragment newInstance() {
        return new WelcomeImagesFragment();
    }

    /**
     * Start handling ViewPager pages scrolling.
     */
    private void startAutoScroll() {
        final Context context = getContext();

        // Returns without scheduling if the fragment has no context or the pager and adapter are
        // not set up yet.
        if (context == null || viewPager == null || pagerAdapter == null) {
            return;
        }

        if (handler == null) {
            // The Handler is created lazily on the calling thread's looper. The first call comes
            // from onCreateView, so page changes are posted to the main thread.
            handler = new Handler();
        }

        // Any earlier timer is cancelled so only one schedule runs. onPageSelected relies on this
        // to restart the countdown.
        if (timer != null) {
            timer.cancel();
        }

        final int delay = context.getResources().getInteger(R.integer.pager_timer);

        timer = new Timer();

        // The first tick comes after delay milliseconds, and the timer then repeats every delay
        // milliseconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The ViewPager is touched only inside the posted runnable, because TimerTask runs
                // on the timer's own thread.
                handler.post(() -> {
                    int current = viewPager.getCurrentItem();

                    // On the last page, current becomes -1 so the next page is 0. With 3 pages,
                    // item 2 wraps to 0 and item 0 moves to 1.
                    if (current == pagerAdapter.getCount() - 1) {
                        current = -1;
                    }

                    viewPager.setCurrentItem(current + 1, true);
                });
            }
        }, delay, delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_view_pager, container, false);

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return view;
        }

        final String[] imgUrls =
                activity.getResources().getStringArray(R.array.urls_welcome_message);
        final TabLayout layout =
                view.findViewById(R.id.tab_layout);

        // INVISIBLE hides the indicator for zero or one URL but keeps its space in the layout.
        if (imgUrls.length <= 1) {
            // Hide the page indicator.
            layout.setVisibility(View.INVISIBLE);
        }

        viewPager = view.findViewById(R.id.view_pager);

        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return imgUrls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Rebuilds the file name the downloader used. A missing or undecodable file gives
                // a null bitmap and an empty ImageView.
                final String outFileName = URLUtil.guessFileName(imgUrls[position], null, null);
                final File file = new File(activity.getFilesDir(), outFileName);

                Bitmap bitmap = BitmapFactory
                        .decodeFile((file).getAbsolutePath());

                ImageView imageView = new ImageView(activity);
                imageView.setImageBitmap(bitmap);

                // The width is the smaller of the max layout width and the screen width, and the
                // height keeps the bitmap's aspect ratio. A width of 1000 px for an 800 × 400
                // image gives 1000 * 400 / 800 = 500 px.
                final int imageWidth = Math.min(
                        getResources().getDimensionPixelOffset(R.dimen.max_layout_width),
                        getResources().getDisplayMetrics().widthPixels);

                if (bitmap != null) {
                    final int imageHeight = imageWidth * bitmap.getHeight() / bitmap.getWidth();

                    // The pager's own layout params are resized and then shared with the
                    // ImageView, so the last page instantiated with a bitmap sets the pager's
                    // size.
                    container.getLayoutParams().width = imageWidth;
                    container.getLayoutParams().height = imageHeight;

                    imageView.setLayoutParams(container.getLayoutParams());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };

        viewPager.setAdapter(pagerAdapter);
        layout.setupWithViewPager(viewPager);

        // Auto-scroll starts as soon as the adapter and tabs are wired up.
        startAutoScroll();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each selection, whether automatic or from a swipe, reschedules the timer so the
                // next move waits a full delay.
                startAutoScroll();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer and clearing queued handler messages keeps page changes from
        // reaching a destroyed view.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
