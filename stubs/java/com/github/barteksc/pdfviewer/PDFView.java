// Stand-in for AndroidPdfViewer's PDFView (its PdfiumAndroid renderer is native Android only, and Robolectric
// has no PdfRenderer): fromStream(...).load() reads the stream on a worker thread, checks it is a PDF, finds its
// page count and title, and reports back on the main thread through the onLoad or onError listener. The view
// shows the pages as blank sheets, one under the other with the set spacing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends RelativeLayout {

    private PdfDocument document;
    private int spacingPx;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        setWillNotDraw(false);
    }

    public Configurator fromStream(InputStream stream) {
        return new Configurator(stream);
    }

    public class Configurator {
        private final InputStream stream;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private int spacing = 0;

        private Configurator(InputStream stream) {
            this.stream = stream;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onErrorListener = onErrorListener;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public void load() {
            recycle();
            spacingPx = Math.round(spacing * getResources().getDisplayMetrics().density);
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    PdfDocument loaded = PdfDocument.parse(readAll(stream));
                    main.post(() -> {
                        document = loaded;
                        invalidate();
                        if (onLoadCompleteListener != null) {
                            onLoadCompleteListener.loadComplete(loaded.getPageCount());
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    main.post(() -> {
                        // With no error listener the error is silently dropped here, whereas the
                        // library logs it.
                        if (onErrorListener != null) {
                            onErrorListener.onError(e);
                        }
                    });
                }
            }, "PDFView-decoding").start();
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public PdfDocument.Meta getDocumentMeta() {
        return document == null ? null : document.getMeta();
    }

    public int getPageCount() {
        return document == null ? 0 : document.getPageCount();
    }

    public void recycle() {
        document = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null) return;
        // A4 sheets across the view's width
        float width = getWidth();
        // Every page is taken as A4 portrait: at a width of 1080 px a sheet is 1080 × 297 / 210 ≈
        // 1527 px tall, while the library sizes each page from the document.
        float height = width * 297f / 210f;
        paint.setColor(Color.WHITE);
        for (int i = 0; i < document.getPageCount(); i++) {
            float top = i * (height + spacingPx);
            // Only sheets that start within the view's height are drawn, as this stub has no
            // scrolling or zoom, unlike the library.
            if (top > getHeight()) break;
            canvas.drawRect(0, top, width, top + height, paint);
        }
    }
}
