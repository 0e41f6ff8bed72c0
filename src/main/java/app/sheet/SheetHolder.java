/*
 * Keeps a bottom sheet's BottomSheetBehavior together with its hideable flag, typed as a
 * ViewUtils.InsetsListener.
 */
package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import views.ViewUtils;

public class SheetHolder implements ViewUtils.InsetsListener {
    public final BottomSheetBehavior behavior;
    public final boolean hideable;
    
    public SheetHolder(BottomSheetBehavior behavior, boolean hideable) {
        this.behavior = behavior;
        this.hideable = hideable;
    }
}
