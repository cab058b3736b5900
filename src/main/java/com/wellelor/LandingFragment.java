/*
 * Shows the welcome screen and, after the first layout, shrinks its text once if the content
 * doesn't fit. onViewCreated wires the get-started button and registers a one-time layout listener
 * that calls adjustTextSizes. The button stores a preference flag, hides the fullscreen container
 * and goes back.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drmolescope.R;

/**
 * Used for the first time that a user opens the application
 * It shows the welcome screen for them to read before continuing
 */
public class LandingFragment extends QuestionnaireBaseFragment {

    /**
     * Caps top and bottom padding at limit, leaving smaller values and the side padding as they
     * are; null views are skipped.
     */
    private void applyPaddingLimit(View view, int limit) {
        if (view == null)
            return;
        view.setPadding(view.getPaddingLeft(), Math.min(view.getPaddingTop(), limit), view.getPaddingRight(), Math.min(view.getPaddingBottom(), limit));
    }

    /**
     * Acts only when the content plus the scroll view's padding is taller than the scroll view,
     * for example a 1300 pixel layout with 40 pixels of padding in a 1200 pixel view. Then every
     * text child except the title gets a smaller size, with the note smallest, and the padding of
     * the text views and the image is capped at the top text margin.
     */
    private void adjustTextSizes(View scrollView, ViewGroup layout, View imageView) {
        if (scrollView == null || layout == null)
            return;
        int contentHeight = layout.getHeight() + scrollView.getPaddingTop() + scrollView.getPaddingBottom();
        if (scrollView.getHeight() >= contentHeight)
            return;
        int topMargin = getResources().getDimensionPixelOffset(R.dimen.text_margin_top);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof TextView && child.getId() != R.id.text_title) {
                int size = child.getId() == R.id.text_note ? R.integer.extra_small_font_size_sp : R.integer.small_font_size_sp;
                ((TextView) child).setTextSize(getResources().getInteger(size));
                applyPaddingLimit(child, topMargin);
            }
        }
        applyPaddingLimit(imageView, topMargin);
    }

    private void onGetStartedClicked(Activity activity, View view) {
        // Stores false under this activity's class name in the help preferences file.
        SharedPreferences prefs = activity.getSharedPreferences(getString(R.string.shared_preferences_help), Context.MODE_PRIVATE);
        prefs.edit().putBoolean(activity.getLocalClassName(), false).apply();
        View fragmentView = activity.findViewById(R.id.fragment_view_fullscreen);
        if (fragmentView != null) {
            fragmentView.setVisibility(View.GONE);
        }
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).onPreResume();
        }
        activity.onBackPressed();
    }

    public static LandingFragment newInstance() {
        return new LandingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_landing_screen_first_launch, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Without an activity nothing is wired, so the button gets no listener.
        if (activity == null)
            return;
        View continueButton = view.findViewById(R.id.button_get_started);
        continueButton.setOnClickListener(v -> onGetStartedClicked(activity, v));
        View imageView = view.findViewById(R.id.welcomeImageView);
        ScrollView scrollView = view.findViewById(R.id.scroll_view);
        View child = scrollView.getChildAt(0);
        ViewGroup layout = child instanceof ViewGroup ? (ViewGroup) child : null;
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the shrink pass runs once and not again on
                // the layouts its own size changes trigger.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustTextSizes(scrollView, layout, imageView);
            }
        });
    }

    @Override
    protected void onDataRefresh() {
        super.onDataRefresh();
        // Tags this screen for session analytics on each data refresh.
        UxCamTracker.tagScreen(getContext(), "Landing", "App");
    }
}
