/*
 * Holds one SmartSnap match: a feature vector and image bytes tied to a mole id, optional mole and
 * image uuids, and a distance score that is set after construction. The arrays are stored and
 * returned as given, not copied.
 */
package com.wellelor;

public class SmartSnapImageResult {
    /**
     * Stays 0 until setEuclideanDistance is called.
     */
    private float euclideanDistance;
    private float[] vector;
    private byte[] imageData;
    private String mole_uuid;
    private String image_uuid;
    private int mole_ssid;

    /**
     * This constructor leaves both uuids null; the other one also sets the image uuid.
     */
    SmartSnapImageResult(float[] vector, byte[] imageData, int mole_ssid) {
        this.vector = vector;
        this.imageData = imageData;
        this.mole_ssid = mole_ssid;
    }

    SmartSnapImageResult(float[] vector, byte[] imageData, int mole_ssid, String image_uuid) {
        this.vector = vector;
        this.imageData = imageData;
        this.mole_ssid = mole_ssid;
        this.image_uuid = image_uuid;
    }

    public void setMole_uuid(String mole_uuid) {
        this.mole_uuid = mole_uuid;
    }

    /**
     * Writes the mole_ssid field, which getMole_id reads back.
     */
    public void setMole_id(int mole_ssid) { this.mole_ssid = mole_ssid; }

    public void setImage_uuid(String image_uuid) {
        this.image_uuid = image_uuid;
    }

    void setEuclideanDistance(float euclideanDistance) {
       this.euclideanDistance = euclideanDistance;
    }

    public float[] getVector() {
        return vector;
    }

    public byte[] getImage() {
        return imageData;
    }

    float getEuclideanDistance() {
        return euclideanDistance;
    }

    public int getMole_id() { return mole_ssid; }

    public String getMole_uuid() { return mole_uuid; }

    public String getImage_uuid() {return image_uuid; }
}
