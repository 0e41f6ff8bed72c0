/*
 * Completes OTP verification from the reply to the OTP screen's request. A failure hides the
 * progress dialog and shows a connection toast. On a case-insensitive "YES" status it marks the
 * user logged in, writes the raw reply and selected fields into the default shared preferences,
 * some through AppUtils, then opens the home screen; any other status just toasts the server
 * message. The progress dialog is hidden on every success path, including a JSON parse error.
 */
package app.activity.handlers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.Activity.HomeActivity;
import prirenia.amulya_mica.Activity.OtpActivity;
import prirenia.amulya_mica.R;

import app.gallery.AppUtils;

import org.json.JSONObject;

public class OtpResponseHandler extends AsyncHttpResponseHandler {

    public final OtpActivity otpActivity;

    public OtpResponseHandler(OtpActivity otpActivity) {
        this.otpActivity = otpActivity;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        otpActivity.hideProgressDialog();
        Toast.makeText(otpActivity.activity, otpActivity.getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        String responseValue = new String(responseBody);
        try {
            JSONObject jsonObject = new JSONObject(responseValue);

            if (jsonObject.optString("process_status").equalsIgnoreCase("YES")) {
                AppUtils.setLoginStatus(otpActivity.activity, true);

                // The whole unparsed reply is saved, so fields not copied out individually below
                // remain available in stored form.
                SharedPreferences.Editor jsonEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                jsonEditor.putString("KEY_SET_E_login_JSON_data", responseValue);
                jsonEditor.apply();

                SharedPreferences.Editor idEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                // optString returns an empty string for a missing field, so an absent field is
                // stored as empty rather than skipped or failing.
                idEditor.putString("KEY_SET_E_id", jsonObject.optString("cid"));
                idEditor.apply();

                AppUtils.setCarpenterName(otpActivity.activity, jsonObject.optString("c_name"));

                SharedPreferences.Editor mobileEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                // Readers must look each field up under the exact key used here; for example
                // c_mobile is stored under KEY_SET_TE_points and c_email under
                // KEY_SET_profile_data.
                mobileEditor.putString("KEY_SET_TE_points", jsonObject.optString("c_mobile"));
                // Each apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the values are readable by the home screen started below.
                mobileEditor.apply();

                SharedPreferences.Editor emailEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                emailEditor.putString("KEY_SET_profile_data", jsonObject.optString("c_email"));
                emailEditor.apply();

                SharedPreferences.Editor imageEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                imageEditor.putString("KEY_SET_TE_mobile", jsonObject.optString("c_image_url"));
                imageEditor.apply();

                AppUtils.setPoints(otpActivity.activity, jsonObject.optString("e_points"));

                SharedPreferences.Editor idTypeEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                idTypeEditor.putString("KEY_SET_E_code", jsonObject.optString("photo_id_type"));
                idTypeEditor.apply();

                SharedPreferences.Editor idImageEditor = PreferenceManager.getDefaultSharedPreferences(otpActivity.activity).edit();
                idImageEditor.putString("KEY_SET_e_address", jsonObject.optString("photo_id_image_url"));
                idImageEditor.apply();

                Intent intent = new Intent(otpActivity.activity, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                otpActivity.startActivity(intent);
                // finishAffinity finishes the OTP screen and the activities directly beneath it
                // that share its affinity, so Back from home does not return to that chain.
                otpActivity.finishAffinity();
            } else {
                Toast.makeText(otpActivity.activity, jsonObject.optString("process_message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the home screen is started or the message toasted, and also after a parse
            // exception.
            otpActivity.hideProgressDialog();
        }
    }
}
