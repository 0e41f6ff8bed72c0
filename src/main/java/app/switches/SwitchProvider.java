/*
 * Process-wide singleton that answers isActive() by forwarding to a SwitchImpl it creates. The
 * volatile field lets the unlocked first check in getInstance see only a fully built instance.
 */
package app.switches;

public class SwitchProvider extends SwitchBase {

    public volatile static SwitchProvider instance;
    public SwitchBase delegate = new SwitchImpl();

    // Lazily created singleton with double-checked locking
    public static SwitchProvider getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SwitchProvider.class) {
            if (instance == null) {
                instance = new SwitchProvider();
            }
            return instance;
        }
    }


    @Override
    public boolean isActive() {
        return delegate.isActive();
    }
}
