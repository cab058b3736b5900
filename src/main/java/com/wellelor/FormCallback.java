package com.wellelor;

/**
 * Callbacks for a form task: progress, result, done, cancel and a cancelled selection.
 */
interface FormCallback {
    void onResult(boolean showFollowUp, PrescriptionSettings series);

    void onProgress(int value);

    void onSelectionCancelled();

    void onDone();

    void onCancel();
}
