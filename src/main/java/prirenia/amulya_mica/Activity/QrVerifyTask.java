/*
 * Handles one decoded QR scan for the scanner screen reached through owner.scanner. run() first
 * puts the scanned text in the caption. When online, it sends that text with the device id in a
 * POST whose reply goes to QrScanResponseHandler. When offline, it shows a connection message
 * through showResultDialog instead. In both cases the phone then vibrates for 500 ms.
 */
package prirenia.amulya_mica.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.activity.handlers.QrScanResponseHandler;
import app.gallery.AppUtils;
import app.gallery.NetworkUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import prirenia.amulya_mica.R;

import com.google.zxing.Result;

public class QrVerifyTask implements Runnable {
    public final Result result;
    public final QrCodeScannerActivity.ScanCallback owner;

    public QrVerifyTask(QrCodeScannerActivity.ScanCallback owner, Result result) {
        this.owner = owner;
        this.result = result;
    }

    public void run() {


        owner.scanner.captionView.setText(result.getText());
        if (NetworkUtils.isConnected(owner.scanner.activity)) {
            QrCodeScannerActivity qrCodeScannerActivity = owner.scanner;
            String qrText = result.getText();
            // A dialog still showing is dismissed before the field is overwritten, so no earlier
            // dialog stays on screen without a reference that could close it.
            if (qrCodeScannerActivity.progressDialog != null && qrCodeScannerActivity.progressDialog.isShowing()) {
                qrCodeScannerActivity.progressDialog.dismiss();
            }
            qrCodeScannerActivity.progressDialog = new ProgressDialog(qrCodeScannerActivity.activity);
            // Back presses and outside touches cannot close the dialog while the request is
            // pending.
            qrCodeScannerActivity.progressDialog.setCancelable(false);
            qrCodeScannerActivity.progressDialog.setMessage(qrCodeScannerActivity.getResources().getString(R.string.Please_Wait));
            qrCodeScannerActivity.progressDialog.show();
            RequestParams requestParams = new RequestParams();
            requestParams.put("cid", AppUtils.getDeviceId(qrCodeScannerActivity.activity));
            requestParams.put("the_qrcode", qrText);
            // Sends the fields cid (the device id) and the_qrcode (the scanned text). The reply is
            // handled by QrScanResponseHandler, which is given the scanner activity.
            new AsyncHttpClient().post("https://service.example/ws/ws_verify_qrcode_by_carpenter.php", requestParams, new QrScanResponseHandler(qrCodeScannerActivity));
        } else {
            QrCodeScannerActivity qrcodePage = owner.scanner;
            QrCodeScannerActivity.showResultDialog(qrcodePage, qrcodePage.getResources().getString(R.string.checkInternetConnection), false);
        }
        Vibrator vibrator = (Vibrator) owner.scanner.getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists from API 26 on; older devices take the 500 ms duration directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(500);
        }
    }
}
