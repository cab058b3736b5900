/*
 * Holds the address, parameter, file name, optional card path table and sync type of a request
 * that has not been sent yet. The field constructors stamp an ssid taken from the clock. The id
 * starts at 0 until setId assigns it.
 */
package com.wellelor;

// Class to store generic request properties for a request that hasn't been synced yet
class NotSyncedObject {
    private long id;
    private String url;
    private String param;
    private String filename;
    /**
     * Set only by the second field constructor or by its setter, and null otherwise.
     */
    private String[][] cardPaths;
    private int ssid;
    private SyncEntity.Type type;

    public NotSyncedObject() {
    }

    public NotSyncedObject(String url, String param, String filename, SyncEntity.Type type) {
        this.url = url;
        this.param = param;
        this.filename = filename;
        this.type = type;
        // The cast keeps the low 32 bits of the clock, so the result can have either sign.
        // Positive values are negated, so the ssid is never positive: 1,000,000 becomes
        // -1,000,000, and 0 stays 0.
        this.ssid = (int)System.currentTimeMillis();
        if (ssid > 0) this.ssid *= -1;
    }

    public NotSyncedObject(String url, String param, String filename, String[][] cardPaths, SyncEntity.Type type) {
        this.url = url;
        this.param = param;
        this.filename = filename;
        this.cardPaths = cardPaths;
        this.type = type;
        this.ssid = (int)System.currentTimeMillis();
        // Same clock-based ssid rule as the constructor without card paths.
        if (ssid > 0) this.ssid *= -1;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getParam() {
        return param;
    }

    public String getFilename() {
        return filename;
    }

    public String[][] getCardPaths() {
        return cardPaths;
    }

    public int getSsid() {
        return ssid;
    }

    public SyncEntity.Type getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setCardPaths(String[][] cardPaths) {
        this.cardPaths = cardPaths;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public void setType(SyncEntity.Type type) {
        this.type = type;
    }
}
