/*
 * Button handler for the scan result dialog. Built with exitOnBack it leaves the scanner as a back
 * press would; otherwise it dismisses the dialog, restores the header caption and restarts the
 * scanner preview if it is stopped, so scanning can resume.
 */
package app.activity.handlers;

import android.content.DialogInterface;

import prirenia.amulya_mica.Activity.QrCodeScannerActivity;

public class QrScanDialogListener implements DialogInterface.OnClickListener {

    public final QrCodeScannerActivity activity;
    public final boolean exitOnBack;

    public QrScanDialogListener(QrCodeScannerActivity activity, boolean exitOnBack) {
        this.activity = activity;
        this.exitOnBack = exitOnBack;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (exitOnBack) {
            activity.onBackPressed();
        } else {
            dialogInterface.dismiss();
            activity.captionView.setText(activity.headerText);
            if (!activity.scannerController.previewActive) {
                activity.scannerController.startPreview();
            }
        }
    }

}
