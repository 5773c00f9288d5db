/*
 * Activity base class whose back press runs the default handling, then calls Util.backToActivity
 * with itself.
 */
package com.solrero.orphek;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity
{
    private static final String TAG = "BaseFragmentActivity";

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Util.backToActivity(this);
    }
}
