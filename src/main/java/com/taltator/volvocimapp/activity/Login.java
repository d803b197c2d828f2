/*
 * Shows the sign-in form and sends the entered username, password and Firebase token as a JSON
 * request through CallWebService. Picking a suggested username fills in the password that
 * RememberPassword has stored for it. On Android M and later, tapping Login first checks storage
 * permission. doLogin runs at once when that permission is granted, or from
 * onRequestPermissionsResult after the user grants it. parseJsonResult handles the reply for the
 * login endpoint. On success it may save the credentials, stores the user's role and data in
 * SharedPref and opens Home; otherwise it shows the server's error in a toast.
 */
package com.taltator.volvocimapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.interfaces.IJsonParserInterface;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.Font;
import com.taltator.volvocimapp.utils.RememberPassword;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements IJsonParserInterface {

    AutoCompleteTextView user_name;
    Button login,forgot;
    CallWebService service;
    EditText password;
    Font tnc,version;
    SharedPref sp;
    InputMethodManager imm;
    /**
     * If this is checked when a successful reply arrives, the username and password are saved for
     * later autocomplete.
     */
    AppCompatCheckBox rememberpw;
    /**
     * Supplies the stored usernames for the autocomplete list and the saved password for each one;
     * it also saves new pairs.
     */
    RememberPassword rememberPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        service = new CallWebService(this);
        sp=new SharedPref(this);
        rememberPassword=new RememberPassword();

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        user_name = findViewById(R.id.email);
        user_name.setTypeface(Home.volvo_sans);
        imm.hideSoftInputFromWindow(user_name.getWindowToken(), 0);


        password = findViewById(R.id.password);
        password.setTypeface(Home.volvo_sans);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        login = findViewById(R.id.btn_login);
        login.setTypeface(Home.volvo_sans);

        System.out.println("FCMID"+sp.readString("FCMID"));
        rememberpw=findViewById(R.id.rememberpw);
        // A threshold of 1 shows suggestions as soon as one character is typed.
        user_name.setThreshold(1);
        user_name.setAdapter(new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, rememberPassword.availableUsers(getApplicationContext())));
        user_name.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(final AdapterView<?> parent, View arg1, int pos,long id)
            {
                // The selected item is a stored username, and its saved password goes straight
                // into the password field.
                String selection=(String)parent.getItemAtPosition(pos);
                password.setText(rememberPassword.getCredentials(getApplicationContext(),selection));
                }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only WRITE_EXTERNAL_STORAGE decides whether to ask. The request uses code 2,
                // which onRequestPermissionsResult matches before calling doLogin.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    int permissionCheck = ActivityCompat.checkSelfPermission(Login.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if(permissionCheck!=PackageManager.PERMISSION_GRANTED)
                        ActivityCompat.requestPermissions(Login.this, new String[]{Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                                2);
                    else if(permissionCheck==PackageManager.PERMISSION_GRANTED)
                        doLogin();

                } else {
                    doLogin();
                }
            }
        });

        version=findViewById(R.id.version);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText("v"+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is cancelled, leaves the user on the
                // form without logging in.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doLogin();
                }
                break;
            }
        }
    }

    /**
     * Checks the fields in order and stops at the first problem, showing an error on that field
     * and focusing it. The username is checked after trimming but sent as typed, so " bob " passes
     * and goes out with its spaces. The password is not trimmed, so a single space counts as
     * entered.
     */
    public void doLogin()
    {
        if(DataValidation.isNullString(user_name.getText().toString().trim()))
        {
            user_name.setError("Enter valid username");
            user_name.requestFocus();
        }
        else if (password.getText().length()<=0)
        {
            password.setError("password");
            password.requestFocus();

        }
        else
        {
            // create parameter
            try {
                JSONObject parameter =new JSONObject();
                parameter.put("username", user_name.getText().toString());
                parameter.put("accesskey", password.getText().toString());
                // If no Firebase token is available yet, getToken() returns null and
                // JSONObject.put drops the key, so the request carries no fcmkey.
                parameter.put("fcmkey", FirebaseInstanceId.getInstance().getToken());

                String methodName="http://203.0.113.24:8084/webservices3/login.php";
                service.makeJsonObjectRequest(methodName, parameter,true);

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void parseJsonResult(JSONObject json, String webserviceName) {
        if(webserviceName.contains("http://203.0.113.24:8084/webservices3/login.php"))
        {

            // optString yields an empty string when Status is missing, so such a reply takes the
            // error branch; the comparison ignores case.
            if (json.optString("Status").equalsIgnoreCase("Success"))
            {
                try
                {
                    // A JSONException while saving is printed, and the login still continues to
                    // Home.
                    if(rememberpw.isChecked()) {
                        rememberPassword.savePassword(getApplicationContext(), new JSONObject().put("username",user_name.getText().toString()).put("password",password.getText().toString()));
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // USER gets the role name. USERDATA gets the whole Data object as JSON text, which
                // SplashActivity checks to skip the login screen and ShowWebViewActivity reads for
                // session_key and user_id.
                sp.writeString("USER",json.optJSONObject("Data").optString("roleName"));
                sp.removeData("USERDATA");
                sp.writeString("USERDATA",json.optJSONObject("Data").toString());
                startActivity(new Intent(Login.this,Home.class));
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // Finishing removes the login screen from the back stack, so Back from Home does
                // not return here.
                finish();
            }
            else
            {
                // The toast text is the Error field inside the reply's Data object.
                Toast.makeText(getApplicationContext(),json.optJSONObject("Data").optString("Error"),Toast.LENGTH_SHORT).show();
            }
        }
    }


}
