/*
 * Keeps the rows of a Bluetooth LE MIDI device list in three parallel lists (device, signal
 * strength, connection state) guarded by the instance lock, filled by an LE scan filtered to one
 * service UUID that stops itself after 10 seconds. onResume registers as MidiConnectionManager's
 * device listener and starts a scan. onItemClick hands a connect or disconnect to a worker thread
 * that marks the row, calls MidiConnectionManager and polls until onDeviceAdded or onDeviceRemoved
 * changes the row, onPause sets mStop, or a 10-second timeout marks it disconnected. IsConnecting
 * refuses further taps while that thread runs, and onPause waits for it before stopping the scan
 * and unregistering.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.chordanaplay.lib.MyApp;

/**
 * The Bluetooth MIDI device list that Unity draws: the counterpart of BluetoothMidiDeviceFragment.
 * Unity enters and leaves the list screen, starts and stops the scan, reads the rows and taps one
 * to connect or disconnect it through MidiConnectionManager.
 */
public class BluetoothMidiDeviceManager implements MidiConnectionManager.BluetoothDeviceListener {
    /**
     * Scan results come only from devices advertising this service UUID, through the filter built
     * in scanStart.
     */
    private static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    // The wait for a connect or disconnect to finish.
    private static final long CONNECTING_TIMEOUT_MSEC = 10 * 1000;

    /**
     * Row states: a connect moves a row from DISCONNECTED through CONNECTING, a disconnect from
     * CONNECTED through DISCONNECTING, and the device listener or the timeout sets the end state.
     */
    private static final int CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CONNECTION_STATE_CONNECTING = 1;
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int CONNECTION_STATE_DISCONNECTING = 3;

    /**
     * Built when the class loads, so MidiConnectionManager.getInstance runs then too.
     */
    private static BluetoothMidiDeviceManager instance = new BluetoothMidiDeviceManager();

