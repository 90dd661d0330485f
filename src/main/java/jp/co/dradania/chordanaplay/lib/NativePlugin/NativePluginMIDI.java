/*
 * Exposes Bluetooth MIDI scanning, connection, latency-offset and test controls as one shared
 * object, mostly by forwarding each call to one of two manager singletons and partly by calling
 * native methods. The managers are fetched only in midiInitialize, so that must run before any
 * method that uses them, or reading the null field throws NullPointerException. The native-backed
 * methods (the Bluetooth connection check, the offset taps and the log upload) do not depend on
 * that call. Device-list queries take a position index that is passed unchanged to the Bluetooth
 * manager.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import jp.co.dradania.chordanaplay.lib.Manager.BluetoothMidiDeviceManager;
import jp.co.dradania.chordanaplay.lib.Manager.MidiConnectionManager;

public class NativePluginMIDI {
    private static final String TAG = "NativePluginMIDI";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static NativePluginMIDI instance = new NativePluginMIDI();
    private BluetoothMidiDeviceManager mBluetoothMidiDeviceManager;
    private MidiConnectionManager mMidiConnectionManager;
    /**
     * Static, so log uploads are serialized across every caller of the class, not per instance.
     */
    private static final Object lock = new Object();

    // Private Constructor
    private NativePluginMIDI() {
    }

    public static NativePluginMIDI getInstance() {
        return instance;
    }

    /**
     * Calling this again only re-reads the two getInstance results; nothing else in this class is
     * reset.
     */
    public void midiInitialize() {
        mMidiConnectionManager = MidiConnectionManager.getInstance();
        mBluetoothMidiDeviceManager = BluetoothMidiDeviceManager.getInstance();
    }

    public void setPeripheralName(String peripheralName) {
        mMidiConnectionManager.setPeripheralName(peripheralName);
    }

    public boolean isConnectedMIDIDevice() {
        return mMidiConnectionManager.isConnected();
    }

    public boolean isSupportedMIDIDevice() {
        return mBluetoothMidiDeviceManager.isSupportedBLEMIDI();
    }


    // BLEMIDI Debug
    public void startMIDITest() {
        mMidiConnectionManager.startMIDITest();
    }

    // BluetoothDeviceList一覧

    public void entryBluetoothMIDIDevice() {
        // Screen entry is forwarded as the manager's onResume; exitBluetoothMIDIDevice forwards
        // the matching onPause.
        mBluetoothMidiDeviceManager.onResume();
    }

    public void exitBluetoothMIDIDevice() {
        mBluetoothMidiDeviceManager.onPause();
    }

    public void onClickScanButton() {
        mBluetoothMidiDeviceManager.onClick();
    }

    public int getBluetoothDeviceListCount() {
        return mBluetoothMidiDeviceManager.getCount();
    }

    public String getBluetoothDeviceListDeviceName(int position) {
        return mBluetoothMidiDeviceManager.getDeviceName(position);
    }

    public String getBluetoothDeviceListDeviceAddress(int position) {
        return mBluetoothMidiDeviceManager.getDeviceAddress(position);
    }

    public int getBluetoothDeviceListDeviceRssi(int position) {
        return mBluetoothMidiDeviceManager.getDeviceRssi(position);
    }

    public int getBluetoothDeviceListDeviceConnectionState(int position) {
        return mBluetoothMidiDeviceManager.getDeviceConnectionState(position);
    }

    // Bluetooth接続できているMidiDeviceを検索
    public void connectBluetoothMIDIDevice() {
        mMidiConnectionManager.connectBluetoothMIDIDevice();
    }

    /**
     * Answered by native code, so it does not go through either Java manager field.
     */
    private native boolean nIsConnectedBluetoothMIDIDevice();

    public boolean isConnectedBluetoothMIDIDevice() {
        return this.nIsConnectedBluetoothMIDIDevice();
    }

    public void onItemClick(int position) {
        mBluetoothMidiDeviceManager.onItemClick(position);
    }

    private native void nSetBleMidiOffsetTime(int offsetTime);

    /**
     * The three tap methods differ only in the code they pass to native code: 1 for plus, 2 for
     * minus and 3 for reset.
     */
    public void tapOffsetTimePlus() {
        this.nSetBleMidiOffsetTime(1);
    }

    public void tapOffsetTimeMinus() {
        this.nSetBleMidiOffsetTime(2);
    }

    public void tapOffsetTimeReset() {
        this.nSetBleMidiOffsetTime(3);
    }

    private native void nLogManualUp(int logLevel, String logText);

    /**
     * Holding the shared static lock means two threads never run nLogManualUp at the same time.
     */
    public void logManualUpload(int logLevel, String logText){
        synchronized (lock) {
            this.nLogManualUp(logLevel, logText);
        }
    }


    /**
     * Test mode is enabled first, then initRSSI is called, in that order.
     */
    public void entryBluetoothMIDITest(){
        mMidiConnectionManager.enabledTestMode();
        mMidiConnectionManager.initRSSI();
    }

    public void exitBluetoothMIDITest(){
        mMidiConnectionManager.disabledTestMode();
    }

    public void startBluetoothMIDITest(int dataNum, double interval, int duplicatesNum, double testEnd, String deviceName, boolean bTimeMeasurement) {
        // While a test timer is already running, the start request is dropped rather than
        // forwarded, so a second start never reaches the manager.
        if (!mMidiConnectionManager.isStartedTimer()) {
            mMidiConnectionManager.startBluetoothMIDITest(dataNum, interval, duplicatesNum,testEnd,deviceName,bTimeMeasurement);
        }
    }

    public void stopBluetoothMIDITest() {
        // Only forwards when a timer is running, so a stop with no running test does nothing.
        if (mMidiConnectionManager.isStartedTimer()) {
            mMidiConnectionManager.stopBluetoothMIDITest();
        }
    }


    public void entryMIDITest(){
        mMidiConnectionManager.enabledMIDITestMode();
    }

    public void exitMIDITest(){
        mMidiConnectionManager.disabledMIDITestMode();
    }
    public void entryMIDIPlayerTest(){}
    public void exitMIDIPlayerTest(){}

}
