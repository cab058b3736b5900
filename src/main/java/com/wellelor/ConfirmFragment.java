/*
 * Shows a yes/no question and hands the answer to the host context, which must implement
 * AnswerListener. Clicking either button shows the progress bar and posts the callback through the
 * progress view, and onResume hides the bar again.
 */
package com.wellelor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drmolescope.R;

public class ConfirmFragment extends QuestionnaireBaseFragment {

    /**
     * Callback the host context must implement; if it doesn't, the answer is dropped.
     */
    public interface AnswerListener {
        void onAnswer(boolean answer);
    }

    private View progressView;

    private void onNoClicked(View view) {
        sendAnswer(false);
    }

    public static ConfirmFragment newInstance() {
        return new ConfirmFragment();
    }

    /**
     * Does nothing until onViewCreated has set progressView, or when the context is not a
     * listener. Posting runs the callback after the click handler returns rather than inside it.
     */
    private void sendAnswer(boolean answer) {
        Context context = getContext();
        if (progressView != null && context instanceof AnswerListener) {
            HttpRequest.setProgressVisible(progressView, true);
            progressView.post(() -> notifyAnswer(context, answer));
        }
    }

    private static void notifyAnswer(Context context, boolean answer) {
        ((AnswerListener) context).onAnswer(answer);
    }

    private void onYesClicked(View view) {
        sendAnswer(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dermoscope_question, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        HttpRequest.setProgressVisible(progressView, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressView = view.findViewById(R.id.progressBar);
        TextView yesButton = view.findViewById(R.id.button_yes);
        TextView noButton = view.findViewById(R.id.button_no);
        yesButton.setOnClickListener(this::onYesClicked);
        noButton.setOnClickListener(this::onNoClicked);
        ThemeHelper.setOutlinedStyle(getContext(), noButton);
    }
}
