/*
 * Tests CameraActivity under Robolectric with native graphics, so bitmaps hold real pixels to
 * compare. Each test seeds the shared preferences, gives the device a camera through Device,
 * builds the activity and feeds it synthetic preview frames. It then checks the drawn bitmap,
 * saved photos, toasts, dialogs, permission requests and released resources. assertShows
 * recomputes each expected pixel with the activity's own static color functions, so it checks the
 * frame path and the rotation rather than fixed colors. The last three tests pin those functions
 * to concrete numbers.
 */
package com.drarilia.thermalcamerafilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import app.camera.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class BusyCamera {
        /**
         * Every call to Camera.open throws, so the activity sees its camera open fail.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A camera that rejects the preview settings, as a device does for a frame rate range it lacks. */
    @Implements(Camera.class)
    public static class RejectingCamera extends ShadowCamera {
        /**
         * Only setParameters is replaced and the rest comes from ShadowCamera, so the camera opens
         * and then fails when its parameters are applied.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    static final String SYSTEM_CLICK = "file:///system/media/audio/ui/camera_click.ogg";

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clears the PreferenceStore singleton so no test sees preferences held over from an
        // earlier one.
        PreferenceStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ThermalCamera.sharedName", 0);
        // True keeps the first-start dialog from showing; firstCameraStartExplainsTheScreenOnce
        // sets it to false to see the dialog.
        prefs.edit().putBoolean("ThermalCameraHD.dialogAtCameraStart", true).commit();
    }

    /**
     * Registers one camera with the given facing and orientation, then takes the activity through
     * setup, up to resumed and visible.
     */
    static ActivityController<CameraActivity> start(int facing, int orientation) {
        Device.giveCamera(facing, orientation);
        return Robolectric.buildActivity(CameraActivity.class).setup();
    }

    static ActivityController<CameraActivity> start() {
        return start(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    }

    /** Checks that the bitmap is the 320x240 test frame, mapped and turned by rotation degrees. */
    static void assertShows(Bitmap bitmap, int rotation, int palette, int formula, int power) {
        int w = 320, h = 240;
        // A turn of 90 or 270 swaps width and height, so the bitmap is 240x320.
        boolean turned = rotation % 180 != 0;
        assertEquals(turned ? h : w, bitmap.getWidth());
        assertEquals(turned ? w : h, bitmap.getHeight());
        // Samples every fifth column and every seventh row. Expected colors take the frame's luma
        // with zero chroma through the activity's own palette mapping.
        for (int y = 0; y < h; y += 7) {
            for (int x = 0; x < w; x += 5) {
                int expected = CameraActivity.toPaletteColor(CameraActivity.yuvToArgb(Device.luma(x, y, w, h), 0, 0), palette, formula, power);
                // Maps frame pixel (x, y) onto the turned bitmap. At 90 it lands at (h-1-y, x), so
                // (0, 0) goes to (239, 0); at 270 it lands at (y, w-1-x), so (0, 0) goes to (0,
                // 319).
                int bx = rotation == 0 ? x : rotation == 90 ? h - 1 - y : rotation == 180 ? w - 1 - x : y;
                int by = rotation == 0 ? y : rotation == 90 ? x : rotation == 180 ? h - 1 - y : w - 1 - x;
                assertEquals("pixel " + x + "," + y, expected, bitmap.getPixel(bx, by));
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thermalViewDrawsEachFrameThroughTheStoredPalette() throws Exception {
        for (int palette : new int[] { 0, 2 }) {
            // LuminanceType 1 is checked as formula 1 below, with power at its default of 20.
            prefs.edit().putInt("ThermalCamera.gradientMap", palette).putInt("ThermalCamera.LuminanceType", 1).commit();
            ActivityController<CameraActivity> controller = start();
            CameraActivity activity = controller.get();
            // The camera preview view is expected first in its container, at a size of 1x1.
            assertSame(activity.previewView, activity.previewContainer.getChildAt(0));
            assertEquals(1, activity.previewView.getLayoutParams().width);
            assertEquals(1, activity.previewView.getLayoutParams().height);

            // Before any frame arrives, the drawer paints black and holds the loading text.
            Bitmap loading = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            activity.drawer.layout(0, 0, 320, 240);
            activity.drawer.draw(new Canvas(loading));
            assertEquals(Color.BLACK, loading.getPixel(2, 2));
            assertEquals(app.getString(R.string.loading_thermal), activity.drawer.loadingText);

            assertShows(Device.firstFrame(activity), 90, palette, 1, 20);
            // The camera is expected to preview at 320x240, the size of the test frames.
            Camera.Size size = activity.camera.getParameters().getPreviewSize();
            assertEquals(320, size.width);
            assertEquals(240, size.height);
            // Each palette gets its own activity, torn down so the next start opens the camera
            // again.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void frameTaskTurnsTheImageByTheCameraOrientation() throws Exception {
        // Each row is facing, sensor orientation and expected turn. Back cameras turn by their
        // orientation, while the front camera at 90 turns by 270, which is 360 minus its
        // orientation.
        int[][] cameras = { { Camera.CameraInfo.CAMERA_FACING_BACK, 0, 0 }, { Camera.CameraInfo.CAMERA_FACING_BACK, 180, 180 },
                { Camera.CameraInfo.CAMERA_FACING_BACK, 270, 270 }, { Camera.CameraInfo.CAMERA_FACING_FRONT, 90, 270 } };
        for (int[] camera : cameras) {
            ActivityController<CameraActivity> controller = start(camera[0], camera[1]);
            assertShows(Device.firstFrame(controller.get()), camera[2], 0, 0, 20);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void powerFromTheBarDarkensTheImageAndIsKept() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        assertEquals(20, activity.powerLevel);
        assertEquals(20, activity.powerBar.getProgress());

        activity.powerBar.setProgress(80);
        // A programmatic setProgress reports fromUser as false, and powerLevel stays 20; only the
        // user path, taken here through the captured listener, changes it.
        assertEquals(20, activity.powerLevel);
        SeekBar.OnSeekBarChangeListener hand = shadowOf(activity.powerBar).getOnSeekBarChangeListener();
        hand.onProgressChanged(activity.powerBar, 60, true);
        assertEquals(60, activity.powerLevel);
        Bitmap frame = Device.firstFrame(activity);
        assertShows(frame, 90, 0, 0, 60);

        // Teardown saves the power under ThermalCameraHD.powerBar, and a fresh activity restores
        // both the field and the bar from it.
        controller.pause().stop().destroy();
        assertEquals(60, prefs.getInt("ThermalCameraHD.powerBar", 0));
        CameraActivity next = start().get();
        assertEquals(60, next.powerLevel);
        assertEquals(60, next.powerBar.getProgress());
    }

    static File photoDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Thermal Camera Filter");
    }

    /** Presses Photo and feeds frames until a toast tells how the save went. */
    static String takePhoto(CameraActivity activity) throws Exception {
        // A first frame is fed before Photo is pressed. The toast is reset so that only this
        // save's toast stops the feeding.
        Device.firstFrame(activity);
        ShadowToast.reset();
        Device.button(activity, R.string.photo).performClick();
        Device.feed(activity, () -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void photoPlaysTheClickAndSavesTheNextFrameToTheGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives every data source media info so the shadow player accepts the shutter sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        CameraActivity activity = start().get();
        // The shutter player is not set right after start, so frames are fed until it is.
        Device.feed(activity, () -> activity.shutterPlayer != null);

        assertEquals(app.getString(R.string.photo_saved_in_phone_gallery), takePhoto(activity));
        assertTrue(activity.shutterPlayer.isPlaying());
        File[] photos = photoDir().listFiles();
        assertEquals(1, photos.length);
        // The name carries digit groups of 8, 6 and 3. The 240x320 size shows the saved frame is
        // turned by the camera's 90 degrees.
        assertTrue(photos[0].getName().matches("thermalcamera_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
    }

    @Test
    public void photoErrorsWhenStorageIsMissingOrTheWriteFails() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed the save fails and the error toast is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CameraActivity activity = start().get();
        assertEquals(app.getString(R.string.save_photo_error), takePhoto(activity));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A plain file takes the photo folder's path, so even with storage mounted the save cannot
        // write there.
        photoDir().getParentFile().mkdirs();
        assertTrue(photoDir().createNewFile());
        assertEquals(app.getString(R.string.save_photo_error), takePhoto(activity));
    }

    @Test
    public void clickSoundIsTheSystemOneElseTheBundledOne() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        CameraActivity activity = start().get();
        Device.feed(activity, () -> activity.shutterPlayer != null);
        assertEquals(DataSource.toDataSource(activity, Uri.parse(SYSTEM_CLICK)), shadowOf(activity.shutterPlayer).getDataSource());

        // Making the system click throw IOException for a second activity sends it to the bundled
        // raw resource instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(SYSTEM_CLICK)), new IOException("no such file"));
        CameraActivity other = start().get();
        Device.feed(other, () -> other.shutterPlayer != null);
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.camera_click),
                shadowOf(other.shutterPlayer).getDataSource());
    }

    @Test
    public void photoAsksForTheStoragePermissionAndHandlesTheAnswer() {
        CameraActivity activity = start().get();
        Device.button(activity, R.string.photo).performClick();
        // Without the write permission, the click requests it with code 1002 and leaves no save
        // pending.
        assertFalse(activity.savePending);
        String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A grant is answered with the take-picture toast. A denial shows an explaining dialog
        // whose positive button asks again once the looper runs.
        activity.onRequestPermissionsResult(1002, storage, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(app.getString(R.string.take_picture), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1002, storage, new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg_write), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void firstCameraStartExplainsTheScreenOnce() {
        // False means the explanation is due: the first start shows it, and a second start in the
        // same test shows none.
        prefs.edit().putBoolean("ThermalCameraHD.dialogAtCameraStart", false).commit();
        start();
        assertEquals(app.getString(R.string.camera_first_time_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutACameraTheScreenSaysSoAndCloses() {
        // Only create runs and no camera is given. Robolectric reports no camera feature, so the
        // activity shows a toast and finishes.
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).create().get();
        assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With the feature on but no camera registered, the failure comes later and with a
        // different message.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        activity = Robolectric.buildActivity(CameraActivity.class).create().get();
        assertEquals("Unable to access camera. Please restart phone...", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraThatDoesNotOpenClosesTheScreen() {
        CameraActivity activity = start().get();
        assertEquals(app.getString(R.string.cam_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = RejectingCamera.class)
    public void previewThatDoesNotStartClosesTheScreen() {
        CameraActivity activity = start().get();
        // The failure appears only after createSurface, which is where the test expects the
        // parameters to be applied.
        Device.createSurface(activity.previewView);
        assertEquals(app.getString(R.string.cam_not_found), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void surfaceCreatedAgainGivesTheCameraABuffer() {
        CameraActivity activity = start().get();
        Device.createSurface(activity.previewView);
        // Destroying and recreating the surface must hand the camera a buffer again, and the new
        // buffer must be among its callback buffers.
        activity.previewView.surfaceDestroyed(activity.previewView.getHolder());
        Device.createSurface(activity.previewView);
        assertNotNull(activity.previewView.previewBuffer);
        assertTrue(shadowOf(activity.camera).getAddedCallbackBuffers().contains(activity.previewView.previewBuffer));
    }

    @Test
    public void backReturnsOkAndStopReleasesEverything() throws Exception {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        Device.firstFrame(activity);
        // References are kept before the activity is left, because stopping clears the activity's
        // fields.
        CameraActivity.ThermalFrameTask task = activity.frameTask;
        Camera camera = activity.camera;
        View preview = activity.previewView;

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        controller.pause().stop();
        assertNull(activity.frameTask);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(-1, activity.previewContainer.indexOfChild(preview));
        // Polls up to 100 times at 20 ms intervals, two seconds in all, for the ended frame task
        // to clear pixels.
        for (int i = 0; i < 100 && task.pixels != null; i++) {
            Thread.sleep(20);
        }
        assertNull("the frame task still runs", task.pixels);
    }

    @Test
    public void paletteColorFollowsTheFormulaAndPowerAndClampsAtBothEnds() {
        // Red maps to index 100-29 = 71 with formula 0, 79 with formula 1 and 67 with formula 2.
        // Formula 7 is expected to act like 0, and power 22 moves red from 71 to 79.
        int red = 0xFFFF0000;
        assertEquals(CameraActivity.gradientMaps[0][100 - 29], CameraActivity.toPaletteColor(red, 0, 0, 0));
        assertEquals(CameraActivity.gradientMaps[0][100 - 21], CameraActivity.toPaletteColor(red, 0, 1, 0));
        assertEquals(CameraActivity.gradientMaps[0][100 - 33], CameraActivity.toPaletteColor(red, 0, 2, 0));
        assertEquals(CameraActivity.gradientMaps[1][100 - 29], CameraActivity.toPaletteColor(red, 1, 7, 0));
        assertEquals(CameraActivity.gradientMaps[2][100 - 21], CameraActivity.toPaletteColor(red, 2, 0, 22));

        // Clamping: white, or light gray with power -100, lands on index 0; black, or near-black
        // with power 40, lands on index 99.
        assertEquals(CameraActivity.gradientMaps[0][0], CameraActivity.toPaletteColor(0xFFFFFFFF, 0, 0, 0));
        assertEquals(CameraActivity.gradientMaps[0][0], CameraActivity.toPaletteColor(0xFFC0C0C0, 0, 0, -100));
        assertEquals(CameraActivity.gradientMaps[0][99], CameraActivity.toPaletteColor(0xFF000000, 0, 0, 0));
        assertEquals(CameraActivity.gradientMaps[0][99], CameraActivity.toPaletteColor(0xFF101010, 0, 0, 40));
    }

    @Test
    public void yuvConvertsToBlueGreenRedWithClamping() {
        // Zero chroma gives gray 0x64 from luma 100. The last two cases push channels past the
        // byte range and expect them clamped to 0x00 in one case and 0xFF in the other.
        assertEquals(0xFF646464, CameraActivity.yuvToArgb(100, 0, 0));
        assertEquals(0xFF6441AA, CameraActivity.yuvToArgb(100, 0, 50));
        assertEquals(0xFFB05664, CameraActivity.yuvToArgb(100, 43, 0));
        assertEquals(0xFF00008C, CameraActivity.yuvToArgb(0, -100, 100));
        assertEquals(0xFFFFFF6E, CameraActivity.yuvToArgb(250, 100, -100));
    }

    @Test
    public void yuvFrameSharesEachChromaPairInATwoByTwoBlock() {
        int w = 4, h = 4;
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma bytes are 16*i for the first 16 bytes. Chroma bytes of 100+7*i wrap when cast, so i
        // = 23 gives 261, which is stored as 5.
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < w * h ? 16 * i : 100 + 7 * i);
        }
        // The last three arguments are palette 1, formula 2 and power 5, matching the
        // toPaletteColor call below.
        int[] argb = CameraActivity.yuvToRgb(nv21, new int[w * h], w, h, 1, 2, 5);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each 2x2 block shares one chroma pair: pixel (3, 1) reads bytes 16 + 0 + 2 = 18
                // and 19.
                int pair = w * h + (y / 2) * w + (x / 2) * 2;
                int color = CameraActivity.yuvToArgb(nv21[y * w + x] & 0xFF, (nv21[pair] & 0xFF) - 128, (nv21[pair + 1] & 0xFF) - 128);
                assertEquals("pixel " + x + "," + y, CameraActivity.toPaletteColor(color, 1, 2, 5), argb[y * w + x]);
            }
        }
        // Checks that the output varies, so the loop above cannot pass on a uniform image.
        assertNotEquals(argb[0], argb[2]);
    }
}
