/*
 * Turns text into a QR code image file. ZXing builds a module matrix at the requested size, and
 * each cell becomes a black or white ARGB pixel. The logo, if any, is drawn over the centre, and
 * the bitmap is handed to BitmapUtil for saving.
 */
package eldano.msales.codescan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import eldano.sinde.baselibrary.utility.BitmapUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes QR code images.
 */
public final class QrCodeEncoder {

    /**
     * Encodes the content as a width x height QR code with the logo (when given) in its middle, at a
     * fifth of the width, and saves it to filePath. The highest error correction keeps the code
     * readable under the logo. False when encoding or saving fails.
     */
    public static boolean encode(String content, int width, int height, Bitmap logo, String filePath) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        // A quiet zone of one module, instead of ZXing's default of four, leaves more of the image
        // for the code.
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            // ZXing throws IllegalArgumentException for empty content or an invalid size, so both
            // failures end as false.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
        // Pixels are in row-major order: with width 300, the pixel at x 2, y 1 sits at index 302.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (logo != null) {
            // For a 500x500 image the logo is 100 pixels square, placed at left 200 and top 200.
            int side = width / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            new Canvas(bitmap).drawBitmap(logo, null, new Rect(left, top, left + side, top + side), null);
        }
        return BitmapUtil.saveBitmapToPath(bitmap, filePath, 100);
    }
}
