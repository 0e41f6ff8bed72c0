/*
 * Collects a four-digit code typed one digit per box. It posts the code to a server endpoint,
 * along with the mobile number from the launching intent and device details from AppUtils, and the
 * reply goes to OtpResponseHandler. The activity listens to all four boxes: onFocusChange records
 * the current box in focusedIndex, afterTextChanged uses that index to store the digit and move
 * focus forward, and onKey moves focus back on delete. Filling the fourth box, or pressing Done or
 * Enter in it, triggers verification. A resend action repeats the code request through
 * OtpMessageResponseHandler at most twice.
 */
package prirenia.amulya_mica.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.activity.handlers.OtpMessageResponseHandler;
import app.activity.handlers.OtpResponseHandler;
import app.gallery.AppUtils;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import prirenia.amulya_mica.R;

public class OtpActivity extends LocalizedActivity implements TextWatcher, View.OnKeyListener, View.OnFocusChangeListener {
    public Activity activity;
    public ProgressDialog progressDialog;
    public EditText otpBox1, otpBox2, otpBox3, otpBox4;
    /**
     * Holds 1 to 4 for the box that last fired a focus event, or 0 before any has.
     * afterTextChanged switches on it because one watcher serves all four boxes.
     */
    public int focusedIndex;
    /**
     * Slot i holds the first character of box i+1, as last stored by afterTextChanged.
     */
    public char[] otpDigits = new char[4];
    /**
     * Counts resend requests sent, plus one. resendOTP only sends while this is 1 or 2, so after
     * two sends it reaches 3 and further taps show the limit toast. It is not incremented when
     * there is no connection, so offline taps do not use up attempts.
     */
    public int attemptCount=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        try {
            activity = this;
            TextView tvCaption = findViewById(R.id.tvCaption);
            ImageView ivBack = findViewById(R.id.ivBack);
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            otpBox1 = findViewById(R.id.et_otp_1);
            otpBox2 = findViewById(R.id.et_otp_2);
            otpBox3 = findViewById(R.id.et_otp_3);
            otpBox4 = findViewById(R.id.et_otp_4);
            // Must run after all four boxes are looked up, since it registers listeners on each of
            // them.
            registerListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The mobile number comes from the "mobile" extra of the intent that started this activity.
     */
    public void resendOTP(View view) {
        if(attemptCount==1 || attemptCount==2) {
            if (NetworkUtils.isConnected(activity)) {
                showProgressDialog();

                RequestParams params = new RequestParams();
                params.put("user_type", "");
                params.put("mobile", getIntent().getStringExtra("mobile"));

                AsyncHttpClient client = new AsyncHttpClient();
                client.post("https://app.example/ws/ws_generate_otp_for_carpenter_login.php", params, new OtpMessageResponseHandler(OtpActivity.this));

                attemptCount++;
            } else {
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(activity, getResources().getString(R.string.You_have_exceeded_the_maximum_times), Toast.LENGTH_SHORT).show();
        }
    }

    public void veryfy_otp(View view) {
        // matches("") is true only for empty text, so this shows the toast if any box is empty.
        // The listeners call this method with null, which works because the view argument is not
        // read.
        if (otpBox1.getText().toString().matches("") || otpBox2.getText().toString().matches("") || otpBox3.getText().toString().matches("") || otpBox4.getText().toString().matches("")) {
            Toast.makeText(activity, getResources().getString(R.string.Please_ente_4_digit_OTP), Toast.LENGTH_SHORT).show();
        } else {
            if (NetworkUtils.isConnected(activity)) {
                // The code is the four boxes' text joined in order, so boxes holding 1, 2, 3 and 4
                // give "1234".
                String otp = otpBox1.getText().toString() + otpBox2.getText().toString() + otpBox3.getText().toString() + otpBox4.getText().toString();
                showProgressDialog();

                RequestParams params = new RequestParams();
                params.put("mobile", getIntent().getStringExtra("mobile"));
                params.put("otp", otp);
                params.put("device_id", AppUtils.getDeviceId(activity));
                params.put("registration_id", AppUtils.getRegistrationId(activity));
                params.put("device_type", "ANDROID");
                params.put("version_code", "2.70");

                AsyncHttpClient client = new AsyncHttpClient();
                client.post("https://app.example/ws/ws_carpenter_login_with_otp.php", params, new OtpResponseHandler(OtpActivity.this));
            } else {
                Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Replaces any dialog already showing, so repeated verify or resend taps leave a single
     * non-cancelable dialog; hideProgressDialog is the public way to close it.
     */
    public void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
        progressDialog.show();
    }


    /**
     * The activity is the single text, key and focus listener for all four boxes, so each callback
     * tells the boxes apart through focusedIndex or the view id.
     */
    public final void registerListeners() {
        otpBox1.addTextChangedListener(this);
        otpBox2.addTextChangedListener(this);
        otpBox3.addTextChangedListener(this);
        otpBox4.addTextChangedListener(this);

        otpBox1.setOnKeyListener(this);
        otpBox2.setOnKeyListener(this);
        otpBox3.setOnKeyListener(this);
        otpBox4.setOnKeyListener(this);

        otpBox1.setOnFocusChangeListener(this);
        otpBox2.setOnFocusChangeListener(this);
        otpBox3.setOnFocusChangeListener(this);
        otpBox4.setOnFocusChangeListener(this);

        otpBox4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event can be null for IME actions, hence the null check before reading the key
                // code. Returning false lets the default handling of the action run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    veryfy_otp(null);
                }
                return false;
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Example: with focusedIndex 2, typing "5" stores '5' in otpDigits[1] and moves focus to
        // box 3. Deleting leaves the box empty, so that case returns early and focus stays put.
        switch (focusedIndex) {
            case 1:
                if (otpBox1.getText().toString().isEmpty()) return;

                otpDigits[0] = otpBox1.getText().toString().charAt(0);
                otpBox2.requestFocus();
                break;
            case 2:
                if (otpBox2.getText().toString().isEmpty()) return;

                otpDigits[1] = otpBox2.getText().toString().charAt(0);
                otpBox3.requestFocus();
                break;
            case 3:
                if (otpBox3.getText().toString().isEmpty()) return;

                otpDigits[2] = otpBox3.getText().toString().charAt(0);
                otpBox4.requestFocus();
                break;
            case 4:
                if (otpBox4.getText().toString().isEmpty()) return;

                otpDigits[3] = otpBox4.getText().toString().charAt(0);
                // A digit in the last box submits at once, so the user does not have to tap
                // verify.
                veryfy_otp(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Sets the index whenever the event fires for a box, whether it gained or lost focus,
        // since hasFocus is not checked.
        switch (v.getId()) {
            case R.id.et_otp_1:
                focusedIndex = 1;
                break;
            case R.id.et_otp_2:
                focusedIndex = 2;
                break;
            case R.id.et_otp_3:
                focusedIndex = 3;
                break;
            case R.id.et_otp_4:
                focusedIndex = 4;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events move focus. Every path returns false, so the key still reaches the
        // box and delete still erases its text.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.et_otp_1:
                    // Delete in the first box has no earlier box to move to, so nothing happens.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        break;
                    } else {
                        if (!otpBox1.getText().toString().isEmpty()) {
                            otpBox2.requestFocus();
                        } else {
                            return false;
                        }
                    }
                    break;
                case R.id.et_otp_2:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Delete in an already empty box moves back to the previous box; in a box
                        // with text, it only erases that text.
                        if (otpBox2.getText().toString().isEmpty()) {
                            otpBox1.requestFocus();
                        } else {
                            return false;
                        }
                    } else {
                        // Any other key in a box that already holds a digit moves focus forward to
                        // the next box.
                        if (!otpBox2.getText().toString().isEmpty()) {
                            otpBox3.requestFocus();
                        } else {
                            return false;
                        }
                    }
                    break;

                case R.id.et_otp_3:
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpBox3.getText().toString().isEmpty()) {
                            otpBox2.requestFocus();
                        } else {
                            return false;
                        }
                    } else {
                        if (!otpBox3.getText().toString().isEmpty()) {
                            otpBox4.requestFocus();
                        } else {
                            return false;
                        }
                    }
                    break;

                case R.id.et_otp_4:
                    // In the last box only delete is handled; other keys do nothing here.
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpBox4.getText().toString().isEmpty()) {
                            otpBox3.requestFocus();
                        } else {
                            return false;
                        }
                    }
                    break;

                default:
                    return false;
            }
        }
        return false;
    }

}
