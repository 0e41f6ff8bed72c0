/*
 * Handles the reply to a scanned-code submission from the scanner screen. Failure dismisses
 * progress and toasts a connection message. On success the JSON status picks the result dialog: a
 * case-insensitive "YES" shows the server message as a success and stores the updated point total
 * and value, anything else shows it as a failure. Progress is dismissed on every outcome, and a
 * parse error is printed and swallowed.
 */
package app.activity.handlers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.Activity.QrCodeScannerActivity;
import prirenia.amulya_mica.R;

import app.gallery.AppUtils;

import org.json.JSONObject;

public class QrScanResponseHandler extends AsyncHttpResponseHandler {

    public final QrCodeScannerActivity qrActivity;

    public QrScanResponseHandler(QrCodeScannerActivity qrActivity) {
        this.qrActivity = qrActivity;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        qrActivity.dismissProgress();
        Toast.makeText(qrActivity.activity, qrActivity.getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String responseValue = new String(responseBody);
        try {
            JSONObject jsonObject = new JSONObject(responseValue);

            if (jsonObject.optString("process_status").equalsIgnoreCase("YES")) {
                // The boolean passed to showResultDialog is the only difference between the
                // success and failure dialog calls.
                QrCodeScannerActivity.showResultDialog(qrActivity, jsonObject.optString("process_message"), true);
                AppUtils.setPoints(qrActivity.activity, jsonObject.optString("current_point"));
                // current_value is written to the default preferences directly, while
                // current_point goes through AppUtils.setPoints.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(qrActivity.activity).edit();
                editor.putString("KEY_SET_carpenter_e__value", jsonObject.optString("current_value"));
                editor.apply();
            } else {
                QrCodeScannerActivity.showResultDialog(qrActivity, jsonObject.optString("process_message"), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after either dialog is shown or a parse exception, so the progress indicator
            // never outlives the reply.
            qrActivity.dismissProgress();
        }
    }

}
