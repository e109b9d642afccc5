/*
 * Stand-in for the FastBle library (com.clj.fastble), which no registry serves here. Written from
 * the app's callers (DataConfigBleService, BleProximityActivity).
 *
 * It SIMULATES THE TRACKER: no radio is used. Tests and the app runner register the trackers of
 * the stand-in server's device file (stubs/server/trackers.json) with addSimulatedTrackers, or
 * one tracker with addSimulatedTracker(mac, rssi, closeToAppStatus, configData); a scan finds the
 * registered trackers, and a connection succeeds only to a registered MAC. A connected tracker
 * offers the service 88c96e67-9843-3e91-6a40-e648cf69e245 with two characteristics, as the app
 * uses them:
 * - ACK 41966626-2873-01b6-474f-68d8575d6395: a write stores the app's ACK bytes; a read returns
 *   the tracker's close-to-app status as ASCII text (the app continues the config sync only on
 *   "2", owner or admin).
 * - config 09d4691d-1955-6d9d-434e-dc0b090d4afc: a write stores the config packet; a read returns
 *   the packet last written, or the registered initial data.
 * Any other characteristic fails (this includes the version characteristic that the app's unused
 * readConfigVersion reads). getSimulatedTrackerAck/getSimulatedTrackerConfig show what the app
 * wrote, isSimulatedScanRunning whether a scan runs; resetSimulation forgets all trackers,
 * connections and the running scan.
 * Every callback is delivered on the main looper, as with the real library.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans for, connects to and reads/writes the simulated trackers.
 */
public class BleManager {

    private static final String TRACKER_SERVICE_UUID = "88c96e67-9843-3e91-6a40-e648cf69e245";
    private static final String ACK_CHARACTERISTIC_UUID = "41966626-2873-01b6-474f-68d8575d6395";
    private static final String CONFIG_CHARACTERISTIC_UUID = "09d4691d-1955-6d9d-434e-dc0b090d4afc";

    /** Time a simulated tracker takes to show up in a scan, or to accept a connection. */
    private static final long SIMULATED_LATENCY_MS = 100;
    private static final int MIN_MTU = 23;
    private static final int MAX_MTU = 517;

    private static final int ERROR_CODE_NOT_INITIALISED = 100;
    private static final int ERROR_CODE_DEVICE_NOT_FOUND = 101;
    private static final int ERROR_CODE_NOT_CONNECTED = 102;
    private static final int ERROR_CODE_CHARACTERISTIC = 103;
    private static final int ERROR_CODE_MTU = 104;

    private static final BleManager INSTANCE = new BleManager();
    /** Registered trackers by upper-case MAC, the form Android reports. */
    private static final Map<String, SimulatedTracker> SIMULATED_TRACKERS = new ConcurrentHashMap<>();

