/*
 * Shows a screen where the user enters a mobile number and checks it against a ten-digit pattern.
 * If the device reports a connection, it posts the number to a server endpoint and hands the reply
 * to LoginResponseHandler. A modal progress dialog stays up during the request, and the public
 * hideProgressDialog is the way to close it from outside. Other buttons open a language picker or
 * RegistrationActivity.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.handlers.LoginResponseHandler;
import app.gallery.LanguageUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import prirenia.amulya_mica.R;

import java.util.regex.Pattern;

public class LoginActivity extends LocalizedActivity {
    /**
     * Holds this activity and is set in onCreate; the other methods use it as their context, so
     * they rely on onCreate having run first.
     */
    public Activity activity;
    public EditText mobileInput;
    public ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        try {
            activity = this;

            TextView tvCaption = findViewById(R.id.tvCaption);

            ImageView ivBack = findViewById(R.id.ivBack);
            // INVISIBLE hides the back arrow but keeps its space in the layout, so the header does
            // not shift.
            ivBack.setVisibility(View.INVISIBLE);

            mobileInput = findViewById(R.id.et_L_mobile);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound as a click handler, and the view argument is not read. For example, "9876543210"
     * passes, while "5876543210" or a nine-digit entry falls through to the error toast.
     */
    public void login(View view){
        String mobileNo = mobileInput.getText().toString().trim();
        // Accept only a 10-digit mobile number starting with 6-9
        if(!Pattern.matches("[a-zA-Z]+", mobileNo) && mobileNo.matches("[6-9][0-9]{9}")){

            if (NetworkUtils.isConnected(activity)) {
                // Any dialog still showing from an earlier tap is dismissed before the reference
                // is replaced, so only one is on screen.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                progressDialog = new ProgressDialog(activity);
                // The dialog is not cancelable, so it stays up until hideProgressDialog or another
                // dismiss call closes it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
                progressDialog.show();

                RequestParams params = new RequestParams();
                params.put("mobile", mobileNo);

                AsyncHttpClient client = new AsyncHttpClient();
                client.post("https://app.example/ws/ws_generate_otp_for_carpenter_login.php", params, new LoginResponseHandler(LoginActivity.this));
            } else {
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }

        }

        else{
            Toast.makeText(activity, getResources().getString(R.string.Please_enter_10_digit_mobile_no), Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    public void onBackPressed() {
        finish();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    public void change_lang(View view) {
        LanguageUtils.showLanguageDialog(activity);
    }

    public void goto_registration(View view) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        startActivity(intent);
    }
}
