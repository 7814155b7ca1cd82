/*
 * Holds the process's single camera behind a lazily created singleton. init must run before get
 * returns anything; then openDriver binds the camera to a surface, startPreview starts frames, and
 * requestPreviewFrame delivers one frame per call. stopPreview and closeDriver undo these steps,
 * and the previewing flag makes repeated start and stop calls harmless. All instance methods are
 * synchronized, so calls from the main thread and from the decode loop do not interleave.
 */
package eldano.msales.codescan;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The one camera of the scan screen: opens the back camera on a preview surface and hands single
 * preview frames (NV21 bytes) to a decode handler.
 */
public final class CameraManager {
    /**
     * Null until init runs, so get returns null before that.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Camera.Size previewSize;
    private boolean previewing;

    private CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Creates the singleton once; later calls keep it.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            // The application context is kept, so the singleton holds no activity alive.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the camera on the surface. Throws when no camera can be opened (none, or no permission).
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // While a camera is open a second call does nothing, and the first surface stays in use.
        if (camera == null) {
            camera = Camera.open();
            if (camera == null)
                throw new IOException("no camera");
            camera.setPreviewDisplay(holder);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous focus is set only where it is supported; otherwise the camera's default
            // focus mode stays.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            // the screens are portrait, the camera sensor landscape
            camera.setDisplayOrientation(90);
            // The size is read after the parameters are applied. Frames keep the sensor's
            // orientation, since the 90 degree turn only affects the display.
            previewSize = camera.getParameters().getPreviewSize();
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the pending one-shot callback keeps a frame from reaching the decode
            // handler after the preview has stopped.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void closeDriver() {
        stopPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The next preview frame goes to the handler as message {@code what}: arg1 width, arg2 height,
     * obj the frame bytes.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        // A request made while no preview runs is dropped, and nothing tells the caller.
        if (camera != null && previewing) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, previewSize.width, previewSize.height, data).sendToTarget();
                }
            });
        }
    }
}