    /** Open connections by upper-case MAC. */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private volatile Application application;
    private volatile BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    /** The running scan; read and written on the main looper (cancelScan only reads it). */
    private volatile ScanSession scanSession;
    private Handler mainHandler;

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a simulated tracker in range, replacing any tracker with the same MAC.
     *
     * @param closeToAppStatus what a read of the ACK characteristic returns, as ASCII text ("2" lets
     *                         the app's config sync continue)
     * @param configData       initial content of the config characteristic (null for none)
     */
    public static void addSimulatedTracker(String mac, int rssi, String closeToAppStatus, byte[] configData) {
        String key = normalise(mac);
        SIMULATED_TRACKERS.put(key, new SimulatedTracker(key, rssi, closeToAppStatus, configData));
    }

    /**
     * Registers every tracker of a device file (stubs/server/trackers.json) in range, by its
     * macAddress, with the optional fields "rssi" (default -60 dBm) and "closeToAppStatus"
     * (default "2", the app's owner) and an empty configuration.
     */
    public static void addSimulatedTrackers(File devicesFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(devicesFile.toPath(), StandardCharsets.UTF_8)) {
            // parseReader reads leniently, which lets the file start with // comments.
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject device = element.getAsJsonObject();
                addSimulatedTracker(device.get("macAddress").getAsString(),
                        device.has("rssi") ? device.get("rssi").getAsInt() : -60,
                        device.has("closeToAppStatus") ? device.get("closeToAppStatus").getAsString() : "2", null);
            }
        }
    }

    /** The config packet the tracker holds, or null if no such tracker. */
    public static byte[] getSimulatedTrackerConfig(String mac) {
        SimulatedTracker tracker = SIMULATED_TRACKERS.get(normalise(mac));
        return tracker == null ? null : tracker.getConfig();
    }

    /** The last ACK the app wrote to the tracker, or null if none or no such tracker. */
    public static byte[] getSimulatedTrackerAck(String mac) {
        SimulatedTracker tracker = SIMULATED_TRACKERS.get(normalise(mac));
        return tracker == null ? null : tracker.getLastAck();
    }

    /** Whether a scan is running (started and neither timed out nor cancelled). */
    public static boolean isSimulatedScanRunning() {
        return INSTANCE.scanSession != null;
    }

    /** Forgets every simulated tracker, drops all connections and ends any scan, without callbacks. */
    public static void resetSimulation() {
        SIMULATED_TRACKERS.clear();
        INSTANCE.connections.clear();
        ScanSession session = INSTANCE.scanSession;
        if (session != null) {
            INSTANCE.mainHandler().removeCallbacksAndMessages(session);
        }
        INSTANCE.scanSession = null;
    }

    public void init(Application app) {
        this.application = app;
    }

    public void initScanRule(BleScanRuleConfig config) {
        this.scanRuleConfig = config;
    }

    /**
     * Starts a scan with the current scan rule. Each matching tracker is reported once; the scan
     * ends at the rule's timeout or on cancelScan.
     */
    public void scan(BleScanCallback callback) {
        BleScanRuleConfig rule = scanRuleConfig;
        post(() -> startScan(rule, callback));
    }

    public void cancelScan() {
        ScanSession session = scanSession;
        if (session != null) {
            // Drops the scan's pending results and timeout at once, so nothing more is reported.
            mainHandler().removeCallbacksAndMessages(session);
        }
        post(() -> {
            ScanSession running = scanSession;
            if (running != null) {
                finishScan(running);
            }
        });
    }

    /** Connects to the tracker with this MAC; it fails if no simulated tracker has it. */
    public void connect(String mac, BleGattCallback callback) {
        post(() -> {
            callback.onStartConnect();
            mainHandler().postDelayed(() -> finishConnect(mac, callback), SIMULATED_LATENCY_MS);
        });
    }

    public boolean isConnected(String mac) {
        return mac != null && connections.containsKey(normalise(mac));
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            devices.add(connection.device);
        }
        return devices;
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null) {
            return;
        }
        Connection connection = connections.remove(bleDevice.getMac());
        if (connection != null) {
            post(() -> connection.callback.onDisConnected(true, connection.device, null, BluetoothGatt.GATT_SUCCESS));
        }
    }

    public void disconnectAllDevice() {
        for (BleDevice device : getAllConnectedDevice()) {
            disconnect(device);
        }
    }

    /**
     * Writes data to a characteristic of the connected tracker. The tracker takes the whole payload
     * in one write, so it is reported as packet 1 of 1 (split is not used; the app passes false).
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      BleWriteCallback callback) {
        post(() -> {
            SimulatedTracker tracker = connectedTracker(bleDevice);
            if (tracker == null) {
                callback.onWriteFailure(notConnected());
            } else if (data == null || !tracker.write(uuidService, uuidWrite, data)) {
                callback.onWriteFailure(new BleException(ERROR_CODE_CHARACTERISTIC,
                        "Characteristic " + uuidWrite + " of service " + uuidService + " not writable"));
            } else {
                // The split flag is ignored here. FastBle with split true sends the data in
                // 20-byte packets and reports each one.
                callback.onWriteSuccess(1, 1, data);
            }
        });
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        post(() -> {
            SimulatedTracker tracker = connectedTracker(bleDevice);
            byte[] value = tracker == null ? null : tracker.read(uuidService, uuidRead);
            if (tracker == null) {
                callback.onReadFailure(notConnected());
            } else if (value == null) {
                callback.onReadFailure(new BleException(ERROR_CODE_CHARACTERISTIC,
                        "Characteristic " + uuidRead + " of service " + uuidService + " not readable"));
            } else {
                callback.onReadSuccess(value);
            }
        });
    }

    /** The tracker accepts any MTU Android allows (23..517). */
    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        post(() -> {
            if (connectedTracker(bleDevice) == null) {
                callback.onSetMTUFailure(notConnected());
            } else if (mtu < MIN_MTU || mtu > MAX_MTU) {
                callback.onSetMTUFailure(new BleException(ERROR_CODE_MTU, "MTU " + mtu + " out of range"));
            } else {
                // The requested MTU is echoed back, while a real link reports the negotiated MTU,
                // which can be smaller. FastBle also rejects requests above 512.
                callback.onMtuChanged(mtu);
            }
        });
    }

    private void startScan(BleScanRuleConfig rule, BleScanCallback callback) {
        if (application == null || scanSession != null) {
            callback.onScanStarted(false);
            return;
        }
        ScanSession session = new ScanSession(callback);
        scanSession = session;
        callback.onScanStarted(true);
        long now = SystemClock.uptimeMillis();
        String wantedMac = rule.getDeviceMac();
        for (SimulatedTracker tracker : SIMULATED_TRACKERS.values()) {
            if (wantedMac == null || wantedMac.isEmpty() || normalise(wantedMac).equals(tracker.mac)) {
                BleDevice device = new BleDevice(tracker.mac, tracker.rssi);
                mainHandler().postAtTime(() -> reportScanResult(session, device), session, now + SIMULATED_LATENCY_MS);
            }
        }
        // A timeout of zero or less ends the scan at once here. FastBle treats it as a scan
        // without a time limit.
        mainHandler().postAtTime(() -> finishScan(session), session, now + rule.getScanTimeOut());
    }

    private void reportScanResult(ScanSession session, BleDevice device) {
        if (scanSession != session) {
            return;
        }
        session.results.add(device);
        session.callback.onScanning(device);
    }

    private void finishScan(ScanSession session) {
        if (scanSession != session) {
            return;
        }
        scanSession = null;
        mainHandler().removeCallbacksAndMessages(session);
        session.callback.onScanFinished(new ArrayList<>(session.results));
    }

    private void finishConnect(String mac, BleGattCallback callback) {
        if (application == null) {
            callback.onConnectFail(new BleDevice(mac, 0),
                    new BleException(ERROR_CODE_NOT_INITIALISED, "BleManager.init was not called"));
            return;
        }
        SimulatedTracker tracker = mac == null ? null : SIMULATED_TRACKERS.get(normalise(mac));
        if (tracker == null) {
            callback.onConnectFail(new BleDevice(mac, 0),
                    new BleException(ERROR_CODE_DEVICE_NOT_FOUND, "No tracker with MAC " + mac + " in range"));
            return;
        }
        BleDevice device = new BleDevice(tracker.mac, tracker.rssi);
        connections.put(tracker.mac, new Connection(device, callback));
        callback.onConnectSuccess(device, null, BluetoothGatt.GATT_SUCCESS);
    }

    /** The tracker behind a connected device, or null if the device is not connected. */
    private SimulatedTracker connectedTracker(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getMac() == null || !connections.containsKey(bleDevice.getMac())) {
            return null;
        }
        return SIMULATED_TRACKERS.get(bleDevice.getMac());
    }

    private static BleException notConnected() {
        return new BleException(ERROR_CODE_NOT_CONNECTED, "Device not connected");
    }

    private static String normalise(String mac) {
        return mac.toUpperCase(Locale.US);
    }

    private void post(Runnable runnable) {
        mainHandler().post(runnable);
    }

    private synchronized Handler mainHandler() {
        Looper mainLooper = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != mainLooper) {
            mainHandler = new Handler(mainLooper);
        }
        return mainHandler;
    }

    private static final class Connection {
        final BleDevice device;
        final BleGattCallback callback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }
    }

    private static final class ScanSession {
        final BleScanCallback callback;
        final List<BleDevice> results = new ArrayList<>();

        ScanSession(BleScanCallback callback) {
            this.callback = callback;
        }
    }

    /** One tracker: what it advertises and what its two characteristics hold. */
    private static final class SimulatedTracker {
        final String mac;
        final int rssi;
        private final byte[] closeToAppStatus;
        private byte[] config;
        private byte[] lastAck;

        SimulatedTracker(String mac, int rssi, String closeToAppStatus, byte[] configData) {
            this.mac = mac;
            this.rssi = rssi;
            this.closeToAppStatus = closeToAppStatus.getBytes(StandardCharsets.US_ASCII);
            this.config = configData == null ? new byte[0] : configData.clone();
        }

        synchronized boolean write(String serviceUuid, String characteristicUuid, byte[] data) {
            if (!TRACKER_SERVICE_UUID.equalsIgnoreCase(serviceUuid)) {
                return false;
            }
            if (ACK_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristicUuid)) {
                lastAck = data.clone();
                return true;
            }
            if (CONFIG_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristicUuid)) {
                config = data.clone();
                return true;
            }
            return false;
        }

        /** The characteristic's value, or null if the tracker has no such characteristic. */
        synchronized byte[] read(String serviceUuid, String characteristicUuid) {
            if (!TRACKER_SERVICE_UUID.equalsIgnoreCase(serviceUuid)) {
                return null;
            }
            if (ACK_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristicUuid)) {
                return closeToAppStatus.clone();
            }
            if (CONFIG_CHARACTERISTIC_UUID.equalsIgnoreCase(characteristicUuid)) {
                return config.clone();
            }
            return null;
        }

        synchronized byte[] getConfig() {
            return config.clone();
        }

        synchronized byte[] getLastAck() {
            return lastAck == null ? null : lastAck.clone();
        }
    }
}
