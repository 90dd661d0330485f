/*
 * Shows a full-screen dialog that scans for Bluetooth LE devices advertising one MIDI service
 * UUID, lists them with signal strength and a per-row connection state, and connects or
 * disconnects a device when its row is tapped. Permissions and Bluetooth enablement are checked in
 * onResume, which then builds the scan callback and starts a 10-second scan. A tap hands the
 * connect or disconnect work to a background thread that calls the shared MidiConnectionManager
 * and then polls the row's state. The row leaves its transitional state when the manager's
 * onDeviceAdded or onDeviceRemoved callbacks update it, when a timeout fires, or when onPause
 * raises a stop flag. While that thread runs, scan taps, row taps and dismiss are held off, and
 * onPause blocks until the thread finishes.
 */
package jp.co.dradania.chordanaplay.lib;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.dradania.chordanaplay.lib.Manager.MidiConnectionManager;

/**
 * Receives device added and removed notifications from the manager while resumed, and row taps
 * from the list.
 */
public class BluetoothMidiDeviceFragment extends DialogFragment implements AdapterView.OnItemClickListener, MidiConnectionManager.BluetoothDeviceListener {
    /**
     * The only ScanFilter in scanStart uses this service UUID, so only devices advertising it are
     * reported.
     */
    private static final UUID MIDI_SERVICE_UUID = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /**
     * Request codes that onRequestPermissionsResult uses to tell the location request from the
     * Android 12+ nearby-devices request.
     */
    private static final int REQUEST_PERMISSION = 1001;
    private static final int REQUEST_NEARBY_DEVICES_PERMISSION = 1002;

    /**
     * Matched in onActivityResult; if the user cancels the enable-Bluetooth prompt, the dialog is
     * dismissed.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    /**
     * Row states kept in the adapter's state list; getView maps each to a label, and any other
     * value shows "Unknown state".
     */
    private static final int CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CONNECTION_STATE_CONNECTING = 1;
    private static final int CONNECTION_STATE_CONNECTED = 2;
    private static final int CONNECTION_STATE_DISCONNECTING = 3;

    private Button mScanButton;
    private ListView mListView;
    private boolean mScanning = false;
    /**
     * Written by the worker thread and read on the UI thread (dismiss, onPause, tap handlers), so
     * it is volatile.
     */
    private volatile boolean IsConnecting = false;
    /**
     * Set by dismiss() during a connection attempt; the worker thread checks it when it finishes
     * and dismisses then.
     */
    private volatile boolean IsPendingDismiss = false;
    /**
     * Created in onCreate and used only for the scan-stop timer, which is why scanStop can clear
     * every message on it.
     */
    private Handler mHandler;

    /**
     * Upper bound for waitConnectionStateChange; if a row is still in the awaited state after this
     * long, it is forced to disconnected.
     */
    private static final long CONNECTING_TIMEOUT_MSEC = 10 * 1000;

    private MidiConnectionManager mMidiConnectionManager;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanCallback mScanCallback;

    /**
     * Raised by onPause so that any waitConnectionStateChange loop exits on its next 10 ms poll.
     */
    private volatile boolean mStop = false;

