/*
 * Holds one captured snap: raw image bytes or a file path, the image, spot, site and session ids
 * it belongs to, a sent flag, and optional marked coordinates. An id of 0 is treated as not yet
 * linked, and the resolve methods ask ImageRepository for it on demand. Coordinates are stored as
 * a Gson JSON string and converted back with the two JSON helpers.
 */
package com.wellelor;

import android.content.Context;

import com.drmolescope.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;

/**
 * Snap item with optional image data, a link to an image or spot, and marked coordinates.
 */
public class Answer extends SnapItem implements Serializable
{
    private int imageId;
    private int spotId;
    private int siteId;
    private int sessionId;
    private boolean sent;
    private String filePath;
    private byte[] imageBytes;
    private float[] coordinates;

    public Answer() {
    }

    /**
     * Either id being positive marks the snap as tied to an existing image or spot; with both at 0
     * or below it counts as a quick snap.
     */
    @Override
    public int getTypeName()
    {
        if (imageId > 0 || spotId > 0)
            return R.string.type_spot_image;
        else
            return R.string.type_quick_snap;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSpotId() {
        return spotId;
    }

    /**
     * When spotId is 0, returns whatever the repository call yields without assigning it to
     * spotId, so each such call queries the repository again; otherwise returns the stored id.
     */
    public int resolveSpotId(Context context) {
        if(spotId == 0) {
            return ImageRepository.getInstance(context).updateCheckupIdForClinicalImage(this);
        }
        return spotId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getSiteId() {
        return siteId;
    }

    float[] getCoordinates() {
        return coordinates;
    }

    public boolean isSent() {
        return sent;
    }

    public int getImageId() {
        return imageId;
    }

    /**
     * The repository result is kept in imageId, so later calls skip the query unless the lookup
     * itself returned 0.
     */
    public int resolveImageId(Context context) {
        if(imageId == 0) {
            imageId = ImageRepository.getInstance(context).getMoleIdForImage(this);
        }
        return imageId;
    }

    /**
     * Null or empty coordinates give null rather than "[]"; for example {1.5f, 2.0f} becomes
     * "[1.5,2.0]".
     */
    String coordinatesToJson() {
        Gson gson = new Gson();
        String json = null;
        if(coordinates != null && coordinates.length > 0) {
            json = gson.toJson(coordinates);
        }
        return json;
    }

    public void setImageBytes(byte[] imageBytes){
        this.imageBytes = imageBytes;
    }

    public void setFilePath(String imageURN) {
        this.filePath = imageURN;
    }

    public void setSpotId(int spotId) {
        this.spotId = spotId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    void setCoordinates(float[] coordinates) {
        this.coordinates = coordinates;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    /**
     * Null or empty JSON clears the coordinates, so an empty array that was saved as null comes
     * back as null.
     */
    void setCoordinatesFromJson(String json) {
        Gson gson = new Gson();
        if(json != null && json.length() > 0) {
            this.coordinates = gson.fromJson(json, new TypeToken<float[]>() {}.getType());
        }
        else {
            this.coordinates = null;
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
