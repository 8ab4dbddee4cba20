/*
 * Shows the live camera preview on a SurfaceView and keeps one byte buffer registered with the
 * camera for preview frames. When the surface is created, camera parameters are set: shade or auto
 * white balance, night scene, continuous or auto focus, 30 fps, and a preview size capped at a
 * share of the screen area. The preview is then started and the buffer is allocated. The buffer is
 * reallocated when the surface changes and dropped when the surface is destroyed, and the preview
 * size fields follow the size used for it.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.drarilia.thermalcamerafilter.CameraActivity;
import com.drarilia.thermalcamerafilter.R;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    public byte[] previewBuffer = null;
    public int previewWidth;
    public int previewHeight;
    public Context context;
    public Camera camera;

    public final void allocatePreviewBuffer() {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        // The buffer is reallocated when it was dropped or the preview size changed. Otherwise the
        // current buffer is kept and nothing new is registered.
        if (previewBuffer == null || size.width != previewWidth || size.height != previewHeight) {
            previewWidth = size.width;
            previewHeight = size.height;
            // The size is pixels times bits per pixel divided by 8. For a 640x480 preview in a
            // 12-bit format such as NV21, that is 640*480*1.5 = 460800 bytes.
            int bufferSize = (int) (previewWidth * previewHeight * (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8.0f));
            previewBuffer = new byte[bufferSize];
            if (camera != null) {
                // Registering the buffer with addCallbackBuffer makes the camera fill this array
                // for frame callbacks that use buffers.
                camera.addCallbackBuffer(previewBuffer);
            }
        }
    }

    public int getCameraPreviewHeight() {
        return previewHeight;
    }

    public int getCameraPreviewWidth() {
        return previewWidth;
    }

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.context = context;
        this.camera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        allocatePreviewBuffer();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
        if (supportedWhiteBalance != null) {
            // Shade white balance is chosen over auto when both are supported. If neither is
            // supported, the camera keeps its current setting.
            if (supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_SHADE)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
            } else if (supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
        }

        List<String> supportedSceneModes = parameters.getSupportedSceneModes();
        if (supportedSceneModes != null && supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_NIGHT)) {
            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // These values are in thousandths of a frame per second, so 30000 fixes the preview at 30
        // fps.
        parameters.setPreviewFpsRange(30000, 30000);
        parameters.setPreviewFrameRate(30);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        // The cap on preview area shrinks as the screen grows. For example, 1080x1920 gives
        // 2073600 > 2000000, so the cap is 2073600*0.2 = 414720, with the fraction cut off because
        // the compound assignment converts back to int.
        int maxArea = width * height;
        if (maxArea > 2000000) {
            maxArea *= 0.2;
        } else if (maxArea > 1000000) {
            maxArea *= 0.4;
        } else if (maxArea > 400000) {
            maxArea *= 0.5;
        } else {
            maxArea *= 0.6;
        }

        Camera.Size chosenSize = null;
        Camera.Size smallestSize = null;

        // One pass finds the largest supported size whose area fits under the cap and also the
        // smallest size overall. With a cap of 414720, 640x480 (307200) qualifies but 800x600
        // (480000) does not.
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            if (s.width * s.height <= maxArea && ((chosenSize == null || (chosenSize.width * chosenSize.height < s.width * s.height)))) {
                chosenSize = s;
            }
            if ((smallestSize == null || (smallestSize.width * smallestSize.height > s.width * s.height))) {
                smallestSize = s;
            }
        }
        // If no supported size fits under the cap, the smallest supported size is used instead.
        if (chosenSize == null) {
            chosenSize = smallestSize;
        }

        parameters.setPreviewSize(chosenSize.width, chosenSize.height);
        // If any step throws, the later steps are skipped and the screen reports that the camera
        // cannot be used, then closes.
        try {
            camera.setParameters(parameters);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The buffer is allocated only after the chosen preview size has been applied, so its
            // length matches the frames the camera will deliver.
            allocatePreviewBuffer();
        } catch (Exception e) {
            ((CameraActivity) context).showToastAndFinish(context.getString(R.string.cam_not_found));
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the buffer makes the next allocatePreviewBuffer call build and register a new
        // one, even if the size is unchanged.
        previewBuffer = null;
    }


}
