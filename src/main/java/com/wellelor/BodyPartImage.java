/*
 * Describes a body-part photo by body site, laterality and facing, and turns those codes into a
 * readable location label from string resources.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;

public class BodyPartImage extends SnapItem {
    private int bodySite;

    private int facing;

    private int laterality;

    private int bodyPartGroupId;

    @Override
    public int getTypeName() {
        return R.string.type_tbp_image;
    }

    /**
     * Builds the label in three steps: the site name from tbp_body_site_array (empty when bodySite
     * is out of range), wrapped by the left or right format for laterality 0 or 1, then a suffix
     * for view 0 front, 1 back, 3 left, 2 right. For example bodySite 2, laterality 1, view 3
     * gives the right format around sites[2], then " - " and the left format with an empty
     * argument. Other laterality or view values add nothing.
     */
    public static String formatBodySite(Context context, int bodySite, int view, int laterality) {
        String[] sites = context.getResources().getStringArray(R.array.tbp_body_site_array);
        String siteLabel = (bodySite >= 0 && bodySite < sites.length) ? sites[bodySite] : "";
        if (laterality == 0) {
            siteLabel = String.format(context.getString(R.string.body_site_left), siteLabel);
        } else if (laterality == 1) {
            siteLabel = String.format(context.getString(R.string.body_site_right), siteLabel);
        }
        if (view == 0) {
            siteLabel = siteLabel + " - " + context.getString(R.string.body_site_front);
        } else if (view == 1) {
            siteLabel = siteLabel + " - " + context.getString(R.string.body_site_back);
        }
        if (view == 3) {
            siteLabel = siteLabel + " - " + String.format(context.getString(R.string.body_site_left), "");
        } else if (view == 2) {
            siteLabel = siteLabel + " - " + String.format(context.getString(R.string.body_site_right), "");
        }
        return siteLabel;
    }

    public int getLaterality() {
        return laterality;
    }

    public int getBodySite() {
        return bodySite;
    }

    /**
     * Same steps as formatBodySite, using this image's bodySite, laterality and facing in place of
     * the parameters.
     */
    public String describe(Context context) {
        String[] sites = context.getResources().getStringArray(R.array.tbp_body_site_array);
        String siteLabel = (bodySite >= 0 && bodySite < sites.length) ? sites[bodySite] : "";
        if (laterality == 0) {
            siteLabel = String.format(context.getString(R.string.body_site_left), siteLabel);
        } else if (laterality == 1) {
            siteLabel = String.format(context.getString(R.string.body_site_right), siteLabel);
        }
        if (facing == 0) {
            siteLabel = siteLabel + " - " + context.getString(R.string.body_site_front);
        } else if (facing == 1) {
            siteLabel = siteLabel + " - " + context.getString(R.string.body_site_back);
        }
        if (facing == 3) {
            siteLabel = siteLabel + " - " + String.format(context.getString(R.string.body_site_left), "");
        } else if (facing == 2) {
            siteLabel = siteLabel + " - " + String.format(context.getString(R.string.body_site_right), "");
        }
        return siteLabel;
    }

    public int getFacing() {
        return facing;
    }

    public int getBodyPartGroupId() {
        return bodyPartGroupId;
    }

    public void setLaterality(int laterality) {
        this.laterality = laterality;
    }

    public void setBodySite(int bodySite) {
        this.bodySite = bodySite;
    }

    /**
     * facing takes the same codes as the view argument of formatBodySite.
     */
    public void setFacing(int type) {
        this.facing = type;
    }

    public void setBodyPartGroupId(int bodyPartGroupId) {
        this.bodyPartGroupId = bodyPartGroupId;
    }
}
