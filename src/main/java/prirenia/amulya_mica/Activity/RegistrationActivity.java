/*
 * Runs a registration form that collects name, mobile, address, city, pin code and sales person
 * name plus up to five photos, validates them and posts everything as one multipart request.
 * Tapping an image slot calls select_image, which stores that view's tag in imageTag and opens
 * ImagePickerActivity in camera or gallery mode with request code 1010. onActivityResult then uses
 * the stored tag to show the returned URI in the matching ImageView and to point the matching File
 * field at it. remove_image resets a slot and deletes its file. registration checks the fields in
 * a fixed order and calls uploadRegistration only when every check passes; a "YES" reply deletes
 * the picked files and closes the screen.
 */
package prirenia.amulya_mica.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import prirenia.amulya_mica.R;

import java.io.File;
import java.util.regex.Pattern;

import my_crop.vola.ImagePickerActivity;

import org.json.JSONObject;

import app.gallery.CameraPermission;
import app.gallery.LocalizedActivity;
import app.gallery.NetworkUtils;

public class RegistrationActivity extends LocalizedActivity
{
    /**
     * Set to this in onCreate and used as the Context by the dialog, toast and HTTP callbacks; it
     * is null if any of them runs before onCreate.
     */
    public Activity activity;

    public EditText nameInput, mobileInput, addressInput, pinCodeInput, cityInput, spNameInput;

    public ImageView photoImage, photoIdImage, photoIdBackImage, aadharImage, aadharBackImage;

    /**
     * imageTag keeps the tag of the slot tapped in select_image until the picker returns, because
     * onActivityResult routes the image by it; the tags matched are photograph, photoID,
     * photoID_back, aadharID and aadharID_back. removeTag is read only inside remove_image.
     */
    public String imageTag = "", removeTag = "";
    public CameraPermission permissionHelper;
    public ProgressDialog progressDialog;

