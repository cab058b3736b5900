package com.wellelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The guide: a screen that walks through the app, opened on the first launch (before the home
 * screen) and from the drawer. It also holds the coach-mark prompts the other screens show over
 * their content when help is shown (once per screen, or after a shake).
 */
public class GuideActivity extends BaseActivity {

    /**
     * Where a prompt sits against the point it marks. For prompts above or below a point it is the
     * corner of the prompt that touches the point (left: the prompt runs to the right of it). For
     * prompts beside a view it is the side of the prompt the view is on. For side prompts at a
     * point it is the direction the prompt runs from that point.
     */
    public enum GuideDirection {left, right, center}

    /**
     * The view prompts are added to; without one (or one of another screen) the activity content
     * is used.
     */
    private static ViewGroup overlayParent;
    private static final ArrayList<View> prompts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        LinearLayout pagesLayout = findViewById(R.id.guide_pages_layout);
        String[] pages = getResources().getStringArray(R.array.guide_pages);
        int padding = (int) getResources().getDimension(R.dimen.text_margin);
        for (int i = 0; i < pages.length; i++) {
            TextView pageText = new TextView(this);
            pageText.setText(String.format("%d. %s", i + 1, pages[i]));
            pageText.setPadding(padding, padding, padding, padding);
            pagesLayout.addView(pageText);
        }
        findViewById(R.id.guide_done_button).setOnClickListener(this::onDoneClicked);
    }

    /**
     * Opened by LoginActivity on the first launch, the guide goes on to the home screen of the role
     * with the extras it was given. Opened from the drawer, it just closes.
     */
    private void onDoneClicked(View view) {
        if (LoginActivity.class.getSimpleName().equals(getIntent().getStringExtra(getString(R.string.from_activity)))) {
            Intent intent = new Intent(this, LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR ? PatientListActivity.class : WoundListActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
        }
        finish();
    }

    public static void setOverlayParent(ViewGroup parent) {
        overlayParent = parent;
        if (parent == null) return;
        parent.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (overlayParent == null) overlayParent = (ViewGroup) v;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (overlayParent == v) overlayParent = null;
            }
        });
    }

    /**
     * Shows the prompt with its arrow pointing up at (x, y) of the screen's content.
     */
    public static void showPromptAt(Activity activity, String text, float x, float y, GuideDirection direction) {
        LinearLayout prompt = buildVerticalPrompt(activity, text, direction, true);
        addPrompt(activity, prompt, verticalPromptLeft(activity, x, direction), y);
    }

    public static void showPrompt(Activity activity, String text, float x, float y, GuideDirection direction) {
        showPromptAt(activity, text, x, y, direction);
    }

    public static void showPrompt(Activity activity, String text, View anchor, GuideDirection direction) {
        showPromptBelow(activity, text, anchor, direction);
    }

    /**
     * Points up at the middle of the anchor's bottom edge.
     */
    public static void showPromptBelow(Activity activity, String text, View anchor, GuideDirection direction) {
        ViewGroup parent = getOverlayParent(activity);
        if (anchor == null || parent == null) return;
        float[] position = positionIn(anchor, parent);
        showPromptAt(activity, text, position[0] + anchor.getWidth() / 2f, position[1] + anchor.getHeight(), direction);
    }

    /**
     * Points down at the anchor (a button of a bottom bar), standing on top of the bar given by
     * containerId, or of the anchor when there is no such bar.
     */
    public static void showPromptForResource(Activity activity, View anchor, int textId, int containerId, GuideDirection direction) {
        ViewGroup parent = getOverlayParent(activity);
        if (anchor == null || parent == null) return;
        View container = activity.findViewById(containerId);
        float[] position = positionIn(anchor, parent);
        float bottom = container != null ? positionIn(container, parent)[1] : position[1];
        LinearLayout prompt = buildVerticalPrompt(activity, activity.getString(textId), direction, false);
        prompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        addPrompt(activity, prompt, verticalPromptLeft(activity, position[0] + anchor.getWidth() / 2f, direction),
                bottom - prompt.getMeasuredHeight());
    }

    /**
     * A prompt next to the anchor, vertically centred on it: with right the anchor is on the
     * prompt's right (the prompt runs to the left of it), with left on its left. Centre shows it
     * below the anchor.
     */
    public static void showPromptBeside(Activity activity, String text, View anchor, GuideDirection direction) {
        ViewGroup parent = getOverlayParent(activity);
        if (anchor == null || parent == null) return;
        if (direction == GuideDirection.center) {
            showPromptBelow(activity, text, anchor, direction);
            return;
        }
        float[] position = positionIn(anchor, parent);
        GuideDirection side = direction == GuideDirection.right ? GuideDirection.left : GuideDirection.right;
        float x = direction == GuideDirection.right ? position[0] : position[0] + anchor.getWidth();
        LinearLayout prompt = buildSidePrompt(activity, text, side);
        prompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        addPrompt(activity, prompt, sidePromptLeft(prompt, x, side),
                position[1] + anchor.getHeight() / 2f - prompt.getMeasuredHeight() / 2f);
    }

    /**
     * A prompt with its top at y whose arrow points sideways at x: left runs the prompt to the
     * left of x, right to the right of it; centre centres it on x without an arrow.
     */
    public static void showSidePrompt(Activity activity, String text, float x, float y, GuideDirection direction) {
        LinearLayout prompt = buildSidePrompt(activity, text, direction);
        prompt.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        addPrompt(activity, prompt, sidePromptLeft(prompt, x, direction), y);
    }

    /**
     * Removes every prompt shown on this activity.
     */
    public static void dismissPrompt(Activity activity) {
        Iterator<View> iterator = prompts.iterator();
        while (iterator.hasNext()) {
            View prompt = iterator.next();
            if (prompt.getContext() == activity) {
                if (prompt.getParent() instanceof ViewGroup) {
                    ((ViewGroup) prompt.getParent()).removeView(prompt);
                }
                iterator.remove();
            }
        }
    }

    private static ViewGroup getOverlayParent(Activity activity) {
        if (overlayParent != null && overlayParent.getContext() == activity) return overlayParent;
        return activity.findViewById(android.R.id.content);
    }

    private static float[] positionIn(View view, ViewGroup parent) {
        int[] viewLocation = new int[2];
        int[] parentLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        parent.getLocationInWindow(parentLocation);
        return new float[]{viewLocation[0] - parentLocation[0], viewLocation[1] - parentLocation[1]};
    }

    /**
     * Left edge of a prompt of width_help_prompt whose arrow (in the corner or the middle given by
     * direction) is at x.
     */
    private static float verticalPromptLeft(Activity activity, float x, GuideDirection direction) {
        float width = activity.getResources().getDimension(R.dimen.width_help_prompt);
        float arrowSize = activity.getResources().getDimension(R.dimen.help_prompt_arrow_size);
        if (direction == GuideDirection.left) return x - arrowSize / 2f;
        if (direction == GuideDirection.right) return x - width + arrowSize / 2f;
        return x - width / 2f;
    }

    private static float sidePromptLeft(View measuredPrompt, float x, GuideDirection direction) {
        if (direction == GuideDirection.left) return x - measuredPrompt.getMeasuredWidth();
        if (direction == GuideDirection.right) return x;
        return x - measuredPrompt.getMeasuredWidth() / 2f;
    }

    private static void addPrompt(Activity activity, View prompt, float left, float top) {
        ViewGroup parent = getOverlayParent(activity);
        if (parent == null) return;
        prompt.setX(left);
        prompt.setY(top);
        prompt.setId(View.generateViewId());
        prompt.setElevation(activity.getResources().getDimension(R.dimen.elevation));
        parent.addView(prompt, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        prompts.add(prompt);
    }

    /**
     * The text over the arrow (arrowAbove false) or under it; the arrow sits in the corner or the
     * middle given by direction.
     */
    private static LinearLayout buildVerticalPrompt(Activity activity, String text, GuideDirection direction, boolean arrowAbove) {
        LinearLayout prompt = new LinearLayout(activity);
        prompt.setOrientation(LinearLayout.VERTICAL);
        int width = (int) activity.getResources().getDimension(R.dimen.width_help_prompt);
        int arrowSize = (int) activity.getResources().getDimension(R.dimen.help_prompt_arrow_size);

        ImageView arrow = buildArrow(activity, arrowAbove ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down, 0);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        arrowParams.gravity = direction == GuideDirection.left ? Gravity.START
                : (direction == GuideDirection.right ? Gravity.END : Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (arrowAbove) prompt.addView(arrow, arrowParams);
        prompt.addView(buildText(activity, text), textParams);
        if (!arrowAbove) prompt.addView(arrow, arrowParams);
        return prompt;
    }

    /**
     * Running left, the text comes first and the arrow on its right points right; running right,
     * the arrow on its left points left. Centred, there is no arrow.
     */
    private static LinearLayout buildSidePrompt(Activity activity, String text, GuideDirection direction) {
        LinearLayout prompt = new LinearLayout(activity);
        prompt.setOrientation(LinearLayout.HORIZONTAL);
        prompt.setGravity(Gravity.CENTER_VERTICAL);
        int width = (int) activity.getResources().getDimension(R.dimen.width_help_prompt);
        int arrowSize = (int) activity.getResources().getDimension(R.dimen.help_prompt_arrow_size);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (direction == GuideDirection.right)
            prompt.addView(buildArrow(activity, R.drawable.ic_arrow_up, -90f), new LinearLayout.LayoutParams(arrowSize, arrowSize));
        prompt.addView(buildText(activity, text), textParams);
        if (direction == GuideDirection.left)
            prompt.addView(buildArrow(activity, R.drawable.ic_arrow_up, 90f), new LinearLayout.LayoutParams(arrowSize, arrowSize));
        return prompt;
    }

    private static ImageView buildArrow(Activity activity, int drawableId, float rotation) {
        ImageView arrow = new ImageView(activity);
        arrow.setImageResource(drawableId);
        arrow.setColorFilter(ThemeHelper.getAppColor(activity));
        arrow.setRotation(rotation);
        return arrow;
    }

    private static TextView buildText(Activity activity, String text) {
        TextView textView = new TextView(activity);
        int padding = (int) activity.getResources().getDimension(R.dimen.text_margin);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ThemeHelper.getAppColor(activity));
        background.setCornerRadius(padding);
        textView.setBackground(background);
        textView.setPadding(padding, padding, padding, padding);
        textView.setMinHeight((int) activity.getResources().getDimension(R.dimen.height_help_prompt));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        return textView;
    }
}
