/*
 * Describes one imaging site on the body: an id, a label, a facing code, a list of 1-based body
 * part numbers and flags. It picks the heaviest body part as the primary one, maps body parts to
 * diagram coordinates through BodyDiagram.bodyPartMappings, and turns the label into a display
 * name that depends on the logged-in role. A site with no body parts can be marked user-defined,
 * which overrides its facing code and mapping coordinates.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImagingBodySite {

    private int id;
    private String label;
    private int facing;
    private int[] body_parts;
    private int imaging_order;
    private boolean is_excluded;
    private boolean is_user_defined;
    private boolean automapping_enabled;


    /**
     * Body part numbers start at 1, so part n reads row n - 1 of the diagram mappings.
     */
    private int[] mappingFor(int body_part) {
        return BodyDiagram.bodyPartMappings[body_part - 1];
    }

    /**
     * One weight per body part, indexed by part number minus one, so valid part numbers run from 1
     * to 32.
     */
    private static final int[] body_part_weights = {
            10, 80, 90, 70, 60, 50, 40, 30, 20, 10, 80, 90, 70, 60, 50, 40, 30, 20, 10, 60, 50, 40, 30, 20, 10, 60, 40, 50, 20, 30, 10, 10
    };

    /**
     * Returns the part with the highest weight; because the comparison is strict, the first such
     * part wins ties. For parts {1, 3, 2}, with weights 10, 90 and 80, the result is 3. It returns
     * -1 when the array is empty, and body_parts must not be null.
     */
    public int getPrimaryBodyPart() {
        if (body_parts.length > 0) {
            int primary_body_part = body_parts[0];
            int largest_body_part_weight = ImagingBodySite.body_part_weights[primary_body_part - 1];

            for (int body_part : body_parts) {
                int body_part_weight = ImagingBodySite.body_part_weights[body_part - 1];
                if (body_part_weight > largest_body_part_weight) {
                    largest_body_part_weight = body_part_weight;
                    primary_body_part = body_part;
                }
            }

            return primary_body_part;
        }

        return -1;
    }

    int[] getBodyParts() {
        return body_parts;
    }

    /**
     * User-defined sites always report facing code 6, whatever facing they store.
     */
    int getFacingCode() {
        if (is_user_defined) {
            return 6;
        }
        return facing;
    }

    int getId() {
        return id;
    }

    int getImagingOrder() {
        return imaging_order;
    }

    /**
     * The flag can only turn on: it becomes true when there are no body parts and stays true
     * afterwards.
     */
    public boolean refreshUserDefined() {
        is_user_defined = is_user_defined || body_parts == null || body_parts.length == 0;
        return is_user_defined;
    }

    String getLabel() {
        return label;
    }

    /**
     * Splits on every "-", so only the first two pieces are used. Patients get names from the
     * patient mappings first; the body map names are used when the patient lookup fails or the
     * user is a doctor. Any piece that is not found is shown as its raw trimmed text.
     */
    public String getDisplayName(Context context) {
        // Expected label format: [Body part] - [Facing]
        String[] label_parts = label.split("-");

        String body_part = label_parts[0].trim();
        String[] bodyPartNames = context.getResources().getStringArray(R.array.tbp_body_part_names);
        // Convert code to string
        String display_body_part = body_part; // Fallback value
        int body_part_idx = -1;

        if (LoginActivity.getUserRole() == UserProfile.UserRole.PATIENT) {
            List<String> physicianBodyPartNames = Arrays.asList(context.getResources().getStringArray(R.array.tbp_body_part_patient_mappings));
            String[] physicianFacingNames = context.getResources().getStringArray(R.array.tbp_body_part_names_patients);
            body_part_idx = physicianBodyPartNames.indexOf(body_part);
            if (body_part_idx > -1) {
                display_body_part = physicianFacingNames[body_part_idx];
            }
        }

        if (body_part_idx == -1 || LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
            List<String> bodyMapBodyPartNames = Arrays.asList(context.getResources().getStringArray(R.array.tbp_body_part_mappings));
            body_part_idx = bodyMapBodyPartNames.indexOf(body_part);
            if (body_part_idx < 0 || body_part_idx >= bodyPartNames.length) {
                // Unrecognized body part
            } else {
                display_body_part = bodyPartNames[body_part_idx];
            }
        }

        if (label_parts.length > 1) {
            String facing = label_parts[1].trim();
            List<String> facingNames = Arrays.asList(context.getResources().getStringArray(R.array.tbp_facing_names_mappings));
            int key = facingNames.indexOf(facing);
            String[] friendlyFacingNames = null;

            // The facing index comes from one mapping list, while the displayed text comes from
            // the physician or patient list for the current role.
            if (LoginActivity.getUserRole() == UserProfile.UserRole.DOCTOR) {
                friendlyFacingNames = context.getResources().getStringArray(R.array.tbp_facing_names_physician);
            } else {
                friendlyFacingNames = context.getResources().getStringArray(R.array.tbp_facing_names_patient);
            }
            String facing_description = null;

            // Convert code to facing string
            if (key < 0 || key >= bodyPartNames.length) {
                // Unrecognized facing description
                facing_description = facing; // Fallback value
            } else {
                facing_description = friendlyFacingNames[key];
            }
            display_body_part += " - " + facing_description;
        }

        return display_body_part;
    }

    public ArrayList<int[]> getBodyPartMappings() {
        ArrayList<int[]> mappings = new ArrayList<>();
        if (body_parts != null) {
            for (int body_part : body_parts) {
                mappings.add(mappingFor(body_part));
            }
        }
        return mappings;
    }

    /**
     * User-defined sites return {-1, -1, -1}; otherwise the coordinates come from the primary body
     * part, so at least one part is needed.
     */
    public int[] getMappingCoords() {
        if (is_user_defined) {
            return new int[]{-1, -1, -1};
        }
        return mappingFor(getPrimaryBodyPart());
    }

    boolean isExcluded() {
        return is_excluded;
    }

    void setId(int id) {
        this.id = id;
    }
}
