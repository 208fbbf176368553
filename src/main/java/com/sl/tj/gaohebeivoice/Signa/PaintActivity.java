/*
 * Builds its screen in code: a SignatureView above a save button, with the pad sized from the
 * intent extras. Touches draw directly into the view's bitmap, and save compresses that same
 * bitmap to a cache file. The saved image therefore has the pad's own resolution, not the
 * on-screen size.
 */
package com.sl.tj.gaohebeivoice.Signa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A signature pad of the given width and height on the given background; saving writes the drawing
 * in the given format (PNG) and returns RESULT_OK with its path as "imageLocalUri".
 */
public class PaintActivity extends Activity {
    public SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Missing extras give an 800x800 pad on white.
        signatureView = new SignatureView(this, intent.getIntExtra("width", 800), intent.getIntExtra("height", 800),
                intent.getIntExtra("background", Color.WHITE));
        Button save = new Button(this);
        save.setText("保存签名");
        save.setOnClickListener(v -> save(intent.getStringExtra("format")));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 lets the pad fill whatever space the button leaves.
        layout.addView(signatureView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(save);
        setContentView(layout);
    }

    public void save(String format) {
        // A millisecond timestamp gives each save a new file name.
        File file = new File(getCacheDir(), "sign_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null format means PNG; any other value must match a Bitmap.CompressFormat name
            // such as "JPEG", because valueOf throws on anything else. PNG ignores the quality of
            // 100.
            signatureView.bitmap.compress(Bitmap.CompressFormat.valueOf(format == null ? "PNG" : format), 100, out);
        } catch (IOException e) {
            Toast.makeText(this, "签名保存失败", Toast.LENGTH_LONG).show();
            // After a write error the screen stays open, so the user can save again.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("imageLocalUri", file.getPath()));
        finish();
    }

    /** Draws the finger's strokes into a bitmap of the pad's size, scaled to the view. */
    public static class SignatureView extends View {
        public final Bitmap bitmap;
        private final Canvas canvas;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        public SignatureView(Context context, int width, int height, int background) {
            super(context);
            // ARGB_8888 uses 4 bytes per pixel, so the default 800x800 pad takes 2,560,000 bytes.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(background);
            canvas = new Canvas(bitmap);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Maps view coordinates to bitmap coordinates: with a 400 px wide view over an 800 px
            // pad, a touch at x=100 draws at 200. Math.max avoids dividing by zero before layout.
            float x = event.getX() * bitmap.getWidth() / Math.max(1, getWidth());
            float y = event.getY() * bitmap.getHeight() / Math.max(1, getHeight());
            // DOWN starts a new sub-path; every other action, including MOVE and UP, adds a
            // straight segment to it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            // The whole path is redrawn on each event; earlier segments are painted over in place,
            // so the stroke looks the same.
            canvas.drawPath(path, paint);
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas viewCanvas) {
            // Stretches the bitmap over the view's bounds, the reverse of the touch mapping, so
            // strokes appear under the finger.
            viewCanvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }
}
