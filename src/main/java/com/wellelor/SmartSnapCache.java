/*
 * Holds one shared list of SmartSnap results, reached through a lazily created singleton. The list
 * is a static field, so every instance, including one made by reset, reads and writes the same
 * list. setSmartSnapImageResults must run before addSmartSnapImageResult, which adds to whatever
 * list was stored.
 */
package com.wellelor;

import java.util.List;

public class SmartSnapCache {
    private static List<SmartSnapImageResult> smartSnapImageResults;
    private static SmartSnapCache instance = null;

    private SmartSnapCache() {};

    public static SmartSnapCache getInstance() {
        if (instance == null) instance = new SmartSnapCache();
        return instance;
    }

    public static void reset() {
        instance = new SmartSnapCache();
    }

    synchronized List<SmartSnapImageResult> getSmartSnapImageResults() {
        return smartSnapImageResults;
    }

    synchronized void setSmartSnapImageResults(List<SmartSnapImageResult> smartSnapImageResults) {
        SmartSnapCache.smartSnapImageResults = smartSnapImageResults;
    }

    synchronized void addSmartSnapImageResult(SmartSnapImageResult smartSnapImageResult) {
        smartSnapImageResults.add(smartSnapImageResult);
    }
}
