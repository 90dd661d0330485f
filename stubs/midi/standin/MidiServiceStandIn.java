package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's MIDI service, which Robolectric lacks, with one USB MIDI keyboard
 * attached and one Bluetooth LE MIDI keyboard in range. A run installs it before the app asks for
 * the MIDI service. Each keyboard's ports are FIFOs carrying the framework's packets (type byte 1,
 * the MIDI bytes, an 8-byte timestamp): what the app sends is kept, what a keyboard plays reaches
 * the app's receiver, and each 10-byte test sysex of the BLE MIDI test is answered with one that
 * carries the same app index and the keyboard's own count.
 */
public class MidiServiceStandIn extends IMidiManager.Stub {
    public static final String BLE_ADDRESS = "00:11:22:33:44:55";

    public final Keyboard usbKeyboard;
    public final Keyboard bleKeyboard;
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private IBinder bleToken;

    private static MidiServiceStandIn service;

    /** Makes the one service (made at the first call) the one that getSystemService(MIDI_SERVICE) gives. */
    public static MidiServiceStandIn install() {
        if (service == null) {
            service = new MidiServiceStandIn();
        }
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        return service;
    }

    private MidiServiceStandIn() {
        Bundle usb = new Bundle();
        usb.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "USB Keyboard");
        usb.putString(MidiDeviceInfo.PROPERTY_NAME, "USB Keyboard");
        usbKeyboard = new Keyboard(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1,
                new String[] {"in"}, new String[] {"out"}, usb, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        usbKeyboard.attached = true;
        Bundle ble = new Bundle();
        ble.putString(MidiDeviceInfo.PROPERTY_NAME, "BLE Keyboard");
        ble.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BLE_ADDRESS));
        bleKeyboard = new Keyboard(new MidiDeviceInfo(MidiDeviceInfo.TYPE_BLUETOOTH, 2, 1, 1,
                new String[] {"in"}, new String[] {"out"}, ble, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
    }

    /** Unplugs the USB keyboard, which closes it. */
    public void detachUsbKeyboard() throws RemoteException {
        usbKeyboard.attached = false;
        usbKeyboard.closeDevice();
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceRemoved(usbKeyboard.info);
        }
    }

    /** Plugs the USB keyboard in again. */
    public void attachUsbKeyboard() throws RemoteException {
        usbKeyboard.attached = true;
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAdded(usbKeyboard.info);
        }
    }

    /**
     * One keyboard: its device info, its ports and what it received. Each opening of a port gets
     * a FIFO of its own, and one reader reads what the app sends: a new opening or a close ends
     * the earlier reader.
     */
    public static class Keyboard extends IMidiDeviceServer.Stub {
        public final MidiDeviceInfo info;
        volatile boolean attached;
        private RandomAccessFile out;
        private RandomAccessFile reading;
        private IBinder inputToken;
        private int testCount;
        private final List<byte[]> received = new ArrayList<>();

        Keyboard(MidiDeviceInfo info) {
            this.info = info;
        }

        /** Both ends of a new FIFO: the app's, then the keyboard's. */
        private RandomAccessFile[] fifo() throws IOException {
            File file = File.createTempFile("midi" + info.getId(), ".fifo");
            file.delete();
            try {
                if (new ProcessBuilder("mkfifo", file.getPath()).start().waitFor() != 0) {
                    throw new IOException("mkfifo failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            RandomAccessFile[] ends = {new RandomAccessFile(file, "rw"), new RandomAccessFile(file, "rw")};
            file.delete();
            return ends;
        }

        /** The MIDI messages the app sent to this keyboard, in order. */
        public synchronized List<byte[]> received() {
            return new ArrayList<>(received);
        }

        /** Plays MIDI bytes into the app's receiver, as one packet with timestamp 0. */
        public synchronized void play(byte... midi) throws IOException {
            byte[] packet = new byte[midi.length + 9];
            packet[0] = 1;
            System.arraycopy(midi, 0, packet, 1, midi.length);
            out.write(packet);
        }

        @Override
        public synchronized FileDescriptor openInputPort(IBinder token, int portNumber) {
            try {
                endReader();
                final RandomAccessFile[] ends = fifo();
                reading = ends[1];
                inputToken = token;
                Thread reader = new Thread(() -> readPackets(ends[1]));
                reader.setDaemon(true);
                reader.start();
                return ends[0].getFD();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public synchronized FileDescriptor openOutputPort(IBinder token, int portNumber) {
            try {
                RandomAccessFile[] ends = fifo();
                if (out != null) out.close();
                out = ends[1];
                return ends[0].getFD();
            } catch (IOException e) {
                return null;
            }
        }

        /** Ends the reader with a byte that starts no packet. */
        private synchronized void endReader() {
            try {
                if (reading != null) reading.write(0);
            } catch (IOException e) {
                // the reader has ended
            }
            reading = null;
        }

        /**
         * Reads whole packets (type byte 1, one MIDI message, an 8-byte timestamp) however the
         * bytes arrive, and keeps their messages, until a byte that starts no packet.
         */
        private void readPackets(RandomAccessFile end) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(end.getFD())))) {
                while (in.read() == 1) {
                    ByteArrayOutputStream message = new ByteArrayOutputStream();
                    int status = in.readUnsignedByte();
                    message.write(status);
                    if (status == 0xf0) {
                        int b;
                        do {
                            b = in.readUnsignedByte();
                            message.write(b);
                        } while (b != 0xf7);
                    } else {
                        message.write(in.readUnsignedByte());
                        if ((status & 0xf0) != 0xc0 && (status & 0xf0) != 0xd0) message.write(in.readUnsignedByte());
                    }
                    in.readFully(new byte[8]);
                    receive(message.toByteArray());
                }
            } catch (IOException e) {
                // the port was closed
            }
        }

        private void receive(byte[] message) throws IOException {
            synchronized (this) {
                received.add(message);
            }
            if (message.length == 10 && (message[0] & 0xff) == 0xf0 && out != null) {
                int n = ++testCount;
                play((byte) 0xf0, message[1], message[2], message[3], message[4],
                        (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f),
                        (byte) 0xf7);
            }
        }

        @Override
        public void closePort(IBinder token) {
            if (token == inputToken) endReader();
        }

        @Override
        public void closeDevice() {
            endReader();
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            return 0;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return info;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
        }
    }

    @Override
    public MidiDeviceInfo[] getDevices() {
        List<MidiDeviceInfo> devices = new ArrayList<>();
        for (Keyboard keyboard : new Keyboard[] {usbKeyboard, bleKeyboard}) {
            if (keyboard.attached) devices.add(keyboard.info);
        }
        return devices.toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return getDevices();
    }

    @Override
    public void registerListener(IBinder token, IMidiDeviceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IBinder token, IMidiDeviceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void openDevice(IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException {
        Keyboard keyboard = info.equals(usbKeyboard.info) ? usbKeyboard : bleKeyboard;
        callback.onDeviceOpened(keyboard.attached ? keyboard : null, new Binder());
    }

    /** Connects the Bluetooth LE keyboard when the address is its own. */
    @Override
    public void openBluetoothDevice(IBinder token, BluetoothDevice device, IMidiDeviceOpenCallback callback) throws RemoteException {
        if (!device.getAddress().equals(BLE_ADDRESS)) {
            callback.onDeviceOpened(null, null);
            return;
        }
        bleKeyboard.attached = true;
        bleToken = new Binder();
        callback.onDeviceOpened(bleKeyboard, bleToken);
        for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
            listener.onDeviceAdded(bleKeyboard.info);
        }
    }

    /** Closing the Bluetooth LE keyboard disconnects it. */
    @Override
    public void closeDevice(IBinder clientToken, IBinder deviceToken) throws RemoteException {
        if (bleKeyboard.attached && deviceToken == bleToken) {
            bleKeyboard.attached = false;
            bleKeyboard.closeDevice();
            for (IMidiDeviceListener listener : new ArrayList<>(listeners)) {
                listener.onDeviceRemoved(bleKeyboard.info);
            }
        }
    }

    @Override
    public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts, int numOutputPorts,
            String[] inputPortNames, String[] outputPortNames, Bundle properties, int type, int defaultProtocol) {
        return null;
    }

    @Override
    public void unregisterDeviceServer(IMidiDeviceServer server) {
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
        return null;
    }

    @Override
    public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo deviceInfo) {
        return new MidiDeviceStatus(deviceInfo);
    }

    @Override
    public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
    }

    @Override
    public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
    }
}
