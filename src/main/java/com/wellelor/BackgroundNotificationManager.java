package com.wellelor;

import android.content.Context;

import org.json.JSONObject;

/**
 * Runs the notification feed's background work against the diagnosis store: it saves the
 * diagnosis list fetched for the feed, turns diagnoses changed since a date into news items, and
 * stops that work when the feed is paused or left. One instance serves the whole app.
 */
public class BackgroundNotificationManager {
    private static BackgroundNotificationManager instance = null;
    private final DiagnosisRepository repository;

    private BackgroundNotificationManager(Context context) {
        repository = DiagnosisRepository.getInstance(context);
    }

    /**
     * The first caller's context is kept for the life of the process, as in DiagnosisRepository.
     */
    public static synchronized BackgroundNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundNotificationManager(context);
        }
        return instance;
    }

    /**
     * Stops a running processNews pass after its current row. The next pass clears the request.
     */
    public void cancelProcessing() {
        repository.cancel();
    }

    /**
     * Saves each diagnosis of a fetched list, or deletes it when it is marked deleted. A null
     * response changes nothing and gives false.
     */
    public boolean syncDiagnosisList(JSONObject diagnosisJson) {
        return repository.saveDiagnosisList(diagnosisJson);
    }

    /**
     * Adds news items for the diagnoses modified on or after lastDate. Returns whether there is
     * any news.
     */
    public boolean processNews(String lastDate) {
        return repository.getNews(lastDate);
    }

    public int getDermTechStatus(Diagnosis diagnosis) {
        return repository.getLastDermTechStatus(diagnosis);
    }
}
