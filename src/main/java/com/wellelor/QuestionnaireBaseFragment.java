package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

/**
 * The base for questionnaire screens. It applies the app theme to each view and gives subclasses a
 * refresh hook.
 */
public class QuestionnaireBaseFragment extends Fragment {
    @Override
    public void m1() {
        super.m1();
        Analytics.allowShortBreak(K(), false);
        // Runs after the superclass call and the analytics setting. Subclasses reload their
        // content here.
        onDataRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeHelper.applyAppTheme(K(), view);
    }

    /**
     * Does nothing by default.
     */
    protected void onDataRefresh() {
    }

    protected void setToolbarTitle(int titleId) {
        // Returns quietly when there is no activity, toolbar or title view.
        if (B() == null)
            return;
        View toolbar = B().findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        TextView title = toolbar.findViewById(R.id.title_toolbar_textView);
        if (title == null)
            return;
        title.setText(titleId);
    }

}
