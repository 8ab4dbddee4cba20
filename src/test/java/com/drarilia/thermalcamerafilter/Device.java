/*
 * Plays the phone's part for the camera tests under Robolectric. giveCamera registers the camera
 * feature and camera 0 before the activity is built, and createSurface fires the preview's
 * surfaceCreated callbacks. feed pushes a synthetic NV21 frame through the shadow camera and idles
 * the main looper after each one. firstFrame chains these steps and returns the drawer's frame.
 */
package com.drarilia.thermalcamerafilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.camera.CameraPreview;

/** The device's part under Robolectric: camera 0, the preview surface and its frames. */
final class Device {
    private Device() {
    }

    /**
     * Called before the camera activity is built, as pickThenStartTheCamera does.
     */
    static void giveCamera(int facing, int orientation) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
    }

    static void createSurface(CameraPreview preview) {
        SurfaceHolder holder = preview.getHolder();
        // Robolectric's fake holder never creates a surface by itself, so its callbacks hear of
        // one only here.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The luma of an NV21 test frame: a diagonal ramp, so that every turn of it differs. */
    static int luma(int x, int y, int width, int height) {
        // Runs from 0 at (0,0) to 255 at the far corner: for 640x480 that corner gives
        // 255*1118/1118 = 255.
        return 255 * (x + y) / (width + height - 2);
    }

    /** An NV21 frame of luma(x, y) with neutral chroma. */
    static byte[] frame(int width, int height) {
        // A full Y plane plus quarter-size interleaved chroma comes to 460800 bytes for 640x480.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            nv21[i] = (byte) luma(i % width, i / width, width, height);
        }
        // 128 is zero chroma, so the frame is gray.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** Feeds preview frames, as the camera would at its frame rate, until done holds. */
    static void feed(CameraActivity activity, BooleanSupplier done) throws InterruptedException {
        byte[] frame = frame(activity.previewView.previewWidth, activity.previewView.previewHeight);
        // Capped at 200 frames, about four seconds, so a condition that never holds cannot hang
        // the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(activity.camera).invokePreviewCallback(frame);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates the preview surface and feeds frames until the drawer shows one. */
    static Bitmap firstFrame(CameraActivity activity) throws InterruptedException {
        createSurface(activity.previewView);
        // Returns null if 200 frames pass without a drawn frame.
        feed(activity, () -> activity.drawer.frame != null);
        return activity.drawer.frame;
    }

    static File screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static View button(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view shows the text; if several do, the first
        // one found wins.
        return found.get(0);
    }
}
