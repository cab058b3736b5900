package com.wellelor;

import b0.m_2;
import b0.n_2;

import java.util.List;

/**
 * Delegates filtering to {@link CameraCaptureFragment} for a fixed index.
 */
public final class CameraFilterWrapper implements n_2 {

    public final int filterIndex;
    public final CameraCaptureFragment analyzer;

    /**
     * Both fields are fixed for the wrapper's life. Every b call filters with this analyzer and
     * index.
     */
    public CameraFilterWrapper(CameraCaptureFragment analyzer, int filterIndex) {
        this.analyzer = analyzer;
        this.filterIndex = filterIndex;
    }

    @Override
    public androidx.camera.core.impl.h1_2 a() {
        return m_2.a(this);
    }

    @Override
    public final List b(List list) {
        return CameraCaptureFragment.filterCameraInfosFor(analyzer, filterIndex, list);
    }
}
