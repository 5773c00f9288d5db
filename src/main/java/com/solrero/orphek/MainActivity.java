/*
 * Home screen that binds each of its three menu texts so a click opens the matching activity
 * through Util.moveToActivity.
 */
package com.solrero.orphek;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Home screen with the three entries: Quick Set, Program and Setting.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        open(R.id.txt_main_quick_set, QuickSetActivity.class);
        open(R.id.txt_main_program, ProgramActivity.class);
        open(R.id.txt_main_setting, SettingActivity.class);
    }

    /**
     * Wires one view so a click starts target; target is final so the anonymous listener can
     * capture it.
     */
    private void open(int viewId, final Class<?> target) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.moveToActivity(MainActivity.this, new Intent(MainActivity.this, target));
            }
        });
    }
}
