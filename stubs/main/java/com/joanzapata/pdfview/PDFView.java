package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the android-pdfview library's PDFView (not served by any registry): load() renders
 * the configured page (1-based) of a PDF from the app's assets with Apache PDFBox and the view
 * draws it scaled to fit. The other options are taken and not acted on.
 */
public class PDFView extends View {

    protected Bitmap page;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    public class Configurator {
        protected final String assetName;
        protected int defaultPage = 1;

        Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator defaultPage(int pageNumber) {
            defaultPage = pageNumber;
            return this;
        }

        public Configurator showMinimap(boolean show) {
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public void load() {
            try (InputStream in = getContext().getAssets().open(assetName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                try (PDDocument document = Loader.loadPDF(bytes.toByteArray())) {
                    BufferedImage image = new PDFRenderer(document).renderImage(defaultPage - 1);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
                    page = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.LTGRAY);
        if (page != null) {
            // Only the one loaded page is drawn, fitted whole and centred with no scrolling or
            // zoom, whereas the library's view lets the user move between pages and zoom.
            float scale = Math.min(getWidth() / (float) page.getWidth(), getHeight() / (float) page.getHeight());
            float left = (getWidth() - page.getWidth() * scale) / 2;
            float top = (getHeight() - page.getHeight() * scale) / 2;
            canvas.drawBitmap(page, null, new RectF(left, top, left + page.getWidth() * scale, top + page.getHeight() * scale), null);
        }
    }
}
