/*
 * Acts as a share menu for one tracked item: the launch extras are copied into fields once in
 * onCreate, and each of the two tiles starts a further sharing screen, passing some of those
 * fields on as extras. While the screen is started, it listens on the EventBus for a sticky
 * REDIRECT_SHARE event, which closes it. Registering in onStart and unregistering in onStop limits
 * delivery to the period between those two calls.
 */
package com.se.cpodmini;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.se.cpodmini.eventbus.MessageEvent;
import com.se.cpodmini.view.SquareRelativeLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareOptionsActivity extends AppCompatActivity {
    private SquareRelativeLayout sqrApp,sqrSms;
    private ImageButton ibBack;
    private String name,coloocId,retrivedId,userType,severity;
    private String coloocName,seen,address,coloocColor,trackerStatus,coloocCategory,permission;
    private boolean location,move;

    private double latitude,longitude;
    private boolean insideGeofence,isRecoveryMode;
    private int trackerStatusId;
    private boolean isLowBattery;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_options);
        // Copies the launch extras into fields once; both tile listeners read these fields when
        // tapped, not the intent itself.
        getDatafromIntent();
        sqrApp = findViewById(R.id.sqrApp);
        sqrSms = findViewById(R.id.sqrSms);
        ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        sqrApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareOptionsActivity.this,ShareViaDynamicLinkActivity.class);
                intent.putExtra("name",coloocName);
                // Concatenating with an empty string turns a missing id into the text "null"
                // rather than a null extra, so the receiving screen always finds a String under
                // this key.
                intent.putExtra("coloocId",""+coloocId);
                startActivity(intent);

            }
        });

        // The SMS tile forwards the last-seen text, address, coordinates, status, category and
        // geofence and recovery flags, so the next screen receives the same context this one was
        // given.
        sqrSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareOptionsActivity.this,ShareOptionSmsActivity.class);
                intent.putExtra("name",coloocName);
                intent.putExtra("seen",seen);
                intent.putExtra("address",address);
                intent.putExtra("location",location);
                intent.putExtra("move",move);
                intent.putExtra("coloocId",""+coloocId);
                // The same empty-string concatenation applies to userID, userType and severity: a
                // missing value arrives as the text "null".
                intent.putExtra("userID",""+retrivedId);
                intent.putExtra("userType",""+userType);
                intent.putExtra("coloocColor",coloocColor);
                intent.putExtra("trackerStatus",trackerStatus);
                intent.putExtra("coloocCategory",coloocCategory);
                // Coordinates default to 0.0 when absent from the launch intent, and that value is
                // forwarded unchanged.
                intent.putExtra("latitude",latitude);
                intent.putExtra("longitude",longitude);
                intent.putExtra("severity",""+severity);
                intent.putExtra("insideGeofence",insideGeofence);
                intent.putExtra("isRecoveryMode",isRecoveryMode);
                startActivity(intent);

            }
        });
    }

    /**
     * No read here fails when an extra is absent: a String field becomes null, a boolean false, a
     * double 0.0, and trackerStatusId becomes 1.
     */
    private void getDatafromIntent() {
        coloocName = getIntent().getStringExtra("name");
        address = getIntent().getStringExtra("address");
        seen = getIntent().getStringExtra("seen");
        location = getIntent().getBooleanExtra("location",false);
        move = getIntent().getBooleanExtra("move",false);
        coloocId = getIntent().getStringExtra("coloocId");
        retrivedId = getIntent().getStringExtra("userID");
        userType = getIntent().getStringExtra("userType");
        severity = getIntent().getStringExtra("severity");
        coloocColor = getIntent().getStringExtra("coloocColor");
        trackerStatus = getIntent().getStringExtra("trackerStatus");
        coloocCategory = getIntent().getStringExtra("coloocCategory");
        latitude = getIntent().getDoubleExtra("latitude",0.0);
        longitude = getIntent().getDoubleExtra("longitude",0.0);
        insideGeofence = getIntent().getBooleanExtra("insideGeofence",false);
        isRecoveryMode = getIntent().getBooleanExtra("isRecoveryMode",false);
        permission = getIntent().getStringExtra("permission");
        trackerStatusId = getIntent().getIntExtra("trackerStatusId",1);
        isLowBattery = getIntent().getBooleanExtra("isLowBattery",false);

    }
    /**
     * Because delivery is sticky, an event posted before this screen registered is still handed
     * over when onStart registers it, so a redirect sent while the screen was stopped closes it on
     * return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN,sticky = true)
    public void onEvent(MessageEvent event){
        if (event.getRequestCode() == MessageEvent.REDIRECT_SHARE) {
            finish();
            // Removing the sticky copy stops it from closing this or another subscriber again on a
            // later registration; events with other request codes are ignored and stay sticky.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the bus only holds this subscriber while the
        // screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
