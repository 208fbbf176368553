/*
 * On a new thread, reads the image's size without decoding its pixels and picks a power-of-two
 * sample size. It then decodes the smaller bitmap and writes it as JPEG at quality 80 to a new
 * file in the cache folder. Finally it posts the file path, or the error, to the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shrinks a photo or signature into a JPEG of at most MAX_SIDE pixels a side, off the main thread. */
public class ImageProcessor {
    private static final int MAX_SIDE = 1280;

    public static void process(Context context, String path, ResultCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits: for a 4000x3000 photo, 4000/1
            // and 4000/2 are too big, and 4000/4 = 1000 ≤ 1280, so inSampleSize ends at 4.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            File out = new File(context.getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // A file that cannot be decoded yields a null bitmap and is reported as a failure,
                // the same as a failed compress.
                if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)) {
                    throw new IOException("图片处理失败：" + path);
                }
                mainHandler.post(() -> callback.onSuccess(out.getPath()));
            } catch (IOException e) {
                mainHandler.post(() -> callback.onFailure(e.getMessage()));
            }
        }).start();
    }
}
