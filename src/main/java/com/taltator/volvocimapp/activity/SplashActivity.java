/*
 * Shows the splash screen and asks for runtime permissions on Android M and later. After a
 * 2-second delay it opens Home when stored USERDATA is present, and Login otherwise. next() does
 * the delayed routing. It runs at once when storage permission is already granted or not needed,
 * or from onRequestPermissionsResult after a grant. A push payload passed in the "response" extra
 * is forwarded to Home.
 */
package com.taltator.volvocimapp.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.taltator.volvocimapp.R;
import com.taltator.volvocimapp.interfaces.IJsonParserInterface;
import com.taltator.volvocimapp.utils.CallWebService;
import com.taltator.volvocimapp.utils.DataValidation;
import com.taltator.volvocimapp.utils.SharedPref;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity implements IJsonParserInterface{


    CallWebService service;
    SharedPref sp;

    /**
     * Delay in milliseconds before routing; 2000 is two seconds.
     */
    private static int SPLASH_TIME_OUT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service=new CallWebService(SplashActivity.this);
        setContentView(R.layout.splashscreen);
        sp=new SharedPref(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            int permissionCheck = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The grant result then decides routing in onRequestPermissionsResult under code 2.
            if(permissionCheck!=PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CALL_PHONE,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
            else if(permissionCheck==PackageManager.PERMISSION_GRANTED)
                next();

        } else {
            next();
        }

    }

    private void next(){
        // Posts the routing step to run once on this thread after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips routing if the activity was closed during the delay.
                if (isFinishing()) return;
                try {
                    // A non-empty USERDATA, written by Login after a successful sign-in, means the
                    // user is treated as logged in.
                    if(!DataValidation.isNullString(sp.readString("USERDATA"))) {
                        // This method will be executed once the timer is over
                        Intent i = null;
                        try {
                            i = new Intent(SplashActivity.this, Home.class);
                            try {
                                // The response extra must be JSON array text. Its first object
                                // goes to Home as data with IS_PUSH set to Y, so [{"id":5}] yields
                                // {"id":5}. A parse failure is printed and Home opens without push
                                // data.
                                if (getIntent().getExtras() != null && !DataValidation.isNullString(getIntent().getExtras().getString("response"))) {
                                    System.out.println(" EXTRAS :");
                                    i.putExtra("IS_PUSH", "Y").putExtra("data", new JSONArray(getIntent().getExtras().getString("response")).optJSONObject(0).toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startActivity(i);
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        startActivity(new Intent(SplashActivity.this, Login.class));
                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    startActivity(new Intent(SplashActivity.this, Home.class));
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }
                // Finishing in every branch keeps the splash screen off the back stack.
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 2 matches the request made in onCreate; routing starts only when the first
            // result is granted.
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    next();
                }
                break;
            }
        }
    }
    /**
     * No web service reply is handled here.
     */
    @Override
    public void parseJsonResult(JSONObject json, String webserviceName) {



    }


}
