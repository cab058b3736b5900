/*
 * Holds one captured picture's file path, image type, lens facing and zoom ratio; the constructor
 * leaves specs and pathThumbnail unset.
 */
package com.wellelor;

class CapturedImage {

    String specs;
    String pathThumbnail;

    String path;
    IMAGE_TYPE imageType;
    CameraXActivity.CameraFacing lensMode;
    float zoom;

    enum IMAGE_TYPE{ONE_X_IMAGE, TWO_X_IMAGE, ANNOTATED_IMAGE}

    CapturedImage(String path, IMAGE_TYPE imageType, CameraXActivity.CameraFacing lensMode, float zoom){
        this.path = path;
        this.imageType = imageType;
        this.lensMode = lensMode;
        this.zoom = zoom;
    }
}
