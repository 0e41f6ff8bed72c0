/*
 * Dialog click listener that takes the home activity at construction and performs no action when
 * clicked.
 */
package app.activity.handlers;

import android.content.DialogInterface;

import prirenia.amulya_mica.Activity.HomeActivity;

public class HomeCancelListener implements DialogInterface.OnClickListener {

    public HomeCancelListener(HomeActivity homeActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
