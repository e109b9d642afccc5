/*
 * Runs one configuration sync with a Bluetooth LE tracker and reports its progress as sticky
 * EventBus events plus a per-tracker state kept in shared preferences. syncWithTracker starts a
 * background task that stores status 1, then connects to the tracker or reuses an existing
 * connection. It writes an 8-byte ACK, reads the ACK characteristic back after one second, reports
 * that value to the server, and continues only on ASCII "2". It then requests a 256-byte MTU,
 * writes the config packet, reads it back after one second and uploads it as Base64, which sets
 * status 2 on success. setMac and setBleConfig must be called before syncWithTracker, and
 * shouldDisconnect decides whether the flow closes the connection itself.
 */
package com.se.cpodmini.services;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.se.cpodmini.ColoocApplication;
import com.se.cpodmini.model.BleAck;
import com.se.cpodmini.model.BleConfig;
import com.se.cpodmini.model.BleSyncState;
import com.se.cpodmini.utils.ApiManager;
import com.se.cpodmini.utils.BleSyncStatusEvent;
import com.se.cpodmini.utils.DateTimeFormattter;
import com.se.cpodmini.utils.HexUtils;
import com.se.cpodmini.utils.SharedPrefernceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Holds the state of one sync: the target address, the config to send and the disconnect flag. The
 * BLE and HTTP callbacks below read and write these fields.
 */
public class DataConfigBleService {

    /**
     * Tracker address. connect treats null or "mini" as no tracker, and rewrites dots as colons
     * before any BLE call.
     */
    private String mac;
    private SharedPrefernceManager mPrefManager;
    /**
     * Read once in the constructor. Its hex decoding fills the ACK from byte 4 onward, so it must
     * decode to at most 4 bytes or the copy into the 8-byte buffer throws; if it is shorter, the
     * remaining bytes stay zero.
     */
    private final String factoryKey;
    private Context context;
    /**
     * Used on the read paths to turn received bytes into hex and then into ASCII text.
     */
    HexUtils hexUtils=new HexUtils();
    /**
     * Snapshot of stored sync states, loaded in the constructor and reloaded in updateSyncState.
     */
    List<BleSyncState>  bleSyncStates=new ArrayList<>();
    BleSyncState syncState;

    /**
     * Must return a non-null config once sync starts: its tracker id keys the sync state and feeds
     * the ACK, and its updated packet is the data written to the tracker.
     */
    public BleConfig getBleConfig() {
        return bleConfig;
    }

    public void setBleConfig(BleConfig bleConfig) {
        this.bleConfig = bleConfig;
    }

    private BleConfig bleConfig;
    /**
     * True when this flow opened the connection and should close it. False when it found the
     * tracker already connected, so that link is left open.
     */
    private boolean shouldDisconnect=true;


