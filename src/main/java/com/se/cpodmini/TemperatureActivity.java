/*
 * Lets the user pick minimum and maximum temperature limits for one tracker and send them to the
 * server. The limits arrive as extras and appear in two text fields. They are changed through a
 * dialog NumberPicker whose starting position comes from maxCurrentValue and minCurrentValue,
 * which findPickerPosition keeps in step with each limit. Update sends the text of both fields
 * through ApiManager; on a reply with a status, the returned config packet is stored in
 * preferences under macAddressShort and synced to the tracker over BLE. Only a status of "0" then
 * posts the new limits on the EventBus and closes the screen.
 */
package com.se.cpodmini;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.se.cpodmini.eventbus.MessageEvent;
import com.se.cpodmini.model.BleConfig;
import com.se.cpodmini.model.UpdateResponse;
import com.se.cpodmini.services.DataConfigBleService;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.SharedPrefernceManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureActivity extends Activity {
    private EditText etMax,etMin;
    private ImageButton ibBack;
    private Button btnUpdate;
    private String coloocId;
    /**
     * Hold the limits in degrees, the same numbers shown in etMax and etMin; the dialog writes
     * them back when a value is confirmed.
     */
    private int minimum=55,maximum=55;
    /**
     * The BLE sync in the success listener uses mac, while macAddressShort becomes the tracker id
     * of the stored BleConfig.
     */
    private String mac,macAddressShort;
    private ImageView ibInfo;
    private SharedPrefernceManager mPrefernceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.main_back_dark));
        }
        // A missing limit is replaced with 55 below. A stored limit of 0 stays 0.
        minimum = getIntent().getIntExtra("minTemperature",0);
        maximum = getIntent().getIntExtra("maxTemperature",0);
        mac = getIntent().getStringExtra("mac");
        macAddressShort = getIntent().getStringExtra("macAddressShort");
        mPrefernceManager = new SharedPrefernceManager(this);
        if (!getIntent().hasExtra("minTemperature")){
            minimum = 55;
        }
        if (!getIntent().hasExtra("maxTemperature")){
            maximum =55;
        }
        coloocId = getIntent().getStringExtra("coloocId");
        setContentView(R.layout.activity_temperature);
        etMax = findViewById(R.id.etMax);
        etMin = findViewById(R.id.etMin);
        ibBack =findViewById(R.id.ibBack);
        btnUpdate = findViewById(R.id.btnUpdate);
        ibInfo = findViewById(R.id.ibInfo);
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // picker labels run from -30 up to 85
        for (int i = 0; i< temperatureLabels.length; i++){
            // Index i holds i - 30, so index 0 is "-30" and index 85 is "55". This must be filled
            // before findPickerPosition runs below, because comparing against an unfilled null
            // slot would throw.
            temperatureLabels[i] = String.valueOf(i - 30);
        }
        etMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the stored 1-based picker position, not the degree value.
                showTempDialog(1,maxCurrentValue);
            }
        });
        etMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTempDialog(2,minCurrentValue);
            }
        });
        // Seeds the picker positions for the initial limits: 55 matches index 85, so
        // maxCurrentValue becomes 86. A limit outside -30 to 85 matches no label and leaves the
        // position at its previous value, initially 0.
        findPickerPosition(maximum,1);
        findPickerPosition(minimum,2);
        etMax.setText(String.valueOf(maximum));
        etMin.setText(String.valueOf(minimum));
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both limits go out as the current text of the two fields, not the int fields;
                // the reply is handled by the two listeners built below.
                ApiManager.getInstance(TemperatureActivity.this).updateTrackerTemperature(coloocId, etMin.getText().toString(),etMax.getText().toString(),updateTempSuccessListener(),updateTempErrorListener(),TemperatureActivity.this);
            }
        });
        ibInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://docs.example/app/tracker-help".replace("{lang}", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage());
                Intent i = new Intent(TemperatureActivity.this, ColoocBrowsingAactivity.class);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private Response.ErrorListener updateTempErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any request error only shows a toast; the screen stays open with the chosen
                // values.
                Toast.makeText(TemperatureActivity.this, R.string.error_common, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Response.Listener<JSONObject> updateTempSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("T-->",response.toString());
                // A reply without a status key is ignored: no config is stored, nothing is synced
                // and the screen stays open.
                if (response.has("status")) {
                    try {
                        String status = response.getString("status");
                        JSONObject object = response.getJSONObject("object");
                        String updatedPacket= object.getString("byteArray");
                        int configVersion = object.getInt("configVersion");

                        // The stored config is keyed by the short MAC passed in, while the BLE
                        // sync below uses the full mac.
                        String trackerId = macAddressShort;
                        String json = response.toString();
                        UpdateResponse updateResponse = new Gson().fromJson(json, UpdateResponse.class);
                        BleConfig bleConfig = new BleConfig();
                        bleConfig.setConfigVersion(configVersion);
                        bleConfig.setUpdatedPacket(updatedPacket);
                        bleConfig.setTrackerId(trackerId);
                        List<BleConfig> bleConfigs = mPrefernceManager.getBleConfigs();

                        // Keeps one stored entry per match under BleConfig's equality: a matching
                        // entry is removed and the new one added, so the latest configVersion and
                        // packet take its place. With no stored list, the config is simply added.
                        if (bleConfigs!=null){
                            if (!bleConfigs.contains(bleConfig)){
                                mPrefernceManager.addBleConfig(bleConfig);
                            }
                            else{
                                int index = bleConfigs.indexOf(bleConfig);
                                Log.i("index-->",""+index);
                                if (index>=0) {
                                    BleConfig existingBleConfig = bleConfigs.get(index);
                                    mPrefernceManager.removeBleConfig(existingBleConfig);
                                    mPrefernceManager.addBleConfig(bleConfig);

                                }
                            }
                        }
                        else{
                            mPrefernceManager.addBleConfig(bleConfig);
                        }

                        // The sync runs for every status that reaches this point, before the
                        // status check below.
                        DataConfigBleService dataConfigBleService = new DataConfigBleService(TemperatureActivity.this);
                        dataConfigBleService.setMac(mac);
                        dataConfigBleService.setBleConfig(bleConfig);
                        dataConfigBleService.syncWithTracker();

                        // Only status "0" reports the limits back and closes the screen; the event
                        // is sticky, so a subscriber that registers later still receives it.
                        // parseInt reads the field texts, which onCreate and the dialog write as
                        // plain integers such as "-5".
                        if(status.equals("0")){
                            EventBus.getDefault().postSticky(new MessageEvent(MessageEvent.RETURN_TEMP_DATA, Integer.parseInt(etMin.getText().toString()), Integer.parseInt(etMax.getText().toString())));

                            finish();
                        }

                    } catch (JSONException e) {
                        // Reached when object, byteArray or configVersion is missing or has the
                        // wrong type; this happens before anything is stored or synced, so nothing
                        // is changed.
                        e.printStackTrace();
                        Toast.makeText(TemperatureActivity.this, R.string.error_common, Toast.LENGTH_SHORT).show();
                    }

                }
            }

        };
    }

    /**
     * 116 labels cover -30 through 85 degrees inclusive, one per picker step.
     */
    String [] temperatureLabels = new String[116];
    /**
     * Doubled, this gives -30, the offset between a label index and its degree value.
     */
    final int reduceFactor =-15;
    private void showTempDialog(int req,int currentData){
        Dialog dialog=new Dialog(this);
        dialog.setContentView(R.layout.dialog_temp_picker);
        Button btnOkay = dialog.findViewById(R.id.btnOkay);
        NumberPicker numberPicker = dialog.findViewById(R.id.npTemp);
        // Picker values run from 1 to 116, one per label in temperatureLabels, so value v shows
        // temperatureLabels[v - 1].
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(temperatureLabels.length);
        // currentData is a 1-based position from findPickerPosition, for example 86 for 55
        // degrees.
        numberPicker.setValue(currentData);
        numberPicker.setDisplayedValues(temperatureLabels);

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // picker value 1 maps to -30 degrees
                if (req==1){
                    // Picker value v shows label v - 1, whose degree is v - 31; for example 86 +
                    // (-30) - 1 = 55. The position is then recomputed from that degree so the next
                    // dialog opens on it.
                    maximum = numberPicker.getValue() + (reduceFactor*2) - 1;
                    etMax.setText(String.valueOf(maximum));
                    findPickerPosition(maximum,req);
                }
                else{
                    minimum  = numberPicker.getValue() + (reduceFactor*2) - 1;
                    etMin.setText(String.valueOf(minimum));
                    findPickerPosition(minimum,req);
                }

                dialog.dismiss();
            }
        });

        dialog.show();


    }
    private boolean isMinSet=false,isMaxSet=false;
    int poistion=0;
    private int maxCurrentValue, minCurrentValue;
    /**
     * Scans the labels on a new thread for the degree written as text, and stores the 1-based
     * position in maxCurrentValue when req is 1, otherwise in minCurrentValue; for -30 it finds
     * index 0 and stores 1.
     */
    private void findPickerPosition(int temperature,int req){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i=0;i<temperatureLabels.length;i++){
                    // Matching compares strings, so the degree must be written exactly as
                    // String.valueOf writes it.
                    if (temperatureLabels[i].equals(""+temperature)){
                        if (req==1){
                            maxCurrentValue = i+1;
                        }
                        else{
                            minCurrentValue = i+1;
                        }
                        // Labels are unique, so the first match is the only one.
                        break;
                    }
                }
            }
        })).start();

    }
}
