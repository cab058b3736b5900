/*
 * Models a body outline split into imaging site groups, resolves a body-part selection to one of
 * those groups, and picks the drawable and path string resources for a side, a gender and the
 * active pose. getGroupFor first matches the selection's group id against the group list. Only
 * when that fails does it turn the selection's facing, laterality and body site into a body part
 * id through the bodyPartMappings table, then look for a group listing that id. The active pose is
 * shared by getBodyImage and getPathStringIds, where it chooses between stool and walking
 * variants.
 */
package com.wellelor;

import com.drmolescope.R;

import java.util.ArrayList;

public class BodyDiagram {

    public static final int TOP = 31;
    public static final int BOTTOM = 32;
    /**
     * Every lookup here searches this list in order, so when two groups share an id or a body part
     * the earlier one wins. getGroups hands out this same list, so changes made through it show up
     * in later lookups.
     */
    private ArrayList<ImagingBodySite> groups = new ArrayList<ImagingBodySite>();
    private String label, internal_name;
    /**
     * active_pose is compared only with Pose.STOOL's ordinal; any other value selects the walking
     * variants.
     */
    private int id, type, owner, active_pose;

    BodyDiagram() {}

    /**
     * Linear scan that returns the first group whose id equals index, or null when none does; it
     * gives the same result as getGroup.
     */
    private ImagingBodySite findGroupById(int index) {
        for (ImagingBodySite site : groups) {
            if (site.getId() == index) {
                return site;
            }
        }

        return null;
    }

    /**
     * Finds the first mapping row equal to the triple and turns its index into a body part id,
     * then returns the first group whose parts contain that id. For example, facing 0, laterality
     * 1, body site 9 matches the fourth row, index 3, so the body part id is 4. When no row
     * matches, body_part_id stays -1 and only a group that lists -1 can be returned.
     */
    private ImagingBodySite findGroupByMapping(int facing, int laterality, int bodySite) {
        int body_part_id = -1;
        for (int i=0; i<bodyPartMappings.length; i++) {
            int[] mapping = bodyPartMappings[i];
            if (mapping[0] == facing && mapping[1] == laterality &&
                    mapping[2] == bodySite) {
                body_part_id = i + 1;
                // Stopping at the first match keeps the lowest index; each triple in the table
                // appears only once.
                break;
            }
        }
        for (ImagingBodySite site : groups) {
            for (int part : site.getBodyParts()) {
                if (body_part_id == part) {
                    return site;
                }
            }
        }
        return null;
    }

    public ImagingBodySite getGroup(int id) {
        for (ImagingBodySite site : groups) {
            if (site.getId() == id) {
                return site;
            }
        }
        return null;
    }

    public int getActivePose() {
        return active_pose;
    }

    /**
     * The selection's group id takes precedence; the mapping fallback runs only when no group has
     * that id, and null comes back when neither finds a group.
     */
    public ImagingBodySite getGroupFor(BodyPartImage selection) {
        ImagingBodySite ret = findGroupById(selection.getBodyPartGroupId());
        if (ret == null) {
            ret = findGroupByMapping(selection.getFacing(), selection.getLaterality(), selection.getBodySite());
        }

        return ret;
    }

    public ArrayList<ImagingBodySite> getGroups() {
        return groups;
    }

    /**
     * Laterality 1 selects the path_1 resources and any other value, including -1, selects path_0.
     * Each array holds 32 ids in the same order. Within one laterality the two pose variants share
     * positions 1 to 18, 31 and 32, and differ only in positions 19 to 30.
     */
    public int[] getPathStringIds(int laterality) {
        if (laterality == 1) {
            if (active_pose == Pose.STOOL.ordinal()) {
                return new int[] {R.string.path_1_1, R.string.path_1_2,
                        R.string.path_1_3, R.string.path_1_4, R.string.path_1_5,
                        R.string.path_1_6, R.string.path_1_7,
                        R.string.path_1_8, R.string.path_1_9,
                        R.string.path_1_10, R.string.path_1_11, R.string.path_1_12,
                        R.string.path_1_13, R.string.path_1_14, R.string.path_1_15,
                        R.string.path_1_16, R.string.path_1_17, R.string.path_1_18,
                        R.string.path_1_0_19, R.string.path_1_0_20, R.string.path_1_0_21,
                        R.string.path_1_0_22, R.string.path_1_0_23, R.string.path_1_0_24,
                        R.string.path_1_0_25, R.string.path_1_0_26, R.string.path_1_0_27,
                        R.string.path_1_0_28, R.string.path_1_0_29, R.string.path_1_0_30,
                        R.string.path_1_31, R.string.path_1_32
                };
            }
            else {
                return new int[] {R.string.path_1_1, R.string.path_1_2,
                        R.string.path_1_3, R.string.path_1_4, R.string.path_1_5,
                        R.string.path_1_6, R.string.path_1_7,
                        R.string.path_1_8, R.string.path_1_9,
                        R.string.path_1_10, R.string.path_1_11, R.string.path_1_12,
                        R.string.path_1_13, R.string.path_1_14, R.string.path_1_15,
                        R.string.path_1_16, R.string.path_1_17, R.string.path_1_18,
                        R.string.path_1_1_19, R.string.path_1_1_20, R.string.path_1_1_21,
                        R.string.path_1_1_22, R.string.path_1_1_23, R.string.path_1_1_24,
                        R.string.path_1_1_25, R.string.path_1_1_26, R.string.path_1_1_27,
                        R.string.path_1_1_28, R.string.path_1_1_29, R.string.path_1_1_30,
                        R.string.path_1_31, R.string.path_1_32
                };
            }
        } else {
            if (active_pose == Pose.STOOL.ordinal()) {
                return new int[]{R.string.path_0_1, R.string.path_0_2,
                        R.string.path_0_3, R.string.path_0_4, R.string.path_0_5,
                        R.string.path_0_6, R.string.path_0_7,
                        R.string.path_0_8, R.string.path_0_9,
                        R.string.path_0_10, R.string.path_0_11, R.string.path_0_12,
                        R.string.path_0_13, R.string.path_0_14, R.string.path_0_15,
                        R.string.path_0_16, R.string.path_0_17, R.string.path_0_18,
                        R.string.path_0_0_19, R.string.path_0_0_20, R.string.path_0_0_21,
                        R.string.path_0_0_22, R.string.path_0_0_23, R.string.path_0_0_24,
                        R.string.path_0_0_25, R.string.path_0_0_26, R.string.path_0_0_27,
                        R.string.path_0_0_28, R.string.path_0_0_29, R.string.path_0_0_30,
                        R.string.path_0_31, R.string.path_0_32
                };
            } else {
                return new int[] {R.string.path_0_1, R.string.path_0_2,
                        R.string.path_0_3, R.string.path_0_4, R.string.path_0_5,
                        R.string.path_0_6, R.string.path_0_7,
                        R.string.path_0_8, R.string.path_0_9,
                        R.string.path_0_10, R.string.path_0_11, R.string.path_0_12,
                        R.string.path_0_13, R.string.path_0_14, R.string.path_0_15,
                        R.string.path_0_16, R.string.path_0_17, R.string.path_0_18,
                        R.string.path_0_1_19, R.string.path_0_1_20, R.string.path_0_1_21,
                        R.string.path_0_1_22, R.string.path_0_1_23, R.string.path_0_1_24,
                        R.string.path_0_1_25, R.string.path_0_1_26, R.string.path_0_1_27,
                        R.string.path_0_1_28, R.string.path_0_1_29, R.string.path_0_1_30,
                        R.string.path_0_31, R.string.path_0_32
                };
            }
        }
    }

