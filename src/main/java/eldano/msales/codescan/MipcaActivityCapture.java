/*
 * Ties the camera to the life of the preview surface. capturing is true while the surface exists,
 * so onResume opens the camera at once when the surface is there and otherwise waits for
 * surfaceCreated. onPause releases the camera on every pause, and onDestroy ends the decode
 * thread. A subclass must set a CaptureHandler through setCaptureHandler before the camera starts,
 * or the preview runs with no decoding.
 */
package eldano.msales.codescan;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import eldano.msales.smarthome.R;
import eldano.sinde.baselibrary.base.AbstractBaseActivity;

import java.io.IOException;

/**
 * Scan screen base: shows the camera preview on {@code R.id.preview_view} of the subclass's layout,
 * runs the decode loop of its {@link CaptureHandler} while resumed, and gives each read code to
 * {@link #handleDecode(String, Bitmap)}.
 */
public class MipcaActivityCapture extends AbstractBaseActivity implements SurfaceHolder.Callback {
    private CaptureHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists, so the camera can capture on it.
     */
    private boolean capturing;

    public CaptureHandler getCaptureHandler() {
        return captureHandler;
    }

    public void setCaptureHandler(CaptureHandler captureHandler) {
        this.captureHandler = captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void setViewfinderView(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    /**
     * A code was read: the preview stops on the frame it was read from.
     */
    public void handleDecode(String result, Bitmap barcode) {
        // Subclasses override this to use the result; no new frame is requested here, so the
        // decode loop stays stopped.
        CameraManager.get().stopPreview();
    }

    /**
     * The scan is over: the camera is released.
     */
    public void onScanned() {
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        // A surface that outlived the pause is still usable, so the camera reopens without waiting
        // for a callback.
        if (capturing) {
            initCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause; the next resume or surfaceCreated opens it again.
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Ends the decode thread, whose looper would otherwise keep running after the screen is
        // gone.
        if (captureHandler != null)
            captureHandler.onResult();
        super.onDestroy();
    }

    private void initCamera(SurfaceHolder holder) {
        try {
            CameraManager.get().openDriver(holder);
        } catch (IOException | RuntimeException e) {
            // no camera, or the permission is not granted yet: tried again on the next resume
            e.printStackTrace();
            return;
        }
        // The preview has to run before requestDecode, since requestPreviewFrame ignores calls
        // while no preview runs.
        CameraManager.get().startPreview();
        if (captureHandler != null)
            captureHandler.requestDecode();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a second creation callback from opening the camera again.
        if (!capturing) {
            capturing = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is not released here, since onPause does that; the next resume then waits for
        // a new surface.
        capturing = false;
    }
}
