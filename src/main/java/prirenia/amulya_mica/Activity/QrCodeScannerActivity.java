/*
 * Runs a camera QR scanner that hands each decoded result, together with its callback, to
 * QrVerifyTask on the UI thread. onCreate registers ScanCallback as the decode callback. The
 * preview starts in onResume and on a tap of the scanner view, and its resources are released in
 * onPause. showResultDialog shows a dialog that cannot be dismissed by tapping outside, whose
 * button caption depends on success, and QrScanDialogListener handles the press. Leaving through
 * back sets NetworkUtils.needsRefresh.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerHelper;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.google.zxing.Result;

import prirenia.amulya_mica.R;

import app.activity.handlers.QrScanDialogListener;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

/**
 * Scans QR codes with the CodeScanner library and sends each decoded text for verification.
 */
public class QrCodeScannerActivity extends LocalizedActivity {


    public Activity activity;
    public String headerText = "";
    public TextView captionView;
    public CodeScanner scannerController;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        try {
            activity = this;

            headerText = getResources().getString(R.string.QR_code_Scanner_header);
            captionView = findViewById(R.id.tvCaption);
            captionView.setText(headerText);

            ImageView ivBack = findViewById(R.id.ivBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Routed through onBackPressed so the toolbar icon also sets
                    // NetworkUtils.needsRefresh.
                    onBackPressed();
                }
            });


            CodeScannerView codeScannerView = findViewById(R.id.scanner_view);
            scannerController = new CodeScanner(this, codeScannerView);


            DecodeCallback callback = new ScanCallback(this);
            // register the decode callback, also on an already initialized decoder
            synchronized (scannerController.initializeLock) {
                scannerController.decodeCallback = callback;
                if (scannerController.initialized) {
                    CodeScannerHelper helper = scannerController.helper;
                    if (helper != null) {
                        helper.decoder.decodeCallback = callback;
                    }
                }
            }

            // Tapping the scanner view restarts the camera preview, for example after it has
            // stopped.
            codeScannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scannerController.startPreview();
                }
            });

        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Static and takes the activity, so the scan callbacks and tasks can call it without an
     * instance of their own.
     */
    public static void showResultDialog(QrCodeScannerActivity qrCodeScannerActivity, String msg, boolean isSuccess) {
        try {

            String ok_Str = qrCodeScannerActivity.getResources().getString(R.string.Ok);
            String scanAgain_Str = qrCodeScannerActivity.getResources().getString(R.string.Scan_Again);

            String btnCaption = ok_Str;
            // A failed scan shows "Scan Again" and a successful one shows "Ok"; the same flag is
            // passed to QrScanDialogListener.
            if(!isSuccess) {
                btnCaption = scanAgain_Str;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(qrCodeScannerActivity.activity, R.style.MyDialog);
            String message = "" + msg;
            builder.setMessage(message);
            builder.setPositiveButton(btnCaption, new QrScanDialogListener(qrCodeScannerActivity,isSuccess));
            Dialog dg = builder.create();
            dg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // With cancel and outside-touch disabled, only the positive button closes the dialog.
            dg.setCancelable(false);
            dg.setCanceledOnTouchOutside(false);
            dg.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onBackPressed() {
        NetworkUtils.needsRefresh = true;
        finish();
    }

    @Override
    public void onPause() {
        // Paired with the startPreview() call in onResume; releaseResources() runs before the superclass
        // pause.
        scannerController.releaseResources();
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the camera preview restarts each time the screen returns
        // to the foreground.
        scannerController.startPreview();
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The decode callback registered with the scanner: each result is verified on the UI thread.
     */
    public static class ScanCallback implements DecodeCallback {
        /**
         * Kept so that results can be posted to this activity's UI thread.
         */
        public final QrCodeScannerActivity scanner;

        public ScanCallback(QrCodeScannerActivity scanner) {
            this.scanner = scanner;
        }

        @Override
        public void onDecoded(@NonNull Result result) {
            // decoding runs off the main thread; the dialog must be shown on it
            scanner.runOnUiThread(new QrVerifyTask(this, result));
        }
    }
}
