/*
 * Home screen that ties a stored BLE device address, map and list tabs, account data downloads, a
 * pending tracker share and in-app updates together. onCreate reads the saved MAC into the static
 * DEVICE, sends the user-info and UUID requests, builds the tabs, may show the share dialog and
 * starts the update check. A scan started from the refresh button or the MAC dialog posts a
 * BLE_DEVICE_FOUND event, and the sticky EventBus handler opens DeviceControlActivity once per
 * arming of the found flag. The same handler switches to the map tab and calls the listener the
 * map fragment handed in through passInterface, so passInterface must run before a SHOW_MAP or
 * REFRESH_MAP event arrives. EventBus is registered in onStart and unregistered in onStop; the
 * connectivity receiver is registered in onResume and unregistered in onPause.
 */
package com.se.cpodmini;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.se.cpodmini.adapter.TabPagerAdapter;
import com.se.cpodmini.eventbus.MessageEvent;
import com.se.cpodmini.fragment.CoolocListFragment;
import com.se.cpodmini.model.Beacon;
import com.se.cpodmini.model.ColoocShare;
import com.se.cpodmini.model.UserInfo;
import com.se.cpodmini.utils.ConfigURL;
import com.se.cpodmini.utils.ConnectivityReceiver;
import com.se.cpodmini.utils.FCMService;
import com.se.cpodmini.utils.SharedPrefernceManager;
import com.se.cpodmini.utils.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as three listeners: the list fragment's interaction callback (a no-op), the click handler
 * for the toolbar buttons, and the connectivity callback that keeps isConnected current.
 */
public class ColoocHomeActivity extends AppCompatActivity implements CoolocListFragment.OnFragmentInteractionListener, View.OnClickListener, ConnectivityReceiver.ConnectivityReceiverListener {

    public static final String KILL_ACTION = "com.colooc.prod.kill";
    /**
     * Static, so it is shared by every instance of this screen; it holds the MAC that
     * scanForDevice matches and that is sent as DEVICE_ADDRESS. It is loaded in onCreate and
     * replaced when the MAC dialog is confirmed.
     */
    public static String DEVICE = "";
    private String TAG = ColoocHomeActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabPagerAdapter adapter;
    private Toolbar toolbar;

    private BeaconManager beaconManager;
    private SharedPrefernceManager mPrefernceManager;

    /**
     * Makes sure one scan arming opens the device screen at most once; only the refresh button
     * sets it back to false, and saving a new MAC in the dialog leaves it as it is.
     */
    private boolean found = false;

    private ImageButton ibSettings,ibLogs,ibAddBle,ibRefresh;
    private ImageView ibInfo,ivForce;

    /**
     * Null until the map fragment calls passInterface; the SHOW_MAP and REFRESH_MAP branches of
     * onEvent dereference it.
     */
    private SparaMapFragmentListener mapFragmentListener;

    private BluetoothAdapter btAdapter;
    private List<Beacon> beacons;
    /**
     * Snapshot read once in onCreate; the UUID response handler compares against this list, not
     * against entries it adds during the same response.
     */
    private List<String> uuidList;
    private ConnectivityReceiver mReceiver;
    /**
     * Starts true and is updated by onNetworkConnectionChanged; the user-info error listener reads
     * it so that a timeout snackbar is not shown while offline.
     */
    private boolean isConnected = true;

    private AppUpdateManager appUpdateManager;
    private CoordinatorLayout clHome;
    /**
     * Kept in a field so removeInstallStateUpdateListener can unregister the same instance that
     * onCreate registered.
     */
    private InstallStateUpdatedListener installStateUpdatedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        Log.d("Firebase", "Token"+ FirebaseInstanceId.getInstance().getToken());

        mPrefernceManager = new SharedPrefernceManager(this);
        FCMService mFCMService = new FCMService(this);
        mFCMService.fcmTokenRequest(getApplicationContext());

