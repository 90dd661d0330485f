/*
 * Bridges a Unity front end to native code and to Java manager singletons for app settings,
 * keyboard-link and USB/Bluetooth song transfer, volume, and showing the manual. One instance is
 * created eagerly and returned by getInstance; its constructor fetches the staff, keyboard-link
 * and track-monitor managers and then runs the native nInit. Most instance methods forward
 * straight to a native method or to one of those managers. The static start methods run native
 * work on new threads or on repeating timers, and results reach Unity through UnitySendMessage
 * calls that name a scene object and a method. The static timer fields are shared by every caller,
 * and the repeating native callbacks keep running until the matching stop method is called.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.dradania.chordanaplay.lib.Manager.KeyboardLinkManager;
import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;
import jp.co.dradania.chordanaplay.lib.Manager.SongListManager;
import jp.co.dradania.chordanaplay.lib.Manager.TrackMonitorManager;
import jp.co.dradania.chordanaplay.lib.MyApp;

public class NativePluginSetting {
    private static final String TAG = "NativePluginSetting";

    /**
     * Built during class initialization, so the constructor, and with it nInit, runs on whichever
     * thread first touches this class.
     */
    private static NativePluginSetting instance     = new NativePluginSetting();
    private static final String OPT_OUT_KEY         = "optOutValue";

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    MusicalStaffManager         mMusicalStaffManager;
    KeyboardLinkManager         mKeyboardLinkManager;
    TrackMonitorManager         mTrackMonitorManager;

    /**
     * A null timer field means that timer is not running; the start methods test only this field,
     * not the task field.
     */
    private static Timer timerAPPXRecievWait            = null;
    private static APPXRecievWaitTimerTask mAPPXRecievWaitTask;
    private static Timer timerHSBulkReciev            = null;
    private static HSBulkRecievTimerTask mHSBulkRecievTask;

    private File shareDoc;

    /**
     * Each tick calls the native HS send callback on the Timer's own background thread, not on the
     * Unity or UI thread.
     */
    static class APPXRecievWaitTimerTask extends TimerTask {
        @Override
        public void run() {
            nTimerCallBackForHSSend();
        }
    }

    static class HSBulkRecievTimerTask extends TimerTask {
        @Override
        public void run() {
            nTimerCallBackForHSReciev();
        }
    }

    /**
     * Schedules the native callback with no initial delay and a 1 ms period. Fixed-rate scheduling
     * means that if one native call takes longer than 1 ms, the missed runs execute back to back
     * to catch up. A second call while the timer is running does nothing.
     */
    public static void startTimerAPPXRecievWait(){
        if (timerAPPXRecievWait == null) {
            timerAPPXRecievWait = new Timer();
            mAPPXRecievWaitTask = new APPXRecievWaitTimerTask();
            timerAPPXRecievWait.scheduleAtFixedRate(mAPPXRecievWaitTask, 0, 1);
        }
    }

    /**
     * Both fields are set back to null because a cancelled Timer rejects new tasks with
     * IllegalStateException. Nulling them lets a later start call create a fresh Timer. Calling
     * stop when nothing is running is harmless.
     */
    public static void stopTimerAPPXRecievWait() {
        if (timerAPPXRecievWait != null) {
            timerAPPXRecievWait.cancel();
            timerAPPXRecievWait = null;
        }
        if (mAPPXRecievWaitTask != null) {
            mAPPXRecievWaitTask.cancel();
            mAPPXRecievWaitTask = null;
        }
    }

    /**
     * Same pattern as the APPX wait timer: no initial delay, a 1 ms fixed-rate period, and no
     * effect while a timer already exists.
     */
    public static void startTimerHSBulkReciev(){
        if (timerHSBulkReciev == null) {
            timerHSBulkReciev = new Timer();
            mHSBulkRecievTask = new HSBulkRecievTimerTask();
            timerHSBulkReciev.scheduleAtFixedRate(mHSBulkRecievTask, 0, 1);
        }
    }

    /**
     * Cancels and clears both fields so that startTimerHSBulkReciev can build a new Timer
     * afterwards.
     */
    public static void stopTimerHSBulkReciev() {
        if (timerHSBulkReciev != null) {
            timerHSBulkReciev.cancel();
            timerHSBulkReciev = null;
        }
        if (mHSBulkRecievTask != null) {
            mHSBulkRecievTask.cancel();
            mHSBulkRecievTask = null;
        }
    }

    // GetEmiLogData Thread
    public static void startGetEMIDataLogThread() {
        // There is no guard here, so each call starts another thread; two quick calls run two
        // native calls at the same time.
        new Thread(new Runnable() {
            public void run() {
                nGetEMIDataLogThread();
            }
        }).start();
    }

    /**
     * The song number travels in a Thread subclass field because the native call needs an
     * argument.
     */
    public static void startGetGetUserSong3InfosThread(int iUserSongNum) {
        GetGetUserSong3InfosThread subThread = new GetGetUserSong3InfosThread(iUserSongNum);
        subThread.start();
    }

    static class GetGetUserSong3InfosThread extends Thread {

        private int iUserSongNum;

        /**
         * The value is captured when the thread is built, so changes made by the caller after
         * start cannot affect the native call.
         */
        public GetGetUserSong3InfosThread(int iUserSongNum) {
            this.iUserSongNum = iUserSongNum;
        }

        @Override
        public void run() {
            nGetGetUserSong3InfosThread(iUserSongNum);
        }
    }

    // GetMXnuembr Thread
    public static void startGetMXnumberThread() {
        // Like the other start methods below, this one starts a new thread per call, returns at
        // once, and reports nothing back to the caller.
        new Thread(new Runnable() {
            public void run() {
                nGetMXnumberThread();
            }
        }).start();
    }
    public static void startGetGetUserSongInfoThread() {
        new Thread(new Runnable() {
            public void run() {
                nGetGetUserSongInfoThread();
            }
        }).start();
    }
    public static void startGetModelID873Thread() {
        new Thread(new Runnable() {
            public void run() {
                nGetModelID873Thread();
            }
        }).start();
    }
    public static void startGetUniqID873Thread() {
        new Thread(new Runnable() {
            public void run() {
                nGetUniqID873Thread();
            }
        }).start();
    }

    public static void startCheckFileSize() {
        new Thread(new Runnable() {
            public void run() {
                nCheckFileSize();
            }
        }).start();
    }
    public static void startLoadLogFile() {
        new Thread(new Runnable() {
            public void run() {
                nLoadLogFile();
            }
        }).start();
    }
    public static void startThreadTCCEasyFS() {
        new Thread(new Runnable() {
            public void run() {
                nTCCEasyFsThread();
            }
        }).start();
    }
    public static void startThreadSectorSize() {
        new Thread(new Runnable() {
            public void run() {
                nGetSectorSize();
            }
        }).start();
    }
    public static void startVerifyAddressSettingThread() {
        new Thread(new Runnable() {
            public void run() {
                nVerifyAddressSettingThread();
            }
        }).start();
    }
    public static void startGetEMILogTCCThread() {
        new Thread(new Runnable() {
            public void run() {
                nGetEMILogTCCThread();
            }
        }).start();
    }
    public static void startThreadGetLogFile() {
        new Thread(new Runnable() {
            public void run() {
                nGetLogFile();
            }
        }).start();
    }

    /**
     * The managers are fetched before nInit runs. The SongListManager result is thrown away, so
     * that line matters only for what getInstance does on first use.
     */
    public NativePluginSetting() {
        mMusicalStaffManager            = MusicalStaffManager.getInstance();
        mKeyboardLinkManager            = KeyboardLinkManager.getInstance();
        mTrackMonitorManager            = TrackMonitorManager.getInstance();

        SongListManager.getInstance();

        nInit();

    }

    private void draw(){
        mMusicalStaffManager.draw();
    }

    public static NativePluginSetting getInstance() {
        return instance;
    }

    /**
     * The sound-source value reaches native code unchanged as the on argument of nSetLocalControl.
     */
    public void setAppSoundSource( int soundSource )
    {
        nSetLocalControl(soundSource);
    }

    public void selectTone(int instNo){
        nSelectTone(instNo);
    }

    public void selectRhythm(int index){
        mKeyboardLinkManager.selectRhythm(index);
    }

    public void setLevel(float level){
        nSetLevel(level);
    }

    public void setLevelLimit( boolean isOn ){
        nSetLevelLimit(isOn);
    }

    public void setChordNum( int chordNum ){
        // The chord count goes to the staff manager singleton instead of straight to native code.
        MusicalStaffManager.getInstance().setChordNum(chordNum);
    }

    /**
     * The native side takes an int, so opting out maps to 1 and opting in maps to 0.
     */
    public void setOptOut(boolean isOptOut){
        //opt-out設定更新
        nSetGetEmiLogDataOptOut( isOptOut ? 1 : 0 );
    }

    //リズム設定のために追加。
    public void getRhythm(int []Numerator, int []Denominator) {
        // The arrays are out-parameters and each needs at least one element. getRhythmNumerator
        // shows the expected use, with one-element arrays read at index 0.
        mKeyboardLinkManager.getBeat(Numerator, Denominator);
    }

    /**
     * Every call asks the manager for the beat again. Reading both halves this way costs two
     * getBeat calls, while getRhythm gets both in one.
     */
    public int getRhythmNumerator() {
        int rhythmNumerator[] = new int[1];
        int rhythmDenominator[] = new int[1];
        mKeyboardLinkManager.getBeat(rhythmNumerator, rhythmDenominator);

        return rhythmNumerator[0]; // 分子
    }

    public int getRhythmDenominator() {
        int rhythmNumerator[] = new int[1];
        int rhythmDenominator[] = new int[1];
        mKeyboardLinkManager.getBeat(rhythmNumerator, rhythmDenominator);

        return rhythmDenominator[0]; // 分母
    }

    public int getRecommendedRhythmIndex() {
        return mKeyboardLinkManager.getRecommendedRhythmIndex(); // 最も近いリズムIDを返す。
    }


    public void playRhythm(){ //リズムテスト再生するMethodです。
        mKeyboardLinkManager.playRhythm();
    }
    /**
     * The Java staff view switches its display mode before the native side is told. The int
     * returned by nSetGuideMode is discarded.
     */
    public void setGuideMode(int displayMode){
        mMusicalStaffManager.changeDisplayMode(displayMode);

        nSetGuideMode(displayMode);
    }

    public void setPolyLimit( boolean isPolyLimitOn ) {
        mKeyboardLinkManager.setPolyLimit(isPolyLimitOn);
    }

    public void setScoreFunction( boolean isScoreFunctionOn ) {
        nSetScoreFunction(isScoreFunctionOn);
    }

    /**
     * The piano roll is redrawn right after the change so it shows the new left-hand mode.
     */
    public void setLeftHandMode( int leftHandMode ) {
        mKeyboardLinkManager.setLeftHandMode(leftHandMode);

        PianoRollManager.getInstance().draw();
    }

    //-------- 通信 ----------

    public void touchKeyboardLinkButton(){
        mKeyboardLinkManager.procPreCasioLink();
    }

    public void cancelKeyboardLink(){
        mKeyboardLinkManager.procPreCasioLinkTerminate();
    }

    // 送信ボタンを押したときの処理
    public void transferSongData(){
        //GA送信
        nIncCntOPTransSongKBLink();

        // The GA counter goes up on the caller's thread before the transfer starts. The transfer
        // then runs on a worker thread, and Unity's loading dialog is closed when transferSongData
        // returns, whatever the outcome.
        new Thread(new Runnable() {
            public void run() {
                mKeyboardLinkManager.transferSongData(false);

                UnityPlayer.UnitySendMessage("TransferStartButton", "DestroyLoadingDialog", "");
            }
        }).start();


    }

    public void transferTerminate() {
        // Ends the transfer screen off the calling thread, then tells Unity to close whichever
        // alert is showing.
        new Thread(new Runnable() {
            public void run() {
                mKeyboardLinkManager.transferScreenTerminate();

                UnityPlayer.UnitySendMessage("AlertManager", "DestroyCurrentAlert", "");
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and returns the manager's result directly, unlike
     * transferPianoInitialize, which reports back through Unity.
     */
    public boolean transferInitialize(){
        return mKeyboardLinkManager.transferScreenInitialize();
    }

    public void levelSettingInitialize(){
        mKeyboardLinkManager.levelSettingInitialize();
    }

    public void levelSettingTerminate(){
        mKeyboardLinkManager.levelSettingTerminate();
    }

    public void setTrackMonitor( boolean isOn, boolean isBusy ){
        mTrackMonitorManager.setTrackMonitor(isOn);
    }

    public static String getPianoSongDataFilePath(){
        // Built by joining strings: the app's internal files directory followed by
        // "/currentSong.mid".
        return MyApp.getAppContext().getFilesDir() +"/currentSong.mid" ;
    }

    // ユニーク識別子文字列の取得
    public static String getUniqueIDString(){
        // A fresh random UUID on every call, so two calls never give the same value to use as a
        // stable identifier.
        return UUID.randomUUID().toString();
    }

    public String getRegionCode(){

        // Gives the country code of the JVM default locale, for example "JP" for the ja_JP locale,
        // and logs it.
        Locale locale= Locale.getDefault();
        String countryCode = locale.getCountry();
        Log.i("locale country:", countryCode);

        return countryCode;
    }

    /**
     * Each lookup has its own try block, so if one fails the other still runs, and a failed one
     * keeps its default of "" or 0. For example, versionName "1.2.0" with versionCode 45 yields
     * "Version 1.2.0   build 45", with three spaces before build.
     */
    public String getAppVersionString() {
        String appVersionName = "";
        int appVersionCode = 0;
        Context context = MyApp.getAppContext();
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {}

        try {
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (Exception e) {}

        String versionString = "Version " + appVersionName + "   build " + appVersionCode;

        return versionString;
    }
    //-------------------------------------------------------------------------------------
    // NDK Load
    //-------------------------------------------------------------------------------------

    // Init
    private native void nInit();
    // Setting
    public void settingInitialize(){
        // Stops the staff view's draw timer while settings are open. settingTerminate restarts it,
        // so the two calls should come in pairs.
        nSettingInitialize();
        MusicalStaffManager.getInstance().musicalStaffView.stopDrawTimer();
    }
    public void settingTerminate(){
        MusicalStaffManager.getInstance().musicalStaffView.startDrawTimer();
    }
    private native void nSettingInitialize();
    private native void nSetLocalControl(int on);
    private native void nSetLevel(float value);
    private native void nSetLevelLimit( boolean isOn );
    private native void nSetScoreFunction( boolean isOn );
    private native int nSetGuideMode(int mode);
    private native void nSetGetEmiLogDataOptOut( int on );
    private native void nSetChordNum( int value );
    private native int nGetHeadPhoneInserted();
    private native void nSelectTone( int value );
    // Thread
    private static native void nGetEMIDataLogThread();
    private static native void nGetGetUserSong3InfosThread( int songNo );
    private static native void nGetMXnumberThread();
    private static native void nGetGetUserSongInfoThread();
    private static native void nGetModelID873Thread();
    private static native void nGetUniqID873Thread();
    private static native void nCheckFileSize();
    private native void nSetAPPXOBSok(int transistCh);

    private static native void nTimerCallBackForHSSend();
    private static native void nTimerCallBackForHSReciev();

    private static native void nLoadLogFile();
    private static native void nTCCEasyFsThread();

    private static native void nGetEMILogTCCThread();
    private static native void nGetLogFile();
    private static native void nGetSectorSize();
    private static native void nVerifyAddressSettingThread();
    // Transfer
    private native boolean nIsUserSong( int songNo );
    private native void nDeleteUserSong(int songNo);
    private native int nSelectBTPlaybackQuality(int intervalLevel);
    private native int nGetPianoSongDataSize(boolean isMX);
    private native boolean nIsPianoSongDataSizeEnabled(boolean isMX);
    private native boolean nTransferPianoSongData( int sequenceNo, int versionNo,int songByteSize, boolean isMX );
    private native void nTransferPianoTerminate();
    // Transfer Component
    private native boolean nUSBBluetoothTransferInitialize();
    private native String nGetUserSongName( int userSongNo );
    private native String nGetUserSongSize( int userSongNo );
    private native String nGetUSBTransferTime();
    private native String nGetUSBTrasnferDataSize( int sequenceNo );
    // background
    private native void nSetAppVolume( int value );
    private native int nGetAppVolume();
    private native void nUpAppVolume();
    private native void nDownAppVolume();
    private native void nResetAppVolume();
    //GA
    private native int nIncCntOPTransSongKBLink();

    //-------------------------------------------------------------------------------------
    // Loaded Method
    //-------------------------------------------------------------------------------------

    // App Setting
    public void openManual() {
        // Copies the manual out of the assets, wraps the copy in a FileProvider content URI using
        // the authority defined in NativePluginSongPlayer, and lets the provider report the MIME
        // type. The read-permission flag lets the viewer app open the file. The activity starts
        // from Unity's current activity, and the file is kept in shareDoc.
        shareDoc = copyManual();
        Uri uri = FileProvider.getUriForFile( MyApp.getAppContext(), NativePluginSongPlayer.FILE_PROVIDER_AUTHORITIES, shareDoc );
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( uri, MyApp.getAppContext().getContentResolver().getType(uri) );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        UnityPlayer.currentActivity.startActivity(intent);
    }

    public static final String MANUAL_JP = "manual-jp.pdf";
    private static final String MANUAL_EN = "manual-en.pdf";
    private static final String MANUAL_ES = "manual-es.pdf";
    private static final String MANUAL_KO = "manual-ko.pdf";
    private static final String MANUAL_PT = "manual-pt.pdf";
    private static final String MANUAL_RU = "manual-ru.pdf";
    private static final String MANUAL_VI = "manual-vi.pdf";
    private static final String MANUAL_ZH_HANS = "manual-zh-hans.pdf";
    private static final String MANUAL_ZH_HANT = "manual-zh-hant.pdf";

    /**
     * Copies the manual for the language setting from the assets to cache/tmp, where the
     * FileProvider serves it.
     */
    private File copyManual() {
        // Picks the PDF for the app's language setting. English and any language not listed fall
        // through to the English manual.
        String name;
        switch (SongListManager.getInstance().getLanguageSetting()) {
            case Japanese: name = MANUAL_JP; break;
            case Simplified_Chinese: name = MANUAL_ZH_HANS; break;
            case Traditional_Chinese: name = MANUAL_ZH_HANT; break;
            case Russian: name = MANUAL_RU; break;
            case Korean: name = MANUAL_KO; break;
            case Spanish: name = MANUAL_ES; break;
            case Portuguese: name = MANUAL_PT; break;
            case Vietnamese: name = MANUAL_VI; break;
            default: name = MANUAL_EN; break;
        }
        // Uses the tmp folder under the cache directory, which the FileProvider serves. mkdirs
        // creates the folder on first use, and every call overwrites the earlier copy.
        File doc = new File(new File(MyApp.getAppContext().getCacheDir(), "tmp"), name);
        doc.getParentFile().mkdirs();
        // try-with-resources closes both streams. An IOException is only logged, and the File is
        // still returned, so the caller gets a path whose contents may be missing or cut short.
        try (InputStream in = MyApp.getAppContext().getAssets().open(name);
             FileOutputStream out = new FileOutputStream(doc)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return doc;
    }

    public void selectAppInfo(){
        Uri uri = Uri.parse("http://web.vendor.example/app/ja");
        // FLAG_ACTIVITY_NEW_TASK is needed because the browser is started from the application
        // context rather than an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getAppContext().startActivity(intent);
    }
    public void selectKeyboardInfo(){
        Uri uri = Uri.parse("http://vendor.example/emi");
        // Opens the keyboard info page in an external viewer, with the same new-task flag because
        // the launch comes from the application context.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyApp.getAppContext().startActivity(intent);
    }

    public void closeManual(){
    }

    public void confirmOKUSBSongTransfer() {
        // Runs the native transfer setup off the calling thread and ignores its boolean result.
        // Unity is then told to refresh the transfer information and close the current alert.
        new Thread(new Runnable() {
            public void run() {
                nUSBBluetoothTransferInitialize();
                UnityPlayer.UnitySendMessage("TransferPianoCanvas", "UpdateInformation", "" );
                UnityPlayer.UnitySendMessage("AlertManager", "DestroyCurrentAlert", "" );
            }
        }).start();
    }

    public void confirmCancelUSBSongTransfer() {
    }

    public void cancelSongTrasnferByUSB() {
        nSetAPPXOBSok( 5 );
    }

    // Piano Link
    public float getTransferTime(){
        return mKeyboardLinkManager.getTransferTime();
    }

    /**
     * Both the data size and the transfer time come straight from the keyboard-link manager.
     */
    public int getRhythmDataSize() { return mKeyboardLinkManager.getDataSize(); }

    // USB
    public boolean transferPianoInitialize(){
        // Always returns true at once. The real initialization result reaches Unity later as the
        // string "true" or "false" in CompletedInitializeSongTransfer.
        new Thread(new Runnable() {
            public void run() {
                boolean init = nUSBBluetoothTransferInitialize();
                UnityPlayer.UnitySendMessage("SettingListViewitem_Transfer", "CompletedInitializeSongTransfer", (init) ? "true" : "false" );
            }
        }).start();
        return true;
    }
    public boolean transferPianoSongData( int sequenceNo, int versionNo,int songByteSize, boolean isMX ){
        // Unlike the initialization step, this blocks the caller until the native transfer call
        // returns its success flag.
        return nTransferPianoSongData( sequenceNo, versionNo, songByteSize, isMX );
    }
    public void transferPianoTerminate(){
        nTransferPianoTerminate();
    }
    /**
     * User-song queries and deletion go straight to native code, using the song number as given.
     */
    public boolean isUserSong( int userSongNo ){ return nIsUserSong( userSongNo ); }
    public void deleteUserSong( int userSongNo ){ nDeleteUserSong( userSongNo ); }
    public int selectBTPlaybackQuality(int intervalLevel){
        return nSelectBTPlaybackQuality(intervalLevel);
    }
    public int getPianoSongDataSize(boolean isMX) { return nGetPianoSongDataSize(isMX); }
    public boolean isPianoSongDataSizeEnabled(boolean isMX) { return nIsPianoSongDataSizeEnabled(isMX); }

    public String getUserSongName( int userSongNo ){
        return nGetUserSongName( userSongNo );
    }
    public String getUserSongSize( int userSongNo ){
        return nGetUserSongSize( userSongNo );
    }
    public String getUSBTransferTime(){
        return nGetUSBTransferTime();
    }
    public String getUSBTrasnferDataSize( int sequenceNo ){
        return nGetUSBTrasnferDataSize( sequenceNo );
    }

    // volume

    public void setAppVolume( int value ) {
        // The app volume is kept on the native side; these methods only set it, read it, step it
        // up or down, or reset it there.
        nSetAppVolume(value);
    }
    public int getAppVolume() {
        return nGetAppVolume();
    }
    public void upAppVolume() {
        nUpAppVolume();
    }
    public void downAppVolume() {
        nDownAppVolume();
    }
    public void resetAppVolume() {
        nResetAppVolume();
    }

    /**
     * Returns true only when the native result is exactly 1; every other value counts as no
     * headphones.
     */
    public boolean getHeadPhoneState() {
        if(nGetHeadPhoneInserted() == 1) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Copies src to dst in 1 KB chunks. Parent directories are created only when dst does not
     * exist yet. A FileNotFoundException or any other exception is logged under the tag "tag" and
     * not rethrown, so the caller gets no signal that the copy failed.
     */
    public void copyFile(File src, File dst) {
        try {
            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
            }
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();
        }  catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

}