    /**
     * Gender 1 selects male drawables and any other value selects female ones. Sides 0, 1, 4 and 5
     * have one image each, while sides 2 and 3 also depend on the pose: gender 0, side 3 with a
     * walking pose gives female_facing_left_walking. A side outside 0 to 5 falls through to -1
     * rather than a drawable id.
     */
    public int getBodyImage(int side, int gender) {
        if (gender == 1) {
            if (side == 0) {
                return R.drawable.male_facing_anterior;
            }
            if (side == 1) {
                return R.drawable.male_facing_posterior;
            }
            if (side == 2) {
                if (active_pose == Pose.STOOL.ordinal()) {
                    return R.drawable.male_facing_right_stool;
                } else {
                    return R.drawable.male_facing_right_walking;
                }
            }
            if (side == 3) {
                if (active_pose == Pose.STOOL.ordinal()) {
                    return R.drawable.male_facing_left_stool;
                } else {
                    return R.drawable.male_facing_left_walking;
                }
            }
            if (side == 4) {
                return R.drawable.male_facing_top;
            }
            if (side == 5) {
                return R.drawable.male_facing_bottom;
            }
        } else {
            if (side == 0) {
                return R.drawable.female_facing_anterior;
            }
            if (side == 1) {
                return R.drawable.female_facing_posterior;
            }
            if (side == 2) {
                if (active_pose == Pose.STOOL.ordinal()) {
                    return R.drawable.female_facing_right_stool;
                } else {
                    return R.drawable.female_facing_right_walking;
                }
            }
            if (side == 3) {
                if (active_pose == Pose.STOOL.ordinal()) {
                    return R.drawable.female_facing_left_stool;
                } else {
                    return R.drawable.female_facing_left_walking;
                }
            }
            if (side == 4) {
                return R.drawable.female_facing_top;
            }
            if (side == 5) {
                return R.drawable.female_facing_bottom;
            }
        }

        return -1;
    }

    // each entry is { facing, laterality, body site }; its index + 1 is the body part id
    public static final int[][] bodyPartMappings = new int[][]{
            //front
            { 0, -1, 11 },
            { 0, -1, 12 },
            { 0, -1, 14 },
            { 0, 1, 9 },
            { 0, 0, 9 },
            { 0, 1, 2 },
            { 0, 0, 2},
            { 0, 1, 1 },
            { 0, 0, 1 },

            //back
            { 1, -1, 11 },
            { 1, -1, 12 },
            { 1, -1, 14 },
            { 1, 1, 9 },
            { 1, 0, 9 },
            { 1, 1, 2 },
            { 1, 0, 2},
            { 1, 1, 1 },
            { 1, 0, 1 },

            //facing right
            { 2, -1, 11 },
            { 2, -1, 12 },
            { 2, 1, 2 },
            { 2, 0, 2},
            { 2, 1, 1 },
            { 2, 0, 1 },

            //facing left
            { 3, -1, 11 },
            { 3, -1, 12 },
            { 3, 1, 2 },
            { 3, 0, 2},
            { 3, 1, 1 },
            { 3, 0, 1 },

            //top
            { 4, -1, 11 },

            //bottom
            { 5, -1, 15 }
    };

        /**
         * active_pose holds one of these ordinals, so reordering the constants would swap which
         * pose gets the stool resources.
         */
        enum Pose {
        STOOL,
        WALKING,
    }
}
