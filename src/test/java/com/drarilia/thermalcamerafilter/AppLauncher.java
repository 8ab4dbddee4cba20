/*
 * Finds the app's launcher activity through the package manager instead of naming it, so the run
 * follows whatever the manifest declares. The camera screen receives state from the first screen
 * only through the intent that its Start click records. Robolectric keeps that intent instead of
 * launching it, so the test builds the camera activity from it by hand.
 */
package com.drarilia.thermalcamerafilter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android would, under Robolectric: the launcher activity, then the camera
 * screen from its Start button, with camera 0 and synthetic preview frames as the device.
 * Writes a PNG of each screen under target/launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A missing launcher entry leaves launch null and fails here; a class that is not an
        // Activity makes asSubclass throw ClassCastException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        File out = new File("target/launch");
        System.out.println("Main screen: " + Device.screenshot(main.getWindow().getDecorView(), new File(out, "main.png")).getAbsolutePath());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Device.giveCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Device.button(main, R.string.start).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, started).setup();
        CameraActivity camera = controller.get();
        // A frame is fed before the screenshot so the capture shows the thermal image rather than
        // the loading screen.
        Device.firstFrame(camera);
        System.out.println("Camera screen: " + Device.screenshot(camera.getWindow().getDecorView(), new File(out, "camera.png")).getAbsolutePath());
        // Runs the rest of the lifecycle so the camera and the frame task are released, as the
        // camera tests check.
        controller.pause().stop().destroy();
    }
}
