// Stand-in for the Mobile Vision Frame: one image from the camera (image data in a YUV format, whose first plane
// is the grey image) and its size.
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    private Frame() {
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The grey image: the luminance plane at the start of the image data. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public static class Metadata {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null) throw new IllegalArgumentException("Null image data supplied.");
            if (data.capacity() < width * height) throw new IllegalArgumentException("Invalid image data size.");
            if (format != ImageFormat.NV16 && format != ImageFormat.NV21 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Frame build() {
            if (frame.data == null) throw new IllegalStateException("Missing image data.");
            return frame;
        }
    }
}
