package app.switches;

import android.os.Looper;

/**
 * Active when called on the main thread.
 */
public class SwitchImpl extends SwitchBase {
    @Override
    public boolean isActive() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
