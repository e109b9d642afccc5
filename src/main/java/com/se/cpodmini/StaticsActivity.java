/*
 * Shows a header card for one tracker, built from the extras the screen was launched with, plus a
 * back button. onCreate reads the extras into fields and derives a header color from the geofence,
 * recovery-mode, has-geofence and tracker-type values. bindValues then inflates the header with
 * that color and places it in the layout.
 */
package com.se.cpodmini;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.se.cpodmini.utils.ColorProvider;
import com.se.cpodmini.view.HeaderViewProvider;

public class StaticsActivity extends AppCompatActivity {

    private RelativeLayout rlHeader;
    private ImageButton ibBack;
    private boolean insideGeofence,isRecoveryMode,isLowBattery;
    private int guardModeColor,trackerStatusId;


    private String userType,permission,coloocName,address,coloocId,coloocCategory, trackerType;
    private boolean hasGeofences;

    private TextView tvTemperature, tvTemp;

    
    private String temperature, altitude, lastUpdatedAt;

    private int batteryStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statics);
        // Must come before the color lookup on the next line, which reads insideGeofence,
        // isRecoveryMode, hasGeofences and trackerType from these fields.
        getDatafromIntent();
        guardModeColor = ColorProvider.get(this).getColorByModeAndGeofence(insideGeofence,isRecoveryMode,hasGeofences, trackerType);
        rlHeader =findViewById(R.id.rlHeader);
        ibBack =findViewById(R.id.ibBack);
        // Runs after both views are looked up, since it adds to rlHeader and sets the listener on
        // ibBack.
        bindValues();

    }

    private void getDatafromIntent() {
        coloocName = getIntent().getStringExtra("name");
        userType = getIntent().getStringExtra("userType");
        permission = getIntent().getStringExtra("permission");
        trackerStatusId = getIntent().getIntExtra("trackerStatusId",1);
        address = getIntent().getStringExtra("address");
        coloocId = getIntent().getStringExtra("coloocId");
        coloocCategory = getIntent().getStringExtra("coloocCategory");
        insideGeofence = getIntent().getBooleanExtra("insideGeofence", false);
        isRecoveryMode = getIntent().getBooleanExtra("isRecoveryMode", false);
        isLowBattery = getIntent().getBooleanExtra("isLowBattery",false);
        // Read under the singular key "hasGeofence", so a caller must use that exact key;
        // otherwise the value is false.
        hasGeofences = getIntent().getBooleanExtra("hasGeofence", false);

        temperature = getIntent().getStringExtra("temperature");
        trackerType = getIntent().getStringExtra("trackerType");
        altitude = getIntent().getStringExtra("altitude");
        // When these extras are absent, batteryStatus becomes 2 and trackerStatusId becomes 1, and
        // the header receives these defaults as given.
        batteryStatus = getIntent().getIntExtra("batteryStatus", 2);
        lastUpdatedAt = getIntent().getStringExtra("lastUpdatedAt");
    }

    private void bindValues() {
        View headerView = HeaderViewProvider.get(this).inflateHeaderView(guardModeColor,coloocName, address,
                coloocCategory, false, trackerStatusId, userType, permission, isLowBattery,
                temperature, altitude, batteryStatus, lastUpdatedAt);

        // Clearing first keeps exactly one header in the container if bindValues runs again.
        rlHeader.removeAllViews();
        rlHeader.addView(headerView);

        
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        
    }
}
