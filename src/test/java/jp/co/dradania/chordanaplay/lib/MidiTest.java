/*
 * Drives MIDI over USB and Bluetooth LE through NativePluginMIDI, with MidiServiceStandIn.install
 * supplying one USB keyboard and one BLE keyboard. Each setUp records Unity messages, reports
 * MIDI, USB host and BLE support, grants the scan and connect permissions, enables the default
 * adapter, builds ChordanaPlayActivity and initializes the plugin. connectBle runs a scan that
 * finds only the BLE keyboard and connects to it. notes() reads back the three-byte messages that
 * keyboard received. Because the methods run in name order, job27 through job32, later tests
 * depend on connections the earlier ones made.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import jp.co.dradania.chordanaplay.lib.Manager.KeyboardManager;
import jp.co.dradania.chordanaplay.lib.Manager.MidiConnectionManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginMIDI;
import standin.MidiServiceStandIn;

/**
 * MIDI and Bluetooth, with the stand-in's USB keyboard attached at start and its Bluetooth LE
 * keyboard in range. The tests run in order: the first one leaves the USB keyboard unplugged.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidiTest {
    /**
     * Replaced on every setUp by a fresh install; its usbKeyboard and bleKeyboard play notes in
     * and record what is sent out.
     */
    private MidiServiceStandIn midi;
    private Activity activity;
    private NativePluginMIDI plugin;

    @Before
    public void setUp() throws Exception {
        Unity.record();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Without these three features the plugin would not treat the device as supporting MIDI;
        // job28 asserts isSupportedMIDIDevice.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        midi = MidiServiceStandIn.install();
        // setup() takes the activity through create, start and resume; job29 looks up the
        // Bluetooth dialog in this activity's fragment manager.
        activity = Robolectric.buildActivity(ChordanaPlayActivity.class).setup().get();
        plugin = NativePluginMIDI.getInstance();
        plugin.midiInitialize();
    }

    /**
     * Uses the BLE keyboard's address and gives it a name so that job28 can check the name,
     * address and RSSI shown in the list.
     */
    private BluetoothDevice bleDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MidiServiceStandIn.BLE_ADDRESS);
        shadowOf(device).setName("BLE Keyboard");
        return device;
    }

    /** Scans, lets the stand-in's BLE keyboard answer, and taps it to connect. */
    private void connectBle() throws InterruptedException {
        plugin.entryBluetoothMIDIDevice();
        // Every registered scan callback gets a result for the same device at -60 RSSI; the list
        // must still hold exactly one entry, so a device reported more than once counts once.
        for (ScanCallback callback : ((ShadowBluetoothLeScanner) shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(bleDevice(), null, -60, 0));
        }
        assertEquals(1, plugin.getBluetoothDeviceListCount());
        plugin.onItemClick(0);
        // Connection state 2 is taken as connected here; job28 later waits for 0 after a second
        // tap on the same entry.
        assertTrue(Unity.await(() -> plugin.getBluetoothDeviceListDeviceConnectionState(0) == 2));
        // the connecting thread ends just after the state changes; taps until then are ignored
        Thread.sleep(300);
    }

    @Test
    public void job27_usbKeyboardNotesInAndOutAndRemoval() throws Exception {
        assertTrue(Unity.sent("AlertManager.showAlertUSBConnected USB Keyboard"));
        assertTrue(Unity.await(plugin::isConnectedMIDIDevice));

        // Note-on 0x90 for key 60 at velocity 100 shows up as "setKeyboardOn" plus key and
        // velocity, each right-aligned in three characters: " 60" and "100" give "  60100", and
        // key 67 at 80 gives "  67 80".
        midi.usbKeyboard.play((byte) 0x90, (byte) 60, (byte) 100);
        assertTrue(Unity.sent("KeyboardView.setKeyboardOn  60100"));
        midi.usbKeyboard.play((byte) 0x80, (byte) 60, (byte) 0);
        assertTrue(Unity.sent("KeyboardView.setKeyboardOff 60"));

        // midiOut must reach the USB keyboard with the three bytes unchanged; the await allows for
        // delivery on another thread.
        MidiConnectionManager.getInstance().midiOut(new byte[] {(byte) 0x90, 64, 90});
        assertTrue(Unity.await(() -> midi.usbKeyboard.received().stream().anyMatch(m -> m[0] == (byte) 0x90 && m[1] == 64 && m[2] == 90)));

        midi.usbKeyboard.play((byte) 0x90, (byte) 67, (byte) 80);
        assertTrue(Unity.sent("KeyboardView.setKeyboardOn  67 80"));
        // Clearing first means the key-off for 67 below can only come from the detach, not from an
        // earlier release.
        Unity.clear();
        // Key 67 is still held when the keyboard is removed, so the removal must also release it
        // in the keyboard view.
        midi.detachUsbKeyboard();
        assertTrue(Unity.sent("AlertManager.showAlertUSBRemoved USB Keyboard"));
        assertTrue(Unity.sent("KeyboardView.setKeyboardOff 67"));
        assertFalse(plugin.isConnectedMIDIDevice());

        // plugged in again, the key held while it was out is struck anew
        midi.attachUsbKeyboard();
        assertTrue(Unity.sent("AlertManager.showAlertUSBConnected USB Keyboard"));
        assertTrue(Unity.await(plugin::isConnectedMIDIDevice));
        midi.usbKeyboard.play((byte) 0x90, (byte) 67, (byte) 80);
        assertTrue(Unity.sent("KeyboardView.setKeyboardOn  67 80"));
        midi.detachUsbKeyboard();
        assertTrue(Unity.await(() -> !plugin.isConnectedMIDIDevice()));
    }

    @Test
    public void job28_bluetoothListScansConnectsAndDisconnects() throws Exception {
        // True only because setUp reported the MIDI, USB host and BLE features.
        assertTrue(plugin.isSupportedMIDIDevice());
        connectBle();
        assertEquals("BLE Keyboard", plugin.getBluetoothDeviceListDeviceName(0));
        assertEquals(MidiServiceStandIn.BLE_ADDRESS, plugin.getBluetoothDeviceListDeviceAddress(0));
        assertEquals(-60, plugin.getBluetoothDeviceListDeviceRssi(0));
        assertTrue(plugin.isConnectedMIDIDevice());

        // A tap on the entry that is already connected disconnects it; state 0 and
        // isConnectedMIDIDevice false are then expected.
        plugin.onItemClick(0);
        assertTrue(Unity.await(() -> plugin.getBluetoothDeviceListDeviceConnectionState(0) == 0));
        assertFalse(plugin.isConnectedMIDIDevice());
        plugin.exitBluetoothMIDIDevice();
    }

    @Test
    public void job29_bluetoothDialogShowsItsList() {
        // The dialog is added under the tag "dialog"; the await allows for it being shown after
        // this call returns.
        plugin.connectBluetoothMIDIDevice();
        assertTrue(Unity.await(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null));
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        ListView list = dialog.getView().findViewById(R.id.device_list);
        assertNotNull(list.getAdapter());

        // a permission request that was cancelled comes back empty and closes the dialog
        ((BluetoothMidiDeviceFragment) dialog).onRequestPermissionsResult(1002, new String[0], new int[0]);
        assertTrue(Unity.await(() -> activity.getFragmentManager().findFragmentByTag("dialog") == null));

        // without a Bluetooth adapter the dialog says so and closes
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        plugin.connectBluetoothMIDIDevice();
        assertTrue(Unity.await(() -> "Bluetooth not supported.".equals(ShadowToast.getTextOfLatestToast())
                && activity.getFragmentManager().findFragmentByTag("dialog") == null));
    }

    @Test
    public void job30_bleMidiTestReportsItsFigures() throws Exception {
        connectBle();
        plugin.entryBluetoothMIDITest();
        // With 5 as the first argument, progress must reach 5 and throughput 5; the last received
        // index 4 of 5 is the fifth message counted from zero, and the minimum RSSI is the -60
        // given in connectBle.
        plugin.startBluetoothMIDITest(5, 20, 1, 0.3, "BLE Keyboard", true);
        assertTrue(Unity.sent("BLEMIDITestManager.UpdateProgressBar 5"));
        assertTrue(Unity.sent("BLEMIDITestManager.FinishedBluetoothMIDITest"));
        assertTrue(Unity.messages().contains("BLEMIDITestManager.SetThroughput 5"));
        assertTrue(Unity.messages().contains("BLEMIDITestManager.UpdateLastReceivedDataIndex 4 5"));
        assertTrue(Unity.messages().contains("BLEMIDITestManager.SetMinRSSI -60"));

        // sent two at a time, the fifth message is still the last
        Unity.clear();
        // With 2 as the third argument, five messages are still the total: progress must never be
        // reported as 6, and throughput stays 5.
        plugin.startBluetoothMIDITest(5, 20, 2, 0.3, "BLE Keyboard", true);
        assertTrue(Unity.sent("BLEMIDITestManager.FinishedBluetoothMIDITest"));
        assertFalse(Unity.messages().contains("BLEMIDITestManager.UpdateProgressBar 6"));
        assertTrue(Unity.messages().contains("BLEMIDITestManager.SetThroughput 5"));
        plugin.exitBluetoothMIDITest();
    }

    @Test
    public void job31_midiTestSendsAllNotesAndLogsWhatArrives() throws Exception {
        plugin.startMIDITest();
        // 2048 is 16 channels times 128 notes: message i goes on channel i % 16 with note i / 16
        // at velocity 127, so i = 17 is 0x91, note 1.
        assertTrue(Unity.sent("MIDITestManager.UpdateProgressBar 2048"));
        // after job28's connection and job30's, every note arrives once, in order
        assertTrue(Unity.await(() -> notes().size() >= 2048));
        // Waits past the 2048th note so that any extra copy arriving late would make the exact
        // size check below fail.
        Thread.sleep(200);
        List<byte[]> notes = notes();
        assertEquals(2048, notes.size());
        for (int i = 0; i < 2048; i++) {
            assertArrayEquals(new byte[] {(byte) (0x90 | i % 16), (byte) (i / 16), 127}, notes.get(i));
        }

        plugin.entryMIDITest();
        midi.bleKeyboard.play((byte) 0x90, (byte) 60, (byte) 100);
        // Note-on 60 at velocity 100 from the BLE keyboard must be logged as hex bytes, each
        // followed by a space: "90 3C 64 ".
        assertTrue(Unity.await(() -> Unity.messages().stream().anyMatch(m -> m.startsWith("MIDITestManager.UpdateReceiveMIDIEvent") && m.endsWith("Data:90 3C 64 "))));
        plugin.exitMIDITest();
    }

    private List<byte[]> notes() {
        // Keeps only three-byte messages, so anything else the BLE keyboard received is left out
        // of the note count and the order check.
        return midi.bleKeyboard.received().stream().filter(m -> m.length == 3).collect(Collectors.toList());
    }

    @Test
    public void job32_connectionQueriesOffsetTapsAndLogUpload() {
        // Still connected through the BLE link left by the earlier tests.
        assertTrue(plugin.isConnectedMIDIDevice());
        // only a WU-BT10 adapter counts as a Bluetooth MIDI connection to the engine
        assertFalse(plugin.isConnectedBluetoothMIDIDevice());
        // None of these calls is asserted; the test requires only that each returns without
        // throwing.
        plugin.tapOffsetTimePlus();
        plugin.tapOffsetTimeMinus();
        plugin.tapOffsetTimeReset();
        plugin.logManualUpload(1, "log");
    }
}
