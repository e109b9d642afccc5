/*
 * Shows a tracker's connectivity details: cell ID, internet, GPS, BLE, temperature and battery,
 * each with a status-driven color, a status text and a last-update time, plus the latest position
 * time and a countdown to the next update. Header values arrive as intent extras in onCreate, but
 * the rows are first filled only after the first server fetch. onResume starts a 30-second polling
 * loop on the main-thread Handler, and each successful response replaces connectivityResponse and
 * rebinds every view. onPause stops the loop, the countdown and the network receiver. Push
 * notifications received over EventBus between onStart and onStop appear as snackbars.
 */
package com.se.cpodmini;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ConfigurationCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.model.ConnectivityResponse;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.ColorProvider;
import com.se.cpodmini.utils.ConnectivityReceiver;
import com.se.cpodmini.utils.DateTimeFormattter;
import com.se.cpodmini.utils.IconProvider;
import com.se.cpodmini.utils.SnackMessageCreator;
import com.se.cpodmini.view.HeaderViewProvider;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the network-change listener for its own ConnectivityReceiver, so isConnected tracks the
 * device link while the receiver is registered (onResume to onPause).
 */
public class ConnectivityActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    private ImageButton ibBack;
    private RelativeLayout rlHeader;
    private String coloocName;
    private String userType;
    private String permission;
    private String address;
    private int guardModeColor;
    private int trackerStatusId;
    private String coloocId;
    private ImageView ivInternet, ivRadio, ivGPS, ivBle, ivBattery;
    private boolean insideGeofence;
    private boolean isRecoveryMode;
    /**
     * Starts as the parcelable from the intent, and each successful fetch replaces it with a
     * freshly parsed object. bindValues reads it without a null check, so it must be set before
     * any bind.
     */
    private ConnectivityResponse connectivityResponse;
    private ConnectivityReceiver mReceiver;
    private boolean isLowBattery;
    private String coloocCategory;
    private boolean hasGeofences;
    private TextView tvInternet;
    private TextView tvIntLastUpdate, tvIntStatus;
    private TextView tvLastestTime, tvNextUpdate, tvNextUpdateTitle;
    private TextView tvGPS, tvgpsStatus, tvLatestData;
    private TextView tvGpsLastUpdate, tvConInfo;
    /**
     * Defaults to true, so fetch timeouts are reported until the receiver says the link is down.
     */
    private boolean isConnected = true;
    private CoordinatorLayout root;
    private String temperature;
    private TextView tvBle, tvRadioStatus, tvBatteryStatus;
    private TextView tvBleLastUpdate, tvRadioLastUpdate, tvBatteryLastUpdate, tvTempLastUpdate;
    private TextView tvTemperature, tvTemp;
    private SwipeRefreshLayout pullToRefresh;
    private TextView tvRadio, tvBattery;
    /**
     * Bound to the main looper, so the polling runnable and the view updates in its callbacks run
     * on the UI thread.
     */
    private Handler mHandler;
    private String trackerType;
    private String altitude;
    private int batteryStatus;
    private String lastUpdatedAt;
    private ImageView ibInfo;
    /**
     * Polling period in milliseconds: 30000 means a new fetch every 30 seconds while the screen is
     * resumed.
     */
    private int mInterval = 30000;
    /**
     * Holds the running countdown so that a rebind or onPause can cancel it before another one
     * starts.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connectivity);
        // The receiver is created here but only registered in onResume. The listener must be set
        // before then, or network changes would reach no one.
        mReceiver = new ConnectivityReceiver();
        mReceiver.setListener(this);
        mHandler = new Handler(Looper.getMainLooper());
        // Intent extras must be read before setupView, because the guard-mode color depends on the
        // geofence, recovery-mode and tracker-type values.
        getDatafromIntent();
        setupView();
    }

    /**
     * Created in onResume. It stays null until then, so startRepeatingTask must not be called
     * earlier.
     */
    Runnable mStatusChecker;

    /**
     * Runs the first poll at once instead of waiting one interval. The runnable then re-posts
     * itself.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Missing extras fall back to defaults: trackerStatusId 1, batteryStatus 2, and false for the
     * booleans. String extras and connectivityResponse become null. The geofence flag is read
     * under the key "hasGeofence".
     */
    private void getDatafromIntent() {
        coloocName = getIntent().getStringExtra("name");
        userType = getIntent().getStringExtra("userType");
        permission = getIntent().getStringExtra("permission");
        trackerStatusId = getIntent().getIntExtra("trackerStatusId", 1);
        address = getIntent().getStringExtra("address");
        coloocId = getIntent().getStringExtra("coloocId");
        coloocCategory = getIntent().getStringExtra("coloocCategory");
        insideGeofence = getIntent().getBooleanExtra("insideGeofence", false);
        isRecoveryMode = getIntent().getBooleanExtra("isRecoveryMode", false);
        connectivityResponse = getIntent().getParcelableExtra("connectivityResponse");
        isLowBattery = getIntent().getBooleanExtra("isLowBattery", false);
        hasGeofences = getIntent().getBooleanExtra("hasGeofence", false);
        temperature = getIntent().getStringExtra("temperature");
        trackerType = getIntent().getStringExtra("trackerType");
        altitude = getIntent().getStringExtra("altitude");
        batteryStatus = getIntent().getIntExtra("batteryStatus", 2);
        lastUpdatedAt = getIntent().getStringExtra("lastUpdatedAt");

    }

    private void setupView() {
        // Computed once per screen creation, so later polls do not change the header color.
        guardModeColor = ColorProvider.get(this).getColorByModeAndGeofence(insideGeofence, isRecoveryMode, hasGeofences, trackerType);

        rlHeader = findViewById(R.id.rlHeader);

        tvInternet = findViewById(R.id.tvInternet);
        tvIntLastUpdate = findViewById(R.id.tvIntLastUpdate);
        tvIntStatus = findViewById(R.id.tvIntStatus);
        tvLastestTime = findViewById(R.id.tvLastestTime);
        tvNextUpdate = findViewById(R.id.tvNextUpdate);
        ivInternet = findViewById(R.id.ivInternet);
        ivRadio = findViewById(R.id.ivRadio);
        ivBattery = findViewById(R.id.ivBattery);
        pullToRefresh = findViewById(R.id.pullToRefresh);

        tvGPS = findViewById(R.id.tvGPS);
        tvLatestData = findViewById(R.id.tvLatestData);
        tvNextUpdateTitle = findViewById(R.id.tvNextUpdateTitle);
        tvGpsLastUpdate = findViewById(R.id.tvGpsLastUpdate);
        tvTempLastUpdate = findViewById(R.id.tvTempLastUpdate);
        tvTemperature = findViewById(R.id.tvTemperature);
        tvTemp = findViewById(R.id.tvTemp);

        tvgpsStatus = findViewById(R.id.tvgpsStatus);
        ivGPS = findViewById(R.id.ivGPS);
        root = findViewById(R.id.root);

        tvBle = findViewById(R.id.tvBle);
        tvBleLastUpdate = findViewById(R.id.tvBleLastUpdate);
        ivBle = findViewById(R.id.ivBle);

        tvRadio = findViewById(R.id.tvRadio);
        tvRadioLastUpdate = findViewById(R.id.tvRadioLastUpdate);
        tvRadioStatus = findViewById(R.id.tvRadioStatus);

        tvBattery = findViewById(R.id.tvBattery);
        tvBatteryLastUpdate = findViewById(R.id.tvBatteryLastUpdate);
        tvBatteryStatus = findViewById(R.id.tvBatteryStatus);

        ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A swipe sends the same request as the polling loop. The result arrives through the same
        // listeners, so a success rebinds everything.
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ApiManager.getInstance(ConnectivityActivity.this)
                        .getConnectivityDetails(ConnectivityActivity.this, coloocId, getConnectivityDetailsSuccessListener(), getConnectivityDetailsErrorListener());
                // The spinner is cleared right after the request is queued, not when the response
                // arrives.
                pullToRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Rebuilds the whole screen from connectivityResponse. It is called from the success listener
     * after each fetch, and it restarts the countdown when the response carries a next-update
     * time.
     */
    private void bindValues() {
        // Old header views are removed first. Without this, every poll would stack another header
        // in rlHeader.
        rlHeader.removeAllViews();
        rlHeader.addView(HeaderViewProvider.get(this)
                .inflateHeaderView(guardModeColor, coloocName, address, coloocCategory, false, trackerStatusId, userType, permission, isLowBattery, temperature, altitude, batteryStatus, lastUpdatedAt));

        // Each row's color comes from its own status code through ColorProvider. The same color is
        // used for that row's labels and for tinting its icon.
        int colorByInternetStatus = ColorProvider.get(this).getColorByConnectivityStatus(connectivityResponse.getConnectivityData().getInternetStatus());
        int colorByGpsStatus = ColorProvider.get(this).getColorByConnectivityStatus(connectivityResponse.getConnectivityData().getGpsStatus());
        int colorByBleStatus = ColorProvider.get(this).getColorByConnectivityStatus(connectivityResponse.getConnectivityData().getBleStatus());
        int colorByCellIdStatus = ColorProvider.get(this).getColorByConnectivityStatus(connectivityResponse.getConnectivityData().getCellIdStatus());
        // Temperature has no status of its own, so its row always uses the color for status 0.
        int colorByTemperatureStatus = ColorProvider.get(this).getColorByConnectivityStatus(0);
        int colorByBatteryStatus = ColorProvider.get(this).getColorByConnectivityStatus(connectivityResponse.getConnectivityData().getBatteryStatus());

        // The cell-ID status fills the views named tvInternet/ivInternet with the cell tower icon,
        // and the internet status fills the radio row below. The time texts go through
        // timestampToRequiredFormat, and a null time shows "-".
        tvInternet.setTextColor(colorByCellIdStatus);
        tvIntLastUpdate.setTextColor(colorByCellIdStatus);
        tvIntStatus.setTextColor(colorByCellIdStatus);
        tvIntStatus.setText(getStatusText(connectivityResponse.getConnectivityData().getCellIdStatus(), "1"));
        if (connectivityResponse.getConnectivityData().getCellIdUpdatedAt() != null) {
            tvIntLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getCellIdUpdatedAt()));
        } else {
            tvIntLastUpdate.setText("-");
        }

        ivInternet.setImageBitmap(IconProvider.get(this).proivdeColoredIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_cell_tower), colorByCellIdStatus));

        // The radio row shows the internet status and the internet update time, with the radio
        // icon.
        tvRadio.setTextColor(colorByInternetStatus);
        tvRadioLastUpdate.setTextColor(colorByInternetStatus);
        tvRadioStatus.setTextColor(colorByInternetStatus);
        tvRadioStatus.setText(getStatusText(connectivityResponse.getConnectivityData().getInternetStatus(), "1"));
        if (connectivityResponse.getConnectivityData().getInternetUpdatedAt() != null) {
            tvRadioLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getInternetUpdatedAt()));
        } else {
            tvRadioLastUpdate.setText("-");
        }

        ivRadio.setImageBitmap(IconProvider.get(this).proivdeColoredIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_radio), colorByInternetStatus));

        tvGPS.setTextColor(colorByGpsStatus);
        tvGpsLastUpdate.setTextColor(colorByGpsStatus);
        tvgpsStatus.setTextColor(colorByGpsStatus);
        tvgpsStatus.setText(getStatusText(connectivityResponse.getConnectivityData().getGpsStatus(), "2"));
        if (connectivityResponse.getConnectivityData().getGpsUpdatedAt() != null) {
            tvGpsLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getGpsUpdatedAt()));
        } else {
            tvGpsLastUpdate.setText("-");
        }


        ivGPS.setImageBitmap(IconProvider.get(this).proivdeColoredIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_gps_loc), colorByGpsStatus));

        // The BLE row gets only a color and a time; unlike the other rows it has no status text.
        tvBle.setTextColor(colorByBleStatus);
        tvBleLastUpdate.setTextColor(colorByBleStatus);
        if (connectivityResponse.getConnectivityData().getBleUpdatedAt() != null) {
            tvBleLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getBleUpdatedAt()));
        } else {
            tvBleLastUpdate.setText("-");
        }

        ivBle.setImageBitmap(IconProvider.get(this).proivdeColoredIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_ble), colorByBleStatus));


        // These click handlers are set again on every bind. Each call replaces the previous
        // listener, so clicks still open the page once.
        ibInfo = findViewById(R.id.ibInfo);
        tvConInfo = findViewById(R.id.tvConInfo);
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appResourceLinkURL = "https://docs.example/app/tracker-info";
                // The first language code of the system locale (for example "de") is put in place
                // of any {lang} placeholder. The address then opens inside the app's browsing
                // activity, not an external browser.
                String lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                String url = appResourceLinkURL.replace("{lang}", lang);
                Intent intent = new Intent(ConnectivityActivity.this, ColoocBrowsingAactivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        tvConInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String appResourceLinkURL = "https://docs.example/app/tracker-info";
                String lang = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
                String url = appResourceLinkURL.replace("{lang}", lang);
                Intent intent = new Intent(ConnectivityActivity.this, ColoocBrowsingAactivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        tvTemperature.setTextColor(colorByTemperatureStatus);
        tvTempLastUpdate.setTextColor(colorByTemperatureStatus);
        tvTemp.setTextColor(colorByTemperatureStatus);
        // The temperature timestamp reuses the internet update time, and shows "-" when that time
        // is missing.
        if (connectivityResponse.getConnectivityData().getInternetUpdatedAt() != null) {
            tvTempLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getInternetUpdatedAt()));
        } else {
            tvTempLastUpdate.setText("-");
        }
        // When the temperature is null, the text is not changed and keeps whatever the last bind
        // or the layout set.
        if (connectivityResponse.getConnectivityData().getTemperature() != null) {
            // The temperature arrives as a whole number (an Integer), so intValue and round keep
            // it as it is. For example, 22 is shown as "22 ℃".
            tvTemperature.setText(Math.round(connectivityResponse.getConnectivityData().getTemperature().intValue()) + " \u2103");
        }

        // The battery row text comes from getBatteryStatusText. Any code other than 1, 2 or 3
        // shows "-".
        tvBattery.setTextColor(colorByBatteryStatus);
        tvBatteryLastUpdate.setTextColor(colorByBatteryStatus);
        tvBatteryStatus.setTextColor(colorByBatteryStatus);
        tvBatteryStatus.setText(getBatteryStatusText(connectivityResponse.getConnectivityData().getBatteryStatus()));
        if (connectivityResponse.getConnectivityData().getBatteryAt() != null) {
            tvBatteryLastUpdate.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getBatteryAt()));
        } else {
            tvBatteryLastUpdate.setText("-");
        }

        ivBattery.setImageBitmap(IconProvider.get(this).proivdeColoredIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_battery), colorByBatteryStatus));

        // A null current state and state 1 are handled the same way: the latest position time plus
        // a visible next-update countdown. Any other state hides the countdown and shows the
        // GPS/cell-ID movement time.
        if (connectivityResponse.getConnectivityData().getCurrentState() == null) {
            tvLatestData.setText(getString(R.string.latest_position));
            tvNextUpdateTitle.setText(getString(R.string.next_update));

            if (connectivityResponse.getConnectivityData().getLatestPosition() != null) {
                tvLastestTime.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getLatestPosition()));
            } else {
                tvLastestTime.setText("-");
            }

            tvNextUpdate.setVisibility(View.VISIBLE);
            if (connectivityResponse.getConnectivityData().getNextUpdateAt() != null) {
                // The current time is formatted the same way as the server's next-update string,
                // and the difference is used as the countdown length in milliseconds. For example,
                // a next update 90 seconds away starts a 90,000 ms countdown.
                long timeDiff = DateTimeFormattter.calculateTimeDifferercs(DateTimeFormattter.convertDateToDesireFormat(new Date()), connectivityResponse.getConnectivityData().getNextUpdateAt());
                countDownTime(timeDiff);
            } else {
                tvNextUpdate.setText("00h 00m 00s");
            }

        } else if (connectivityResponse.getConnectivityData().getCurrentState() == 1) {
            tvLatestData.setText(getString(R.string.latest_position));
            tvNextUpdateTitle.setText(getString(R.string.next_update));

            if (connectivityResponse.getConnectivityData().getLatestPosition() != null) {
                tvLastestTime.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getLatestPosition()));
            } else {
                tvLastestTime.setText("-");
            }

            tvNextUpdate.setVisibility(View.VISIBLE);
            if (connectivityResponse.getConnectivityData().getNextUpdateAt() != null) {
                long timeDiff = DateTimeFormattter.calculateTimeDifferercs(DateTimeFormattter.convertDateToDesireFormat(new Date()), connectivityResponse.getConnectivityData().getNextUpdateAt());
                countDownTime(timeDiff);
            } else {
                tvNextUpdate.setText("00h 00m 00s");
            }

        } else {
            // In this branch only the title strings change, and any countdown still running from
            // an earlier bind is not cancelled here.
            tvLatestData.setText(getString(R.string.latest_movement));
            tvNextUpdateTitle.setText(getString(R.string.next_update_title));

            tvNextUpdate.setVisibility(View.GONE);

            if (connectivityResponse.getConnectivityData().getLatestPositionGpsCellId() != null) {
                tvLastestTime.setText(DateTimeFormattter.timestampToRequiredFormat(connectivityResponse.getConnectivityData().getLatestPositionGpsCellId()));
            } else {
                tvLastestTime.setText("-");
            }


        }
    }

    /**
     * Each call returns a new listener. On success the JSON is parsed with Gson into a
     * ConnectivityResponse, which then drives bindValues.
     */
    private Response.Listener<JSONObject> getConnectivityDetailsSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("r-->", response.toString());
                // The whole field is replaced rather than merged, so values missing from the new
                // response disappear from the screen on the next bind.
                connectivityResponse = new Gson().fromJson(
                        response.toString(), ConnectivityResponse.class
                );

                bindValues();
            }
        };
    }

    /**
     * Only timeouts are reported, and only while the device has a network link. Other Volley
     * errors, and any error while offline, pass silently, since the offline case already got its
     * own snackbar.
     */
    private Response.ErrorListener getConnectivityDetailsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isConnected) {
                    if (error instanceof TimeoutError) {
                        SnackMessageCreator.createSnackBar(getString(R.string.unable_to_connect), root, ConnectivityActivity.this, R.color.red);
                    }
                }
            }
        };
    }

    /**
     * Only status 1 gives "connection OK". Every other value, including 0, 2, 3 and unknown codes,
     * gives "no connection".
     */
    private String getStatusText(int statusId, String deviceType) {
        String statusText;
        statusText = getString(R.string.waiting_for_connection);
        if (statusId == 1) {
            statusText = getString(R.string.connection_ok);
        } else if (statusId == 2) {
            statusText = getString(R.string.no_connection);
        } else if (statusId == 3) {
            statusText = getString(R.string.no_connection);
        } else if (statusId == 0) {
            statusText = getString(R.string.no_connection);
        } else {
            statusText = getString(R.string.no_connection);
        }
        return statusText;
    }

    /**
     * Maps 1, 2 and 3 to high, medium and low. For example, 3 gives the low-battery string and 4
     * gives "-".
     */
    private String getBatteryStatusText(int batteryStatus) {
        getString(R.string.waiting_for_connection);
        String statusText = "-";
        if (batteryStatus == 1) {
            statusText = getString(R.string.battery_high);
        } else if (batteryStatus == 2) {
            statusText = getString(R.string.battery_medium);
        } else if (batteryStatus == 3) {
            statusText = getString(R.string.battery_low);
        }
        return statusText;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so the two calls stay
        // paired on every resume/pause cycle.
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The runnable is recreated on each resume and captures the current coloocId and fresh
        // listeners.
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                try {
                    ApiManager.getInstance(ConnectivityActivity.this)
                            .getConnectivityDetails(ConnectivityActivity.this, coloocId, getConnectivityDetailsSuccessListener(), getConnectivityDetailsErrorListener());
                } finally {
                    // Re-posting in finally schedules the next poll in 30 seconds even if queueing
                    // the request throws.
                    mHandler.postDelayed(mStatusChecker, mInterval);
                }
            }
        };

        // Polling runs only between onResume and onPause. Moving it to other callbacks could leave
        // it running in the background or start a second loop.
        startRepeatingTask();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky push events posted while the screen was stopped are delivered right after this
        // registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        // Removing the runnable stops the loop. Without it, the next onResume would start a second
        // loop beside the old one.
        mHandler.removeCallbacks(mStatusChecker);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Called by the receiver with the new link state. Losing the link shows a red snackbar;
     * regaining it only updates the flag.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        this.isConnected = isConnected;
        if (!isConnected) {
            SnackMessageCreator.createSnackBar(getString(R.string.no_internet), root, this, R.color.red);
        }
    }

    /**
     * Ticks once per second, from timeDiff down to zero. For example, 3,723,000 ms shows as "1h 2m
     * 3s ". The countdown started before is stopped first, so only one runs.
     */
    private void countDownTime(long timeDiff) {
        // Without this cancel, each poll that carries a next-update time would add another timer
        // writing to tvNextUpdate.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(timeDiff, 1000) {
            public void onTick(long millisUntilFinished) {
                // The milliseconds are split into hours, then the remainder into minutes and
                // seconds. For example, 5,400,000 ms gives 1h 30m 0s.
                long hours = millisUntilFinished / (1000 * 60 * 60);
                long minutes = millisUntilFinished % (1000 * 60 * 60) / (1000 * 60);
                long seconds = (millisUntilFinished % (1000 * 60 * 60) % (1000 * 60) / 1000);
                tvNextUpdate.setText(hours + "h " + Math.abs(minutes) + "m " + seconds + "s ");
            }

            public void onFinish() {
                // The finished text uses two-digit fields, unlike the tick text, which prints the
                // numbers unpadded.
                tvNextUpdate.setText("00h 00m 00s");
            }
        }.start();
    }

    /**
     * The event is handled on the main thread because it touches the views. Being sticky, it can
     * come from a push that arrived before this screen registered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPushEvent(PushEvent event) {
        if (event.getRequestCode() == PushEvent.NEW_PUSH_AVAILABLE) {
            SnackMessageCreator.createSnackBar(event.getPushMessage(), root, this, ColorProvider.get(this).getColorByPushType(event.getMessageType()));
            // The sticky event is removed after it is shown, so it is not shown again on the next
            // registration. Events with other request codes stay sticky.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

}
