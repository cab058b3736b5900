/*
 * Carries a named value, optional rows of strings and a source entity type, with a negative id
 * made from the clock when built with values.
 */
package com.wellelor;

class UploadRequest {
    /**
     * No constructor sets this; it stays 0 until setTimestamp.
     */
    private long timestamp;

    private String name, label, value;

    private String[][] rows;

    private Diagnosis.EntityType source;

    private int id;

    public UploadRequest(String name, String label, String value, Diagnosis.EntityType source) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.source = source;
        // The millisecond clock is cut to its low 32 bits, then made negative: a cast giving 123
        // yields -123, while a negative cast is kept and 0 stays 0. Requests made in the same
        // millisecond share an id.
        this.id = (int) System.currentTimeMillis();

        if (id > 0) {
            id *= -1;
        }
    }

    public String[][] getRows() {
        return rows;
    }

    public String getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public Diagnosis.EntityType getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public void setRows(String[][] rows) {
        this.rows = rows;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSource(Diagnosis.EntityType source) {
        this.source = source;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UploadRequest(String name, String label, String value, String[][] rows, Diagnosis.EntityType source) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.rows = rows;
        this.source = source;
        this.id = (int) System.currentTimeMillis();

        //Keep the generated id negative
        if (id > 0) {
            id *= -1;
        }
    }

    /**
     * Leaves id and timestamp 0 and every reference field null.
     */
    public UploadRequest() {}
}