    private final View.OnClickListener mScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scan start and stop are ignored while a connect or disconnect thread is running.
            if (IsConnecting) {
                return;
            }
            if (!mScanning) {
                scanStart();
            } else {
                scanStop();
            }
        }
    };

    /**
     * Caches a row's four text views in the row view's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView deviceAddress;
        TextView deviceName;
        TextView deviceRssi;
        TextView deviceConnectionState;
    }

    @Override
    public void dismiss() {
        // Bluetooth接続をキャンセルできないので、接続処理中はDialogを閉じない
        if (IsConnecting) {
            IsPendingDismiss = true;
        } else {
            super.dismiss();
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stretches the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    /**
     * Returns true only if the permission is already granted; otherwise it starts a request and
     * returns false, and the answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAccessFineLocationPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestAccessFineLocationPermission();
            return false;
        }
    }

    /**
     * Both scan and connect permissions must be granted; if either is missing, both are requested
     * together.
     */
    private boolean checkNearbyDevicesPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(getActivity(),android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestNearbyDevicesPermission();
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            dismiss();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        // The same manager instance is used for opening and closing devices and for reporting the
        // current device and RSSI.
        mMidiConnectionManager = MidiConnectionManager.getInstance();

        // MIDI・BLE未対応の端末かのチェック
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) ||
            !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // 未対応ならトーストを表示してフラグメントを終了する
            if (mMidiConnectionManager.isSupportedMIDI()) {
                Toast.makeText(getActivity(), "Bluetooth MIDI is not supported", Toast.LENGTH_SHORT).show();
            }
            // dismiss() does not end onCreate, so the adapter lookup below still runs.
            dismiss();
        }

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter() returns null on hardware without Bluetooth; onResume checks for that before
        // touching the adapter.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are set up here; the list adapter and item click listener are attached in
        // onResume.
        View v = inflater.inflate(R.layout.fragment_bluetooth_midi_device, container, false);
        TextView title = v.findViewById(R.id.title);
        title.setText("Bluetooth MIDI Device");
        mScanButton = v.findViewById(R.id.scan);
        mScanButton.setOnClickListener(mScanListener);
        mListView = v.findViewById(R.id.device_list);
        return v;
    }

    /**
     * Bluetooth登録デバイス追加通知
     * @param device    Bluetooth登録デバイス
     */
    @Override
    public void onDeviceAdded(BluetoothDevice device) {
        // Looks the device up by equals(); -1 means it is not in the current list, for example
        // after scanStart cleared it. Setting CONNECTED ends a connect thread waiting on
        // CONNECTING.
        int result = mLeDeviceListAdapter.getPosition(device);
        if (result != -1) {
            mLeDeviceListAdapter.setDeviceConnectionState(result, CONNECTION_STATE_CONNECTED);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bluetooth登録デバイス削除通知
     * @param device    Bluetooth登録デバイス
     */
    @Override
    public void onDeviceRemoved(BluetoothDevice device) {
        // Setting DISCONNECTED ends a worker waiting for this row to leave DISCONNECTING.
        int result = mLeDeviceListAdapter.getPosition(device);
        if (result != -1) {
            mLeDeviceListAdapter.setDeviceConnectionState(result, CONNECTION_STATE_DISCONNECTED);
            mLeDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (IsConnecting) {
            return;
        }
        final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
        if (device == null) {
            return;
        }
        // Any running scan is stopped before connection work begins.
        if (mScanning) {
            scanStop();
        }
        Thread thread;
        switch (mLeDeviceListAdapter.getDeviceConnectionState(position)) {
        case CONNECTION_STATE_DISCONNECTED:
            // if the Bluetooth device is not enabled
            if (!mBluetoothAdapter.isEnabled()) {
                // With Bluetooth off the tap is ignored, and the row stays disconnected.
                return;
            }
            // Clears a stop flag left over from an earlier onPause; otherwise the wait loops below
            // would return at once.
            mStop = false;
            // Set before the thread starts so that a second tap, dismiss or onPause in the gap
            // already sees the attempt in progress.
            IsConnecting = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    IsConnecting = true;
                    setConnectionState(position, CONNECTION_STATE_CONNECTING);
                    // Only one device is kept connected: the first row marked connected is closed
                    // before the new one opens. Example: row 0 connected, tap row 2. Row 2 becomes
                    // CONNECTING and row 0 DISCONNECTING, then the thread waits until
                    // onDeviceRemoved marks row 0 DISCONNECTED or 10 s pass.
                    int preConnect = mLeDeviceListAdapter.getPosition(CONNECTION_STATE_CONNECTED);
                    if (preConnect != -1) {
                        setConnectionState(preConnect, CONNECTION_STATE_DISCONNECTING);
                        mMidiConnectionManager.closeBluetoothDevice(mLeDeviceListAdapter.getDevice(preConnect));
                        waitConnectionStateChange(preConnect, CONNECTION_STATE_DISCONNECTING);
                    }
                    // When openBluetoothDevice returns true, the thread waits for the row to leave
                    // CONNECTING; when it returns false, the row goes straight back to
                    // disconnected.
                    if (mMidiConnectionManager.openBluetoothDevice(device, mLeDeviceListAdapter.getDeviceRssi(position))) {
                        waitConnectionStateChange(position, CONNECTION_STATE_CONNECTING);
                    } else {
                        setConnectionState(position, CONNECTION_STATE_DISCONNECTED);
                    }
                    // The flag is cleared before the pending dismiss is honoured, so the dismiss()
                    // call below closes the dialog rather than deferring again.
                    IsConnecting = false;
                    if (IsPendingDismiss) {
                        IsPendingDismiss = false;
                        dismiss();
                    }
                }
            });
            thread.start();
            break;
        case CONNECTION_STATE_CONNECTED:
            mStop = false;
            // The disconnect path uses the same guard and stop-flag reset as the connect path
            // above.
            IsConnecting = true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    IsConnecting = true;
                    setConnectionState(position, CONNECTION_STATE_DISCONNECTING);
                    mMidiConnectionManager.closeBluetoothDevice(device);
                    // Returns once onDeviceRemoved marks the row DISCONNECTED, on timeout, or when
                    // onPause raises mStop.
                    waitConnectionStateChange(position, CONNECTION_STATE_DISCONNECTING);
                    IsConnecting = false;
                    if (IsPendingDismiss) {
                        IsPendingDismiss = false;
                        dismiss();
                    }
                }
            });
            thread.start();
            break;
        // Rows that are connecting or disconnecting ignore taps.
        default:
            // do nothing.
            break;
        }
    }

    @Override
    public void onPause() {
        // Bluetooth接続をキャンセルできないので、接続処理終了を待ち合わせる
        IsPendingDismiss = false;
        // A dismiss requested earlier is dropped, and mStop makes the worker's wait loop exit
        // within about one poll.
        mStop = true;
        // Blocks the calling thread in 10 ms steps until the worker thread clears IsConnecting.
        while (IsConnecting) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
        }
        super.onPause();
        if (mScanning) {
            scanStop();
        }
        // The listener is added again in the next onResume.
        mMidiConnectionManager.removeBluetoothDeviceListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location answer for devices before Android 12.
        if (requestCode == REQUEST_PERMISSION) {
            // Make sure we have location permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Scanning is not started here; it starts from onResume once the permission check
                // passes.
                return;
            }
            Toast.makeText(getActivity(), "設定で位置情報権限を許可にしてください", Toast.LENGTH_SHORT).show();
            dismiss();
        } else if (requestCode == REQUEST_NEARBY_DEVICES_PERMISSION) {
            // grantResults follows the order of the request: index 0 is BLUETOOTH_SCAN, index 1 is
            // BLUETOOTH_CONNECT. Both must be granted; a cancelled request gives empty arrays.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && 
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Toast.makeText(getActivity(), "設定で付近のデバイス権限を許可にしてください", Toast.LENGTH_SHORT).show();
            dismiss();
        }      
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already asked to dismiss a dialog on a device without Bluetooth.
        if (mBluetoothAdapter == null) {
            return;
        }

        // The enable prompt does not block, so setup continues; a cancel reaches onActivityResult
        // and dismisses the dialog.
        if (!mBluetoothAdapter.isEnabled()) {
            // ask for Bluetooth enable
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // A fresh adapter on every resume empties the list; scanStart then re-adds the manager's
        // connected device.
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        mListView.setAdapter(mLeDeviceListAdapter);
        mListView.setOnItemClickListener(this);

        // Android 12 or later needs nearby devices permission, older versions need location permission
        boolean PermitPass = false;
        // VERSION_CODES.S is API 31, where the BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions
        // apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkNearbyDevicesPermission()) {
                PermitPass = true;
            }
        } else {
            if (checkAccessFineLocationPermission()) {
                PermitPass = true;
            }
        }
        // Scanning starts only when the permission check passes; otherwise the request is in
        // flight and nothing is scanned.
        if (PermitPass) {
            setupMidiOverBluetoothLE();
        }
        // Registered whatever the permission result, so connection changes still update rows.
        mMidiConnectionManager.setBluetoothDeviceListener(this);
    }

    private void requestAccessFineLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // shouldShowRequestPermissionRationale returns false on a first request and after
            // "don't ask again", so the explanatory toast is shown in those cases.
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                Toast.makeText(getActivity(), "Bluetooth MIDI接続には位置情報の許可が必要です", Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
        }
    }

    // Api 31 以降の権限
    private void requestNearbyDevicesPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The toast is shown if either permission has no rationale to show; both are then
            // requested in one call.
            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.BLUETOOTH_SCAN) ||
                !shouldShowRequestPermissionRationale(android.Manifest.permission.BLUETOOTH_CONNECT)) {
                Toast.makeText(getActivity(), "Bluetooth MIDI接続には付近のデバイスの許可が必要です", Toast.LENGTH_SHORT).show();
            }
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_NEARBY_DEVICES_PERMISSION);
        }
    }

    /**
     * Rebuilds the list from scratch, puts the manager's current device first as connected, then
     * starts a filtered low-latency scan that stops itself after SCAN_PERIOD.
     */
    private void scanStart() {
        // Initializes list view adapter.
        mLeDeviceListAdapter.clear();

        // add connected device
        BluetoothDevice connectedDevice = mMidiConnectionManager.getDevice();
        if (connectedDevice != null) {
            int rssi = mMidiConnectionManager.getRssi();
            // The connected device is not rediscovered by the scan, because addDevice rejects
            // duplicates, so it keeps this state and RSSI.
            mLeDeviceListAdapter.addDevice(connectedDevice, rssi, CONNECTION_STATE_CONNECTED);
        }
        mLeDeviceListAdapter.notifyDataSetChanged();

        BluetoothLeScanner bluetoothLeScanner = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        // Without a scanner (API below 23, or none returned) only the list refresh happens;
        // mScanning stays false and the button is unchanged.
        if (bluetoothLeScanner == null) {
            return;
        }

        // setup timer for scan stop
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanStop();
            }
        }, SCAN_PERIOD);

        // Set before startScan so the tap handler and onPause treat the scan as running.
        mScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ScanSettings settings;
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(MIDI_SERVICE_UUID)).build();
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);
            bluetoothLeScanner.startScan(filters, settings, mScanCallback);
        }
        updateScanButton();
    }

    /**
     * Can be called when no scan is running, for example from the timer, onScanFailed, onItemClick
     * or onPause; it then only resets the flag and the button.
     */
    private void scanStop() {
        // Cancel the pending scan stop timer.
        mHandler.removeCallbacksAndMessages(null);
        mScanning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mScanCallback);
            }
        }
        updateScanButton();
    }

    /**
     * Called from worker threads: the state is written on the calling thread, and only the list
     * refresh is posted to the UI thread. If the fragment has no activity, the state changes
     * without a redraw.
     */
    private void setConnectionState(int position, int connectionState) {
        mLeDeviceListAdapter.setDeviceConnectionState(position, connectionState);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Creates the scan callback before calling scanStart, so the scan gets a non-null callback.
     */
    private void setupMidiOverBluetoothLE() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // A failed scan resets mScanning and the button label through scanStop.
                    scanStop();
                }

                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final BluetoothDevice device = result.getDevice();
                        final int rssi = result.getRssi();
                        final Activity activity = getActivity();
                        if (activity != null) {
                            // Rows are added on the UI thread. Repeated reports of the same device
                            // are rejected by addDevice, so a row keeps the RSSI of its first
                            // sighting: -70 first, then -55, still shows RSSI:-70[dBm].
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mLeDeviceListAdapter.addDevice(device, rssi, CONNECTION_STATE_DISCONNECTED)) {
                                        mLeDeviceListAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                }
            };
            scanStart();
        }
    }

    /**
     * Label follows mScanning, so every caller that changes it calls this afterwards.
     */
    private void updateScanButton() {
        mScanButton.setText(
                !mScanning ? "Scan" : "Stop Scanning"
        );
    }

    /**
     * Polls the row every 10 ms while it still holds connectionState and mStop is false. If
     * CONNECTING_TIMEOUT_MSEC passes first, the row is forced to DISCONNECTED. Example: a row
     * still CONNECTING at 10000 ms is marked disconnected, and the method returns with no error
     * signal.
     */
    private void waitConnectionStateChange(int position, int connectionState) {
        long startTime = System.currentTimeMillis();
        while ((mLeDeviceListAdapter.getDeviceConnectionState(position) == connectionState) && (!mStop)) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {}
            if (CONNECTING_TIMEOUT_MSEC <= (System.currentTimeMillis() - startTime)) {
                setConnectionState(position, CONNECTION_STATE_DISCONNECTED);
                break;
            }
        }
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        private final ArrayList<BluetoothDevice> mLeDevices;
        private final ArrayList<Integer> mLeDevicesRssi;
        private final ArrayList<Integer> mLeDevicesConnectionState;

        LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<>();
            mLeDevicesRssi = new ArrayList<>();
            mLeDevicesConnectionState = new ArrayList<>();
        }

        boolean addDevice(BluetoothDevice device, int rssi, int connectionState) {
            // Duplicates are found through BluetoothDevice.equals; a device already listed keeps
            // its first RSSI and state.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                mLeDevicesRssi.add(rssi);
                mLeDevicesConnectionState.add(connectionState);
                return true;
            }
            return false;
        }

        void clear() {
            mLeDevices.clear();
            mLeDevicesRssi.clear();
            mLeDevicesConnectionState.clear();
        }

        /**
         * Index must be a current row; ArrayList.get throws for positions outside 0 to count-1.
         */
        int getDeviceConnectionState(int i) {
            return mLeDevicesConnectionState.get(i);
        }

        int getDeviceRssi(int i) {
            return mLeDevicesRssi.get(i);
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        BluetoothDevice getDevice(int i) {
            return mLeDevices.get(i);
        }

        int getPosition(BluetoothDevice device) {
            return mLeDevices.indexOf(device);
        }

        @Override
        public long getItemId(int i) {
            // Row position serves as the item ID, so IDs are not stable across clear() and
            // re-adds.
            return i;
        }

        void setDeviceConnectionState(int i, int connectionState) {
            mLeDevicesConnectionState.set(i, connectionState);
        }

        /**
         * Overload by state rather than device: returns the first row in that state, or -1 if
         * there is none.
         */
        int getPosition(int connectionState) {
            return mLeDevicesConnectionState.indexOf(connectionState);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // General ListView optimization code.
            if (view == null) {
                view = View.inflate(viewGroup.getContext(), R.layout.list_item_bluetooth_midi_device, null);
                holder = new ViewHolder();
                holder.deviceAddress = view.findViewById(R.id.device_address);
                holder.deviceName = view.findViewById(R.id.device_name);
                holder.deviceRssi = view.findViewById(R.id.device_rssi);
                holder.deviceConnectionState = view.findViewById(R.id.device_connection_state);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            // A null or empty advertised name is shown as "Unknown device".
            if (deviceName != null && deviceName.length() > 0) {
                holder.deviceName.setText(deviceName);
            } else {
                holder.deviceName.setText("Unknown device");
            }
            holder.deviceAddress.setText(device.getAddress());
            // Formats the stored RSSI, for example -60 becomes "RSSI:-60[dBm]".
            holder.deviceRssi.setText("RSSI:" + mLeDevicesRssi.get(i) + "[dBm]");
            String connectionState;
            switch (mLeDevicesConnectionState.get(i)) {
                case CONNECTION_STATE_DISCONNECTED:
                    connectionState = "Not Connected";
                    break;
                case CONNECTION_STATE_CONNECTING:
                    connectionState = "Connecting...";
                    break;
                case CONNECTION_STATE_CONNECTED:
                    connectionState = "Connected";
                    break;
                case CONNECTION_STATE_DISCONNECTING:
                    connectionState = "Disconnecting...";
                    break;
                default:
                    connectionState = "Unknown state";
                    break;
            }
            holder.deviceConnectionState.setText(connectionState);

            return view;
        }
    }
}
