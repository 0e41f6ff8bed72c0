/*
 * Holds a nested InsetsListener interface that declares no methods.
 */
package views;

public class ViewUtils {
    public interface InsetsListener {
    }
}
