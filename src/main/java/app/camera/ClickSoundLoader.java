/*
 * Loads the shutter sound into the activity's shutterPlayer. It first tries the system camera
 * click file and falls back to the sound bundled with the app when that does not load.
 */
package app.camera;

import android.media.MediaPlayer;
import android.net.Uri;

import com.drarilia.thermalcamerafilter.CameraActivity;
import com.drarilia.thermalcamerafilter.R;

public class ClickSoundLoader implements Runnable {
    public final CameraActivity activity;

    public ClickSoundLoader(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.shutterPlayer == null) {
            activity.shutterPlayer = MediaPlayer.create(activity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
        }
        // MediaPlayer.create returns null on failure, so a second null check means the system file
        // could not be used.
        if (activity.shutterPlayer == null) {
            activity.shutterPlayer = MediaPlayer.create(activity, R.raw.camera_click);
        }
    }
}
