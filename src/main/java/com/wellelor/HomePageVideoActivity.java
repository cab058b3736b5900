/*
 * Plays a video whose address arrives in the "url_video" intent extra, in a title-less window as
 * wide as the screen. onCreate stores that address and passes a LoadVideoTask to
 * HttpRequest.executeTask. The task shows the spinner and video view, replaces videoUrl off the UI
 * thread with the result of HttpRequest.resolveRedirect, and then calls loadVideo. loadVideo
 * either streams an address ending in ".mp4" with media controls, or shows a connection-error
 * toast after a delay and closes the activity.
 */
package com.wellelor;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.drmolescope.R;

public class HomePageVideoActivity extends BaseActivity {


    /**
     * Set from the intent in onCreate, then overwritten by the background task with the resolved
     * address, which may be null.
     */
    private String videoUrl;

    private class LoadVideoTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            videoUrl = HttpRequest.resolveRedirect(HomePageVideoActivity.this, videoUrl);
            // onPostExecute does not read this result; loadVideo repeats the same null and ".mp4"
            // test on videoUrl.
            return videoUrl != null && videoUrl.endsWith(".mp4");
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner is already visible while
            // the redirect is resolved.
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            findViewById(R.id.video2).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean videoCanStream) {
            loadVideo();
        }
    }

    private void loadVideo() {
        // Only a resolved address ending in ".mp4" is streamed; null or any other ending goes to
        // the error branch.
        if (videoUrl != null && videoUrl.endsWith(".mp4")) {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            final VideoView videoView = (VideoView) findViewById(R.id.video2);

            videoView.setVideoPath(videoUrl);

            // Sets the MediaController on the VideoView to give User video controls

            videoView.setMediaController(new MediaController(this));
            videoView.start();
            // Once the player is prepared, the spinner is hidden and the view background is
            // cleared so the video frames show through.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.GONE);
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
        } else {
            // postDelayed takes milliseconds, so the length_toast_short integer resource is read
            // as a delay in ms before the toast and finish.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(HomePageVideoActivity.this, R.string.error_connection, Toast.LENGTH_SHORT).show();
                    HomePageVideoActivity.this.finish();
                }
            }, getResources().getInteger(R.integer.length_toast_short));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, which is why it comes ahead of the content setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page_video);
        // Width is the display width in pixels; height wraps the content.
        getWindow().setLayout(getResources().getDisplayMetrics().widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.videoUrl = getIntent().getStringExtra("url_video");
        HttpRequest.executeTask(this, new LoadVideoTask());
    }

}
