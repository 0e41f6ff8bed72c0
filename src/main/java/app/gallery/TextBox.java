/*
 * Serializable single-string holder whose text starts empty.
 */
package app.gallery;

import java.io.Serializable;

public class TextBox implements Serializable {
    public String text;

    public TextBox() {
        this.text = "";
    }
}
