/*
 * Moves bitmaps between bytes, files and memory. decodeSampledBitmap reads an image twice, first
 * only its size and then its pixels at a reduced sample size; the save and bytes methods encode as
 * JPEG.
 */
package eldano.sinde.baselibrary.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Decodes the image scaled down (by whole powers of two, then exactly) to fit maxWidth x maxHeight.
     * Null when the bytes are null or no image.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, float maxWidth, float maxHeight) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass reads only the width and height, so the sample size can be chosen
        // without allocating the full image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        int sampleSize = 1;
        // Doubles the sample size while the halved image still covers both limits: 4000x3000 with
        // limits 1000x1000 stops at 2 and decodes at 2000x1500.
        while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight)
            sampleSize *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
            return null;
        // The smaller ratio keeps the aspect: 2000x1500 into 1000x1000 gives min(0.5, 0.67) = 0.5,
        // so 1000x750. A ratio of 1 or more returns the decoded bitmap unchanged, so images are
        // never enlarged.
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        if (scale >= 1)
            return bitmap;
        // Math.max(1, ...) keeps a very thin image from scaling to zero pixels, which
        // createScaledBitmap rejects.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)), Math.max(1, (int) (bitmap.getHeight() * scale)), true);
    }

    public static boolean saveBitmap(Bitmap bitmap, File file) {
        return saveBitmapToPath(bitmap, file.getAbsolutePath(), 100);
    }

    /**
     * Writes the bitmap as JPEG with the given quality (0-100), creating the parent directory.
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path, int quality) {
        if (bitmap == null)
            return false;
        File file = new File(path);
        if (file.getParentFile() != null)
            FileUtil.createDir(file.getParent());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A FileOutputStream that cannot open throws FileNotFoundException, an IOException, so
            // a bad path gives false.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparent pixels do not survive the conversion.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }
}
