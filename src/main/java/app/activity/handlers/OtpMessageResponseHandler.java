/*
 * Handles a reply to a request from the OTP screen whose only visible result is the server's
 * message. Success parses the JSON body and toasts its process_message; failure only hides the
 * progress dialog, with no toast. The progress dialog is hidden on every path, and a parse error
 * is printed and swallowed.
 */
package app.activity.handlers;

import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.Activity.OtpActivity;

import org.json.JSONObject;

public class OtpMessageResponseHandler extends AsyncHttpResponseHandler {

    public final OtpActivity otpActivity;

    public OtpMessageResponseHandler(OtpActivity otpActivity) {
        this.otpActivity = otpActivity;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        otpActivity.hideProgressDialog();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String responseValue = new String(responseBody);
        try {
            JSONObject jsonObject = new JSONObject(responseValue);
            Toast.makeText(otpActivity.activity, jsonObject.optString("process_message"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            otpActivity.hideProgressDialog();
        }
    }
}