    /**
     * The three lists always grow and clear together, so one index names one row in each; the
     * changes are made under the instance lock.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private final ArrayList<Integer> mDevicesRssi = new ArrayList<>();
    private final ArrayList<Integer> mDevicesConnectionState = new ArrayList<>();

    /**
     * Runs the scan timeout on the main thread; scanStop clears it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MidiConnectionManager mMidiConnectionManager;
    private boolean mScanning = false;
    /**
     * Written by the worker thread and read by the caller's thread, hence volatile; set before the
     * worker starts so a second tap is refused at once.
     */
    private volatile boolean IsConnecting = false;
    /**
     * Set by onPause; ends any waitConnectionStateChange loop at its next 10 ms check, leaving the
     * row in its current state.
     */
    private volatile boolean mStop = false;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan clears mScanning and the pending timeout like a manual stop.
            scanStop();
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Each result is offered as a new disconnected row; addDevice skips a device already
            // listed, so a repeat advertisement keeps the first signal strength.
            addDevice(result.getDevice(), result.getRssi(), CONNECTION_STATE_DISCONNECTED);
        }
    };

    public static BluetoothMidiDeviceManager getInstance() {
        return instance;
    }

    private BluetoothMidiDeviceManager() {
        mMidiConnectionManager = MidiConnectionManager.getInstance();
    }

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) MyApp.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system gives no Bluetooth service or adapter; getBluetoothLeScanner passes
        // that null on.
        return (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
    }

    private BluetoothLeScanner getBluetoothLeScanner() {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return (bluetoothAdapter == null) ? null : bluetoothAdapter.getBluetoothLeScanner();
    }

    public boolean isSupportedBLEMIDI() {
        PackageManager pm = MyApp.getAppContext().getPackageManager();
        // True only with both the MIDI and Bluetooth LE system features and an adapter present.
        return pm.hasSystemFeature(PackageManager.FEATURE_MIDI) && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter() != null;
    }

    /**
     * Entering the list screen: the list starts empty and a scan begins.
     */
    public void onResume() {
        mStop = false;
        // The listener is registered before the scan, so a device added or removed while the list
        // fills still updates its row.
        mMidiConnectionManager.setBluetoothDeviceListener(this);
        scanStart();
    }

    /**
     * Leaving the list screen waits for a connect or disconnect in progress, then stops the scan.
     */
    public void onPause() {
        mStop = true;
        // Polls every 10 ms on the caller's thread; because mStop is already set, the worker's
        // waits end within a check, so this blocks only while an open or close call is in
        // progress.
        while (IsConnecting) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
        }
        dismiss();
        // Unregistering last means device events no longer update the rows once the screen is
        // left.
        mMidiConnectionManager.removeBluetoothDeviceListener();
    }

    /**
     * The scan button: starts or stops the scan.
     */
    public void onClick() {
        // A scan started while a worker runs would clear the rows it is indexing.
        if (IsConnecting) {
            return;
        }
        if (!mScanning) {
            scanStart();
        } else {
            scanStop();
        }
    }

    /**
     * A device arrived or left: the scan ends.
     */
    public void dismiss() {
        if (mScanning) {
            scanStop();
        }
    }

    public synchronized int getCount() {
        return mDevices.size();
    }

    public synchronized String getDeviceName(int position) {
        String deviceName = mDevices.get(position).getName();
        // A null or empty name is shown as "Unknown device".
        return (deviceName != null && deviceName.length() > 0) ? deviceName : "Unknown device";
    }

    public synchronized String getDeviceAddress(int position) {
        return mDevices.get(position).getAddress();
    }

    public synchronized int getDeviceRssi(int position) {
        return mDevicesRssi.get(position);
    }

    public synchronized int getDeviceConnectionState(int position) {
        return mDevicesConnectionState.get(position);
    }

    /**
     * A tap on a row: connects a disconnected device (closing the one connected before) or
     * disconnects a connected one. Rows that are connecting or disconnecting ignore taps.
     */
    public void onItemClick(final int position) {
        // Bounds are checked against the row count, so an index from a list Unity drew before a
        // rescan is ignored if it is now out of range.
        if (IsConnecting || position < 0 || position >= getCount()) {
            return;
        }
        if (mScanning) {
            scanStop();
        }
        final BluetoothDevice device = mDevices.get(position);
        final int state = getDeviceConnectionState(position);
        if (state != CONNECTION_STATE_DISCONNECTED && state != CONNECTION_STATE_CONNECTED) {
            return;
        }
        // Connecting needs the adapter enabled; disconnecting is allowed even when it is off.
        if (state == CONNECTION_STATE_DISCONNECTED && !getBluetoothAdapter().isEnabled()) {
            return;
        }
        IsConnecting = true;
        // Cleared so a stop left over from an earlier onPause does not cut this worker's waits
        // short.
        mStop = false;
        // The waits below sleep for up to 10 s each, so they run on their own thread rather than
        // the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTION_STATE_DISCONNECTED) {
                    setConnectionState(position, CONNECTION_STATE_CONNECTING);
                    // Only the first connected row is looked up and closed before the new device
                    // opens; for example with rows [CONNECTED, DISCONNECTED], a tap on row 1
                    // closes row 0 and waits for it, then opens row 1.
                    int preConnect = getPosition(CONNECTION_STATE_CONNECTED);
                    if (preConnect != -1) {
                        setConnectionState(preConnect, CONNECTION_STATE_DISCONNECTING);
                        mMidiConnectionManager.closeBluetoothDevice(mDevices.get(preConnect));
                        waitConnectionStateChange(preConnect, CONNECTION_STATE_DISCONNECTING);
                    }
                    // On success the row stays CONNECTING until onDeviceAdded marks it CONNECTED
                    // or the wait times out; on failure it goes straight back to DISCONNECTED.
                    if (mMidiConnectionManager.openBluetoothDevice(device, getDeviceRssi(position))) {
                        waitConnectionStateChange(position, CONNECTION_STATE_CONNECTING);
                    } else {
                        setConnectionState(position, CONNECTION_STATE_DISCONNECTED);
                    }
                } else {
                    setConnectionState(position, CONNECTION_STATE_DISCONNECTING);
                    mMidiConnectionManager.closeBluetoothDevice(device);
                    waitConnectionStateChange(position, CONNECTION_STATE_DISCONNECTING);
                }
                // Cleared whatever the outcome, including a timeout or an early stop, so taps and
                // onPause are unblocked.
                IsConnecting = false;
            }
        }).start();
    }

    @Override
    public void onDeviceAdded(BluetoothDevice device) {
        // Events for devices not in the list are ignored.
        int result = getPosition(device);
        if (result != -1) {
            setConnectionState(result, CONNECTION_STATE_CONNECTED);
        }
    }

    @Override
    public void onDeviceRemoved(BluetoothDevice device) {
        int result = getPosition(device);
        if (result != -1) {
            setConnectionState(result, CONNECTION_STATE_DISCONNECTED);
        }
    }

    /**
     * Each scan rebuilds the list; the device the manager holds stays listed as connected.
     */
    private void scanStart() {
        synchronized (this) {
            mDevices.clear();
            mDevicesRssi.clear();
            mDevicesConnectionState.clear();
        }
        // The held device is added first as row 0 with the manager's signal strength; as addDevice
        // skips duplicates, the scan cannot list it again as disconnected.
        BluetoothDevice connectedDevice = mMidiConnectionManager.getDevice();
        if (connectedDevice != null) {
            addDevice(connectedDevice, mMidiConnectionManager.getRssi(), CONNECTION_STATE_CONNECTED);
        }
        BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        // With no scanner the list holds at most the connected device and mScanning stays false.
        if (bluetoothLeScanner == null) {
            return;
        }
        // Posted before the scan starts; with SCAN_PERIOD at 10000 the scan stops 10 s later
        // unless scanStop runs first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanStop();
            }
        }, SCAN_PERIOD);
        mScanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MIDI_SERVICE_UUID)).build());
        bluetoothLeScanner.startScan(filters, settings, mScanCallback);
    }

    private void scanStop() {
        // Removes every pending timeout on this handler, so a stale one cannot stop a later scan
        // early.
        mHandler.removeCallbacksAndMessages(null);
        mScanning = false;
        BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    private synchronized void addDevice(BluetoothDevice device, int rssi, int connectionState) {
        // contains relies on BluetoothDevice.equals, which compares hardware addresses, so one
        // device is listed once per scan.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
            mDevicesRssi.add(rssi);
            mDevicesConnectionState.add(connectionState);
        }
    }

    private synchronized int getPosition(BluetoothDevice device) {
        return mDevices.indexOf(device);
    }

    /**
     * Returns the first row in that state, or -1 when none is.
     */
    private synchronized int getPosition(int connectionState) {
        return mDevicesConnectionState.indexOf(connectionState);
    }

    private synchronized void setConnectionState(int position, int connectionState) {
        mDevicesConnectionState.set(position, connectionState);
    }

    /**
     * Waits while the row keeps connectionState, until the device listener moves it on, the
     * screen is left, or the timeout forces it to disconnected.
     */
    private void waitConnectionStateChange(int position, int connectionState) {
        // With the 10000 ms timeout and 10 ms sleeps, about a thousand checks pass before the row
        // is forced to DISCONNECTED.
        long startTime = System.currentTimeMillis();
        while ((getDeviceConnectionState(position) == connectionState) && (!mStop)) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
            if (CONNECTING_TIMEOUT_MSEC <= (System.currentTimeMillis() - startTime)) {
                setConnectionState(position, CONNECTION_STATE_DISCONNECTED);
                break;
            }
        }
    }
}
