/*
 * Bridges Java callers to a native piano-control library. A single shared instance is built when
 * the class loads, and its constructor runs nInit before any other native call goes through it.
 * Most instance methods take the static lock before calling native code, and every timer task
 * takes the same lock, so those wrappers and the periodic callbacks run one at a time. Static
 * helpers start one-off threads for native requests and parameter transfers, and start/stop pairs
 * run repeating timers whose Timer and task objects live in static fields. Small static helpers
 * store and read strings and ints in the app's default shared preferences.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.chordanaplay.lib.Manager.MidiConnectionManager;
import jp.co.dradania.chordanaplay.lib.MyApp;

public class NativePluginPianoControl {

    /**
     * Eager singleton created during class initialization, so nInit runs the first time any member
     * of this class is touched, static timer helpers included.
     */
    private static NativePluginPianoControl instance = new NativePluginPianoControl();
    /**
     * The one monitor shared by the synchronized wrappers and the TimerTask subclasses. It is
     * static so that tasks running without an instance can lock it.
     */
    private static final Object lock = new Object();

    /**
     * Each Timer field pairs with the task field of the same name below it. A non-null timer means
     * that repeat is running; the start methods check this so they never create a second timer.
     */
    static private Timer timerForGetAppxValue = null;
    static private Timer timerForPCSetDecRepeat = null;
    static private Timer timerForPCSetIncRepeat = null;
    static private Timer timerForGetMX944Value = null;
    static private Timer timerWhileKeyPress = null;
    static private GetAppxValueTimerTask mGetAppxValueTask;
    static private PCSetDecRepeatTimerTask mPCSetDecRepeatTask;
    static private PCSetIncRepeatTimerTask mPCSetIncRepeatTask;
    static private GetMX944ValueTimerTask mGetMX944ValueTask;
    static private WhileKeyPressTimerTask mWhileKeyPressTask;

    public static NativePluginPianoControl getInstance() {
        return instance;
    }

    // コンストラクタ
    public NativePluginPianoControl() {
        // Each construction runs native initialization; getInstance hands back the object made at
        // class load.
        this.nInit();
    }

    private native void nInit();

    // C++仕様
    private native void nPianoControllerRecStartButtonTouchUpAction();
    private native void nPianoControllerRecButtonTouchUpAction();
    private native void nConnectedUSB(boolean isConnected);
    private native boolean nEntryPianoControllerNotification();
    private native void nExitPianoControllerNotification();
    private native void nChangeTabNotification(int type);

    private native void nSetPianoControlData(int type, int value, String valueString1, String valueString2);
    private native void nSetPianoControlFlagData(int type, boolean flag, String valueString1, String valueString2);
    private static native void nSetParameterThread(int type, short value);
    private static native void nSetMX944ParameterThread(int type, short value, int unityResult);
    private static native void nGetParameterThread(int type);
    private static native void nGetMX944ParameterThread(int type, int num);
    private static native void nThreadWaitFromEmiBMOTresponse();
    private static native void nThreadWaitFromEmiBMgetOTresponse();
    private static native void nThreadWaitFromEmiBMgetTSresponse();
    private static native void nThreadMXnumberFromEMI();
    private static native void nThreadWaitFromEmiBMgetBleStateresponse();
    private native void nSetLinkStatus(boolean isLink);
    private static native void nTimerCallBackGetRequest();
    private static native void nTimerCallBackMX944GetRequest();
    private static native void nOnTimerForPCValueDown(int type, int valueType);
    private static native void nOnTimerForPCValueUp(int type, int valueType);

    private native void nValueSettingPlusButtonTouchDownAction(int type);
    private native void nValueSettingPlusButtonTouchUpAction(int type);
    private native void nValueSettingMinusButtonTouchDownAction(int type);
    private native void nValueSettingMinusButtonTouchUpAction(int type);
    private native void nValueSettingResetButtonTouchUpAction(int type);

    private native boolean nDictionaryMusicPlayAction(boolean isPlay, int range);
    private native boolean nIsOperationLocked();
    private native void nSaveData(int whichData);
    private native void nLoadData(int whichData);
    private native int nIsPX2000GP();
    private native int nGetMainToneIndex();
    private native int nGetLayerToneIndex();
    private native int nGetDemoNumberIndex();
    private native int nGetSongNumberIndex();
    private native int nGetPianoType();
    private native void nExitDictionaryNotification();
    private native void nDialogOKNotification();
    private native void nSetData(int type, int value);
    private native int nGetData(int type);
    private native void nSetDataSource(int source);
    private native void nEntryScreen(int screen, int subScreen);
    private native void nExitScreen(int screen);
    private static native void nTimerCallBackWhileKeyPress(int type, int val);
    private static native void nGetModelIDThread();

    /* ContextからpreferenceManagerを取得 */

    public static void setPersistentData(String Key, String name){
        // commit stores the value before returning rather than queuing a background write.
        PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext())
                .edit()
                .putString(Key, name)
                .commit();
    }

    public static void setPersistentIntData(String Key, int nPar){
        PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext())
                .edit()
                .putInt(Key, nPar)
                .commit();
    }

    public static String getPersistentData(String Key){
        // A key that was never stored reads as the default given here.
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext()).getString(Key, "");
    }

    public static int getPersistentIntData(String Key){
        // A key that was never stored reads as 0, the same as a stored 0.
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getAppContext()).getInt(Key, 0);
    }

    // Java呼び出し仕様
    public void pianoControllerRecStartButtonTouchUpAction(String _keyName1, String _keyName2) {
        // Holding the shared lock keeps this native call from overlapping a timer callback or
        // another locked wrapper.
        synchronized (this.lock) {
            nPianoControllerRecStartButtonTouchUpAction();
        }
    }

    public void pianoControllerRecButtonTouchUpAction(String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nPianoControllerRecButtonTouchUpAction();
        }
    }

    public void connectedUSB(boolean isConnected) {
        synchronized (this.lock) {
            nConnectedUSB(isConnected);
        }
    }

    public boolean entryPianoControllerNotification() {
        synchronized (this.lock) {
            // The native result is returned while the lock is still held.
            return nEntryPianoControllerNotification();
        }
    }

    public void exitPianoControllerNotification() {
        synchronized (this.lock) {
            nExitPianoControllerNotification();
        }
    }

    public void changeTabNotification(int type) {
        synchronized (this.lock) {
            nChangeTabNotification(type);
        }
    }

    public void setPianoControlData(int type, int value, String valueString1, String valueString2) {
        synchronized (this.lock) {
            nSetPianoControlData(type, value, valueString1, valueString2);
        }
    }

    public void setPianoControlFlagData(int type, boolean flag, String valueString1, String valueString2) {
        synchronized (this.lock) {
            nSetPianoControlFlagData(type, flag, valueString1, valueString2);
        }
    }

    /**
     * Each call starts a new thread that takes no lock, so several parameter sets can run at once
     * and finish in any order.
     */
    public static void startSetParameterThread(int type, short value) {
        (new SetParameterThread(type, value)).start();
    }

    public static void startSetMX944ParameterThread(int type, short value, int unityResult) {
        (new SetMX944ParameterThread(type, value, unityResult)).start();
    }

    public static void startGetMX944ParameterThread(int type, int num) {
        (new GetMX944ParameterThread(type, num)).start();
    }

    public static void startGetParameterThread(int type) {
        (new GetParameterThread(type)).start();
    }

    /**
     * Runs the native routine on a fresh thread so the caller returns at once; the thread takes no
     * lock.
     */
    public static void startThreadWaitFromEmiBMOTresponse() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nThreadWaitFromEmiBMOTresponse();
            }
        });
        thread.start();
    }
    public static void startThreadWaitFromEmiBMgetOTresponse() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nThreadWaitFromEmiBMgetOTresponse();
            }
        });
        thread.start();
    }
    public static void startThreadWaitFromEmiBMgetTSresponse() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nThreadWaitFromEmiBMgetTSresponse();
            }
        });
        thread.start();
    }
    public static void startThreadMXnumberFromEMI() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nThreadMXnumberFromEMI();
            }
        });
        thread.start();
    }

    /**
     * Same pattern as the other start-thread helpers: one new unlocked thread per call.
     */
    public static void startThreadWaitFromEmiBMgetBleStateresponse() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nThreadWaitFromEmiBMgetBleStateresponse();
            }
        });
        thread.start();
    }

    public void setLinkStatus(boolean isLink) {
        synchronized (this.lock) {
            nSetLinkStatus(isLink);
        }
    }

    public void valueSettingPlusButtonTouchDownAction(int type, String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nValueSettingPlusButtonTouchDownAction(type);
        }
    }

    public void valueSettingPlusButtonTouchUpAction(int type, String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nValueSettingPlusButtonTouchUpAction(type);
        }
    }

    public void valueSettingMinusButtonTouchDownAction(int type, String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nValueSettingMinusButtonTouchDownAction(type);
        }
    }

    public void valueSettingMinusButtonTouchUpAction(int type, String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nValueSettingMinusButtonTouchUpAction(type);
        }
    }

    public void valueSettingResetButtonTouchUpAction(int type, String _keyName1, String _keyName2) {
        synchronized (this.lock) {
            nValueSettingResetButtonTouchUpAction(type);
        }
    }

    public boolean dictionaryMusicPlayAction(String _sChoseName, String _keyName, boolean isPlay, int range) {
        synchronized (this.lock) {
            return nDictionaryMusicPlayAction( isPlay, range);
        }
    }

    /**
     * Requests values at once and then every 500 ms. A call while the timer already exists does
     * nothing, so repeated calls cannot stack timers.
     */
    public static void startTimerForGetAppxValue() {
        if(timerForGetAppxValue == null) {
            timerForGetAppxValue = new Timer();
            mGetAppxValueTask = new GetAppxValueTimerTask();
            timerForGetAppxValue.scheduleAtFixedRate( mGetAppxValueTask, 0, 500);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let the next start
     * build a new one. Cancelling the task as well stops any pending run; a run already in
     * progress still finishes.
     */
    public static void stopTimerForGetAppxValue() {
        if(timerForGetAppxValue != null) {
            timerForGetAppxValue.cancel();
            timerForGetAppxValue = null;
        }

        if(mGetAppxValueTask != null) {
            mGetAppxValueTask.cancel();
            mGetAppxValueTask = null;
        }
    }

    /**
     * Calls the native decrement at once and then every 100 ms, so a one-second hold gives about
     * 10 steps. type and valueType are fixed when the task is made; a start with other values
     * while running is ignored until stop.
     */
    public static void startTimerForPCSetDecRepeat(int type, int valueType) {
        if(timerForPCSetDecRepeat == null) {
            timerForPCSetDecRepeat = new Timer();
            mPCSetDecRepeatTask = new PCSetDecRepeatTimerTask(type, valueType);
            timerForPCSetDecRepeat.scheduleAtFixedRate( mPCSetDecRepeatTask, 0, 100);
        }
    }

    /**
     * True from start until stop, whether or not the task has run yet.
     */
    public static boolean isTimerForPCSetDecRepeatRunning() {
        return (timerForPCSetDecRepeat != null);

    }
    
    /**
     * Clears both fields so the next startTimerForPCSetDecRepeat creates a new Timer and task with
     * fresh arguments.
     */
    public static void stopTimerForPCSetDecRepeat() {
        if(timerForPCSetDecRepeat != null) {
            timerForPCSetDecRepeat.cancel();
            timerForPCSetDecRepeat = null;
        }

        if(mPCSetDecRepeatTask != null) {
            mPCSetDecRepeatTask.cancel();
            mPCSetDecRepeatTask = null;
        }
    }

    /**
     * Mirror of the decrement repeat: an immediate step, then one every 100 ms with the arguments
     * captured here.
     */
    public static void startTimerForPCSetIncRepeat(int type, int valueType) {
        if(timerForPCSetIncRepeat == null) {
            timerForPCSetIncRepeat = new Timer();
            mPCSetIncRepeatTask = new PCSetIncRepeatTimerTask(type, valueType);
            timerForPCSetIncRepeat.scheduleAtFixedRate(mPCSetIncRepeatTask, 0, 100);
        }
    }

    public static boolean isTimerForPCSetIncRepeatRunning() {
        return (timerForPCSetIncRepeat != null);

    }


    /**
     * Clears both fields so a later start can build a new Timer.
     */
    public static void stopTimerForPCSetIncRepeat() {
        if(timerForPCSetIncRepeat != null) {
            timerForPCSetIncRepeat.cancel();
            timerForPCSetIncRepeat = null;
        }

        if(mPCSetIncRepeatTask != null) {
            mPCSetIncRepeatTask.cancel();
            mPCSetIncRepeatTask = null;
        }
    }

    /**
     * The period is sec in whole milliseconds, truncated by the cast: 0.5 gives 500 ms and 1.2345
     * gives 1234 ms. Timer rejects a period of 0 or less with IllegalArgumentException, so sec
     * must be at least 0.001.
     */
    public static void startTimerForGetMX944Value(float sec) {
        if(timerForGetMX944Value == null) {
            timerForGetMX944Value = new Timer();
            mGetMX944ValueTask = new GetMX944ValueTimerTask();
            timerForGetMX944Value.scheduleAtFixedRate(mGetMX944ValueTask, 0, (long)(sec * 1000));
        }
    }

    /**
     * Calls the native key-press callback at once and then every 100 ms with the type and val
     * given here. A second start while running is ignored.
     */
    public static void startTimerWhileKeyPress(int type, int val) {
        if(timerWhileKeyPress == null) {
            timerWhileKeyPress = new Timer();
            mWhileKeyPressTask = new WhileKeyPressTimerTask(type, val);
            timerWhileKeyPress.scheduleAtFixedRate(mWhileKeyPressTask, 0, 100);
        }
    }

    public static boolean isTimerWhileKeyPressRunning() {
        return (timerWhileKeyPress != null);

    }
    /**
     * Cancels the Timer and task and nulls both, so isTimerWhileKeyPressRunning turns false and a
     * new start can schedule again.
     */
    public static void stopTimerWhileKeyPress() {
        if(timerWhileKeyPress != null) {
            timerWhileKeyPress.cancel();
            timerWhileKeyPress = null;
        }

        if(mWhileKeyPressTask != null) {
            mWhileKeyPressTask.cancel();
            mWhileKeyPressTask = null;
        }
    }
    /**
     * Same teardown as the other stop methods, for the timer started with a caller-chosen period.
     */
    public static void stopTimerForGetMX944Value() {
        if(timerForGetMX944Value != null) {
            timerForGetMX944Value.cancel();
            timerForGetMX944Value = null;
        }

        if(mGetMX944ValueTask != null) {
            mGetMX944ValueTask.cancel();
            mGetMX944ValueTask = null;
        }
    }
    public void loadData(int whichData){
        synchronized (this.lock){
            nLoadData(whichData);
        }
    }

    public void saveData(int whichData) {
        synchronized (this.lock) {
            nSaveData(whichData);
        }
    }
    public int isPX2000GP(){
        synchronized (this.lock){
            return nIsPX2000GP();
        }
    }
    /**
     * Calls native code without taking the shared lock, as do the next three getters.
     */
    public int getMainToneIndex(){
        return nGetMainToneIndex();
    }
    public int getLayerToneIndex(){
        return nGetLayerToneIndex();
    }
    public int getDemoNumberIndex(){
        return nGetDemoNumberIndex();
    }
    public int getSongNumberIndex(){
        return nGetSongNumberIndex();
    }
    public int getPianoType(){
        synchronized (this.lock){
            return nGetPianoType();
        }
    }
    public void exitDictionaryNotification(){
        synchronized (this.lock){
            nExitDictionaryNotification();
        }
    }
    public void dialogOKNotification(){
        synchronized (this.lock){
            nDialogOKNotification();
        }
    }
    public void setData(int whichData, int whichFlag){
        synchronized (this.lock){
            nSetData(whichData, whichFlag);
        }
    }
    public int getData(int whichData){
        synchronized (this.lock){
            return nGetData(whichData);
        }
    }
    public boolean isOperationLocked(){
        synchronized (this.lock){
            return nIsOperationLocked();
        }
    }
    public void setDataSource(int source){
        synchronized (this.lock){
            nSetDataSource(source);
        }
    }
    /**
     * One fresh unlocked thread per call, like the other start-thread helpers.
     */
    public static void startGetModelIDThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nGetModelIDThread();
            }
        });
        thread.start();
    }
    public void entryScreen(int screen, int subScreen){
        synchronized (this.lock){
            nEntryScreen(screen, subScreen);
        }
    }
    public void exitScreen(int screen){
        synchronized (this.lock){
            nExitScreen(screen);
        }
    }

    /**
     * Keeps its arguments in fields so run can pass them to the static native call on the new
     * thread; run takes no lock.
     */
    static class SetParameterThread extends Thread {
        private int iType;
        private short sValue;
        public SetParameterThread(int type, short value) {
            iType = type;
            sValue = value;
        }

        public void run() {
                nSetParameterThread(iType, sValue);
        }
    }
    /**
     * Same pattern as SetParameterThread, with the extra int handed to native code unchanged.
     */
    static class SetMX944ParameterThread extends Thread {
        private int iType;
        private short sValue;
        private int iUnityRes;
        public SetMX944ParameterThread(int type, short value, int unityRes) {
            iType = type;
            sValue = value;
            iUnityRes = unityRes;
        }

        public void run() {
                nSetMX944ParameterThread(iType, sValue, iUnityRes);
        }
    }

    /**
     * Carries the type to the native get routine on its own thread.
     */
    static class GetParameterThread extends Thread {
        private int iType;
        public GetParameterThread(int type) {
            iType = type;
        }

        public void run() {
                nGetParameterThread(iType);
        }
    }
    static class GetMX944ParameterThread extends Thread {
        private int iType;
        private int iNum;
        public GetMX944ParameterThread(int type, int num) {
            iType = type;
            iNum = num;
        }

        public void run() {
                nGetMX944ParameterThread(iType, iNum);
        }
    }

    /**
     * Runs on the Timer's thread under the shared lock and sends the native get request only while
     * MidiConnectionManager reports a connection. The timer keeps ticking while disconnected but
     * sends nothing.
     */
    static class GetAppxValueTimerTask extends TimerTask {


        @Override
        public void run() {
            synchronized (NativePluginPianoControl.lock) {

                if(MidiConnectionManager.getInstance().isConnected() == true) {
                    nTimerCallBackGetRequest();
                }
            }
        }
    }

    /**
     * Same connection check and lock as GetAppxValueTimerTask, calling the other native request.
     */
    static class GetMX944ValueTimerTask extends TimerTask {


        @Override
        public void run() {
            synchronized (NativePluginPianoControl.lock) {

                if(MidiConnectionManager.getInstance().isConnected() == true) {
                    nTimerCallBackMX944GetRequest();
                }
            }
        }
    }


    /**
     * One step of a held decrease: each tick calls the native down routine under the shared lock
     * with the values captured at start.
     */
    static class PCSetDecRepeatTimerTask extends TimerTask {

        private int iType;
        private int valueType;

        public PCSetDecRepeatTimerTask(int type, int valueType) {
            iType = type;
            this.valueType = valueType;
        }


        @Override
        public void run() {
            synchronized (NativePluginPianoControl.lock) {
                nOnTimerForPCValueDown(iType, valueType);
            }
        }
    }
    /**
     * One step of a held increase, under the shared lock, with the values captured at start.
     */
    static class PCSetIncRepeatTimerTask extends TimerTask {

        private int iType;
        private int valueType;

        public PCSetIncRepeatTimerTask(int type, int valueType) {
            iType = type;
            this.valueType = valueType;
        }


        @Override
        public void run() {
            synchronized (NativePluginPianoControl.lock) {
                nOnTimerForPCValueUp(iType, valueType);
            }
        }
    }

    /**
     * Each tick passes the type and val fixed at start to the native callback while holding the
     * shared lock.
     */
    static class WhileKeyPressTimerTask extends TimerTask {

        private int type;
        private int val;
        public WhileKeyPressTimerTask(int type, int val) {
            this.type = type;
            this.val = val;
        }


        @Override
        public void run() {
            synchronized (NativePluginPianoControl.lock) {
                nTimerCallBackWhileKeyPress(type, val);
            }
        }
    }
}
