/*
 * Serializable wrapper holding a single caption string set at construction.
 */
package app.gallery;

import java.io.Serializable;

public class Caption implements Serializable {
    public String value;

    public Caption(String v) {
        this.value = v;
    }
}
