/*
 * Holds one body part group of a total body template with package-private accessors: id, label,
 * facing side, exclusion and automapping flags, imaging order and the ids of the body parts it
 * covers.
 */
package com.wellelor;

/**
 * Group of body parts within a total body template
 */

public class TbpTemplateGroup {

    private int id;
    /**
     * Defaults to false until set.
     */
    private boolean is_excluded;
    private String label; // human name (Head, Left Forearm, ...)
    private int facing; // TbpTemplate.TOP or TbpTemplate.BOTTOM
    /**
     * Stored and returned as the same array reference, so a caller's changes are shared; null
     * until set.
     */
    private int[] body_parts; // body parts covered by the group

    private boolean automapping_enabled;
    private int imaging_order;

    int getId() {
        return id;
    }

    int[] getBody_parts() {
        return body_parts;
    }

    boolean isAutomapping_enabled() {
        return automapping_enabled;
    }

    int getImaging_order() {
        return imaging_order;
    }

    boolean isIs_excluded() {
        return is_excluded;
    }

    String getLabel() {
        return label;
    }

    int getFacing() {
        return facing;
    }

    void setId(int id) {
        this.id = id;
    }

    void setIs_excluded(boolean is_excluded) {
        this.is_excluded = is_excluded;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setFacing(int facing) {
        this.facing = facing;
    }

    void setBody_parts(int[] body_parts) {
        this.body_parts = body_parts;
    }

    void setAutomapping_enabled(boolean automapping_enabled) {
        this.automapping_enabled = automapping_enabled;
    }

    void setImaging_order(int imaging_order) {
        this.imaging_order = imaging_order;
    }

}
