/*
 * Shows an about screen that locks its orientation, fills two text views with the Android release
 * and the device's first listed ABI, and opens a releases web page in the browser when the link
 * text is tapped.
 */
package com.dorderix.wormwars;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        TextView linkButton = findViewById(R.id.link_button);
        TextView runningOn = findViewById(R.id.about_runningon);
        TextView cpuarch = findViewById(R.id.about_cpu);

        runningOn.setText("Running on: Android " + Build.VERSION.RELEASE);
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the ABI the device favours most.
        cpuarch.setText("CPU architecture: " + Build.SUPPORTED_ABIS[0]);

        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/releases/"));
                startActivity(browserIntent);

            }
        });
    }
}
