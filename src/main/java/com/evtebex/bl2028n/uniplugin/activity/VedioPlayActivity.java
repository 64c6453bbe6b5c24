/*
 * Shows a screen built from the activity_vedio_play layout; onCreate only inflates it.
 */
package com.evtebex.bl2028n.uniplugin.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evtebex.bl2028n.uniplugin.R;

public class VedioPlayActivity extends Activity {
    String vedioPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws at runtime if an Activity skips super.onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_play);
    }
}
