/*
 * Holds one total body template: its id, label, internal name, owner, integer type and active
 * pose, plus an ordered list of body part groups with a lookup of a group by id.
 */
package com.wellelor;

import java.util.ArrayList;

/**
 * Total body template made of body part groups
 */

public class TbpTemplate {

    /**
     * Facing values; the facing field of TbpTemplateGroup is documented as holding one of these
     * two.
     */
    public static final int TOP = 31;
    public static final int BOTTOM = 32;

    enum pose {
        STOOL,
        WALKING
    }

    private int id;
    private String label;
    private String internal_name;
    private int owner;
    /**
     * Starts empty so addGroup works without setGroups; it must not be set to null, since addGroup
     * and findTemplateGroup dereference it.
     */
    private ArrayList<TbpTemplateGroup> groups = new ArrayList<> ();
    private int type;
    private int active_pose;

    TbpTemplate(){

    }

    /**
     * Body Part Groups
     */

    public ArrayList<TbpTemplateGroup> getGroups() {
        // Returns the live list, so a caller's changes alter this template.
        return groups;
    }

    /**
     * getters
     */

    public int getId() {
        return id;
    }

    public String getLabel(){
        return label;
    }

    public String getInternal_name(){
        return internal_name;
    }

    public int getOwner(){
        return owner;
    }

    public int getType(){
        return type;
    }

    public int getActive_pose(){
        return active_pose;
    }

    /**
     * setters
     */

    public void setId(int id) {
        this.id = id;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public void setInternal_name(String internal_name){
        this.internal_name = internal_name;

    }

    public void setOwner(int owner){
        this.owner = owner;
    }

    public void setType(int type){
        this.type = type;
    }

    public void setGroups(ArrayList<TbpTemplateGroup> groups) {
        // Keeps the given list itself rather than a copy.
        this.groups = groups;
    }

    public void addGroup(TbpTemplateGroup group) {
        groups.add(group);
    }

    public void setActive_pose(int active_pose){
        this.active_pose = active_pose;
    }

    /**
     *get part group given its id
     */

    public TbpTemplateGroup findTemplateGroup(int id) {
        // Scans in list order; with duplicate ids the first match wins, and null is returned when
        // nothing matches.
        for(TbpTemplateGroup tbpTemplateGroup : groups) {
            if (tbpTemplateGroup.getId() == id){
                return tbpTemplateGroup;
            }
        }
        return null;
    }
}
