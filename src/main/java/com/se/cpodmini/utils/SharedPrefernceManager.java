/*
 * Persists app settings and saved records in one private SharedPreferences file, each value under
 * its own fixed key. Scalar values go through one shared Editor and are committed at once. Lists,
 * a single tracker config and push-event data are stored as Gson JSON strings. Every list follows
 * the same pattern: save replaces the whole JSON, and get parses it into a new mutable ArrayList
 * or returns null when the key is absent. Add and remove read the full list, change it and write
 * it back. Each getter supplies its own default when its key is missing.
 */
package com.se.cpodmini.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.model.Beacon;
import com.se.cpodmini.model.BleAck;
import com.se.cpodmini.model.BleConfig;
import com.se.cpodmini.model.BleSyncState;
import com.se.cpodmini.model.MacKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPrefernceManager {

    /**
     * Getters read straight from this object, so a value is visible as soon as a setter has
     * committed it.
     */
    private SharedPreferences mPrefs;
    public static final String PREFS_NAME = "ColoocPreferenceFile";
    /**
     * Created once and reused by every setter. Each setter puts one value and calls commit, which
     * writes synchronously; its boolean result is not checked.
     */
    private SharedPreferences.Editor prefsEditor;
    private String userId;


    /**
     * MODE_PRIVATE limits the file to this app; opening the editor here means setters need no
     * per-call setup.
     */
    public SharedPrefernceManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        prefsEditor = mPrefs.edit();
    }

    public String getColoocAccessToken() {
        // null means no token has been saved yet.
        return mPrefs.getString("colooc_access_token", null);
    }

    public void setColoocAccessToken(String coloocAccessToken) {
        prefsEditor.putString("colooc_access_token", coloocAccessToken);
        prefsEditor.commit();
    }

    public String getLoginType() {
        // Falls back to the literal "default" rather than null when no login type is saved.
        return mPrefs.getString("colooc_login_type", "default");
    }

    public void setLoginType(String loginType) {
        prefsEditor.putString("colooc_login_type", loginType);
        prefsEditor.commit();
    }

    public String getShareDetails() {
        return mPrefs.getString("colooc_share_detail", null);
    }

    public void setShareDetails(String shareDetails) {
        prefsEditor.putString("colooc_share_detail", shareDetails);
        prefsEditor.commit();
    }

    public boolean isShareAvailable() {
        return mPrefs.getBoolean("colooc_share_available", false);
    }

    public void setShareAvailable(boolean shareAvailable) {
        prefsEditor.putBoolean("colooc_share_available", shareAvailable);
        prefsEditor.commit();
    }

    public String getBLEDevice() {
        // When nothing has been saved this returns a fixed built-in device string, so callers
        // never get null here.
        return mPrefs.getString("colooc_ble_device", "38:3A:21:D0:03:73");
    }

    public void setBLEDevice(String bleDevice) {
        prefsEditor.putString("colooc_ble_device", bleDevice);
        prefsEditor.commit();
    }

    /**
     * Overwrites the stored list wholesale. An empty list is saved as an empty JSON array, which
     * later reads back as an empty list rather than null.
     */
    public void saveBeacons(List<Beacon> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("beaconList", json);
        prefsEditor.commit();
    }

    public ArrayList<Beacon> getBeacons() {
        // contains() separates never saved, which returns null, from saved empty, which returns an
        // empty list.
        if (mPrefs.contains("beaconList")) {
            String jsonFavorites = mPrefs.getString("beaconList", null);
            Gson gson = new Gson();
            Beacon[] favoriteItems = gson.fromJson(jsonFavorites,
                    Beacon[].class);

            // Arrays.asList gives a fixed-size view of the array, so it is copied into an
            // ArrayList that addBeacon and removeBeacon can change.
            List<Beacon> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<Beacon>(favorites);
        } else
            return null;
    }

    /**
     * Reads the whole list, appends to it and rewrites it. Duplicates are kept, so adding the same
     * beacon twice stores two entries. With [a, b] saved, adding c commits the three-element JSON
     * array [a, b, c].
     */
    public void addBeacon(Beacon beacon) {

        List<Beacon> favorites = getBeacons();

        if (favorites == null)
            favorites = new ArrayList<Beacon>();
        favorites.add(beacon);
        saveBeacons(favorites);
    }

    public void removeBeacon(Beacon beacon) {

        List<Beacon> favorites = getBeacons();

        if (favorites != null) {
            // Removes only the first element equal to the argument by Beacon.equals. The list is
            // rewritten even when nothing matched, and nothing is written when no list was ever
            // saved.
            favorites.remove(beacon);
            saveBeacons(favorites);
        }
    }

    public String getUserId() {
        return mPrefs.getString("user_Id", null);
    }

    public void setUserId(String userId) {
        prefsEditor.putString("user_Id", userId);
        prefsEditor.commit();
    }

    public int getColoocCount() {
        return mPrefs.getInt("colooc_count", 0);
    }

    public void setColoocCount(int count) {
        prefsEditor.putInt("colooc_count", count);
        prefsEditor.commit();
    }

    public String getUserName() {
        return mPrefs.getString("user_name", null);
    }

    public void setUserName(String userName) {
        prefsEditor.putString("user_name", userName);
        prefsEditor.commit();
    }

    public String getPassword() {
        return mPrefs.getString("password", null);
    }

    public void setPassword(String password) {
        prefsEditor.putString("password", password);
        prefsEditor.commit();
    }

    public String getFCMtoken() {
        return mPrefs.getString("fcm_token", null);
    }

    public void setFCMtoken(String fcm_token) {
        prefsEditor.putString("fcm_token", fcm_token);
        prefsEditor.commit();
    }

    /**
     * UUIDs use the same JSON list scheme as beacons but under their own key, so the two lists
     * never mix.
     */
    public void saveUUIDS(List<String> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("uuidList", json);
        prefsEditor.commit();
    }

    public ArrayList<String> getUUIDS() {
        if (mPrefs.contains("uuidList")) {
            String jsonFavorites = mPrefs.getString("uuidList", null);
            Gson gson = new Gson();
            String[] favoriteItems = gson.fromJson(jsonFavorites,
                    String[].class);

            List<String> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<String>(favorites);
        } else
            return null;
    }

    public void addUUID(String uuid) {

        List<String> favorites = getUUIDS();

        if (favorites == null)
            favorites = new ArrayList<String>();
        // A UUID already present is appended again, since no duplicate check is made.
        favorites.add(uuid);
        saveUUIDS(favorites);
    }

    public void removeUUID(String uuid) {

        List<String> favorites = getUUIDS();

        if (favorites != null) {
            // List.remove(Object) matches by String.equals, so the first entry with the same text
            // is dropped.
            favorites.remove(uuid);
            saveUUIDS(favorites);
        }
    }

    public boolean hasPushColooc() {
        return mPrefs.getBoolean("has_push", false);
    }

    public void setPushColooc(boolean hasPush) {
        prefsEditor.putBoolean("has_push", hasPush);
        prefsEditor.commit();
    }

    public String getPushColoocId() {
        // Defaults to an empty string, not null, unlike most String getters here.
        return mPrefs.getString("pushColoocId", "");
    }

    public void setPushColoocID(String coloocId) {
        prefsEditor.putString("pushColoocId", coloocId);
        prefsEditor.commit();
    }

    public int getBLEScanPeriod() {
        // Like the other int settings below, returns 0 when never set; getMapType is the one int
        // with a non-zero default.
        return mPrefs.getInt("BLEScanPeriod", 0);
    }

    public void setBLEScanPeriod(int time) {
        prefsEditor.putInt("BLEScanPeriod", time);
        prefsEditor.commit();
    }

    public int getBLEWaitPeriod() {
        return mPrefs.getInt("BLEWaitPeriod", 0);
    }

    public void setBLEWaitPeriod(int time) {
        prefsEditor.putInt("BLEWaitPeriod", time);
        prefsEditor.commit();
    }

    public String getBLEPriority() {
        return mPrefs.getString("BLEPriority", "");
    }

    public void setBLEPriority(String priority) {
        prefsEditor.putString("BLEPriority", priority);
        prefsEditor.commit();
    }

    public int getSmallestDisplacement() {
        return mPrefs.getInt("SmallestDisplacement", 0);
    }

    public void setSmallestDisplacement(int distance) {
        prefsEditor.putInt("SmallestDisplacement", distance);
        prefsEditor.commit();
    }

    public int getLocationInterval() {
        return mPrefs.getInt("LocationInterval", 0);
    }

    public void setLocationInterval(int time) {
        prefsEditor.putInt("LocationInterval", time);
        prefsEditor.commit();
    }

    public int getMapRefreshInterval() {
        return mPrefs.getInt("MapRefresh", 0);
    }

    public void setMapRefreshInterval(int time) {
        prefsEditor.putInt("MapRefresh", time);
        prefsEditor.commit();
    }

    public int getBackendRefreshInterval() {
        return mPrefs.getInt("BackendRefresh", 0);
    }

    public void setBackendRefreshInterval(int time) {
        prefsEditor.putInt("BackendRefresh", time);
        prefsEditor.commit();
    }


    public int getNumOfDecimalsLocation() {
        return mPrefs.getInt("NumOfDecimals", 0);
    }

    public void setNumOfDecimalsLocation(int num) {
        prefsEditor.putInt("NumOfDecimals", num);
        prefsEditor.commit();
    }

    public String getSparaLogs() {
        return mPrefs.getString("spara_logs", "");
    }

    public void setSparaLogs(String logs) {
        prefsEditor.putString("spara_logs", logs);
        prefsEditor.commit();
    }

    /**
     * Reads the same fname key that setFirstName writes.
     */
    public String getFiestName() {
        return mPrefs.getString("fname", null);
    }

    public void setFirstName(String fname) {
        prefsEditor.putString("fname", fname);
        prefsEditor.commit();
    }

    public String getPhoneNumber() {
        return mPrefs.getString("PhoneNumber", null);
    }

    public void setPhoneNumber(String phoneNumber) {
        prefsEditor.putString("PhoneNumber", phoneNumber);
        prefsEditor.commit();
    }

    public String getSignupPhoneNumber() {
        return mPrefs.getString("SignupPhoneNumber", null);
    }

    public void setSignupPhoneNumber(String phoneNumber) {
        prefsEditor.putString("SignupPhoneNumber", phoneNumber);
        prefsEditor.commit();
    }

    public String getSignupEmail() {
        return mPrefs.getString("SignupEmail", "");
    }

    public void setSignupEmail(String email) {
        prefsEditor.putString("SignupEmail", email);
        prefsEditor.commit();
    }

    /**
     * MAC keys follow the same whole-list JSON storage as beacons, under the macKeys key.
     */
    public void saveMacKeys(List<MacKey> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("macKeys", json);
        prefsEditor.commit();
    }

    /**
     * null means no list was ever saved; otherwise a fresh, changeable copy is returned.
     */
    public ArrayList<MacKey> getmacKeys() {
        if (mPrefs.contains("macKeys")) {
            String jsonFavorites = mPrefs.getString("macKeys", null);
            Gson gson = new Gson();
            MacKey[] favoriteItems = gson.fromJson(jsonFavorites,
                    MacKey[].class);

            List<MacKey> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<MacKey>(favorites);
        } else
            return null;
    }

    public void addmacKey(MacKey macKey) {

        List<MacKey> favorites = getmacKeys();

        if (favorites == null)
            favorites = new ArrayList<MacKey>();
        favorites.add(macKey);
        saveMacKeys(favorites);
    }

    public void removeMacKey(MacKey macKey) {

        List<MacKey> favorites = getmacKeys();

        if (favorites != null) {
            favorites.remove(macKey);
            saveMacKeys(favorites);
        }
    }

    public String getFactoryKey() {
        return mPrefs.getString("FactoryKey", "");
    }

    public void setFactoryKey(String key) {
        prefsEditor.putString("FactoryKey", key);
        prefsEditor.commit();
    }

    // TRACKER CONFIG
    public void saveTrackerConfig(BleConfig config) {
        // Stores a single config object, not a list, so each save replaces the previous tracker
        // config.
        Gson gson = new Gson();
        String json = gson.toJson(config);
        prefsEditor.putString("trackerConfig", json);
        prefsEditor.commit();
    }

    public BleConfig getTrackerConfig() {
        // With no saved config, the empty default makes Gson return null, so callers get null
        // rather than an exception.
        String jsonFavorites = mPrefs.getString("trackerConfig", "");
        Gson gson = new Gson();
        return gson.fromJson(jsonFavorites,
                BleConfig.class);
    }


    /**
     * Uses a separate key from trackerConfig: this list holds any number of configs, while
     * trackerConfig holds one.
     */
    public void saveBleConfigs(List<BleConfig> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("bleConfigs", json);
        prefsEditor.commit();
    }

    public ArrayList<BleConfig> getBleConfigs() {
        if (mPrefs.contains("bleConfigs")) {
            String jsonFavorites = mPrefs.getString("bleConfigs", null);
            Gson gson = new Gson();
            BleConfig[] favoriteItems = gson.fromJson(jsonFavorites,
                    BleConfig[].class);

            List<BleConfig> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<BleConfig>(favorites);
        } else
            return null;
    }

    /**
     * Appends to the stored config list and creates it on first use; the same config can appear
     * more than once.
     */
    public void addBleConfig(BleConfig config) {

        List<BleConfig> configs = getBleConfigs();

        if (configs == null)
            configs = new ArrayList<BleConfig>();
        configs.add(config);
        saveBleConfigs(configs);
    }

    public void removeBleConfig(BleConfig config) {

        List<BleConfig> configs = getBleConfigs();

        if (configs != null) {
            configs.remove(config);
            saveBleConfigs(configs);
        }
    }

    // BLEACK

    public void saveBleAcks(List<BleAck> list) {
        // Acks are kept under the BleAck key, with the same save, get, add and remove contract as
        // the other lists.
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("BleAck", json);
        prefsEditor.commit();
    }

    public ArrayList<BleAck> getBleAcks() {
        if (mPrefs.contains("BleAck")) {
            String jsonFavorites = mPrefs.getString("BleAck", null);
            Gson gson = new Gson();
            BleAck[] favoriteItems = gson.fromJson(jsonFavorites,
                    BleAck[].class);

            List<BleAck> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<BleAck>(favorites);
        } else
            return null;
    }

    /**
     * Each call parses and rewrites the full JSON, so adding acks one at a time costs work that
     * grows with the list.
     */
    public void addBleAcks(BleAck ack) {

        List<BleAck> acks = getBleAcks();

        if (acks == null)
            acks = new ArrayList<BleAck>();
        acks.add(ack);
        saveBleAcks(acks);
    }

    public void removeBleAcks(BleAck ack) {

        List<BleAck> acks = getBleAcks();

        if (acks != null) {
            acks.remove(ack);
            saveBleAcks(acks);
        }
    }


    // sync state

    public void saveSyncState(List<BleSyncState> list) {
        // Sync states use the same list contract under the syncState key.
        Gson gson = new Gson();
        String json = gson.toJson(list);
        prefsEditor.putString("syncState", json);
        prefsEditor.commit();
    }

    public ArrayList<BleSyncState> getsyncState() {
        if (mPrefs.contains("syncState")) {
            String jsonFavorites = mPrefs.getString("syncState", null);
            Gson gson = new Gson();
            BleSyncState[] favoriteItems = gson.fromJson(jsonFavorites,
                    BleSyncState[].class);

            List<BleSyncState> favorites = Arrays.asList(favoriteItems);
            return new ArrayList<BleSyncState>(favorites);
        } else
            return null;
    }

    public void addsyncState(BleSyncState state) {

        List<BleSyncState> sync = getsyncState();

        if (sync == null)
            sync = new ArrayList<BleSyncState>();
        sync.add(state);
        saveSyncState(sync);
    }

    public void removeSyncState(BleSyncState state) {

        List<BleSyncState> sync = getsyncState();

        // Nothing is written when no sync list exists yet.
        if (sync != null) {
            sync.remove(state);
            saveSyncState(sync);
        }
    }

    /**
     * Stored under the isShowed key; an unset value reads back as false.
     */
    public void setIntroShowed(boolean status) {
        prefsEditor.putBoolean("isShowed", status);
        prefsEditor.commit();
    }

    public boolean isIntroShowed() {
        return mPrefs.getBoolean("isShowed", false);
    }

    public int getBadgeCount() {
        return mPrefs.getInt("BadgeCount", 0);
    }

    public void setBadgeCount(int count) {
        prefsEditor.putInt("BadgeCount", count);
        prefsEditor.commit();
    }

    public void setForceDataFlag(boolean status) {
        prefsEditor.putBoolean("ForceDataFlag", status);
        prefsEditor.commit();
    }

    public boolean isForceDataFlag() {
        return mPrefs.getBoolean("ForceDataFlag", false);
    }

    public boolean hasPushEvents() {
        return mPrefs.getBoolean("has_push_events", false);
    }

    public void setPushEventsAvailability(boolean bool) {
        prefsEditor.putBoolean("has_push_events", bool);
        prefsEditor.commit();
    }

    /**
     * Serialises one PushEvent, and a later call replaces it. The has_push_events flag is
     * separate, and this method does not change it.
     */
    public void setPushEventData(PushEvent event) {
        Gson gson = new Gson();
        String json = gson.toJson(event);
        prefsEditor.putString("push_event_data", json);
        prefsEditor.commit();
    }

    public PushEvent getPushEventData() {
        // The empty default makes Gson return null, so missing event data shows up as null.
        String jsonFavorites = mPrefs.getString("push_event_data", "");
        Gson gson = new Gson();
        return gson.fromJson(jsonFavorites,
                PushEvent.class);
    }

    public int getMapType() {
        // Defaults to 1 instead of 0 when no map type has been chosen.
        return mPrefs.getInt("google_map_type", 1);
    }

    public void setMapType(int type) {
        prefsEditor.putInt("google_map_type", type);
        prefsEditor.commit();
    }
}
