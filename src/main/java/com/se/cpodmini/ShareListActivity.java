/*
 * Shows who a tracker is shared with, as two sections of one list: app users and SMS receivers.
 * Both sections read friendLists and smsLists directly, and those lists are refilled in place by
 * the shared-users request. That request runs on every onResume and again when a sticky
 * silent-push event arrives. Removing an entry opens a confirmation dialog, and the entry is
 * dropped from its list only after the server accepts. Two bottom sheets start the flows: the
 * share sheet builds a dynamic link, and the contact sheet sends a typed or picked number on to
 * AddSmsRecieverActivity. The connectivity receiver is registered between onResume and onPause,
 * and EventBus between onStart and onStop.
 */
package com.se.cpodmini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.se.cpodmini.adapter.FriendListAdapter;
import com.se.cpodmini.eventbus.SilentEvent;
import com.se.cpodmini.model.ColoocInfo;
import com.se.cpodmini.model.Friend;
import com.se.cpodmini.model.FriendList;
import com.se.cpodmini.model.ResultList;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.ColorProvider;
import com.se.cpodmini.utils.ConfigURL;
import com.se.cpodmini.utils.ConnectivityReceiver;
import com.se.cpodmini.utils.DateTimeFormattter;
import com.se.cpodmini.utils.DeeplinkGeneator;
import com.se.cpodmini.utils.SharedPrefernceManager;
import com.se.cpodmini.utils.SnackMessageCreator;
import com.se.cpodmini.view.SparaLoaderDialog;
import com.se.cpodmini.utils.StringHelper;
import com.se.cpodmini.view.HeaderViewProvider;
import com.se.cpodmini.view.ShareSection;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *This acticity helps the user to share the particular colooc to either cpodcom or non cpodcom users
 */
