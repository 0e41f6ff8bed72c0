/*
 * Declares a single abstract boolean check, isActive, for subclasses to implement.
 */
package app.switches;

public abstract class SwitchBase {
    public abstract boolean isActive();
}
