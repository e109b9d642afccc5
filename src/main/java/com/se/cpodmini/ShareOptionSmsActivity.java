/*
 * Lets the user choose an SMS recipient for a shared tracker, either by picking a phone contact or
 * by typing one in. The tracker details from the launching intent are forwarded, with the chosen
 * contact, to AddSmsRecieverActivity. onCreate copies the extras into fields first, so both paths
 * forward the same data. The phone-book path returns through onActivityResult, and the manual path
 * opens the form with blank contact values. The activity is registered on EventBus from onStart to
 * onStop, and a REDIRECT_SHARE event closes it.
 */
package com.se.cpodmini;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.se.cpodmini.eventbus.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareOptionSmsActivity extends AppCompatActivity {

    private ImageButton ibBack;


    private Button btnPhoneBook, btnManual;
    /**
     * onActivityResult checks for this request code so it only handles its own contact pick.
     */
    private final int SELECT_PHONE_NUMBER = 101;

    /**
     * These fields hold the launching intent's extras so that openSmsDialog can pass them on.
     */
    private boolean location;
    private boolean move;
    private String address;
    private String coloocName;
    private String coloocId;
    private String seen;
    private String retrivedId;
    private String userType;
    private String severity;
    private String coloocColor;
    private String trackerStatus;
    private String coloocCategory;
    private double latitude;
    private double longitude;
    private String contactName;
    private String contactNumber;
    private boolean insideGeofence;
    private boolean isRecoveryMode;
    private int trackerStatusId;
    private boolean isLowBattery;
    private String permission;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_option_sms);

        getDatafromIntent();

        btnPhoneBook = findViewById(R.id.btnPhoneBook);
        btnManual = findViewById(R.id.btnManual);


        ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareOptionSmsActivity.this.finish();

            }
        });

        btnManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Empty strings make the receiver form start with a blank name and number.
                openSmsDialog("", "");

            }
        });

        btnPhoneBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking by the phone content type lists phone numbers, and the returned URI
                // points at a phone data row, so the NUMBER column can be queried from it.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(intent, SELECT_PHONE_NUMBER);
            }
        });

    }

    /**
     * Missing extras default to null for strings, false for booleans, 0.0 for coordinates and 1
     * for trackerStatusId.
     */
    private void getDatafromIntent() {
        coloocName = getIntent().getStringExtra("name");
        address = getIntent().getStringExtra("address");
        seen = getIntent().getStringExtra("seen");
        location = getIntent().getBooleanExtra("location", false);
        move = getIntent().getBooleanExtra("move", false);
        coloocId = getIntent().getStringExtra("coloocId");
        retrivedId = getIntent().getStringExtra("userID");
        userType = getIntent().getStringExtra("userType");
        severity = getIntent().getStringExtra("severity");
        coloocColor = getIntent().getStringExtra("coloocColor");
        trackerStatus = getIntent().getStringExtra("trackerStatus");
        coloocCategory = getIntent().getStringExtra("coloocCategory");
        latitude = getIntent().getDoubleExtra("latitude", 0.0);
        longitude = getIntent().getDoubleExtra("longitude", 0.0);
        insideGeofence = getIntent().getBooleanExtra("insideGeofence", false);
        isRecoveryMode = getIntent().getBooleanExtra("isRecoveryMode", false);
        permission = getIntent().getStringExtra("permission");
        trackerStatusId  = getIntent().getIntExtra("trackerStatusId",1);
        isLowBattery = getIntent().getBooleanExtra("isLowBattery",false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHONE_NUMBER) {
            // A cancelled pick returns a result other than RESULT_OK, and then nothing opens.
            if (resultCode == RESULT_OK) {
                // Get the URI that points to the selected contact
                Uri contactUri = data.getData();
                // Only the number and display name columns are needed
                String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME};

                // No selection or sort order is needed for a single picked contact
                Cursor cursor = getContentResolver()
                        .query(contactUri, projection, null, null, null);

                // moveToFirst is false on an empty result, so no form opens. The cursor is still
                // closed below either way.
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int columnName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                    contactNumber = cursor.getString(column);
                    contactName = cursor.getString(columnName);

                    openSmsDialog(contactName, contactNumber);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Concatenating with "" turns the id, type, severity and contact extras into strings, so a
     * missing value arrives as the text "null". The receiving activity must read the number under
     * the key "contactNUmber", spelled as it is written here.
     */
    private void openSmsDialog(String contactName, String contactNUmber) {
        Intent addReciver = new Intent(this, AddSmsRecieverActivity.class);
        addReciver.putExtra("name", coloocName);
        addReciver.putExtra("seen", seen);
        addReciver.putExtra("address", address);
        addReciver.putExtra("location", location);
        addReciver.putExtra("move", move);
        addReciver.putExtra("coloocId", coloocId + "");
        addReciver.putExtra("userID", retrivedId + "");
        addReciver.putExtra("userType", userType + "");
        addReciver.putExtra("coloocColor", coloocColor);
        addReciver.putExtra("trackerStatus", trackerStatus);
        addReciver.putExtra("coloocCategory", coloocCategory);
        addReciver.putExtra("latitude", latitude);
        addReciver.putExtra("longitude", longitude);
        addReciver.putExtra("severity", severity + "");
        addReciver.putExtra("contactName", contactName + "");
        addReciver.putExtra("contactNUmber", contactNUmber + "");
        addReciver.putExtra("insideGeofence", insideGeofence);
        addReciver.putExtra("isRecoveryMode", isRecoveryMode);
        startActivity(addReciver);
    }


    /**
     * As a sticky subscriber, it also receives a REDIRECT_SHARE event that was posted before
     * registration, as soon as it registers. MAIN mode runs finish on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int requestCode = event.getRequestCode();
        if (requestCode == MessageEvent.REDIRECT_SHARE) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with unregister in onStop, so events are delivered only while the
        // screen is started, apart from sticky ones replayed on the next registration.
        EventBus.getDefault().register(ShareOptionSmsActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(ShareOptionSmsActivity.this);
    }
}
