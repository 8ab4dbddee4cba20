// Stand-in for the host SDK's thread helper: C runs a runnable on the main thread.
package c.c.a.b.s2;

import android.os.Handler;
import android.os.Looper;

public class p {
    public static void C(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
