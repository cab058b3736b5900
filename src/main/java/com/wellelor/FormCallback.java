package com.wellelor;

/**
 * Callbacks for a form task: start, progress, result, done and cancel.
 */
interface FormCallback {
    void onResult(boolean showFollowUp, PrescriptionSettings series);

    void onProgress(int value);

    void onStart2();

    void onDone();

    void onCancel();
}