public class ShareListActivity extends AppCompatActivity implements ShareSection.OnShareListInteractionListener,
        ConnectivityReceiver.ConnectivityReceiverListener{

    /**
     * Holds the app-user section first and the SMS-receiver section second. Every change to the
     * backing lists is followed by notifyDataSetChanged on this adapter.
     */
    private SectionedRecyclerViewAdapter shareAdapter ;
    private Button btnDialogShare;
    /**
     * Filled from the launching intent extras. getTrackerSuccessListener overwrites most of them
     * after a silent-push refresh, and they are passed on as extras to the share and SMS screens.
     */
    private String coloocId, coloocName, coloocCategory, address, retrivedId = "", userType = "", seen, severity , permission;
    private double latitude, longitude;
    private CoordinatorLayout snackRoot;
    private boolean location, isSearch, move ,insideGeofence,isRecoveryMode , isLowBattery;
    private RecyclerView rvShare;
    private FriendListAdapter smsListAdapter, friendListAdapter;
    private Toolbar shareToolbar;
    private String coloocColor, trackerStatus;
    private ImageButton ibShare;
    private int trackerStatusId;
    private SharedPrefernceManager mPrefernceManager;
    private TextView  tvSms, tvPickContact, tvEnterNumber, tvShareTracker;
    /**
     * Shared by reference with both sections and both FriendListAdapters. They are only cleared,
     * filled or trimmed in place; assigning a new list to either field would leave the views
     * showing the old one.
     */
    private ArrayList<FriendList> smsLists, friendLists;
    private ImageButton ibBack;
    private ConnectivityReceiver mReceiver;
    /**
     * Set only by onNetworkConnectionChanged, so it stays false until the receiver first reports.
     * The error listeners show the unable-to-connect message only for a timeout while this is
     * true.
     */
    private boolean isConnected;
    InputMethodManager imm;
    private TypedArray categoryArray;
    /**
     * The first behaviour drives the share sheet; the second drives the contact sheet, which the
     * SMS row opens.
     */
    BottomSheetBehavior sheetBehavior,sheetBehaviorContact;
    private RelativeLayout bottomSheet, bottomSheetContact;
    private SparaLoaderDialog progress;
    /**
     * Delay in milliseconds between the delete-success snackbar and finish(), so the message is
     * visible before the screen closes.
     */
    private static int SPLASH_TIME_OUT = 2000;
    private String contactName , contactNumber;
    /**
     * Request code for the contact picker. onActivityResult acts only on a result that carries 101
     * together with RESULT_OK.
     */
    private final int SELECT_PHONE_NUMBER = 101;
    private RelativeLayout rlHeader;
    /**
     * Computed once in onCreate from the intent extras and passed to the header view. It is not
     * recomputed when a refresh updates the tracker fields.
     */
    private int guardModeColor ;
    private int connectionStatus;

    private ImageView  ibInfo;
    private boolean hasAddress ;
    private boolean hasGeofences;

    private String temperature,altitude;
    private String trackerType;
    private int batteryStatus;
    private String lastUpdatedAt;
    /**
     * {@inheritDoc}
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_list);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // The receiver is created and given its listener here, but it is registered only in
        // onResume and unregistered in onPause.
        mReceiver = new ConnectivityReceiver();
        mReceiver.setListener(this);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            window.setStatusBarColor(this.getResources().getColor(R.color.main_back_dark));
        }
        smsLists = new ArrayList<>();
        friendLists = new ArrayList<>();
        progress = new SparaLoaderDialog(this);
        coloocName = getIntent().getStringExtra("name");
        address = getIntent().getStringExtra("address");
        seen = getIntent().getStringExtra("seen");
        location = getIntent().getBooleanExtra("location", false);
        move  = getIntent().getBooleanExtra("move",false);
        coloocId = getIntent().getStringExtra("coloocId");
        retrivedId = getIntent().getStringExtra("userID");
        userType = getIntent().getStringExtra("userType");
        severity = getIntent().getStringExtra("severity");
        coloocColor = getIntent().getStringExtra("coloocColor");
        trackerStatus = getIntent().getStringExtra("trackerStatus");
        coloocCategory = getIntent().getStringExtra("coloocCategory");
        latitude = getIntent().getDoubleExtra("latitude", 0.0);
        longitude = getIntent().getDoubleExtra("longitude", 0.0);
        insideGeofence = getIntent().getBooleanExtra("insideGeofence",false);
        isRecoveryMode = getIntent().getBooleanExtra("isRecoveryMode",false);
        permission = getIntent().getStringExtra("permission");
        // When an extra is absent, the defaults are: status id 1, battery status 2 and connection
        // status 0 below, and hasAddress true. These values feed the header colour and the header
        // view.
        trackerStatusId = getIntent().getIntExtra("trackerStatusId",1);
        isLowBattery = getIntent().getBooleanExtra("isLowBattery",false);

        hasGeofences = getIntent().getBooleanExtra("hasGeofence",false);

        temperature= getIntent().getStringExtra("temperature");

        trackerType = getIntent().getStringExtra("trackerType");
        altitude = getIntent().getStringExtra("altitude");
        batteryStatus = getIntent().getIntExtra("batteryStatus", 2);
        lastUpdatedAt = getIntent().getStringExtra("lastUpdatedAt");
        connectionStatus = getIntent().getIntExtra("connectionStatus", 0);
        hasAddress = getIntent().getBooleanExtra("hasAddress",true);

        // Must run before setUpUi, because the header inflated there takes this colour.
        guardModeColor = ColorProvider.get(this).getTrackerStatusColor(insideGeofence,isRecoveryMode,hasGeofences,trackerType,hasAddress,connectionStatus);
        mPrefernceManager = new SharedPrefernceManager(this);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        categoryArray = getResources().obtainTypedArray(R.array.category_id);
        isSearch = false;

         // bottomSheet has to be bound before setUpUi, which looks up tvShareTracker and tvSms
         // inside it.
         bottomSheet = findViewById(R.id.bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The share sheet starts collapsed, its peek showing only its first row; the contact
        // sheet starts hidden until the SMS row opens it.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        setUpUi();

    }

    /**
     * setsUp the ui elements
     */

    private void setUpUi(){
        bottomSheetContact = findViewById(R.id.bottom_sheet_contact);
        sheetBehaviorContact = BottomSheetBehavior.from(bottomSheetContact);
        sheetBehaviorContact.setState(BottomSheetBehavior.STATE_HIDDEN);

        snackRoot = findViewById(R.id.snackShareColooc);
        rvShare = findViewById(R.id.rvShare);
        shareAdapter = new SectionedRecyclerViewAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvShare.setLayoutManager(llm);

        // Each section receives the list instance itself, not a copy, so the in-place clear and
        // addAll in sharedFriendsSuccessListener appear after notifyDataSetChanged.
        ShareSection section = new ShareSection(SectionParameters.builder()
        .itemResourceId(R.layout.friend_list_item)
        .headerResourceId(R.layout.section_header)
        .build(),friendLists,this,getString(R.string.shared_users),coloocId,userType);
        // Routes each section's remove taps to onRemoveButtonClickListener, which asks for
        // confirmation before any request is sent.
        section.setmListener(this);
        shareAdapter.addSection(section);
        // SMS receivers get their own section over the same smsLists instance.
        ShareSection smsSection = new ShareSection(SectionParameters.builder().itemResourceId(R.layout.friend_list_item)
                .headerResourceId(R.layout.section_header).build(), smsLists, this, getString(R.string.sms_receivers), coloocId, userType);
        smsSection.setmListener(this);
        shareAdapter.addSection(smsSection);
        rvShare.setAdapter(shareAdapter);
        shareAdapter.notifyDataSetChanged();
        btnDialogShare = findViewById(R.id.btnDialogShare);
        shareToolbar = findViewById(R.id.shareToolbar);
        tvShareTracker = bottomSheet.findViewById(R.id.tvShareTracker);
        tvSms = bottomSheet.findViewById(R.id.tvSms);
        ibInfo = findViewById(R.id.ibInfo);

        tvEnterNumber = bottomSheetContact.findViewById(R.id.tvEnterNumber);
        tvPickContact = bottomSheetContact.findViewById(R.id.tvPickContact);
        rlHeader = findViewById(R.id.rlHeader);
        // The header is built once from the intent values. Later field updates from
        // getTrackerSuccessListener do not rebuild it.
        rlHeader.addView(HeaderViewProvider.get(this).inflateHeaderView(guardModeColor,coloocName,address,coloocCategory,false,trackerStatusId,userType, permission,isLowBattery,temperature,altitude,batteryStatus,lastUpdatedAt));
        tvShareTracker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping toggles the bottom sheet between expanded and collapsed, and a deep link
                // is generated on every tap in both cases.
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
                generateDeepLink();
            }
        });
        tvSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                 // From the SMS option, the first sheet is collapsed and the contact sheet is
                 // expanded in its place, so only one sheet is open at a time.
                 sheetBehaviorContact.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

            }
        });

        tvEnterNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes two taps when the contact sheet is not yet expanded: the first expands it,
                // and the second hides it and opens the SMS screen with an empty name and number.
                if (sheetBehaviorContact.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehaviorContact.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehaviorContact.setState(BottomSheetBehavior.STATE_HIDDEN);
                    openSmsDialog("","");
                }
            }
        });

        tvPickContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehaviorContact.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    sheetBehaviorContact.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else {
                    sheetBehaviorContact.setState(BottomSheetBehavior.STATE_HIDDEN);
                    // Opens the system contact picker limited to phone entries. The chosen row
                    // comes back in onActivityResult under SELECT_PHONE_NUMBER.
                    Intent phoneIntent = new Intent(Intent.ACTION_PICK);
                    phoneIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    phoneIntent.putExtra("insideGeofence",insideGeofence);
                    phoneIntent.putExtra("isRecoveryMode",isRecoveryMode);
                    startActivityForResult(phoneIntent, SELECT_PHONE_NUMBER);
                }

            }
        });
        ibBack = shareToolbar.findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnDialogShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current tracker state to the dynamic-link share screen. The extra
                // types differ from openSmsDialog, so the receiver must read them with matching
                // getters.
                Intent intent = new Intent(ShareListActivity.this,ShareViaDynamicLinkActivity.class);
                intent.putExtra("name", coloocName);
                intent.putExtra("seen", seen);
                intent.putExtra("address", address);
                // location and move are sent as the string "false" whatever the fields hold.
                intent.putExtra("location", "false");
                intent.putExtra("move", "false");
                intent.putExtra("coloocId", "" + coloocId);
                intent.putExtra("userID", "" + retrivedId);
                intent.putExtra("userType", "" + userType);
                intent.putExtra("coloocColor", "" + coloocColor);
                intent.putExtra("trackerStatus", "" + trackerStatus);
                intent.putExtra("coloocCategory", "" + coloocCategory);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("severity", "" + severity);
                intent.putExtra("permission", permission);
                // insideGeofence and isRecoveryMode go as strings here, while trackerStatusId and
                // isLowBattery keep their int and boolean types.
                intent.putExtra("insideGeofence",String.valueOf(insideGeofence));
                intent.putExtra("isRecoveryMode",String.valueOf(isRecoveryMode));
                intent.putExtra("trackerStatusId",trackerStatusId);
                intent.putExtra("isLowBattery",isLowBattery);


                startActivity(intent);

            }
        });
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Configuration con = Resources.getSystem().getConfiguration();
                Locale locale = ConfigurationCompat.getLocales(con).get(0);
                // Uses the language of the first system locale. For a device set to German,
                // "{lang}" becomes "de" in the info URL, which then opens in the in-app browser
                // activity.
                String url = ConfigURL.INFO_SHARE_LIST.replace("{lang}", locale.getLanguage());
                Intent intent = new Intent(ShareListActivity.this, ColoocBrowsingAactivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            }
        });

        // Runs last, after both lists and sections exist, since the adapters it creates wrap the
        // same lists.
        bindDataToViews();
    }

    /**
     * creates the list adapters for the current tracker data
     */

    private void bindDataToViews() {

        retrivedId.equals(mPrefernceManager.getUserId());

        // Both adapters wrap the same list instances as the sections. The method runs again after
        // a tracker refresh, so new adapters pick up the updated coloocId and userType.
        friendListAdapter = new FriendListAdapter(this, R.layout.friend_list_item, friendLists,coloocId,userType);
        smsListAdapter = new FriendListAdapter(this, R.layout.friend_list_item, smsLists,coloocId,userType);
        int id = 0;
        try {
            id = Integer.parseInt(coloocCategory);
        } catch (NumberFormatException ex) {

        }

    }

    /**
     * sends a request to the server for deleting the coloocID
     * @param coloocId
     * @param userId
     */


    private void deleteColoocRequest(String coloocId, String userId) {
        RequestQueue requestQueue = MyVolley.getRequestQueue();

        // The body carries the user id under "longParam" and the tracker id under "stringParam". A
        // JSONException here is only printed, and the request is still sent with whatever was put.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("longParam", userId);
            jsonBody.put("stringParam", coloocId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String mRequestBody = jsonBody.toString();

        // The response is handled as a raw string, which deleteColoocRequestSuccessListener
        // compares with "0".
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ConfigURL.DELETE_COLOOC, deleteColoocRequestSuccessListener(), deleteColoocRequestErrorListener()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                Configuration con = Resources.getSystem().getConfiguration();
                Locale locale = ConfigurationCompat.getLocales(con).get(0);
                // Each call reads the stored access token, system language and user agent, so the
                // headers reflect their values at send time.
                map.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                map.put("Accept-Language", locale.getLanguage());
                map.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                map.put("x-app-type", "mini");
                return map;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is sent as UTF-8 bytes, matching the charset declared in
                    // getBodyContentType.
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                String responseString = "";
                if (response != null) {
                    try {
                        // Decodes with the charset named in the response headers. If decoding
                        // fails, the empty string stays and is delivered as the result.
                        responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        requestQueue.add(stringRequest);
    }


    /**
     *called when the delete request fails
     * @return returns the Listner class
     */

    private Response.ErrorListener deleteColoocRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("delete colooc error", error.toString());
                // A timeout while connected shows the generic unable-to-connect message. Any other
                // error, or a timeout while isConnected is false, shows the delete-specific error.
                if (error instanceof TimeoutError && isConnected) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, ShareListActivity.this, R.color.red);
                }
                else
                createSnackBar(R.color.red, getResources().getString(R.string.error_delete_colooc));
            }
        };
    }

    /**
     *called with the response from the server on success
     * @return returns the Listner class
     */

    private Response.Listener<String> deleteColoocRequestSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("delete response", response.toString());
                // Only a body of exactly "0" counts as success. For example, "1" or a JSON object
                // falls to the else branch and the red error.
                if (response.toString().equals("0")) {
                    createSnackBar(R.color.teal, getResources().getString(R.string.delete_colooc_success));
                    Handler handle = new Handler();
                    // Closes the screen SPLASH_TIME_OUT ms later so the teal snackbar shows first.
                    // The Handler is bound to the main looper this listener runs on.
                    handle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, SPLASH_TIME_OUT);
                } else {
                    createSnackBar(R.color.red, getResources().getString(R.string.error_delete_colooc));
                }
            }
        };
    }

    /**
     *
     * @param colorId id of the color needed to be changed
     * @param msg  msg which you want to display
     */

    private void createSnackBar(int colorId, String msg) {

        Snackbar snackbar = Snackbar.make(snackRoot, msg, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        // Reaches into the snackbar layout by its text id to force white text over the custom
        // background.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        ViewGroup group = (ViewGroup) snackbar.getView();
        // colorId is a colour resource id, resolved here, not a colour value.
        group.setBackgroundColor(ContextCompat.getColor(this, colorId));
        snackbar.show();
    }

    /**
     * shows the dialog box for deleting the colooc
     */

    private void createDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.delete_title));
        builder.setMessage(getResources().getString(R.string.delete_msg));
        // The dialog cannot be dismissed by back or an outside tap. Only Delete or Cancel closes
        // it, and Cancel's null listener just dismisses.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Sends the delete with the logged-in user's id from preferences, not retrivedId
                // from the intent.
                deleteColoocRequest(coloocId, mPrefernceManager.getUserId());
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        builder.show();
    }

    private void generateDeepLink() {
        // The progress dialog stays up until the link task completes. onComplete dismisses it
        // first on both outcomes.
        progress.show();



        DeeplinkGeneator.get(this).generateDeepLink(coloocId, coloocName, new OnCompleteListener<ShortDynamicLink>() {
            @Override
            public void onComplete(Task<ShortDynamicLink> task) {
                progress.dismiss();
                // When link creation fails, the progress dialog is dismissed and a message is
                // shown.
                if (task.isSuccessful()) {
                    // Short link created
                    Uri shortLink = task.getResult().getShortLink();
                    Log.d("dynamicLinkUri", "" + shortLink);
                    // The short link goes to DeeplinkGeneator's own share chooser.
                    DeeplinkGeneator.get(ShareListActivity.this).shareIntent(shortLink);
                } else {
                    createSnackBar(R.color.red, getString(R.string.error_common));
                }
            }
        });



    }


    private void shareIntent(Uri deepLinkUri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.deeplink_subject));
        // The link is appended directly after the share_body text with no separator, so any
        // spacing has to come from the string resource.
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body) + deepLinkUri);
        startActivity(Intent.createChooser(sendIntent, "Share link!"));
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void openSmsDialog(String name, String number) {
        Intent intent = new Intent(this, AddSmsRecieverActivity.class);
        intent.putExtra("name", coloocName);
        intent.putExtra("seen", seen);
        intent.putExtra("address", address);
        intent.putExtra("location", location);
        intent.putExtra("move", move);
        intent.putExtra("coloocId", "" + coloocId);
        intent.putExtra("userID", "" + retrivedId);
        intent.putExtra("userType", "" + userType);
        // Sends a copy of friendLists, so later changes to the list here do not affect the extra.
        // The keys "friedList" and "contactNUmber" must be read with exactly this spelling.
        intent.putExtra("friedList", new ArrayList<>(friendLists));
        intent.putExtra("coloocColor", coloocColor);
        intent.putExtra("trackerStatus", trackerStatus);
        intent.putExtra("coloocCategory", coloocCategory);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("severity", "" + severity);
        intent.putExtra("contactName", "" + name);
        // Called with empty strings from the enter-number row, and with the picked contact's
        // values from onActivityResult.
        intent.putExtra("contactNUmber", "" + number);
        intent.putExtra("insideGeofence",insideGeofence);
        intent.putExtra("isRecoveryMode",isRecoveryMode);
        startActivity(intent);

    }

    private Response.Listener<JSONObject> sharedFriendsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Gson maps the whole response onto Friend, whose two result lists become the
                // shared users and the SMS receivers.
                Friend mFriends= new Gson().fromJson(response.toString(), Friend.class);
                Log.i("friends list -->", mFriends.getResultList().toString());
                // Clears and refills in place instead of reassigning, because the sections and
                // adapters hold these exact list instances.
                friendLists.clear();
                smsLists.clear();
                friendLists.addAll(mFriends.getResultList());
                smsLists.addAll(mFriends.getResultSmsList());
                // Receiver type 2 marks app users. showDeleteAlert uses it to choose between
                // stop-sharing and SMS removal.
                for (FriendList friendList : friendLists) {
                    friendList.setReceiverType(2);
                }
                for (FriendList smsList : smsLists) {
                    // Receiver type 1 and shared = 1 mark every SMS receiver. Any type other than
                    // 2 takes the SMS removal path.
                    smsList.setReceiverType(1);
                    smsList.setShared(1);
                }

                shareAdapter.notifyDataSetChanged();
            }


        };
    }

    private Response.ErrorListener sharedFriendErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private Response.ErrorListener getTrackerErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout while connected is reported. Other errors leave the screen
                // unchanged.
                if (error instanceof TimeoutError && isConnected) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, ShareListActivity.this, R.color.red);
                }

            }
        };
    }

    private Response.Listener<JSONObject> getTrackerSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.i("tx-->", response.toString());
                if (response != null) {
                    try {
                        ColoocInfo info = new Gson().fromJson(response.toString(), ColoocInfo.class);
                        if (info!=null) {
                            // Acts only on status "0". Other statuses leave every field as it was.
                            if (info.getStatus().equals("0")) {
                                // An empty result list throws here. The catch below logs it before
                                // any field is changed.
                                ResultList coloocInfo = info.getResultList().get(0);

                                if (coloocInfo != null) {
                                    coloocName = coloocInfo.getColoocName();
                                    address = coloocInfo.getAddress();
                                    seen = coloocInfo.getDetectedTime();
                                    coloocId = String.valueOf(coloocInfo.getColoocId());
                                    retrivedId = String.valueOf(coloocInfo.getUserId());
                                    userType = coloocInfo.getUserType();
                                    coloocColor = coloocInfo.getColoocColor();
                                    trackerStatus = coloocInfo.getTrackerStatus();
                                    coloocCategory = coloocInfo.getColoocCategory();
                                    latitude = coloocInfo.getLatitude();
                                    longitude = coloocInfo.getLongitude();
                                    severity = coloocInfo.getTrackerStatusSeverity();

                                    // Rebuilds the list adapters with the refreshed coloocId and
                                    // userType.
                                    bindDataToViews();
                                }

                            }
                        }
                    }
                    catch (Exception e){
                        Log.e("tracker refresh", e.toString());
                    }
                }
            }
        };
    }


    //****************************Event Bus Methods****************************//

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here delivers any sticky SilentEvent posted while the activity was stopped;
        // the unregister in onStop keeps the pairing balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky and delivered on the main thread, so the views and lists can be touched directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSilentEvent(SilentEvent event) {
        // Reacts only to REFRESH_WITH_NEW_DATA events that report new data; all others are ignored
        // and stay sticky.
        if (event.getRequestCode() == SilentEvent.REFRESH_WITH_NEW_DATA) {
            if (event.isNewDataAvailable()) {

                Log.i("called-->", "SahreList");
                String currentLog = mPrefernceManager.getSparaLogs();
                // Appends a timestamped line to the log kept in preferences, growing it by one
                // line for each handled push.
                String updatedLog = currentLog+"\n"+DateTimeFormattter.convertDateToTime(new Date())+" Silent Push catched by shared list";
                mPrefernceManager.setSparaLogs(updatedLog);
                // Refreshes both the shared-user lists and the tracker fields. Their listeners
                // update friendLists, smsLists and the tracker fields independently, in whichever
                // order the responses arrive.
                ApiManager.getInstance(ShareListActivity.this).sharedUserListRequest(coloocId , mPrefernceManager.getUserId(), sharedFriendsSuccessListener() , sharedFriendErrorListener() , ShareListActivity.this);
                ApiManager.getInstance(this).getTracker(coloocId, getTrackerSuccessListener(), getTrackerErrorListener(), ShareListActivity.this);
                // Removing the sticky event stops it being redelivered on the next onStart, which
                // would repeat both requests.
                EventBus.getDefault().removeStickyEvent(event);

            }
        }
    }

    //*******************************************************************//

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onPause. Unregistering a receiver that was never
        // registered throws, so the two must stay paired.
        registerReceiver(mReceiver,filter);
        // Reloads the lists on every resume, which also picks up receivers added in
        // AddSmsRecieverActivity.
        ApiManager.getInstance(this).sharedUserListRequest(coloocId , mPrefernceManager.getUserId(),sharedFriendsSuccessListener() , sharedFriendErrorListener() , ShareListActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Stores the state for the error listeners. A red no-internet snackbar appears only on a
        // change to disconnected.
        this.isConnected = isConnected;
        if(!isConnected)
         SnackMessageCreator.createSnackBar(getString(R.string.no_internet),  snackRoot, this, R.color.red);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or another request code does nothing.
        if (requestCode == SELECT_PHONE_NUMBER && resultCode == Activity.RESULT_OK) {
            // Get the URI and query the content provider for the phone number
            Uri contactUri = data.getData();
            // Asks only for the number and display name of the picked phone row.
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(contactUri, projection,
                    null, null, null);

            // If the cursor returned is valid, get the phone number
            if (cursor != null && cursor.moveToFirst()) {
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                // Only the first row is read. If the cursor is empty, the SMS screen does not
                // open.
                contactNumber = cursor.getString(numberIndex);
                contactName = cursor.getString(nameIndex);

               openSmsDialog(contactName,contactNumber);
            }
            // Closed whether or not a row was read.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onRemoveButtonClickListener(FriendList friendList, int position) {
        // The position is not used; the item is found and removed later by object equality in the
        // success listeners.
        showDeleteAlert(friendList);
    }

    private void showDeleteAlert(final FriendList friendList) {
        // Type 2 gets the shared-user wording; every other type gets the SMS-receiver wording.
        String title = friendList.getReceiverType() == 2 ? getString(R.string.title_remove_shared) : getString(R.string.title_remove_receiver);
        String message = friendList.getReceiverType() == 2 ? getString(R.string.message_remove_shared) : getString(R.string.message_remove_receiver);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Type 2 stops sharing with that user for this tracker; otherwise the SMS receiver
                // is removed by its id alone. Neither path changes a list until its success
                // listener runs.
                if (friendList.getReceiverType() == 2) {
                    ApiManager.getInstance(ShareListActivity.this).stopSharingRequest(coloocId,  "" + friendList.getId(), stopSharingRequestSuccessListener(friendList), stopSharingRequestErrorListener(), ShareListActivity.this);

                } else {
                    ApiManager.getInstance(ShareListActivity.this).removeSmsReceiver(String.valueOf(friendList.getId()), removeSmsReceiverSuccessListener(friendList), removeSmsReceiverErrorListcener(), ShareListActivity.this);
                }
                dialog.dismiss();


            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });
        builder.show();
    }


    private Response.ErrorListener removeSmsReceiverErrorListcener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a timeout while connected is reported; other failures are silent.
                if (error instanceof TimeoutError && isConnected) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, ShareListActivity.this, R.color.red);
                }
            }
        };
    }

    private Response.Listener<JSONObject> removeSmsReceiverSuccessListener(final FriendList friendList) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // A response without a "status" field, or with a non-"0" status, leaves the
                    // list unchanged.
                    if (response != null && response.has("status")) {

                        if (response.getString("status").equals("0")) {
                            // List.remove(Object) matches by equals, so this removes the
                            // FriendList instance captured when the dialog was shown.
                            smsLists.remove(friendList);
                            shareAdapter.notifyDataSetChanged();
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }
    private Response.ErrorListener stopSharingRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("stop sharing error", error.toString());
                if (error instanceof TimeoutError && isConnected) {
                    SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), snackRoot, ShareListActivity.this, R.color.red);
                }
            }
        };
    }

    private Response.Listener<String> stopSharingRequestSuccessListener(final FriendList friendList) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("stop response", response.toString());
                // Unlike SMS removal, success here means the whole response body equals "0", not a
                // JSON status field.
                if (response.toString().equals("0")) {
                    // Removes the captured entry from the app-user list; the other section is
                    // untouched.
                    friendLists.remove(friendList);
                    shareAdapter.notifyDataSetChanged();
                }
            }
        };
    }


}