    /**
     * factoryKey is final and read here, so a key changed in preferences later takes effect only
     * in a new instance.
     */
    public DataConfigBleService(Context context) {
        this.context = context;
        mPrefManager=new SharedPrefernceManager(context);
        factoryKey=mPrefManager.getFactoryKey();
        bleSyncStates=mPrefManager.getsyncState();
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
    /**
     * Returns at once. The outcome is reported only through the sticky events and the stored sync
     * state.
     */
    public void syncWithTracker(){
        BleBackgroundTask task=new BleBackgroundTask();
        task.execute();
    }

    public class BleBackgroundTask extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            // Status 1 is stored and posted before any Bluetooth work. Later paths replace it with
            // 2 on upload success or 3 on failure.
            BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),1);
            updateSyncState(syncState);
            EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,1));
            connect();
            return null;
        }
    }
    private void connect() {
        // Initialised with the application context on every sync, before any BleManager query
        // below.
        BleManager.getInstance().init(ColoocApplication.get());
        // This early exit posts status 3 but does not call updateSyncState, so the stored state
        // stays at the 1 written just before.
        if (mac==null || mac.equals("mini")){
            EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
            return;
        }
        // For example "AA.BB.CC.DD.EE.FF" becomes "AA:BB:CC:DD:EE:FF", the colon form compared
        // with connected device addresses below.
        mac=mac.replace(".",":");
        BleDevice bleDevice=null;
        if (BleManager.getInstance().isConnected(mac)){
            // If several connected devices match, the last one is used. If none matches, bleDevice
            // stays null and the tracker is connected below.
            for (BleDevice connectedDevice:BleManager.getInstance().getAllConnectedDevice()){
                if (connectedDevice.getMac().equals(mac)){
                    bleDevice = connectedDevice;
                }
            }
        }
        if (bleDevice!=null){
            // A reused connection was not opened here, so every later shouldDisconnect check
            // leaves it connected.
            shouldDisconnect=false;
            String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Already Connected";
            dotheAck(bleDevice);
        }else {
            // Drops any other connections before connecting to the tracker.
            BleManager.getInstance().disconnectAllDevice();
            BleManager.getInstance().connect(mac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> starting connection";
                }
                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> connection failed";
                    // A failed connection stores and posts status 3. No ACK is attempted.
                    BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                    updateSyncState(syncState);
                    EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));

                }


                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // This flow opened the link, so the success and failure paths below close it
                    // when they finish.
                    shouldDisconnect=true;
                    String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> connection success";
                    dotheAck(bleDevice);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  disconnected";

                }
            });
        }

    }

    /**
     * Sends the ACK, then reads the tracker's verdict from the same characteristic. Only the
     * verdict "2" continues to the MTU request and writeConfigData; every other outcome leads to
     * status 3. If the signup email or tracker id is null, it returns without writing anything or
     * posting a status.
     */
    private void dotheAck(BleDevice bleDevice) {
        if (mPrefManager.getSignupEmail()==null ||bleConfig.getTrackerId()==null){
            return;
        }
        // ack payload: first 4 bytes of the hashed credentials followed by the factory key
        byte[] response = new byte[8];
        String partialEmail = mPrefManager.getSignupEmail().substring(0, mPrefManager.getSignupEmail().length() / 2);
        String partialIdentityKey = bleConfig.getTrackerId().substring(0, bleConfig.getTrackerId().length() / 2);
        String dataToHash = partialEmail + partialIdentityKey + "ACK_SALT_PLACEHOLDER";
        // Takes the first four bytes of the HexUtils.getHash result. Arrays.copyOfRange pads with
        // zeros if the hash is shorter than 4 bytes.
        byte[] fourBytes = Arrays.copyOfRange(new HexUtils().getHash(dataToHash), 0, 4);
        byte[] fourBytes2 = HexUtils.hexStringToByteArray(factoryKey);
        System.arraycopy(fourBytes, 0, response, 0, fourBytes.length);
        System.arraycopy(fourBytes2, 0, response, fourBytes.length, fourBytes2.length);
        // The split flag is false, so the 8 bytes go out as a single write.
        BleManager.getInstance().write(bleDevice, "88c96e67-9843-3e91-6a40-e648cf69e245", "41966626-2873-01b6-474f-68d8575d6395",
                response, false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite) {
                        String aString = new String(justWrite, StandardCharsets.UTF_8);
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK service 41966626-2873-01b6-474f-68d8575d6395  wrote  "+justWrite.length+" bytes to device";
                        logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK  service 41966626-2873-01b6-474f-68d8575d6395  & write value   "+ hexUtils.hexToASCII(hexUtils.bytesToHex(justWrite));
                        // Waits 1000 ms after the write succeeds before reading the same
                        // characteristic back for the tracker's reply.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance().read(bleDevice, "88c96e67-9843-3e91-6a40-e648cf69e245", "41966626-2873-01b6-474f-68d8575d6395", new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i("slice-->","ack");
                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK service 41966626-2873-01b6-474f-68d8575d6395  & read value  "+hexUtils.hexToASCII(hexUtils.bytesToHex(data));
                                        // Bytes become a hex string, which is then read as ASCII.
                                        // For example, the single byte 0x32 gives "32" and then
                                        // "2".
                                        String value=hexUtils.hexToASCII(hexUtils.bytesToHex(data));
                                        // The value is reported to the server before it is
                                        // checked, so this request is sent whether or not the sync
                                        // goes on.
                                        ApiManager.getInstance(context).updateTrackerClosedStatus(getBleConfig().getTrackerId(),value,configRequestSuccessListener(getBleConfig().getTrackerId()),configRequestErrorListener(),context);
                                        // Only the ASCII value "2" lets the sync continue to the
                                        // MTU request and config write. Any other value logs the
                                        // rejection and ends the flow with status 3.
                                        if (value!=null && !value.isEmpty() && value.equals("2") ){
                                                logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK service  read value  is "+hexUtils.hexToASCII(hexUtils.bytesToHex(data))+" allowed as owner or admin continue ";
                                                // The config write below is not split either, so the
                                                // packet must fit in one write at the MTU agreed
                                                // here. If the request fails, the sync ends with
                                                // status 3.
                                                BleManager.getInstance().setMtu(bleDevice, 256, new BleMtuChangedCallback() {
                                                    @Override
                                                    public void onSetMTUFailure(BleException exception) {
                                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" MTU set fail "+exception.toString();
                                                        BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                                                        updateSyncState(syncState);
                                                        EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                                                        if(shouldDisconnect){
                                                            disconnectBluetoothDevice(bleDevice);
                                                        }
                                                    }

                                                    @Override
                                                    public void onMtuChanged(int mtu) {
                                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" After connect MTU set to "+mtu;
                                                        // The packet is written only after the MTU change
                                                        // has been confirmed.
                                                        writeConfigData(bleDevice,getBleConfig());

                                                    }
                                                });
                                        }else {
                                            logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK service  read value  is "+hexUtils.hexToASCII(hexUtils.bytesToHex(data))+" not allowed as owner or admin to continue ";
                                            mPrefManager.setSparaLogs(logs);
                                            // Closes the link only if this flow opened it. Status
                                            // 3 is stored and posted whether or not it
                                            // disconnects.
                                            if(shouldDisconnect){
                                                disconnectBluetoothDevice(bleDevice);
                                            }
                                            BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                                            updateSyncState(syncState);
                                            EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                                        }

                                    }


                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        // A failed ACK read ends the flow with status 3.
                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> ACK read fail";
                                        if(shouldDisconnect){
                                            disconnectBluetoothDevice(bleDevice);
                                        }
                                        BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                                        updateSyncState(syncState);
                                        EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                                    }
                                });
                            }
                        }, 1000);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  ack write fail";
                        // A failed ACK write disconnects and ends the flow with status 3.
                        if(shouldDisconnect){
                            disconnectBluetoothDevice(bleDevice);
                        }
                        BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                        updateSyncState(syncState);
                        EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));

                    }
                });
    }

    /**
     * Errors from the closed-status request are ignored, so they never change the sync status.
     */
    private Response.ErrorListener configRequestErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    /**
     * Refreshes the stored ACK timestamp for the tracker. The stored entry is removed and the new
     * one added. Matching uses BleAck.equals. When no stored ack matches, including when the list
     * was null and replaced by an empty one, nothing is added.
     */
    private Response.Listener<JSONObject> configRequestSuccessListener(String trackerID) {

        return new Response.Listener<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) {
                List<BleAck> bleAckList=mPrefManager.getBleAcks();
                if (bleAckList==null){
                    bleAckList=new ArrayList<>();
                }
                BleAck  ack=new BleAck();
                ack.setTrackerId(trackerID);
                ack.setTimestamp(DateTimeFormattter.convertDateToDesireFormat(new Date()));
                if (bleAckList!=null && bleAckList.contains(ack)){
                    int index=bleAckList.indexOf(ack);
                    if (index>=0){
                        BleAck savedAck=bleAckList.get(index);
                        if (savedAck!=null){
                            mPrefManager.removeBleAcks(savedAck);
                            mPrefManager.addBleAcks(ack);
                        }
                    }
                }

            }
        };
    }


    /**
     * Reads the tracker's config version as ASCII digits and writes the config only when the
     * comparison below allows it. Integer.parseInt throws NumberFormatException on text that is
     * not an integer, such as an empty read.
     */
    private void readConfigVersion(BleDevice bleDevice){
        BleManager.getInstance().read(bleDevice, "88c96e67-9843-3e91-6a40-e648cf69e245", "468cdc92-ae76-7090-b14a-76b6a410186b", new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        Log.i("slice-->","ack");
                        String value=hexUtils.hexToASCII(hexUtils.bytesToHex(data));
                        int version=Integer.parseInt(value);
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> version service 468cdc92-ae76-7090-b14a-76b6a410186b  & read value   "+version;
                        BleConfig bleConfig=getBleConfig();
                        if (bleConfig!=null){
                            int serverVersion =  bleConfig.getConfigVersion();
                            // write only when the app's config version is ahead of the tracker's
                            if((serverVersion > version && (serverVersion >= 50 || version <= 200) )||(serverVersion < version && serverVersion < 50 && version>200)){
                                // This MTU failure handler and the version-mismatch branch post no
                                // status.
                                BleManager.getInstance().setMtu(bleDevice, 256, new BleMtuChangedCallback() {
                                    @Override
                                    public void onSetMTUFailure(BleException exception) {
                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" MTU set fail "+exception.toString();
                                    }

                                    @Override
                                    public void onMtuChanged(int mtu) {
                                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" After connect MTU set to "+mtu;
                                        // Uses the config captured at the time of the read.
                                        writeConfigData(bleDevice,bleConfig);

                                    }
                                });
                                logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  App version"+serverVersion+" Tracker version "+version;
                                logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  version check success";
                            }else {
                                logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  App version"+serverVersion+" Tracker version "+version;
                            }
                        }


                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> version read fail";
                        if(shouldDisconnect){
                            disconnectBluetoothDevice(bleDevice);
                        }

                    }
                });
    }

    /**
     * The packet always comes from getBleConfig().getUpdatedPacket(), decoded from hex and written
     * in one unsplit write. The bleConfig parameter supplies only the tracker id for the failure
     * state. A successful write moves on to readAfterConfig.
     */
    private void writeConfigData(BleDevice bleDevice,BleConfig bleConfig) {
        BleManager.getInstance().write(bleDevice, "88c96e67-9843-3e91-6a40-e648cf69e245", "09d4691d-1955-6d9d-434e-dc0b090d4afc",HexUtils.hexStringToByteArray(getBleConfig().getUpdatedPacket()), false, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Data write success ";
                        readAfterConfig(bleDevice);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Data write fail ";
                        // A failed config write stores and posts status 3, then closes the link if
                        // this flow opened it.
                        BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                        updateSyncState(syncState);
                        EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                        if(shouldDisconnect){
                            disconnectBluetoothDevice(bleDevice);
                        }
                    }
                });
    }

    /**
     * After 1000 ms, reads back the config characteristic just written and uploads what the
     * tracker now holds. The final status comes from the upload listeners, not from this read.
     */
    private void readAfterConfig(BleDevice bleDevice) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                BleManager.getInstance().read(bleDevice, "88c96e67-9843-3e91-6a40-e648cf69e245", "09d4691d-1955-6d9d-434e-dc0b090d4afc", new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Length of byte array which has read "+data.length;
                        logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Data service 09d4691d-1955-6d9d-434e-dc0b090d4afc  & read value   "+String.valueOf(HexUtil.encodeHex(data));
                        // Base64.DEFAULT inserts line breaks every 76 output characters and ends
                        // with a newline, so the uploaded string is not a single line.
                        ApiManager.getInstance(context).sendConfigData(Base64.encodeToString(data, Base64.DEFAULT),sendConfigDataSuccessListener(),sendConfigDataErrorListener(),context);
                        // Disconnects as soon as the upload is queued. The HTTP response arrives
                        // later and sets status 2 or 3.
                        if(shouldDisconnect){
                            disconnectBluetoothDevice(bleDevice);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config--> Data read fail";
                        if(shouldDisconnect){
                            disconnectBluetoothDevice(bleDevice);
                        }
                        // Uses the field bleConfig for the tracker id. A failed read-back stores
                        // and posts status 3.
                        BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                        updateSyncState(syncState);
                        EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                    }
                });
            }
        }, 1000);

    }

    private Response.ErrorListener sendConfigDataErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An upload error posts status 3 first and then stores it. Both are done.
                String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  api failed";
                EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,3));
                BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),3);
                updateSyncState(syncState);
            }
        };
    }

    private Response.Listener<JSONObject> sendConfigDataSuccessListener(){
        return new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                String logs=mPrefManager.getSparaLogs()+"\n"+ DateTimeFormattter.convertDateToTime(new Date())+" Config-->  api success";
                // The only place status 2 is set, so a sync counts as complete only once the
                // server accepts the uploaded config.
                BleSyncState syncState=new BleSyncState(bleConfig.getTrackerId(),2);
                updateSyncState(syncState);
                EventBus.getDefault().postSticky(new BleSyncStatusEvent(BleSyncStatusEvent.SYNC_STATE_CHANGED,2));

            }
        };
    }

    /**
     * Replaces or adds the stored state for a tracker so that one entry is kept per match, for
     * example a stored (T1,1) becomes (T1,3). Whether an entry matches is decided by
     * BleSyncState.equals. On a match, the stored entry found by indexOf is removed and the new
     * one is added.
     */
    private void updateSyncState(BleSyncState syncState) {
        // The stored list is read again each time, as the add and remove calls below change the
        // stored preferences only, not this list.
        bleSyncStates=mPrefManager.getsyncState();
        if (bleSyncStates!=null){
            //Update the state of sync
            if (!bleSyncStates.contains(syncState)){
                mPrefManager.addsyncState(syncState);
            }else {
                int index=bleSyncStates.indexOf(syncState);
                Log.i("index-->",""+index);
                if (index>=0){
                    BleSyncState savedSyncState=bleSyncStates.get(index);
                    mPrefManager.removeSyncState(savedSyncState);
                    mPrefManager.addsyncState(syncState);
                }

            }
        }else {
            // With no stored list the state is added straight to preferences, while bleSyncStates
            // is left as a new empty list.
            bleSyncStates=new ArrayList<>();
            mPrefManager.addsyncState(syncState);
        }
    }
    /**
     * Disconnects just the given device. Callers check shouldDisconnect first, so a connection
     * this flow reused is left open.
     */
    private void disconnectBluetoothDevice(BleDevice bleDevice) {
        String logs=mPrefManager.getSparaLogs()+"\n"+" Config--> Disconnect tracker";
        BleManager.getInstance().disconnect(bleDevice);
    }
}