        // Loaded before any scan can start, so the refresh button can scan at once with the saved
        // MAC.
        DEVICE = mPrefernceManager.getBLEDevice();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_back_dark));

        }

        // The layout must be set before setUpUI, because setUpUI and the snackbar helpers look up
        // views by id.
        setContentView(R.layout.activity_colooc_home);

        // Asynchronous; its listeners run later on the main thread, after the layout and tabs
        // exist.
        careateGetUerInforRequest();

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        // Kept for onResume, which switches Bluetooth on whenever it finds the adapter disabled.
        btAdapter = bluetoothManager.getAdapter();


        // Must come before onResume, which calls tabLayout.getTabAt(0).
        setUpUI();
        // The stored UUIDs may be null. The UUID response handler checks for that null case.
        uuidList = mPrefernceManager.getUUIDS();
        if (uuidList != null) {
            for (String value : uuidList) {
                Log.i("UUSID ", value.toString());
            }
        }

        createUUIDrquest();

        coloocShare();

        // Created here but registered only while the screen is resumed; see onResume and onPause.
        mReceiver = new ConnectivityReceiver();
        mReceiver.setListener(this);

        appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // DOWNLOADED offers the install snackbar, INSTALLED unregisters this listener, and every
        // other status is shown as a toast with its numeric value.
        installStateUpdatedListener = state -> {
            if(state.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackBarForCompleteUpdate();
            }
            else if(state.installStatus() == InstallStatus.INSTALLED){
                removeInstallStateUpdateListener();
            }
            else {
                Toast.makeText(getApplicationContext(),"InstallStateUpdatedListener: state: " + state.installStatus(),Toast.LENGTH_LONG).show();
            }
        };
        // Registered before checkUpdates so that status changes from a flow started by that check
        // reach the listener.
        appUpdateManager.registerListener(installStateUpdatedListener);
        checkUpdates();

    }


    /**
     * Shows the accept/decline dialog only when a share is pending and the stored JSON, parsed by
     * Gson into ColoocShare, has both a tracker name and a first name. The message template has
     * its {first_name} and {tracker_name} placeholders filled in; for example first name "Sam" and
     * tracker "Keys" replace both tokens in the string resource. The dialog cannot be cancelled,
     * so the user has to choose. Accepting sends shareColoocRequest and leaves the pending flag to
     * that request's success listener; after a failed request the share stays pending and the
     * dialog appears again at the next onCreate.
     */
    private void coloocShare() {

        if(mPrefernceManager.isShareAvailable())
        {
            Gson gson = new Gson();
            ColoocShare mColoocShare = gson.fromJson(mPrefernceManager.getShareDetails(),ColoocShare.class);
            if(mColoocShare.getTrackerName()!=null && mColoocShare.getFirstName()!=null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // set title
                alertDialogBuilder.setTitle(" " + getString(R.string.share_spara));

                // set dialog message
                alertDialogBuilder
                        .setMessage(getString(R.string.share_tracker_msg)
                           .replace("{first_name}",mColoocShare.getFirstName())
                           .replace("{tracker_name}",mColoocShare.getTrackerName()))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                shareColoocRequest(mColoocShare.getUserId(),mColoocShare.getColooc());
                            }
                        })
                        .setNegativeButton(getString(R.string.declin), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // declined: drop the pending share and close the dialog
                                mPrefernceManager.setShareAvailable(false);
                                mPrefernceManager.setShareDetails(null);
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registration delivers sticky events that were posted while the screen was stopped, so
        // onEvent can run right here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so Bluetooth is switched back on each time the user returns with
        // it disabled.
        if(!btAdapter.isEnabled()){
            btAdapter.enable();
        }

        // Tab 0 is the map tab, the first one added in setUpUI.
        if(mPrefernceManager.hasPushColooc()) {
            tabLayout.getTabAt(0).select();
        }

        // Paired with unregisterReceiver in onPause; registering twice without that pairing would
        // leave a receiver registered.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Stops any running device scan when the screen leaves the foreground; a new scan starts
        // only from the refresh button or the MAC dialog.
        BleManager.getInstance().cancelScan();
    }

    /**
     * Scans for the stored device as BleProximityActivity does, for 20 s at most; a scanned device
     * whose MAC equals DEVICE posts the 10001 event that opens the device screen.
     */
    private void scanForDevice() {
        // With no saved MAC there is nothing to match, so no scan is started.
        if (DEVICE == null || DEVICE.isEmpty()) {
            return;
        }
        // Initialised with the application context, so the scanner does not hold on to this
        // activity.
        BleManager.getInstance().init(ColoocApplication.get());
        // A scan still running for an earlier MAC would refuse the new one.
        BleManager.getInstance().cancelScan();
        // The rule already filters on DEVICE and ends the scan after 20000 ms; onScanFinished
        // ignores the result list, so nothing happens when the device is not seen.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().setDeviceMac(DEVICE).setScanTimeOut(20000).build());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                // Compared without case, because a MAC typed in the dialog may be lower case. The
                // event is posted only once, since the scan is cancelled first; it reaches onEvent
                // only while the screen is between onStart and onStop.
                if (result.getMac().equalsIgnoreCase(DEVICE)) {
                    BleManager.getInstance().cancelScan();
                    EventBus.getDefault().post(new MessageEvent(MessageEvent.BLE_DEVICE_FOUND));
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
            }
        });
    }

    /**
     * Builds the tabs (map first, then list) and a ViewPager whose adapter is given the tab count
     * of 2. The pager's page listener moves the tab indicator on swipe and the tab listener moves
     * the pager on tap, which keeps the two in step both ways.
     */
    private void setUpUI() {

        toolbar = findViewById(R.id.homeToolbar);

        clHome = findViewById(R.id.clHome);
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.capital_map)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.capital_list)));
        // Grey for unselected tab text, black for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.text_grey_new), getResources().getColor(R.color.text_black));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.text_black));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.viewpager);
        adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));



        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ibSettings = findViewById(R.id.ibSettings);
        ibSettings.setOnClickListener(this);

        ibAddBle = findViewById(R.id.ibAddBle);
        ibAddBle.setOnClickListener(this);

        ibRefresh = findViewById(R.id.ibRefresh);
        ibRefresh.setOnClickListener(this);

        ibLogs = findViewById(R.id.ibLogs);
        ibLogs.setOnClickListener(this);

        ibInfo = findViewById(R.id.ibInfo);
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locale comes from Resources.getSystem(), that is the device language rather
                // than any app-level override; a device set to German gives "de" for the {lang}
                // placeholder.
                Locale locale = ConfigurationCompat.getLocales(
                        Resources.getSystem().getConfiguration()
                ).get(0);
                // Position 0 opens the map help page and any other position opens the list help
                // page, both in ColoocBrowsingAactivity.
                if(tabLayout.getSelectedTabPosition()==0)
                {
                    String url = ConfigURL.INFO_MAP.replace("{lang}",locale.getLanguage());

                    Intent i = new Intent(ColoocHomeActivity.this, ColoocBrowsingAactivity.class);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
                else
                {
                    String url = ConfigURL.INFO_LIST.replace("{lang}",locale.getLanguage());

                    Intent i = new Intent(ColoocHomeActivity.this, ColoocBrowsingAactivity.class);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                }


            }
        });
        ivForce = findViewById(R.id.ivForce);
        ivForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only sets a preference flag and confirms it with a toast; nothing is sent from
                // here.
                mPrefernceManager.setForceDataFlag(true);
                Toast.makeText(ColoocHomeActivity.this,"Forced silent push",Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the four buttons registered in setUpUI; ibInfo and ivForce
        // have their own listeners.
        switch (v.getId()){
            case R.id.ibSettings:
                Intent i = new Intent(ColoocHomeActivity.this,SettingsActivity.class);
                startActivity(i);
                break;
            case R.id.ibLogs:

                Intent l = new Intent(ColoocHomeActivity.this,LogActivity.class);
                startActivity(l);
                break;
            case R.id.ibAddBle:
                showPopUp();
                break;

            // Re-arms the 10001 handler and scans again, so the device screen can open again.
            case R.id.ibRefresh:
                found = false;
                scanForDevice();
                break;
        }
    }


    /**
     * Opens a dialog prefilled with the saved MAC. OK stores the text exactly as typed, copies it
     * into DEVICE and scans; an empty entry clears the saved device and makes scanForDevice return
     * at once. Cancel changes nothing.
     */
    private void showPopUp() {
        Toast.makeText(this, "Clicked0", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("BLE MAC ID");

// Set up the input
        final EditText input = new EditText(this);
// Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT );
        builder.setView(input);

        input.setText(mPrefernceManager.getBLEDevice());

// Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String btValue = input.getText().toString();
                mPrefernceManager.setBLEDevice(btValue);
                DEVICE = btValue;
                scanForDevice();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }



    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the register call in onStart; sticky events posted after this stay queued
        // until the next onStart.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sticky and on the main thread, so UI work here is allowed and events posted while stopped
     * are handled on return. Each handled branch removes its event so it is not delivered again at
     * the next register; an event with any other request code is neither handled nor removed.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event)
    {
        // The sticky logout event is removed before finishing so that a new instance of this
        // screen does not receive it and close at once.
        if(event.getRequestCode()== MessageEvent.LOGOUT_REQUEST)
        {
            EventBus.getDefault().removeStickyEvent(event);
            finish();
        }
        else if(event.getRequestCode()== MessageEvent.BLE_DEVICE_FOUND)
        {
            // Only the first event after arming opens DeviceControlActivity, with an empty name
            // and DEVICE as the address; later events only fall through to the removal below.
            if(!found) {
                Toast.makeText(this, "Found", Toast.LENGTH_LONG).show();

                found = true;

                Intent intent = new Intent(this, DeviceControlActivity.class);
                intent.putExtra("DEVICE_NAME", "");
                intent.putExtra("DEVICE_ADDRESS", DEVICE);

                startActivity(intent);

            }

            EventBus.getDefault().removeStickyEvent(event);
        }

        else if(event.getRequestCode()==MessageEvent.SHOW_MAP)
        {
          // Switches to the map page first so that the fragment is the visible one, then hands it
          // the tracker position, name, id and marker.
          viewPager.setCurrentItem(0);
          tabLayout.getTabAt(0).select();
          mapFragmentListener.showOnMapClickListener(event.getLat(),
                  event.getLongt(), event.getTrackerName(),
                  event.getTrackerId(), event.getMarker());
          EventBus.getDefault().removeStickyEvent(event);
        }

        else if(event.getRequestCode()==MessageEvent.REFRESH_MAP)
        {
            viewPager.setCurrentItem(0);
            tabLayout.getTabAt(0).select();
            // Same tab switch as SHOW_MAP, then asks the map fragment to reload after a geo
            // update.
            mapFragmentListener.refreshMapAfterGeoUpdate();
            EventBus.getDefault().removeStickyEvent(event);
        }

    }



    @Override
    public void onFragmentInteraction(Uri uri) {
        //do nothing
    }

    //MAP FRAGEMNT LISTENER
   public interface SparaMapFragmentListener
    {
        /**
         * Implemented by the map fragment and handed in through passInterface; both methods are
         * called only from onEvent.
         */
        void showOnMapClickListener(double trackerLat, double trackerLong, String trackerName, String trackerId, MarkerOptions theMarker);
        void refreshMapAfterGeoUpdate();
    }

    /**
     * GETs the UUID list as a JSON array with the same four headers used by the other requests.
     */
    private void createUUIDrquest() {

        RequestQueue mRequestQueue = MyVolley.getRequestQueue();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                ConfigURL.UUID, null, getUUIDSuccessListner(),getUUIDErrorListener()){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                Locale locale = ConfigurationCompat.getLocales(
                        Resources.getSystem().getConfiguration()
                ).get(0);
                // Headers are built when Volley asks for them, so the access token and language
                // are read at send time, not when the request is created.
                headers.put("Authorization", "Bearer " +mPrefernceManager.getColoocAccessToken());
                headers.put("Accept-Language",locale.getLanguage());
                headers.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                headers.put("x-app-type","mini");

                return headers;
            }
        };

        mRequestQueue.add(request);  // Add it the requestQueue

    }

    private Response.ErrorListener getUUIDErrorListener() {

        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
              // Errors are only logged; the stored UUIDs stay as they were.
              Log.e("ERROR",error.toString());
            }
        };


    }

    private Response.Listener<JSONArray> getUUIDSuccessListner() {


            return new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray array) {

                    Log.i("array -->",array.toString());
                    // Each element is upper-cased before the check, so "abc-1" from the server is
                    // stored as "ABC-1" and is skipped when the snapshot already holds "ABC-1". An
                    // empty array adds nothing, and a bad element is logged without stopping the
                    // loop.
                    if(array.length()!=0) {
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                String uuid = array.get(i).toString();
                                uuid = uuid.toUpperCase();
                                if (uuidList != null) {
                                    if (!uuidList.contains(uuid)) {
                                        mPrefernceManager.addUUID(uuid);
                                    }
                                }
                                else
                                {
                                    mPrefernceManager.addUUID(uuid);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                }
            };
    }

    /**
     * POSTs a JSON body holding referrerId and coloocId as a string request. If a put fails, the
     * exception is printed and the body is sent with whatever fields were added before it.
     */
    private void shareColoocRequest(String referrerId, String coloocId) {

        RequestQueue mRequestQueue = MyVolley.getRequestQueue();

        JSONObject params = new JSONObject();
        try {
            params.put("referrerId",referrerId);
            params.put("coloocId",coloocId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String requestBody = params.toString();



        int method = Request.Method.POST;
        StringRequest stringRequest = new StringRequest(method, ConfigURL.SHARE_COLOOC, shareColoocRequestSuccessListener(),shareColoocRequestErrorListener())
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                Locale locale = ConfigurationCompat.getLocales(
                        Resources.getSystem().getConfiguration()
                ).get(0);
                headers.put("Authorization", "Bearer " +mPrefernceManager.getColoocAccessToken());
                headers.put("Accept-Language",locale.getLanguage());
                headers.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                headers.put("x-app-type","mini");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body is sent as UTF-8 bytes, matching the charset in getBodyContentType.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decodes the body with the charset from the response headers; if that charset is
                // not supported the listener receives an empty string.
                String responseString = "";
                if (response != null) {

                    try {
                        responseString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // can get more details such as response.headers
                }

                return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            public String getBodyContentType() {

                return  "application/json; charset=utf-8" ;

            }
        };

        mRequestQueue.add(stringRequest);

    }

    private Response.ErrorListener shareColoocRequestErrorListener() {

        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // The pending share is not cleared here, so the dialog is offered again at the
                // next onCreate.
                createSnackBar("Failed sharing",R.color.red);
                Log.e("Error -->",error.toString());
            }
        };


    }

    private Response.Listener<String> shareColoocRequestSuccessListener() {

        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

               Log.e("response -->",response.toString());
                // Any reply clears the pending share. Only "0" and "-14" produce a snackbar, using
                // the share_success and tracker_already_added strings; any other reply shows
                // nothing.
                mPrefernceManager.setShareAvailable(false);
                mPrefernceManager.setShareDetails(null);
                if(response.equals("0"))
                {
                    createSnackBar(getString(R.string.share_success),R.color.teal);

                }
                else if(response.equals("-14")) {
                        createSnackBar(getString(R.string.tracker_already_added),R.color.red);
                    }
        }
        };

    }

    /**
     * super is not called, so the back key does nothing on this screen; the logout event is how
     * onEvent closes it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * POSTs the stored user id and, on success, caches the returned profile fields in preferences.
     */
    private void careateGetUerInforRequest() {

        RequestQueue mRequestQueue = MyVolley.getRequestQueue();

        JSONObject params = new JSONObject();
        try {
            params.put("id",mPrefernceManager.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                ConfigURL.GET_USER, params, getUserRequestSuccessListner(),getUserRequestErrorListner()){

            /** Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                Locale locale = ConfigurationCompat.getLocales(
                        Resources.getSystem().getConfiguration()
                ).get(0);
                headers.put("Authorization", "Bearer " +mPrefernceManager.getColoocAccessToken());
                headers.put("Accept-Language",locale.getLanguage());
                headers.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                headers.put("x-app-type","mini");

                return headers;
            }
        };
        mRequestQueue.add(jsonObjectRequest);
    }

    private Response.ErrorListener getUserRequestErrorListner() {
        return new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {

                // Only a timeout while connected gets a snackbar; offline, the no_internet
                // snackbar from onNetworkConnectionChanged covers it, and other errors are silent.
                if(isConnected) {
                    if (error instanceof TimeoutError) {
                        createSnackBar(getString(R.string.unable_to_connect),R.color.red);
                    }
                }
            }
        };
    }

    private Response.Listener<JSONObject> getUserRequestSuccessListner() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                Log.i("u-->",response.toString());
                // Each field is stored only when non-null, so a field missing from the reply keeps
                // its previously stored value; getObject() itself must not be null.
                UserInfo user = gson.fromJson(response.toString(),UserInfo.class);
                if(user.getObject().getFirstName()!=null)
                mPrefernceManager.setFirstName(user.getObject().getFirstName());
                if(user.getObject().getPhoneNumber()!=null)
                mPrefernceManager.setPhoneNumber(user.getObject().getPhoneNumber());
                if(user.getObject().getColoocCount()!=null)
                mPrefernceManager.setColoocCount(user.getObject().getColoocCount());
                if(user.getObject().getSignUpEmail()!=null)
                mPrefernceManager.setSignupEmail(user.getObject().getSignUpEmail());
                if(user.getObject().getSignUpPhone()!=null)
                mPrefernceManager.setSignupPhoneNumber(user.getObject().getSignUpPhone());

            }
        };
    }

    /**
     * color is a color resource id, resolved through ContextCompat, not an ARGB value; the text is
     * forced to white so it stays readable on that background.
     */
    private void createSnackBar(String message, int color)
    {
        Snackbar snackbar = Snackbar
                .make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        TextView textView = sbView.findViewById(com.se.cpodmini.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        sbView.setBackgroundColor(ContextCompat.getColor(this,color));
        snackbar.show();

    }

    public void passInterface(SparaMapFragmentListener mListener)
    {
        // Called by the map fragment; until then the map branches of onEvent have no target.
        mapFragmentListener = mListener;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

        this.isConnected = isConnected;
        // Shows the red no_internet snackbar on every disconnect notice; reconnects only update
        // the flag.
        if(!isConnected)
            createSnackBar(getString(R.string.no_internet),R.color.red);

    }

    private void checkUpdates()
    {
        // Asynchronous; an available update starts the flexible flow, otherwise an update that has
        // already downloaded gets the install prompt.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> {

            Log.i("i-->",String.valueOf(info.updateAvailability()));
            Log.i("i-->",String.valueOf(info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)));

            if(info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE){
                startUpdateFlow(info);
            } else if(info.installStatus() == InstallStatus.DOWNLOADED){
                popupSnackBarForCompleteUpdate();
            }
        });
    }

    private void startUpdateFlow(AppUpdateInfo info) {
        try {
            // Request code 123 must match the check in onActivityResult.
            appUpdateManager.startUpdateFlowForResult(info,AppUpdateType.FLEXIBLE,ColoocHomeActivity.this,123);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void popupSnackBarForCompleteUpdate() {
        // Indefinite, so it stays until the user acts; the action calls completeUpdate to install
        // the downloaded update.
        Snackbar.make(clHome,getString(R.string.new_version),Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.install), view -> {
            if (appUpdateManager != null){
                appUpdateManager.completeUpdate();
            }
        })
                .setActionTextColor(ContextCompat.getColor(this,R.color.tracker_status_ok))
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel and OK are left alone; any other result for the update request runs checkUpdates
        // again, which can start the flow again.
        if (requestCode == 123 ) {
            if (resultCode == RESULT_CANCELED) {
            } else if (resultCode == RESULT_OK) {
            } else {
                // update flow failed: check again
                checkUpdates();
            }
        }
    }

    private void removeInstallStateUpdateListener() {
        if (appUpdateManager != null){
            // Called once the listener reports INSTALLED, so that later install states are no
            // longer received.
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }


}
