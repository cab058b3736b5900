/*
 * PdfRenderer and its Page are replaced through Robolectric shadows. The renderer's constructor
 * reads the whole file once to find the page count and page size. openPage then builds a real Page
 * object and hands that size to its shadow. Rendering only fills the bitmap with white, so tests
 * can check the page count and dimensions but not content.
 */
package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer draws pages with a native library that
 * the JVM lacks): it reads the document, refuses what is not a PDF, counts its pages and their size (MediaBox, or
 * A4 when none is given), and renders each page as a blank white sheet. Registered in robolectric.properties.
 */
public final class PdfRendererStandIn {
    private PdfRendererStandIn() {
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        private int pageCount;
        /**
         * These sizes are kept when the file has no MediaBox that matches.
         */
        private int width = 595;
        private int height = 842;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
                in.transferTo(bytes);
            }
            // ISO-8859-1 maps each byte to one char, so binary streams decode without error and
            // the regexes can scan the raw bytes.
            String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF")) {
                throw new IOException("file not in PDF format or corrupted");
            }
            // The (?!s) keeps the /Type /Pages tree nodes out of the count, so only page objects
            // add to it. Markers inside compressed streams are not seen.
            Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(text);
            while (page.find()) {
                pageCount++;
            }
            // Only the first matching MediaBox is used, for every page. Groups 1 and 2 are the
            // upper-right x and y, so [0 0 612 792] gives 612 by 792, and boxes with negative
            // numbers do not match.
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*[\\d.]+\\s+[\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)\\s*]").matcher(text);
            if (box.find()) {
                width = (int) Double.parseDouble(box.group(1));
                height = (int) Double.parseDouble(box.group(2));
            }
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) throws Exception {
            if (index < 0 || index >= pageCount) {
                throw new IllegalArgumentException("Invalid page index");
            }
            java.lang.reflect.Constructor<PdfRenderer.Page> constructor =
                    PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
            constructor.setAccessible(true);
            PdfRenderer.Page page = constructor.newInstance(null, index);
            // The size is written into this page's shadow after construction, because the shadowed
            // Page constructor does nothing.
            Page shadow = org.robolectric.shadow.api.Shadow.extract(page);
            shadow.width = width;
            shadow.height = height;
            return page;
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The clip, transform and mode are ignored, and the whole bitmap turns white.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
