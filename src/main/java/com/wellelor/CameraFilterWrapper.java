package com.wellelor;

import androidx.camera.core.CameraFilter;
import androidx.camera.core.impl.Identifier;

import java.util.List;

/**
 * Delegates filtering to {@link CameraCaptureFragment} for a fixed index.
 */
public final class CameraFilterWrapper implements CameraFilter {

    public final int filterIndex;
    public final CameraCaptureFragment analyzer;

    /**
     * Both fields are fixed for the wrapper's life. Every filter call filters with this analyzer and
     * index.
     */
    public CameraFilterWrapper(CameraCaptureFragment analyzer, int filterIndex) {
        this.analyzer = analyzer;
        this.filterIndex = filterIndex;
    }

    @Override
    public Identifier getIdentifier() {
        return CameraFilter.super.getIdentifier();
    }

    @Override
    public final List filter(List list) {
        return CameraCaptureFragment.applyCameraFilter(analyzer, filterIndex, list);
    }
}