    /**
     * Each slot starts as a File with an empty path, which does not exist, so the exists() checks
     * in validation, upload and deletion treat an unpicked slot as absent; onActivityResult
     * replaces a slot with the picked file's path.
     */
    public File selfImageFile = new File(""),
            voterFrontFile = new File(""),
            voterBackFile = new File(""),
            aadharFrontFile = new File(""),
            aadharBackFile = new File("");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        try
        {
            activity = this;
            permissionHelper = new CameraPermission(this);
            TextView tvCaption = findViewById(R.id.tvCaption);
            ImageView ivBack = findViewById(R.id.ivBack);
            // The back icon is hidden, so the screen is left with the system back button,
            // goto_login or a successful upload.
            ivBack.setVisibility(View.INVISIBLE);

            nameInput = findViewById(R.id.et_L_name);
            mobileInput = findViewById(R.id.et_L_mobile);
            addressInput = findViewById(R.id.et_L_address);
            pinCodeInput = findViewById(R.id.et_L_pin_code);
            cityInput = findViewById(R.id.et_L_city);
            spNameInput = findViewById(R.id.et_L_sp_name);

            photoImage = findViewById(R.id.iv_L_photograph);
            photoIdImage = findViewById(R.id.iv_L_photoID);
            photoIdBackImage = findViewById(R.id.iv_L_photoID_back);
            aadharImage = findViewById(R.id.iv_L_aadharID);
            aadharBackImage = findViewById(R.id.iv_L_aadharID_back);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    public void goto_login(View view)
    {
        onBackPressed();
    }

    /**
     * Opens the picker in camera mode (option 0; the gallery branch uses 1) with a locked 1:1 crop
     * and output capped at 1000 by 1000; the result returns to onActivityResult under request code
     * 1010.
     */
    public void launchCamera()
    {
        try
        {
            Intent intent = new Intent(this, ImagePickerActivity.class);
            intent.putExtra("image_picker_option", 0);
            intent.putExtra("lock_aspect_ratio", true);
            intent.putExtra("aspect_ratio_x", 1);
            intent.putExtra("aspect_ratio_Y", 1);
            intent.putExtra("set_bitmap_max_width_height", true);
            intent.putExtra("max_width", 1000);
            intent.putExtra("max_height", 1000);
            activity.startActivityForResult(intent, 1010);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void select_image(View view)
    {
        try
        {
            // Reads the tag before the dialog opens so the slot is known when the result returns;
            // a view without a tag throws a NullPointerException here, which the outer catch
            // swallows, and no dialog is shown.
            imageTag = view.getTag().toString();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyDialog);
            TextView title = new TextView(activity);
            title.setText(getResources().getString(R.string.set_img_from));
            title.setBackgroundColor(Color.parseColor("#f3f3f3"));
            title.setPadding(0,15,0,15);
            title.setGravity(Gravity.CENTER);
            title.setTextColor(Color.BLACK);
            title.setTextSize(14f);

            // Setting Dialog Title
            builder.setCustomTitle(title);
            final CharSequence[] options = {"Camera", "Gallery"};
            builder.setItems(options, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    boolean result;
                    // Chooses the branch by comparing the label text of the tapped item, ignoring
                    // case.
                    if(options[which].toString().equalsIgnoreCase("Camera"))
                    {
                        dialog.dismiss();

                        try
                        {
                            // From API 23 the camera permission is checked at run time; if it is
                            // missing, the code requests it with code 200 and returns, and
                            // onRequestPermissionsResult launches the camera once it is granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                // Marshmallow+
                                if (!permissionHelper.hasCameraPermission())
                                {
                                    ActivityCompat.requestPermissions(RegistrationActivity.this, new String[]{Manifest.permission.CAMERA}, 200);
                                    return;
                                }
                            }
                            launchCamera();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // The gallery picker uses option 1 with the same 1:1 lock but no size cap,
                        // and reports to onActivityResult under the same code 1010.
                        result = options[which].toString().equalsIgnoreCase("Gallery");
                        dialog.dismiss();
                        if (result)
                        {
                            try
                            {
                                Intent intent = new Intent(getApplicationContext(), ImagePickerActivity.class);
                                intent.putExtra("image_picker_option", 1);
                                intent.putExtra("lock_aspect_ratio", true);
                                intent.putExtra("aspect_ratio_x", 1);
                                intent.putExtra("aspect_ratio_Y", 1);
                                activity.startActivityForResult(intent, 1010);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                   dialog.dismiss();
                }
            });
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (Exception e)
        {
         e.printStackTrace();
        }
    }

    /**
     * Without a connection only a toast is shown. Otherwise any earlier progress dialog is
     * dismissed before a new non-cancelable one replaces it, so a repeated call does not leave an
     * older dialog on screen; the HTTP callbacks close the new one.
     */
    public void uploadRegistration()
    {
        if (NetworkUtils.isConnected(activity))
        {
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.Please_Wait));
            progressDialog.show();

            RequestParams requestParams = new RequestParams();
            // Text values are sent untrimmed, although registration checked their trimmed forms.
            requestParams.put("name",nameInput.getText().toString());
            requestParams.put("mobile",mobileInput.getText().toString());
            requestParams.put("address",addressInput.getText().toString());
            requestParams.put("city",cityInput.getText().toString());
            requestParams.put("pincode",pinCodeInput.getText().toString());
            requestParams.put("sales_person_name",spNameInput.getText().toString());

            try
            {
                // Only slots whose file exists are attached, each as image/jpeg under its own file
                // name, so a missing slot simply leaves its field out. If one put throws, the
                // catch below skips the remaining files but the request is still sent.
                if(selfImageFile.exists())
                    requestParams.put("self_image_file", selfImageFile, "image/jpeg", selfImageFile.getName());

                if(voterFrontFile.exists())
                    requestParams.put("voter_card_front_side", voterFrontFile, "image/jpeg", voterFrontFile.getName());

                if(voterBackFile.exists())
                    requestParams.put("voter_card_back_side", voterBackFile, "image/jpeg", voterBackFile.getName());

                if(aadharFrontFile.exists())
                    requestParams.put("aadhar_card_front_side", aadharFrontFile, "image/jpeg", aadharFrontFile.getName());

                if(aadharBackFile.exists())
                    requestParams.put("aadhar_card_back_side", aadharBackFile, "image/jpeg", aadharBackFile.getName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            requestParams.toString();
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

            asyncHttpClient.post("https://api.example/ws/ws_carpenter_reg_v3.php", requestParams, new AsyncHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                {
                    // The reply body is decoded with the platform's default charset and parsed as
                    // a JSON object.
                    String strResponse = new String(responseBody);
                    try
                    {
                        JSONObject jObject = new JSONObject(strResponse);

                        // process_message is shown whatever the status; optString yields an empty
                        // string when the key is absent.
                        Toast.makeText(activity, jObject.optString("process_message"), Toast.LENGTH_SHORT).show();
                        // Success means process_status equals YES, ignoring case; any other value
                        // leaves the screen and the picked files as they are so the user can
                        // retry.
                        if(jObject.optString("process_status").equalsIgnoreCase("YES"))
                        {
                            try
                            {
                                // The uploaded files are deleted, and the finally block closes the
                                // screen even if a deletion throws.
                                if (selfImageFile.exists())
                                    selfImageFile.delete();

                                if (voterFrontFile.exists())
                                    voterFrontFile.delete();

                                if (voterBackFile.exists())
                                    voterBackFile.delete();

                                if (aadharFrontFile.exists())
                                    aadharFrontFile.delete();

                                if (aadharBackFile.exists())
                                    aadharBackFile.delete();

                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                finish();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Dismisses the dialog even when the reply is not valid JSON, so the
                        // screen never stays blocked after a reply.
                        dismissProgress();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                {
                    // Every failure reported by the client gets the same connection message,
                    // whatever its status code or error.
                    dismissProgress();
                    Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
                }
            });
        }
        else
        {
            Toast.makeText(activity, getResources().getString(R.string.checkInternetConnection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The checks run in order and the first failure picks the toast: name, mobile, address, city,
     * pin code, sales person name, then the ID photos; only when all pass does uploadRegistration
     * run. All text checks use trimmed input.
     */
    public void registration(View view)
    {
        try
        {
            Toast toast;
            if(nameInput.getText().toString().trim().matches(""))
            {
                toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_) + " " + getResources().getString(R.string.Name), Toast.LENGTH_SHORT);
            }
            else
            {
                String mobileNo = mobileInput.getText().toString().trim();

                // The mobile number must be exactly ten digits beginning with 6 to 9: "9876543210"
                // passes, while "5876543210" and "98765" fail.
                if((Pattern.matches("[a-zA-Z]+", mobileNo) || !mobileNo.matches("[6-9][0-9]{9}")))
                    toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_10_digit_mobile_no), Toast.LENGTH_SHORT);
                else if(addressInput.getText().toString().trim().matches(""))
                    toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_) + " " + getResources().getString(R.string.Address), Toast.LENGTH_SHORT);
                else if(cityInput.getText().toString().trim().matches(""))
                    toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_) + " " + getResources().getString(R.string.City), Toast.LENGTH_SHORT);
                else
                {
                    String pinCode = pinCodeInput.getText().toString().trim();

                    // The pin code must be six digits with a non-zero first digit: "560001"
                    // passes, "060001" and "56001" fail.
                    if ((Pattern.matches("[a-zA-Z]+", pinCode) || !pinCode.matches("[1-9][0-9]{5}")))
                        toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_6_digit_pin_code), Toast.LENGTH_SHORT);
                    else if(spNameInput.getText().toString().trim().matches(""))
                        toast = Toast.makeText(activity, getResources().getString(R.string.Please_enter_) + " " + getResources().getString(R.string.Sp_Name), Toast.LENGTH_SHORT);
                    else if (!(voterFrontFile.exists() && voterBackFile.exists()) && !(aadharFrontFile.exists() && aadharBackFile.exists()))
                        toast = Toast.makeText(activity, getResources().getString(R.string.upload_aadhar_or_voter), Toast.LENGTH_LONG);
                    else
                    {
                        // Returns here because no toast was created on this path, so the show call
                        // below must not run.
                        uploadRegistration();
                        return;
                    }
                }
            }
            toast.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog exists or when it is already closed.
     */
    public void dismissProgress()
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 200 is the request made in select_image. If the permission is now held, the camera
        // opens. Otherwise the app's system settings page opens so the permission can be granted
        // there, and nothing relaunches the camera when the user returns.
        if(requestCode == 200)
        {
            if (permissionHelper.hasCameraPermission())
            {
                launchCamera();
            }
            else
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                activity.startActivityForResult(intent, 333);
            }
        }
    }

    /**
     * Maps the tapped view's tag to a slot, restores the default picture and deletes the slot's
     * file. The field keeps the deleted path, so exists() turns false and validation and upload
     * treat the slot as empty.
     */
    public void remove_image(View view)
    {
        try
        {
            removeTag = view.getTag().toString();
            if (removeTag.equalsIgnoreCase("photograph"))
            {
                photoImage.setImageResource(R.drawable.default_);
                if (selfImageFile.exists())
                    selfImageFile.delete();
            }
            else if (removeTag.equalsIgnoreCase("photoID"))
            {
                photoIdImage.setImageResource(R.drawable.default_);
                if (voterFrontFile.exists())
                    voterFrontFile.delete();
            }
            else if (removeTag.equalsIgnoreCase("photoID_back"))
            {
                photoIdBackImage.setImageResource(R.drawable.default_);
                if (voterBackFile.exists())
                    voterBackFile.delete();
            }
            else if (removeTag.equalsIgnoreCase("aadharID"))
            {
                aadharImage.setImageResource(R.drawable.default_);
                if (aadharFrontFile.exists())
                    aadharFrontFile.delete();
            }
            else if (removeTag.equalsIgnoreCase("aadharID_back"))
            {
               aadharBackImage.setImageResource(R.drawable.default_);
                if (aadharBackFile.exists())
                    aadharBackFile.delete();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results with RESULT_OK are used; a cancelled pick leaves the slot unchanged.
        if(requestCode == 1010 && resultCode == RESULT_OK)
        {
            try
            {
                // The picker returns the image as the Uri extra "path", and its path is wrapped as
                // a File. A missing extra makes uri.getPath() throw, which the catch swallows.
                Uri uri = data.getParcelableExtra("path");
                // The image goes to the slot stored in imageTag by the last select_image; a tag
                // that matches none of the five values discards the image.
                if(imageTag.equalsIgnoreCase("photograph"))
                {
                    photoImage.setImageURI(uri);
                    selfImageFile = new File(uri.getPath());
                }
                else if(imageTag.equalsIgnoreCase("photoID"))
                {
                    photoIdImage.setImageURI(uri);
                    voterFrontFile = new File(uri.getPath());
                }
                else if(imageTag.equalsIgnoreCase("photoID_back"))
                {
                    photoIdBackImage.setImageURI(uri);
                    voterBackFile = new File(uri.getPath());
                }
                else if(imageTag.equalsIgnoreCase("aadharID"))
                {
                    aadharImage.setImageURI(uri);
                    aadharFrontFile = new File(uri.getPath());
                }
                else if(imageTag.equalsIgnoreCase("aadharID_back"))
                {
                    aadharBackImage.setImageURI(uri);
                    aadharBackFile = new File(uri.getPath());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
