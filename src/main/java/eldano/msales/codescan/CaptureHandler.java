/*
 * Runs a frame-by-frame decode loop between two threads. requestDecode asks the camera for one
 * frame, which arrives as DECODE on the worker thread's handler. decode then answers this
 * main-thread handler with DECODE_FAILED or DECODE_SUCCEEDED. A failure requests the next frame,
 * while a success calls handleDecode and requests nothing more, so the loop stops by itself. The
 * running flag, cleared only by onResult, makes any result still on its way be ignored.
 */
package eldano.msales.codescan;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The decode loop of the scan screen: each preview frame is decoded on a worker thread; a failed
 * frame asks for the next one, a read code goes to the activity's handleDecode on the main thread.
 */
public final class CaptureHandler extends Handler {
    /**
     * DECODE goes to decodeHandler on the worker thread; the other two codes come back to this
     * handler.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;

    private final MipcaActivityCapture activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    public CaptureHandler(MipcaActivityCapture activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // Decoding runs on this worker looper, off the main thread, one frame at a time.
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DECODE)
                    decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
    }

    /**
     * Asks the camera for the next frame to decode.
     */
    void requestDecode() {
        // CameraManager.init must have run, as get would otherwise return null.
        if (running)
            CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
    }

    /**
     * A code was read: the loop ends and the decode thread stops.
     */
    public void onResult() {
        running = false;
        // Results already queued are removed, so handleDecode is not called after the loop has
        // ended.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
        // quit drops DECODE messages still queued on the worker thread, and a frame delivered
        // after it is not handled.
        decodeThread.quit();
    }

    private void decode(byte[] data, int width, int height) {
        // The crop covers the whole frame, and only the first width x height bytes, the luminance
        // plane of the NV21 data, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // reset runs even after a failure, so no state from this frame carries into the next
            // decode.
            reader.reset();
        }
        if (result == null) {
            obtainMessage(DECODE_FAILED).sendToTarget();
            return;
        }
        // The thumbnail is the luminance at half size, so a 640x480 frame gives a 320x240 grey
        // bitmap.
        int[] pixels = source.renderThumbnail();
        int thumbnailWidth = source.getThumbnailWidth();
        Bitmap barcode = Bitmap.createBitmap(pixels, 0, thumbnailWidth, thumbnailWidth, source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
        // Text and bitmap share one Object array, since a message carries a single obj.
        obtainMessage(DECODE_SUCCEEDED, new Object[]{result.getText(), barcode}).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running)
            return;
        if (msg.what == DECODE_SUCCEEDED) {
            Object[] decoded = (Object[]) msg.obj;
            activity.handleDecode((String) decoded[0], (Bitmap) decoded[1]);
        } else if (msg.what == DECODE_FAILED) {
            requestDecode();
        }
    }
}
