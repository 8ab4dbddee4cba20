/*
 * Opens the app's private SharedPreferences file under a fixed name, so every instance reads and
 * writes the same stored values.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public SharedPreferences preferences;
    public static PreferenceStore instance;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("ThermalCamera.sharedName", Context.MODE_PRIVATE);
    }

}
