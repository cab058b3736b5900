/*
 * Holds the settings for one exported image (name, image type, camera facing and zoom), with file
 * path and caption set later.
 */
package com.wellelor;

class ImageExport {
    String filePath;
    String name;
    ImageType imageType;
    CameraXActivity.CameraFacing captureMode;
    float zoom;
    String caption;

    ImageExport(String name, ImageType imageType, CameraXActivity.CameraFacing captureMode, float zoom) {
        this.name = name;
        this.imageType = imageType;
        this.captureMode = captureMode;
        this.zoom = zoom;
    }

    enum ImageType {
        ONE_X_IMAGE, TWO_X_IMAGE, ANNOTATED_IMAGE
    }
}
