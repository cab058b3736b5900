/*
 * Base fragment for questionnaire screens. It themes the created view, turns off UxCam short
 * breaks on each resume and then calls the onDataRefresh hook. setToolbarTitle does nothing when
 * the host activity, toolbar or title view is missing.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drmolescope.R;

public class QuestionnaireBaseFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        UxCamTracker.allowShortBreak(getContext(), false);
        onDataRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeHelper.applyAppTheme(getContext(), view);
    }

    /**
     * Empty hook that subclasses override to reload their data on each resume.
     */
    protected void onDataRefresh() {
    }

    protected void setToolbarTitle(int titleId) {
        if (getActivity() == null)
            return;
        View toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar == null)
            return;
        TextView title = toolbar.findViewById(R.id.title_toolbar_textView);
        if (title == null)
            return;
        title.setText(titleId);
    }

}
