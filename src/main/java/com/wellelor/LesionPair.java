/*
 * Plain holder pairing a before lesion id and an after lesion id under a pair id. The getters and
 * setters only read and write these three int fields.
 */
package com.wellelor;

public class LesionPair {

    private int pair_id, after_lesion_id, before_lesion_id;

    public int getPair_id() {
        return pair_id;
    }

    public int getAfter_lesion_id() {
        return after_lesion_id;
    }

    public int getBefore_lesion_id() {
        return before_lesion_id;
    }

    public void setPair_id(int pair_id) {
        this.pair_id = pair_id;
    }

    public void setAfter_lesion_id(int after_lesion_id) {
        this.after_lesion_id = after_lesion_id;
    }

    public void setBefore_lesion_id(int before_lesion_id) {
        this.before_lesion_id = before_lesion_id;
    }
}
