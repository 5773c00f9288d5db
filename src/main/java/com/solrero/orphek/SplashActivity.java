/*
 * A launch screen that, on each resume, checks six permissions on API 23 and later and requests
 * them at most once while the screen stays visible. Once all are granted, or on older versions, it
 * creates the LongtoothManager singleton with the application context and starts MainActivity. It
 * then finishes itself with the transition animation turned off, so the splash screen leaves the
 * back stack.
 */
package com.solrero.orphek;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.meldetec.lt_adapter.core.LongtoothManager;

public class SplashActivity extends FragmentActivity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    // Set once the permissions are asked for, and cleared when the screen stops, so that a later
    // visit asks again.
    private boolean mPermissionsRequested = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasPermissions = true;

        // Below API 23, permissions are granted at install, so the check is skipped and
        // hasPermissions stays true.
        if (Build.VERSION.SDK_INT>=23)
        {
            if(checkSelfPermission(Manifest.permission.INTERNET)!= PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE)!= PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)!= PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED)!= PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)!= PackageManager.PERMISSION_GRANTED)
            {
                hasPermissions = false;
                // When the system permission dialog closes, the activity resumes and this method
                // checks again, without asking a second time.
                if (!mPermissionsRequested) {
                    mPermissionsRequested = true;
                    // No onRequestPermissionsResult is overridden, so request code 11 is never
                    // read; the outcome is picked up by the check in the next onResume.
                    requestPermissions(new String[]{
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED,
                            Manifest.permission.ACCESS_WIFI_STATE
                    }, 11);
                }
            }
        }

        if (hasPermissions)
        {
            // The singleton is initialised with the application context before MainActivity
            // starts, so the instance does not depend on this activity's lifetime.
            LongtoothManager.sharedInstance(MyApplication.getAppContext());


            Intent newIntent = new Intent(this, MainActivity.class);
            startActivity(newIntent);
            finish();
            // Called right after startActivity and finish, this passes 0 for both animations, so
            // the switch shows no transition.
            overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPermissionsRequested = false;
    }
}
