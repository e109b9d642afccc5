/*
 * Settings screen that shows the user's name, the app version and a list of entries. The entries
 * open account and activation screens, external or in-app web pages, or log out. The name is
 * fetched from the server on every onResume with a bearer token from shared preferences.
 * onItemClick maps list positions to actions by index, so the order of R.array.settings_list must
 * match its cases. Logout queues a server request, then clears the stored credentials and opens
 * the welcome screen without waiting for the reply. The two requests share the same header set:
 * bearer token, system language, user agent and app type.
 */
package com.se.cpodmini;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.os.ConfigurationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.se.cpodmini.adapter.SettingsListAdapter;
import com.se.cpodmini.model.UserInfo;
import com.se.cpodmini.utils.ConfigURL;
import com.se.cpodmini.utils.SharedPrefernceManager;
import com.se.cpodmini.utils.StringHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity is both the click listener for the back and add buttons and the item listener for
 * the settings list.
 */
public class SettingsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Toolbar toolbar;
    private ImageButton ibBack, ivAddColooc;
    private TextView tvName, tvInitials, tvVersion;
    private ListView lvSetting;
    private SettingsListAdapter settingsListAdapter;
    private String[] settings;
    private ProgressWheel wheel;
    private SharedPrefernceManager mPrefernceManager;
    private ImageView ibInfo;
    private CoordinatorLayout snackRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        // The status bar colour set below only shows when the translucent flag is cleared and the
        // window draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_back_dark));
        }
        // requestWindowFeature must come before setContentView, or Android throws once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settingd);
        setUpUI();
    }

    private void setUpUI() {
        toolbar = findViewById(R.id.settingsToolbar);

        ibBack = findViewById(R.id.ibBackSettings);

        tvName = findViewById(R.id.tvName);
        tvInitials = findViewById(R.id.tvInitials);
        mPrefernceManager = new SharedPrefernceManager(this);

        ibBack.setOnClickListener(this);

        lvSetting = findViewById(R.id.lvSetting);

        ivAddColooc = findViewById(R.id.ivAddColooc);

        ivAddColooc.setOnClickListener(this);
        wheel = findViewById(R.id.progress_wheel_logout);

        // The array's order fixes the positions handled in onItemClick.
        settings = getResources().getStringArray(R.array.settings_list);

        settingsListAdapter = new SettingsListAdapter(this, R.layout.settin_item, Arrays.asList(settings));

        lvSetting.setAdapter(settingsListAdapter);

        lvSetting.setOnItemClickListener(this);

        // The version name and code come from this app's own package entry.
        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvVersion = findViewById(R.id.tvVersion);
        String appVersion = info.versionName;
        int appVersionCode = info.versionCode;
        // The text is appended to the label already in the layout. For example, version name 1.2
        // and code 12 add " 1.2 - build 12".
        tvVersion.append(" " + appVersion + " - build " + appVersionCode);

        ibInfo = findViewById(R.id.ibInfo);

        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the device's system locale, not the app's configuration, and takes only the
                // first preferred locale.
                Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                String infoUrl = ConfigURL.INFO_SETTINGS;
                // The "{lang}" placeholder becomes the language code, for example "sv", so the
                // info page opens in the device language.
                String replaced = infoUrl.replace("{lang}", locale.getLanguage());
                Intent browsingIntent = new Intent(SettingsActivity.this, ColoocBrowsingAactivity.class);
                browsingIntent.setData(Uri.parse(replaced));
                startActivity(browsingIntent);
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on each resume shows edits made in screens opened from here, such as
        // MyAccountActivity, once the user returns.
        createGetUserInfoRequest();
    }

    @Override
    public void onClick(View v) {

        // Back finishes this screen and starts the home screen explicitly, rather than returning
        // to whatever is beneath it in the stack.
        if (v.getId() == R.id.ibBackSettings) {

            finish();
            startActivity(new Intent(this, ColoocHomeActivity.class));
        } else if (v.getId() == R.id.ivAddColooc) {
            startActivity(new Intent(this, ActivationActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the home screen is then started explicitly, as with
        // the toolbar back button.
        super.onBackPressed();
        finish();
        startActivity(new Intent(this, ColoocHomeActivity.class));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions 0 to 7 are handled; any other position does nothing.
        switch (position) {
            case 0:
                // Position 0 opens the account screen.
                startActivity(new Intent(this, MyAccountActivity.class));
                break;
            case 1:
                startActivity(new Intent(this, ActivationActivity.class));
                break;
            // Positions 2 to 4 hand the URL to any app that handles ACTION_VIEW, usually a
            // browser.
            case 2:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/collections/gps-tracker-for-bat/products/tracker-mini")));
                break;
            case 3:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ConfigURL.MANUAL_URL)));
                break;
            case 4:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kundo.se/org/example-org/")));
                break;

            // Positions 5 and 6 load their page inside the app's own browsing activity instead.
            case 5:
                Intent termsIntent = new Intent(this, ColoocBrowsingAactivity.class);
                termsIntent.setData(Uri.parse("https://vendor.example/pages/allmanna-villkor"));
                startActivity(termsIntent);
                break;
            case 6:
                Intent privacyIntent = new Intent(this, ColoocBrowsingAactivity.class);
                privacyIntent.setData(Uri.parse("https://vendor.example/pages/integritetspolicy"));
                startActivity(privacyIntent);
                break;
            case 7:
                // Position 7 logs out.
                createLogOutRequest();

                break;

        }

    }

    /**
     * Sends {"id": userId} as a JSON POST body. The access token and language are read when Volley
     * builds the headers, not when this method runs.
     */
    private void createGetUserInfoRequest() {
        RequestQueue requestQueue = MyVolley.getRequestQueue();

        JSONObject params = new JSONObject();
        try {
            params.put("id", mPrefernceManager.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest getUserRequetst = new JsonObjectRequest(Request.Method.POST, ConfigURL.GET_USER, params,
                getUserRequestSuccessListner(), getUserRequestErrorListner()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                headers.put("Authorization", "Bearer " + mPrefernceManager.getColoocAccessToken());
                headers.put("Accept-Language", locale.getLanguage());
                headers.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                headers.put("x-app-type", "mini");
                return headers;
            }
        };
        requestQueue.add(getUserRequetst);
    }

    private Response.ErrorListener getUserRequestErrorListner() {
        return new Response.ErrorListener() {
            // Failures are ignored, so the name fields keep their layout text or the last value
            // shown.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }

    /**
     * Gson maps the JSON reply onto UserInfo, and a status of "0" counts as success.
     */
    private Response.Listener<JSONObject> getUserRequestSuccessListner() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                UserInfo userInfo = gson.fromJson(response.toString(), UserInfo.class);
                if (userInfo != null) {
                    if (userInfo.getStatus().equals("0")) {
                        com.se.cpodmini.model.Object object = userInfo.getObject();
                        // Missing parts become empty strings and the result is trimmed. With only
                        // a first name, the label shows that name with no trailing space.
                        tvName.setText(((object.getFirstName() != null ? object.getFirstName() : "") + " "
                                + (object.getLastName() != null ? object.getLastName() : "")).trim());
                        // This label is only set when both names are present, and it then gets the
                        // full first and last name.
                        if (object.getFirstName() != null && object.getLastName() != null) {
                            tvInitials.setText(object.getFirstName() + " " + object.getLastName());
                        }
                    }

                }
            }
        };
    }

    /**
     * Shows the progress wheel, queues the logout POST and signs out locally at once. Both
     * listeners hide the wheel again.
     */
    private void createLogOutRequest() {
        wheel.setVisibility(View.VISIBLE);

        RequestQueue requestQueue = MyVolley.getRequestQueue();

        JSONObject params = new JSONObject();
        try {
            params.put("id", mPrefernceManager.getUserId());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is built once and held in a final field so the anonymous request can send it
        // later.
        final String mRequestBody = params.toString();
        // Read now: the local sign-out below clears it before the request's headers are built.
        final String accessToken = mPrefernceManager.getColoocAccessToken();
        // The local sign-out below does not wait for the server.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ConfigURL.LOG_OUT, logoutSuccessListener(), logoutErrorListener()) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON text is sent as UTF-8 bytes, matching the charset declared in
                // getBodyContentType.
                try {
                    return mRequestBody == null ? null : mRequestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                Locale locale = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                headers.put("Authorization", "Bearer " + accessToken);
                headers.put("Accept-Language", locale.getLanguage());
                headers.put("User-Agent", StringHelper.getUserAgent(getApplicationContext()));
                headers.put("x-app-type", "mini");
                return headers;
            }
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                if (response != null) {
                    try {
                        parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        parsed = "";
                    }
                } else {
                    parsed = "";
                }
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }


            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // getHeaders runs later on the network thread, so it sends the token read above.
        requestQueue.add(stringRequest);
        // The user name, password and token are cleared, but the stored user id is kept.
        mPrefernceManager.setUserName(null);
        mPrefernceManager.setPassword(null);
        mPrefernceManager.setColoocAccessToken(null);
        Intent intent = new Intent(getApplicationContext(), WellcomeActivity.class);
        // If the welcome screen is already in the task, the activities above it are finished and
        // it is brought to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    private Response.Listener<String> logoutSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i("Log out -->", response.toString());
                wheel.setVisibility(View.INVISIBLE);
                // Only a body of exactly "0" clears the credentials again and runs finishAffinity,
                // which closes every activity in this task before the welcome screen is started.
                if (response.equals("0")) {
                    mPrefernceManager.setUserName(null);
                    mPrefernceManager.setPassword(null);
                    finishAffinity();
                    Intent intent = new Intent(getApplicationContext(), WellcomeActivity.class);
                    intent.putExtra("EXIT", true);

                    startActivity(intent);
                }
            }
        };
    }

    private Response.ErrorListener logoutErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, only the wheel is hidden; the local sign-out has already happened.
                wheel.setVisibility(View.INVISIBLE);

            }
        };
    }
}
