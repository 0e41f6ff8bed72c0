/*
 * Handles the asynchronous HTTP reply to a login request made from the login screen. On failure it
 * hides the progress dialog and shows a connection-check toast. On success it parses the body as
 * JSON, toasts the server's process_message and may move on to OTP entry. The progress dialog is
 * hidden on every outcome, including a JSON parse error, which is only printed.
 */
package app.activity.handlers;

import android.content.Intent;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.Activity.LoginActivity;
import prirenia.amulya_mica.Activity.OtpActivity;
import prirenia.amulya_mica.R;

import org.json.JSONObject;

public class LoginResponseHandler extends AsyncHttpResponseHandler {

    public final LoginActivity loginActivity;

    public LoginResponseHandler(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        loginActivity.hideProgressDialog();
        Toast.makeText(loginActivity.activity, loginActivity.getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // The body is decoded with the platform default charset; a body that is not a JSON object
        // makes the next line throw into the catch below, so no toast and no OTP screen follow.
        String responseValue = new String(responseBody);
        try {
            JSONObject jsonObject = new JSONObject(responseValue);
            Toast.makeText(loginActivity.activity, jsonObject.optString("process_message"), Toast.LENGTH_SHORT).show();
            // Only a case-insensitive "YES" opens OTP entry, passing the typed number, trimmed, as
            // the "mobile" extra.
            if (jsonObject.optString("process_status").equalsIgnoreCase("YES")) {
                Intent intent = new Intent(loginActivity.activity, OtpActivity.class);
                intent.putExtra("mobile", loginActivity.mobileInput.getText().toString().trim());
                loginActivity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            loginActivity.hideProgressDialog();
        }
    }
}
