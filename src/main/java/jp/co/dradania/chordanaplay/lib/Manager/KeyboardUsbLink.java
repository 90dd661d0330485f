/*
 * Thin Java front for native device-link routines. The eagerly built singleton runs nInit on
 * construction, instance methods forward straight to native calls, and two static helpers each run
 * a native MX-number routine on a newly started thread that is never joined.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import java.util.UUID;

/**
 * Keyboard-USB link management process
 */

public class KeyboardUsbLink {

    /** シングルトンクラス */
    private static KeyboardUsbLink instance = new KeyboardUsbLink();

    /**
     * The constructor is public, so every extra instance made elsewhere runs nInit again.
     */
    public KeyboardUsbLink(){
        nInit();
    }
    public static KeyboardUsbLink getInstance(){
        return instance;
    }

    private native void nInit();
    private native void nProcGetMXnumber();
    private native String nGetDeviceID();
    private native void nGetMXnumberFromEMI();

    public static void startGetMXnumberThread(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                nGetMXnumberThread();
            }
        }).start();
    }

    /**
     * Returns a new random UUID string on every call, 36 characters with hyphens; nothing is
     * stored.
     */
    public static String getUniqueIDString() {
        return UUID.randomUUID().toString();
    }

    public static void startThreadMXnumberFromEMI(){
        new Thread(new Runnable() {
            public void run() {
                nThreadMXnumberFromEMI();
            }
        }).start();

    }

    public void procGetMXnumber(){
        nProcGetMXnumber();
    }

    public String getDeviceID(){
        return nGetDeviceID();
    }

    public void getMXnumberFromEMI(){
        nGetMXnumberFromEMI();
    }

    private static native void nGetMXnumberThread();
    private static native void nThreadMXnumberFromEMI();
}
