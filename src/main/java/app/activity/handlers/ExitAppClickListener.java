/*
 * Finishes the home activity together with the activities beneath it in its task that share its
 * affinity, when a dialog button is clicked.
 */
package app.activity.handlers;

import android.content.DialogInterface;

import prirenia.amulya_mica.Activity.HomeActivity;

public class ExitAppClickListener implements DialogInterface.OnClickListener {

    public final HomeActivity homeActivity;

    public ExitAppClickListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        homeActivity.finishAffinity();
    }

}
