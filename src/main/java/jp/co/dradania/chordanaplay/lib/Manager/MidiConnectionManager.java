/*
 * Manages one MIDI connection, over USB or Bluetooth, for the app. It scans for and opens devices
 * through Android's MidiManager. Incoming bytes are parsed into key presses and releases, damper
 * events and SysEx calls into native code and KeyboardManager, and outgoing MIDI is sent with
 * computed timestamps through one shared inputPort. Connection state (isConnected, mMidiDevice,
 * inputPort, mDevice) is set by the open callbacks and cleared by the removal callback, all run on
 * the main looper. A Bluetooth MIDI test sends numbered 10-byte SysEx packets from a Timer thread,
 * records send and receive times, and reports round-trip time, throughput and RSSI statistics to
 * Unity.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.app.FragmentManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import jp.co.dradania.chordanaplay.lib.BluetoothMidiDeviceFragment;
import jp.co.dradania.chordanaplay.lib.MyApp;

public class MidiConnectionManager {
    private static final String TAG = "MidiConnectionManager";
    private static final String MIDI_DEVICE_NAME_UNKNOWN_DEVICE = "Unknown Device";

    /**
     * When false, setMachAbsTime leaves machAbsTime unchanged, so timestamps taken while playing
     * keep the last stored value.
     */
    private static final boolean useMachAbsTime = true;        // 絶対時刻を使うか

    private static final long MIDIOUT_TIMESTAMP = 500000000L;
    private static final long MIDIOUT_TIMESTAMP_MIN_SEND_INTERVAL = 1000000L;  // 最小送信間隔[nsec]
    private static long machAbsTime;                         // 絶対時刻
    private static long lastMidiOutTimestamp = 0;            // 最終送信時の絶対時刻

    private static final String FRAGMENT_TAG = "dialog";
    /**
     * Built eagerly when the class loads, so the constructor's device scan and native nInit run on
     * first access and need MyApp's context to be available then.
     */
    private static MidiConnectionManager instance = new MidiConnectionManager();

    // Bluetooth + MIDIテストのデータ送信用タイマー
    private BleMidiTestTimerTask mBleMidiTestTask;
    /**
     * Non-null only while test packets are still being sent; isStartedTimer reports this, and
     * startBluetoothMIDITest refuses to restart while it is set.
     */
    private Timer timerForBleMidiTest;

    // Unity上で設計されたモード(テストモード)のフラグ
    private boolean isTestMode;

    // Unity上で設計されたモード(MIDIテストモード)のフラグ
    private boolean isMIDITestMode;

    // MIDIの対応/非対応情報を示す変数(true:対応)
    private boolean isSupportMidi;

    // キーボード操作管理クラスのインスタンス
    private KeyboardManager mKeyboardManager;

    // テストで送信したデータのインデックス
    private int dataIndex;

    // テストで使うデータの総数
    private int dataTotalNum;

    // テストで対向から受信したデータ数
    private int receiveDataNum;

    // 1回のタイマーで送信するデータ数
    private int repeatCount;

    // テストの終了時間(秒)
    private double testEndTime;

    // テストを終了するとき最新の受信データのindexの保存用
    private int lastReceivedDataAppIndex;
    /**
     * Both indices start at -1 for each test, so a result of "-1 -1" means no echo packet was
     * decoded.
     */
    private int lastReceivedDataEmiIndex;

    // データ送信時間（nanoTime）を保持
    private ArrayList<TimeInfo> sentDataTime;

    // データ受信時間（nanoTime）を保持
    private ArrayList<TimeInfo> receivedDataTime;

    // RTTを計測するかの判定用
    private boolean isMeasurementTime;

    // data race回避用
    private Semaphore mSemaphore;

    // 送信イベントで保持されたデータ送信時間から受信イベント時に返ってきたデータのRTTを保持
    private ArrayList<Double> roundTripTime;

    // 受信イベントで取得したRSSI値の保持
    private ArrayList<Integer> rssiValue;

    /**
     * One timing sample; index is the test packet number and rssi is the connection RSSI copied at
     * receive time. Receive placeholders use index -1 and time 0.
     */
    class TimeInfo {
        long time;  // [nsec]
        int index;
        int rssi;
    }

    // 接続デバイス
    private boolean isConnected = false;
    /**
     * The open device; its info is compared in onDeviceRemoved to decide whether the removed
     * device is the one in use.
     */
    private MidiDevice mMidiDevice = null;
    /**
     * True from the Bluetooth open request until its callback runs; while set, getMidiDeviceInfo
     * does not open USB devices, so the two paths do not race for the single connection.
     */
    private boolean isConnectingBluetoothDevice = false;
    
    // onConnected時のinfo
    BluetoothDevice mDevice = null;
    /**
     * Captured once in openBluetoothDevice and never refreshed, so every received test packet
     * records this same value.
     */
    private int mRssi;

    // 送信ポート
    MidiInputPort inputPort = null;

    // リスナー
    private BluetoothDeviceListener mBluetoothDeviceListener;

    /**
     * When true, each parsed incoming message is echoed back out through midiOut with its parsed
     * size.
     */
    private boolean MIDI_THRU = false;

    private Handler mHandler = new Handler();
    private Runnable midiOut;

    // handler for timer in bleMidiTest()
    private Handler mEndTestHandler;

    /**
     * Callbacks for the Bluetooth device list UI. onDeviceAdded fires after a successful open;
     * onDeviceRemoved fires on a failed open or when the connected Bluetooth device is removed.
     */
    public interface BluetoothDeviceListener {
        void onDeviceAdded(BluetoothDevice bluetoothDevice);
        void onDeviceRemoved(BluetoothDevice bluetoothDevice);
    }

    /**
     * Order matters: MIDI support is checked first, then existing devices are scanned, the hotplug
     * callback is registered, the semaphore is created and nInit is called last.
     */
    private MidiConnectionManager() {

        timerForBleMidiTest = null;
        mEndTestHandler = null;

        sentDataTime = new ArrayList<TimeInfo>();
        receivedDataTime = new ArrayList<TimeInfo>();
        roundTripTime = new ArrayList<>();
        rssiValue = new ArrayList<>();

        // 端末でMIDI機能がサポートされているかを判断
        isSupportMidi = (MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) &&
                MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST));

        // MIDI非対応の場合、アラートを出す
        if (!isSupportMidi) {
            UnityPlayer.UnitySendMessage("AlertManager", "showAlertMIDINotSupported", android.os.Build.MODEL);
        }

        mKeyboardManager = KeyboardManager.getInstance();

        /* 初期接続中のデバイスチェック */
        if(isSupportMidi || (MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) &&
                MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= 26)) {
            getMidiDeviceInfo();
        }

        /* デバイス挿抜検知の登録 */
        if(isSupportMidi || (MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI) &&
                MyApp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && Build.VERSION.SDK_INT >= 26)) {
            registerMidiDeviceCallBack();
        }
        mSemaphore = new Semaphore(1);

        /*nInit*/
        nInit();
    }

    /**
     * Returns the one shared instance; every caller sees the same connection and test state.
     */
    public static MidiConnectionManager getInstance() {
        return instance;
    }

    /**
     * midi送信
     *
     * @param receivedData
     */
    public void midiOut(byte[] receivedData) {

        if (Build.VERSION.SDK_INT >= 23) {

            if (inputPort == null) return;

            // Only three bytes of the 32-byte buffer are passed to send.
            byte[] data = new byte[32];  // 32bytes固定
            data[0] = receivedData[0];
            data[1] = receivedData[1];
            data[2] = receivedData[2];
            try {
                long timestamp = createMidiOutTimestamp();

                // IOException is only logged, so a failed send drops the message without telling
                // the caller.
                inputPort.send(data, 0, 3, timestamp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same three-byte send as the public overload, through the shared inputPort.
     */
    private void midiOut(MidiDevice connectedDevice, byte[] receivedData) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (inputPort == null) return;
            byte[] data = new byte[32];  // 32bytes固定
            data[0] = receivedData[0];
            data[1] = receivedData[1];
            data[2] = receivedData[2];

            try {
                long timestamp = createMidiOutTimestamp();

                inputPort.send(data, 0, 3, timestamp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the first size bytes of receivedData, so SysEx and test packets of any length can go
     * out. In test mode, the bytes are also shown in Unity as space-separated hex.
     */
    private void midiOut(MidiDevice connectedDevice, byte[] receivedData, int size) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (inputPort == null) return;
            byte[] data = new byte[size];
            for (int ix = 0; ix < size; ix++) {
                data[ix] = receivedData[ix];
            }

            try {
                long timestamp = createMidiOutTimestamp();

                inputPort.send(data, 0, size, timestamp);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isTestMode()) {
                StringBuilder sb = new StringBuilder();
                for (int ix = 0; ix < size; ix++) {
                    sb.append(String.format("%02X ", receivedData[ix]));
                }
                UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateSendMIDIEvent", sb.toString());
            }
        }
    }

    /**
     * タイムスタンプ取得
     *
     * @return long タイムスタンプ
     */
    private static long createMidiOutTimestamp() {

        long timestamp;
        if (nIsPlayStatStop()) {  // stop状態
            timestamp = System.nanoTime();
        } else {
            timestamp = machAbsTime;
        }
        if (nGetBTconnection() == 0) {
            // 前回送信から最小送信間隔を空ける
            timestamp = Math.max(timestamp, lastMidiOutTimestamp + MIDIOUT_TIMESTAMP_MIN_SEND_INTERVAL);
        }
        // Stored even when unchanged, so the next call measures its gap from this send.
        lastMidiOutTimestamp = timestamp;

        return timestamp;
    }

    /**
     * Called just before each test packet is sent, so packets sent while playing carry the moment
     * they were built.
     */
    private static void setMachAbsTime() {
        if (useMachAbsTime) {
            machAbsTime = System.nanoTime();
        }
    }

    /**
     * midi受信
     *
     * @param connectedDevice
     */
    private void midiInSetup(final MidiDevice connectedDevice) {

        if (Build.VERSION.SDK_INT >= 23) {
            MidiOutputPort outputPort = connectedDevice.openOutputPort(0);
            class MyReceiver extends MidiReceiver {
                /**
                 * SysEx bytes build up here across onSend calls until 0xF7 arrives; a message
                 * longer than 256 bytes sets inSysEx false and is dropped.
                 */
                private byte[] sysExBuf = new byte[256];
                private boolean inSysEx = false;
                private int sysExBytes = 0;

                @Override
                public void onSend(byte[] data, int offset, int size, long timestamp) {
                    byte data0 = 0, data1 = 0, data2 = 0;
                    byte[] sysbuf = null;
                    int outSize = 0;
                    byte[] out = new byte[3];
                    int ix = offset;

                    // Byte counting into native code happens only while the native counter state
                    // reports 1.
                    if (nGetOnMidiInCnt() == 1) {
                        nAddMidiInCnt(size);
                    }

                    // parse midi command
                    for (; ix < offset + size; ) {

                        data0 = data[ix];

                        // extract command
                        if ((data[ix] & 0xff) < 0x80 || (data[ix] & 0xff) >= 0xf0) {
                            // noop
                        } else {
                            data0 = (byte) (data[ix] & 0xf0);
                        }

                        // note on, note off, poly-key-pressure, control change, pitch bend
                        if (data0 == (byte) 0x80 || data0 == (byte) 0x90 ||
                                data0 == (byte) 0xa0 || data0 == (byte) 0xb0 ||
                                data0 == (byte) 0xe0) {
                            // Reads the status byte and two data bytes in one step and advances ix
                            // by three; data1 and data2 keep the key and velocity for the dispatch
                            // below.
                            out[0] = data[ix++];
                            data1 = out[1] = data[ix++];
                            data2 = out[2] = data[ix++];
                            outSize = 3;
                        }
                        // program change or channel-pressure
                        else if (data0 == (byte) 0xc0 || data0 == (byte) 0xd0) {
                            out[0] = data[ix++];
                            out[1] = data[ix++];
                            outSize = 2;
                        }
                        // 0xf0 - 0xff, data byte
                        else {

                            // Other bytes are taken one at a time. A data byte with no status
                            // before it in this buffer is kept only while a SysEx is open;
                            // otherwise it is skipped.
                            switch (data[ix]) {
                                case (byte) 0xf0: // 0xf0 sysex start

                                    inSysEx = true;
                                    sysExBytes = 0;
                                    sysExBuf[sysExBytes++] = data[ix];
                                    break;

                                case (byte) 0xf7: // 0xf7 sysex end
                                    if (inSysEx) {
                                        // sysbuf is filled only when the 0xF7 fits in the buffer;
                                        // if it does not, inSysEx is cleared, which keeps the
                                        // SysEx dispatch below from running with a null sysbuf.
                                        if (sysExBytes < sysExBuf.length) {
                                            sysExBuf[sysExBytes++] = data[ix];
                                            sysbuf = new byte[sysExBytes];
                                            System.arraycopy(sysExBuf, 0, sysbuf, 0, sysExBytes);
                                        } else {
                                            inSysEx = false;
                                        }
                                    }
                                    break;

                                // system common message
                                case (byte) 0xf1: // 0xf1 MIDI TIME CODE
                                case (byte) 0xf2: // 0xf2
                                case (byte) 0xf3: // 0xf3
                                case (byte) 0xf4:
                                case (byte) 0xf5:
                                case (byte) 0xf6: // 0xf6 TUNE REQUEST
                                // system real-time message or undefined message
                                case (byte) 0xf8: // clock
                                case (byte) 0xf9:
                                case (byte) 0xfa: // start
                                case (byte) 0xfb: // continue
                                case (byte) 0xfc: // stop
                                case (byte) 0xfd:
                                case (byte) 0xfe: // active sensing
                                case (byte) 0xff:
                                    // noop
                                    break;

                                // data byte
                                default:
                                    if (inSysEx) {
                                        if (sysExBytes < sysExBuf.length) {
                                            sysExBuf[sysExBytes++] = data[ix];
                                        } else {
                                            inSysEx = false;
                                        }
                                    }
                                    break;
                            }

                            ix++;
                        }

                        // A note-on with velocity 0 counts as a note-off. The native per-key flag
                        // makes repeated offs, or repeated ons for a key already down, reach
                        // KeyboardManager only once.
                        if ((data0 == (byte) 0x80)||((data0 == (byte) 0x90)&&(data2 == 0))) {

                            if (nGetMidiInPitchCheck(data1) == 1) {
                                mKeyboardManager.touchUpKeyboardByExKB(data1);
                                nSetMidiInPitchCheck(data1, 0);
                            }

                            if (MIDI_THRU) {
                                midiOut(connectedDevice, out, outSize);
                            }
                        } else if (data0 == (byte) 0x90) {
                            if (nGetMidiInPitchCheck(data1) == 0) {
                                mKeyboardManager.touchDownKeyboardByExKB(data1, data2);
                                nSetMidiInPitchCheck(data1, 1);
                            }

                            if (MIDI_THRU) {
                                midiOut(connectedDevice, out, outSize);
                            }
                        } else if ((data0 == (byte) 0xb0) && (out[1] == 0x40)) {
                            nMidiInputProcDamper(out);
                            if (MIDI_THRU) {
                                midiOut(connectedDevice, out, outSize);
                            }
                        } else if (data0 == (byte) 0xf7 && inSysEx) {

                            // A 10-byte SysEx in test mode is taken as an echoed test packet and
                            // timed; it is still passed on to native SysEx processing like any
                            // other SysEx.
                            if ( isTestMode() && sysExBytes == 10 )
                            {
                                StringBuilder sb = new StringBuilder();
                                for (int ix2 = 0; ix2 < sysExBytes; ix2++) {
                                    sb.append(String.format("%02X ", sysbuf[ix2]));
                                }

                                saveReceivedTime(sysbuf);
                                UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateReceiveMIDIEvent", sb.toString());
                            }

                            nMidiInputProcSysEx(sysbuf);
                            if (MIDI_THRU) {
                                midiOut(connectedDevice, sysbuf, sysExBytes);
                            }
                            // Closing the SysEx here means a stray 0xF7 later in the stream does
                            // not dispatch the same buffer again.
                            inSysEx = false;
                        } else {

                            if (outSize != 0 && MIDI_THRU) {
                                midiOut(connectedDevice, out, outSize);
                            }
                        }

                        // Reset so that the final else branch does not echo an earlier message
                        // again on a byte that produced nothing.
                        outSize = 0;
                    }

                    // デバッグコード
                    if (isMIDITestMode()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("TimeStamp:%016X    Data:",timestamp));
                        for (int ix2 = offset; ix2 < offset + size; ix2++) {
                            sb.append(String.format("%02X ", data[ix2]));
                        }
                        UnityPlayer.UnitySendMessage("MIDITestManager", "UpdateReceiveMIDIEvent", sb.toString());
                    }

                }
            }
            ;
            if (outputPort != null) {
                outputPort.onConnect(new MyReceiver());
            }
        }
    }

    /**
     * Handles only the first non-virtual device found, because the loop returns after it. It
     * requests an open unless a Bluetooth open is pending, and the first device to open
     * successfully becomes the connection. Any later device that opens while one is connected is
     * closed. The USB alert and the dialog dismissals happen even when no open was requested.
     */
    private void getMidiDeviceInfo() {
        if (Build.VERSION.SDK_INT >= 23) {
            MidiManager midiManager = (MidiManager) MyApp.getAppContext().getSystemService(Context.MIDI_SERVICE);
            MidiDeviceInfo deviceInfo[] = midiManager.getDevices();

            for (final MidiDeviceInfo mdi : deviceInfo) {

                if(mdi.getType() == MidiDeviceInfo.TYPE_VIRTUAL){
                    continue;
                }

                Bundle properties = mdi.getProperties();
                String deviceName = properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
                if(!isConnectingBluetoothDevice) {
                    midiManager.openDevice(mdi, new MidiManager.OnDeviceOpenedListener() {
                        @Override
                        public void onDeviceOpened(MidiDevice device) {
                            if (!isConnected) {
                                if (openDevice(device) == true) {
                                    isConnected = true;
                                    mMidiDevice = device;
                                }
                            } else if (device != null) {
                                // another device connected first
                                try {
                                    device.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }, new Handler(Looper.getMainLooper()));
                }

                // The product name is preferred; name is the fallback for the check below, and
                // "Unknown Device" is used only when both are missing.
                if(deviceName == null) {

                    deviceName = name;
                }
                // When this one product name matches, the native Bluetooth flag is set;
                // createMidiOutTimestamp then skips the minimum send spacing and removal restores
                // local sound.
                if(deviceName != null && deviceName.equals("WU-BT10 MIDI")){
                    /*設定*/
                    nSetBTconnection();
                }

                // 表示の際はプロダクト名 or nameが存在しない場合にUnknownと表示する
                if(deviceName == null) {
                    if (name == null) {
                        deviceName = MIDI_DEVICE_NAME_UNKNOWN_DEVICE;
                    } else {
                        deviceName = name;
                    }
                }
                UnityPlayer.UnitySendMessage("AlertManager", "showAlertUSBConnected", deviceName);

                // The device-list dialog opened by connectBluetoothMIDIDevice is found by
                // FRAGMENT_TAG and closed, since a device is now present.
                BluetoothMidiDeviceFragment dialog =
                        (BluetoothMidiDeviceFragment)UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                if(dialog != null){
                    dialog.dismiss();
                }

                // The Bluetooth manager's dismiss is posted to the main looper because this code
                // can run from the constructor on another thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothMidiDeviceManager deviceManager = BluetoothMidiDeviceManager.getInstance();
                        deviceManager.dismiss();
                    }
                });

                return;
            }
        }
    }


    // MIDIデバイスの挿抜検知の設定
    private void registerMidiDeviceCallBack() {
        if (Build.VERSION.SDK_INT >= 23) {

            MidiManager mm = (MidiManager) MyApp.getAppContext().getSystemService(Context.MIDI_SERVICE);
            mm.registerDeviceCallback(new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    super.onDeviceAdded(info);
                    if (!isConnected) {
                        getMidiDeviceInfo();
                    }
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo info) {
                    super.onDeviceRemoved(info);
                    if (isConnected) {

                        // Only the removal of the device in use matters; removing some other
                        // device leaves the connection alone.
                        if (mMidiDevice.getInfo().equals(info)) {

                            if (Build.VERSION.SDK_INT >= 23) {
                                Bundle properties = info.getProperties();
                                String deviceName = properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                                String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
                                if(isTestMode()) {
                                    UnityPlayer.UnitySendMessage("AlertManager", "ShowErrorDialog", "接続を解除しました");
                                } else {
                                    if (deviceName == null) {
                                        if (name == null) {
                                            deviceName = MIDI_DEVICE_NAME_UNKNOWN_DEVICE;
                                        } else {
                                            deviceName = name;
                                        }
                                    }
                                    UnityPlayer.UnitySendMessage("AlertManager", "showAlertUSBRemoved", deviceName);
                                }

                                BluetoothMidiDeviceFragment dialog =
                                        (BluetoothMidiDeviceFragment)UnityPlayer.currentActivity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                                if(dialog != null){
                                    dialog.dismiss();
                                }

                                BluetoothMidiDeviceManager deviceManager = BluetoothMidiDeviceManager.getInstance();
                                deviceManager.dismiss();

                                /* 接続チェック */
                                int resetFlag = nGetBTconnection();
                                // If the native Bluetooth flag was set when the device opened, it
                                // is cleared and local control and the app's own sound source are
                                // switched back on, so the keyboard sounds without the device.
                                if(resetFlag == 1) {
                                    /*nResetBTconnection*/
                                    nResetBTconnection();
                                    /*nSetLocalControl:ON*/
                                    nSetLocalControl(1);
                                    /*SetAppSoundSource*/
                                    UnityPlayer.UnitySendMessage("DataManager", "SetAppSoundSource", "On");
                                }
                            }

                            try {
                                mMidiDevice.close();
                            } catch (IOException e) {
                            }
                            // Cleared before the keys are released, so a new open can start and
                            // midiOut stops sending to the closed port.
                            isConnected = false;
                            inputPort = null;
                            // Releasing all keys and resetting controllers stops any notes held by
                            // the removed device.
                            mKeyboardManager.releaseAllKeyboard(); // すべての音を止める（全発音中キーのリセット）
                            nPutResetAllController();

                            // mDevice is set only for Bluetooth connections, so the listener hears
                            // only about Bluetooth removals.
                            if (mDevice != null) {
                                if(mBluetoothDeviceListener != null) {
                                    mBluetoothDeviceListener.onDeviceRemoved(mDevice);
                                }
                                mDevice = null;
                            }
                        }
                    }
                }

                @Override
                public void onDeviceStatusChanged(MidiDeviceStatus status) {
                    super.onDeviceStatusChanged(status);
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Returns false only for a null device, which means the open failed. On API 23 or later it
     * sets up the receive side first and then opens input port 0 for sending.
     */
    private boolean openDevice(MidiDevice device) {
        // オープン失敗
        if (device == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // 受信用のポートのオープン
            midiInSetup(device); // setup MIDI input
            // 送信用のポートのオープン
            inputPort = device.openInputPort(0);
        }
        return true;
    }

    /**
     * Closes the device only if it is the Bluetooth device currently connected. isConnected,
     * inputPort and mDevice are not reset here; the removal callback resets them.
     */
    public void closeBluetoothDevice(BluetoothDevice bluetoothDevice) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (isConnected && bluetoothDevice.equals(mDevice)) {
                try {
                    mMidiDevice.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Returns true when an open request was issued and false when a device is already connected or
     * the API is below 23. The result arrives later on the main looper. On success it stores the
     * device and rssi, marks the connection and tells the listener; a failed open is reported as
     * onDeviceRemoved.
     */
    public boolean openBluetoothDevice(final BluetoothDevice bluetoothDevice, final int rssi) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (!isConnected) {

                isConnectingBluetoothDevice = true;

                MidiManager mm = (MidiManager) MyApp.getAppContext().getSystemService(Context.MIDI_SERVICE);
                mm.openBluetoothDevice(bluetoothDevice, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        if (!isConnected) {
                            if (openDevice(device) == true) {
                                mDevice = bluetoothDevice;
                                mRssi = rssi;
                                isConnected = true;
                                mMidiDevice = device;
                                if(mBluetoothDeviceListener != null) {
                                    mBluetoothDeviceListener.onDeviceAdded(bluetoothDevice);
                                }
                            } else {
                                if(mBluetoothDeviceListener != null) {
                                    mBluetoothDeviceListener.onDeviceRemoved(bluetoothDevice);
                                }
                            }
                        }

                        // Cleared whether or not the open succeeded, so USB scanning in
                        // getMidiDeviceInfo can open devices again.
                        isConnectingBluetoothDevice = false;
                    }
                }, new Handler(Looper.getMainLooper()));

                return true;
            }
        }
        return false;
    }

    // 端末のMIDI対応状況を返す
    public boolean isSupportedMIDI() {
        return isSupportMidi;
    }

    public void enabledMIDITestMode() {
        isMIDITestMode = true;
    }

    public void disabledMIDITestMode() {
        isMIDITestMode = false;
    }

    public void enabledTestMode() {
        isTestMode = true;
    }

    public void disabledTestMode() {
        isTestMode = false;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public boolean isMIDITestMode() {
        return isMIDITestMode;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public int getRssi() {
        return mRssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setPeripheralName(final String peripheralName) {
    }

    public void setMidiThru(boolean enable) {
        MIDI_THRU = enable;
    }

    public void setBluetoothDeviceListener(BluetoothDeviceListener listener) {
        this.mBluetoothDeviceListener = listener;
    }

    public void removeBluetoothDeviceListener() {
        this.mBluetoothDeviceListener = null;
    }

    public void initRSSI() {

    }

    /**
     * Shows the Bluetooth device dialog under FRAGMENT_TAG; getMidiDeviceInfo and the removal
     * callback look it up by this tag to dismiss it.
     */
    public void connectBluetoothMIDIDevice() {
        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
        BluetoothMidiDeviceFragment dialog = new BluetoothMidiDeviceFragment();
        dialog.show(fragmentManager, FRAGMENT_TAG);
    }

    /**
     * Runs on the Timer's own thread, so onTimer, saveSentTime and midiOut run off the main
     * looper.
     */
    class BleMidiTestTimerTask extends TimerTask {
        @Override
        public void run() {
            onTimer();
        }
    }

    /**
     * interval is in seconds and is turned into a millisecond period; the first run is immediate.
     * Calls made while a timer exists do nothing.
     */
    private void startTimerForBleMidiTest(double interval) {
        if (timerForBleMidiTest == null) {
            timerForBleMidiTest = new Timer();
            mBleMidiTestTask = new BleMidiTestTimerTask();
            timerForBleMidiTest.scheduleAtFixedRate(
                    mBleMidiTestTask, 0, (long) (interval * 1000));
        }
    }

    /**
     * One-shot timeout on the main looper that ends the test after sec seconds without a new echo.
     * A second call is ignored while one is pending, so callers stop it first to restart it.
     */
    private void startTimerForEndTest(double sec) {
        if(mEndTestHandler == null){

            mEndTestHandler = new Handler(Looper.getMainLooper());
            mEndTestHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onEndTest();
                }
            }, (long)(sec*1000));
        }
    }

    /**
     * Both the Timer and its task are cancelled and nulled, so isStartedTimer returns false and a
     * new test can start.
     */
    private void stopTimerForBleMidiTest() {
        if (timerForBleMidiTest != null) {

            timerForBleMidiTest.cancel();
            timerForBleMidiTest = null;
        }
        if (mBleMidiTestTask != null) {
            mBleMidiTestTask.cancel();
            mBleMidiTestTask = null;
        }
    }

    private void stopTimerForEndTest() {
        if(mEndTestHandler != null){

            mEndTestHandler.removeCallbacksAndMessages(null);
            mEndTestHandler = null;
        }
    }

    public boolean isStartedTimer() {
        return (timerForBleMidiTest != null);
    }

    /**
     * Splits the low 32 bits of arg into five 7-bit groups, lowest first, so every byte is a valid
     * SysEx data byte. For example, 300 gives dst[0] = 0x2C (300 & 0x7F = 44) and dst[1] = 0x02
     * (300 >> 7 = 2), and the rest 0.
     */
    private  void getL7bits5bytes(long arg, byte[] dst)
    {
        int src;
        src = (int)(arg & 0xffffffff) ;

        for(int i=0;i<5;i++){
            dst[i] = (byte)((src >> (7*i))&0x7f);
        }

    }

    /**
     * Reverses getL7bits5bytes: arg[0] holds bits 0 to 6 and arg[4] bits 28 and up. For example,
     * {0x2C, 0x02, 0, 0, 0} gives 44 | (2 << 7) = 300. The bytes are expected to be 0 to 0x7F.
     */
    private int getIFrom7bits5bytes(byte[] arg)
    {
        int result = 0;
        for(int i=0;i<5;i++){
            result |= arg[i]<<(7*i);
        }

        return result;
    }

    private void onEndTest()
    {
        // for Timer

        stopBluetoothMIDITest();
    }

    /**
     * Each tick sends up to repeatCount test packets with consecutive indices and logs each send
     * time. Once every index is sent, the send timer is replaced by the end-of-test timeout.
     */
    private void onTimer()
    {
        // send MIDI data 10byte (system exclusive)
        // data[0]=0xf0: system exclusive start
        // data[1]-data[4]: 送信Index (7bitずつ、上位から)
        // data[5]-data[8]=0x00
        // data[9]=0xf7: system exclusive end
        byte[] data = new byte[10];
        byte[] bytedata = new byte[10];
        byte[] tempdata = new byte[10];
        tempdata[0] = (byte)0xf0;  // 0xf0:ex-data start
        tempdata[1] = 0;
        tempdata[2] = 0;
        tempdata[3] = 0;
        tempdata[4] = 0;
        tempdata[5] = 0;
        tempdata[6] = 0;
        tempdata[7] = 0;
        tempdata[8] = 0;
        tempdata[9] = (byte)0xf7;

        // The last tick sends only what is left of dataTotalNum, so no index reaches past the
        // receive list.
        for(int ix2=0;ix2<repeatCount && dataIndex<dataTotalNum;ix2++) {

            // data is rebuilt from the template for each packet, and bytedata is zeroed so that no
            // bits from the previous index remain.
            for(int ix3=0;ix3<10;ix3++)
            {
              data[ix3]=tempdata[ix3];
                bytedata[ix3] = 0;
            }

            getL7bits5bytes(dataIndex, bytedata);

            // Only four of the five groups are sent, highest first, so indices up to 2^28 - 1 fit.
            // Bytes 5 to 8 stay zero for the far side to fill in.
            data[1] = bytedata[3]; // Index[27-21]
            data[2] = bytedata[2]; // Index[20-14]
            data[3] = bytedata[1]; // Index[13-7]
            data[4] = bytedata[0]; // Index[6-0]

            setMachAbsTime();
            midiOut(null, data, data.length);
            // The send time is taken after midiOut returns, and each index is logged once in
            // order, so sentDataTime position j holds index j.
            saveSentTime(dataIndex);
            dataIndex++;

            UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateProgressBar", String.format("%d", dataIndex));
        }

        // Restarting the end timer here gives echoes still in flight testEndTime seconds to
        // arrive.
        if (dataIndex >= dataTotalNum) {

            stopTimerForBleMidiTest();
            stopTimerForEndTest();
            startTimerForEndTest(testEndTime);
        }
    }

    /**
     * Appends in call order; getRoundTripTime reads entries by position, so calls must come in
     * index order starting at 0. The semaphore guards the list between the Timer thread and the
     * receive callback.
     */
    public void saveSentTime(int dataIndex) {

        long currentTime = System.nanoTime();
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.time = currentTime;
        timeInfo.index = dataIndex;

        /* LOCK */
        try { mSemaphore.acquire(); } catch( Exception e ) {};
        sentDataTime.add(timeInfo);
        mSemaphore.release();
        /* unLOCK */
    }


/**
 * Records one echoed test packet: it decodes the two indices, stores the receive time in the slot
 * for the app index, updates throughput and, if enabled, RTT in Unity. Every receipt stops the end
 * timeout, which restarts only after sending has finished.
 */
public void saveReceivedTime(byte[] receivedData) {

        TimeInfo timeInfo = new TimeInfo();
        // for Timer
        stopTimerForEndTest();

        //データクリーンアップ中の結果通知を無視する
        if (receivedDataTime.size() == 0) {
            return;
        }

        // The packet carries the highest group first, so bytes 4 down to 1 are reversed into the
        // lowest-first order that getIFrom7bits5bytes expects.
        byte byte_AppIndex[] = {receivedData[4], receivedData[3], receivedData[2], receivedData[1], 0};
        int AppIndex = getIFrom7bits5bytes(byte_AppIndex);
        lastReceivedDataAppIndex = AppIndex;

        // Bytes 5 to 8 carry the index written by the far side, decoded the same way; it is only
        // kept for the final report.
        byte byte_EmiIndex[] = {receivedData[8], receivedData[7], receivedData[6], receivedData[5], 0};
        int EmiIndex = getIFrom7bits5bytes(byte_EmiIndex);
        lastReceivedDataEmiIndex = EmiIndex;

        long currentTime = System.nanoTime();
        int rssi = mRssi;

        rssiValue.add(rssi);

        timeInfo.time = currentTime;
        timeInfo.index = AppIndex;
        timeInfo.rssi = rssi;

        // AppIndex must be below the dataNum used for the pre-filled list. A duplicate echo
        // overwrites the slot and still counts again in receiveDataNum.
        receivedDataTime.set(AppIndex, timeInfo);
        receiveDataNum++;
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateThroughput", String.format("%d", receiveDataNum));

        // RTTの計測
        if (isMeasurementTime) {
            UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateRoundTripTime", String.format("%f", getRoundTripTime(AppIndex)));
        }

        // 現在のRSSI値を報告
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetCurrentRSSI", String.format("%d", rssi));

        if (!isStartedTimer()) {
            startTimerForEndTest(testEndTime);
        }
    }

    /**
     * Returns the RTT in milliseconds for receive slot i, or 0 when i is past the sent count or no
     * matching send is found. Each match is also added to roundTripTime for the final statistics.
     */
    private double getRoundTripTime(int i) {

        double msec = 0.0;
        if (i > dataIndex) {
            return msec;
        }

        TimeInfo receivedTime = receivedDataTime.get(i);


        for (int j = 0; j < dataIndex; j++) {

            TimeInfo sentTime;
            /* LOCK */
            try { mSemaphore.acquire(); } catch( Exception e ) {};
            sentTime = sentDataTime.get(j);
            mSemaphore.release();
            /* unLOCK */

            if (receivedTime.index == j) {
                // Nanoseconds are divided by 1000 in long arithmetic first, so sub-microsecond
                // parts are dropped. For example, 12,345,678 ns becomes 12,345 and then 12.345 ms.
                msec = (receivedTime.time - sentTime.time)/1000/1000.0f;
                Log.d(TAG, String.format("getRoundTripTime index:%d msec:%.2f", receivedTime.index, msec));
                roundTripTime.add(msec);
                break;
            }
        }
        return msec;
    }

    /**
     * Starts a test only when no send timer is running. It resets counters, clears the earlier
     * statistics and pre-fills one receive placeholder per packet, so saveReceivedTime can write
     * by index. interval arrives in milliseconds.
     */
    public void  startBluetoothMIDITest(int dataNum, double interval, int duplicatesNum, double testEnd, String deviceName, boolean bTimeMeasurement)
    {
        if(timerForBleMidiTest == null) {
            dataIndex = 0;
            dataTotalNum = dataNum;
            receiveDataNum = 0;
            repeatCount = duplicatesNum;
            testEndTime = testEnd;
            lastReceivedDataAppIndex = -1;
            lastReceivedDataEmiIndex = -1;
            isMeasurementTime = bTimeMeasurement;

            // Turned into seconds here and back into milliseconds in startTimerForBleMidiTest, so
            // 20 becomes 0.02 and then a 20 ms period.
            interval = interval / 1000; // milli sec -> sec
            
            sentDataTime.clear();
            receivedDataTime.clear();
            roundTripTime.clear();
            rssiValue.clear();

            for(int ix=0;ix<dataNum;ix++) {
                TimeInfo receivedInit = new TimeInfo();
                receivedInit.time=0;
                receivedInit.index=-1;
                receivedInit.rssi = 0;
                receivedDataTime.add(receivedInit);
            }

            UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateThroughput", "0");

            // for Timer
            startTimerForBleMidiTest(interval);
        }
    }

    /**
     * On a new thread, sends a velocity-127 note-on for each of the 128 notes on each of the 16
     * channels, 2048 messages in all, and reports the running count from 1 to 2048 to Unity.
     */
    public void startMIDITest() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                int i = 0;
                for (int note = 0; note < 128; note++) {
                    for (int ch = 0; ch < 16; ch++) {
                        byte[] data = {(byte) (ch | 0x90), (byte) note, (byte) 127};
                        midiOut(null, data, data.length);
                        i++;
                        UnityPlayer.UnitySendMessage("MIDITestManager", "UpdateProgressBar", String.format("%d", i));
                    }
                }
            }
        }).start();
    }

    /**
     * Stops both timers, sends the final throughput, last indices, RTT and RSSI statistics to
     * Unity, and then clears the send and receive logs. roundTripTime and rssiValue stay until the
     * next start clears them.
     */
    public void stopBluetoothMIDITest() {
        stopTimerForBleMidiTest();
        stopTimerForEndTest();

        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetThroughput", String.format("%d",receiveDataNum));
        // Both indices go in one message, separated by a space, for example "41 40".
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "UpdateLastReceivedDataIndex", String.format("%d ", lastReceivedDataAppIndex) + String.format("%d", lastReceivedDataEmiIndex));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetAverageRoundTripTime", String.format("%f", getAverageRoundTripTime()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetMinRoundTripTime", String.format("%f", getMinRoundTripTime()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetMaxRoundTripTime", String.format("%f", getMaxRoundTripTime()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetAverageRSSI", String.format("%d", getAverageRSSI()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetMinRSSI", String.format("%d", getMinRSSI()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "SetMaxRSSI", String.format("%d", getMaxRSSI()));
        UnityPlayer.UnitySendMessage("BLEMIDITestManager", "FinishedBluetoothMIDITest", "");

        sentDataTime.clear();
        receivedDataTime.clear();

    }

    /**
     * Returns 0 when nothing was received or RTT was not measured, because roundTripTime is filled
     * only when isMeasurementTime is set.
     */
    private double getMinRoundTripTime() {

        double minRTT = Double.MAX_VALUE;

        // 受信していない場合、または往復時間を計測していない場合
        if (receiveDataNum == 0 || roundTripTime.isEmpty()) {
            return 0.0;
        }

        for (double rtt : roundTripTime) {
            minRTT = Math.min(minRTT, rtt);
        }

        return minRTT;
    }

    private double getMaxRoundTripTime() {

        double maxRTT = Double.MIN_VALUE;

        // 受信していない場合、または往復時間を計測していない場合
        if (receiveDataNum == 0 || roundTripTime.isEmpty()) {
            return 0.0;
        }

        for (double rtt : roundTripTime) {
            maxRTT = Math.max(maxRTT, rtt);
        }

        return maxRTT;
    }

    /**
     * Arithmetic mean of every recorded RTT, including duplicates from repeated echoes, or 0 when
     * none exist.
     */
    private double getAverageRoundTripTime() {

        double averageRTT = 0.0;
        double total = 0.0;
        int i = 0;

        // 受信していない場合、または往復時間を計測していない場合
        if (receiveDataNum == 0 || roundTripTime.isEmpty()) {
           return averageRTT;
        }

        for (double rtt : roundTripTime) {
            total += rtt;
            i++;
        }

        averageRTT = total/i;

        return averageRTT;
    }

    /**
     * rssiValue gains one entry per received packet, so receiveDataNum > 0 means the list is not
     * empty.
     */
    private int getMinRSSI() {

        int minRSSI = Integer.MAX_VALUE;

        // 受信していない場合
        if (receiveDataNum == 0) {
            return 0;
        }

        for (int tempRSSI : rssiValue) {
            minRSSI = Math.min(minRSSI, tempRSSI);
        }

        return minRSSI;
    }

    private int getMaxRSSI() {

        int maxRSSI = Integer.MIN_VALUE;

        // 受信していない場合
        if (receiveDataNum == 0) {
            return 0;
        }

        for (int tempRSSI : rssiValue) {
            maxRSSI = Math.max(maxRSSI, tempRSSI);
        }

        return maxRSSI;
    }

    /**
     * Integer division truncates toward zero; for example, -60 and -61 give -121 / 2 = -60.
     */
    private int getAverageRSSI() {

        int averageRSSI = 0;
        int total = 0;
        int i = 0;

        // 受信していない場合
        if (receiveDataNum == 0) {
            return averageRSSI;
        }

        for (int tempRSSI : rssiValue) {
            total += tempRSSI;
            i++;
        }

        averageRSSI = total/i;

        return averageRSSI;
    }

    /*nMidiInputProcSysEx*/
    private native void nMidiInputProcSysEx(byte[] dat);
    
    /*nMidiInputProcDamper*/
    private native void nMidiInputProcDamper(byte[] dat);

    /*nGetOnMidiInCnt*/
    private native int nGetOnMidiInCnt();

    /*nAddMidiInCnt*/
    private native void nAddMidiInCnt(int size);

    /*nInit*/
    private native void nInit();

    /*nPutResetAllController*/
    private native void nPutResetAllController();

    /*nGetBTconnection*/
    private static native int nGetBTconnection();

    /*nSetBTconnection*/
    private native void nSetBTconnection();

    /*nResetBTconnection*/
    private native void nResetBTconnection();

    /*nSetLocalControl*/
    private native void nSetLocalControl(int sw);

    /*nIsPlayStatStop*/
    private static native boolean nIsPlayStatStop();
    
    /*nGetMidiInPitchCheck*/
    private native int nGetMidiInPitchCheck(int key);
    
    /*nSetMidiInPitchCheck*/
    private native int nSetMidiInPitchCheck(int key, int sw);
}
