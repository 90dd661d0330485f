/*
 * Drives a keyboard link through native code. Java timers repeatedly push single bytes, each
 * followed by a native checksum, into a native ring via nPushKLRing, while public methods switch
 * native link, level-setting and transfer flags and start or stop the matching timer. The one
 * eagerly built instance initialises the native side and starts a 200 ms volume-control timer that
 * runs keepDataSignalLevel for its whole life. That check forces the music-stream volume while any
 * link-related native flag is set and restores the saved volume one second after all clear. Rhythm
 * playback runs nPlayThread on its own audio-priority thread.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.chordanaplay.lib.MyApp;

/**
 * Keyboard-link management class.
 */
public class KeyboardLinkManager {

    /** シングルトンオブジェクト */
    private static KeyboardLinkManager instance = new KeyboardLinkManager();

    /** キーボードリンクタイマー */
    private Timer timerForCasioLink = null;

    /** キーボードリンクタイマーのタイマータスク */
    private KeyboardLinkManager.CasioLinkTimerTask mCasioLinkTask;

    /** 音量コントロールタイマー */
    private Timer timerForVolumeControl = null;

    /** 音量コントロールタイマーのタイマータスク */
    private KeyboardLinkManager.VolumeControlTimerTask mVolumeControlTask;

    /** 音量レベル設定用タイマー */
    private Timer levelSettingTimer = null;

    /** 音量レベル設定用タイマーのタイマータスク */
    private LevelSettingTimerTask mLevelSettingTask;

    /** データ転送用タイマー */
    private Timer timerForTransfer = null;

    /** データ転送用タイマークラス */
    private TransferTimerTask mTransferTimerTask;

    /** 音量設定用キーボードリンクタイマー */
    private Timer timerForPreCasioLink = null;

    /** 音量設定用キーボードリンクタイマータスク */
    private KeyboardLinkManager.PreCasioLinkTask mPreCasioLinkTask;

    /** リズム再生用スレッド */
    private Thread thread;

    /** 再生中か否かを示す */
    public boolean isRunning = false;

    /** 端末音量を元に戻す処理のためのハンドラ */
    private Handler mVolumeRestoreHandler = null;

    /** アプリケーションコンテキスト */
    Context mContext = MyApp.getAppContext();

    /**
     * Music-stream volume saved when volume control begins; the delayed restore in
     * keepDataSignalLevel writes it back.
     */
    private int prevVolume;
    /**
     * True from the first tick that forces the volume until the delayed restore has run.
     */
    private boolean isControled;

    /** 音量設定アプローチでのデフォルト値 */
    private static final int CALIBRATION_DEFAULT_LEVEL = 16;

    /**
     * The wave amplitude is set before native link initialisation. One volume check then runs
     * synchronously, and the repeating check starts on the Timer's thread with 0 ms delay and a
     * 200 ms period. App-volume mode is set to 1 only afterwards, so that first synchronous check
     * runs with whatever mode the native side held. The current music volume then becomes the
     * restore baseline.
     */
    private KeyboardLinkManager(){
        nSetWaveAmp(CALIBRATION_DEFAULT_LEVEL);
        nInitKeyboardLink();
        keepDataSignalLevel();
        timerForVolumeControl = new Timer();
        mVolumeControlTask = new KeyboardLinkManager.VolumeControlTimerTask();
        timerForVolumeControl.scheduleAtFixedRate(mVolumeControlTask, 0,200);
        nSetUseAppVolume(1);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        isControled = false;
        mVolumeRestoreHandler = null;
    }

    public static KeyboardLinkManager getInstance(){
        return instance;
    }

    /** ネイティブ側から呼ばれる描画処理 */
    public static void jniDraw(){
        PianoRollManager.getInstance().draw();
    }

    /**
     * All link state (link switch, level setting, pre-transfer, repeat counter, app volume) is
     * held natively and read back through these getters on every timer tick.
     */
    private native void nGetBeat(final int[] repeatInfo, final int[] beatInfo);
    private native int nGetDataSize();
    private native int nGetSNstart();
    private native void nSetSNstart(final int inputSNstart);
    private native void nSetKeyboardLinkSw(final int inputKeyboardLinkSw);
    private native void nSelectRhythm(final int numOfRhythm);
    private native int  nGetRecommendedRhythmIndex();
    private native double nGetTempo();
    private native void nSetWaveAmp(final int inputWavAmp);
    private native void nChangeDataType(final int inputKeyBdPtn);
    private native void nTerminateTransferScreen();
    private native boolean nRhythmInitialize();
    private native boolean nIsCurrentSong();
    private native void nSetAmpofKeyboardLinkData(final short inputAmp);
    private native void nPlayRhythm();
    private native float  nGetTransferTime();
    private native int nGetSendActiveSensing();
    private native int nGetInTransRepeat();
    private native int nGetDataWaveLengthType();
    private native int  nGetTransRepeat();
    private native void nDownAppVolume();
    private native void nUpAppVolume();
    private native int nGetAppVolume();
    private native void nSetAppVolume(final int i);
    private native void nInitKeyboardLink();
    private native void nPushKLRing(final char data);
    private native char nPopKLRing();
    private native char nGetChecksum(final char data);
    private native void nPlayThread();
    private native char nGetEachSongData(final long k);
    private native void nSetChannelForSN(final int SelectedChannel);
    private native void nResetStepForSN();
    private native void nSetPolyLimit(final boolean isOn);
    private native void nSetFreqForSN(final int freq);
    private native int nSetInLevelSetting(final int i);
    private native int nGetInLevelSetting();
    private native int nSetDeviceVolume(float fVol);
    private native int nGetUseAppVolume();
    private native void nSetUseAppVolume(final int i);
    private native int nGetIsInForeGround();
    private native int nGetCalibrationStep();
    private native int nGetDoModeCheck();
    private native int nGetLevelLimitOn();
    private native void nSetLevelLimitOn(final int i);
    private native int nGetLevelLimitValue();
    private native void nSetKBDataType(final int inputKBDataType);
    private native int nGetKBDataType();
    private native void nSetLeftHandMode(final int index);
    private native void nSetInPreTransfer(final int i);
    private native int nGetInPreTransfer();
    private native void nSetInTransRepeat(final int i);
    private native void nSetKeyboardLinkNRTSw(final int i);
    private native void nSetKeyboardLinkNRTpush(final int i);
    private native int nGetKeyboardLinkNRTSw();
    private native void nRestoreHarmonyPartRange();
    private native void nResetAppVolume();
    private native double nGetTargetOutputLevel();
    private native void nResetPosition();
    private native int  nGetKeyboardLinkSw();
    private native int  nGetKeyboardLinkTestSw();
    private native boolean nIsPlaying();

    /**
     *アプリ復帰時及び演奏中の音量制御
     */
    class VolumeControlTimerTask extends TimerTask {
        @Override
        public void run(){
            // Runs on the Timer's background thread, so the volume writes in keepDataSignalLevel
            // happen off the main thread; only the delayed restore is posted to the main looper.
            keepDataSignalLevel();
        };
    }

    /**
     *音量設定アプローチ
     */
    class LevelSettingTimerTask extends TimerTask {
        @Override
        public void run(){
            // Every 20 ms, pushes byte 0xfe and its checksum, but only while the native
            // level-setting flag is 1. The flag gates output, so a tick after the flag is cleared
            // sends nothing.
            if (nGetInLevelSetting() ==1){
                char ck = (char)0xfe;
                nPushKLRing(ck);
                nPushKLRing(nGetChecksum(ck));
            }
        };
    }

    /**
     *音量設定アプローチ(雑音対策)
     */
    class PreCasioLinkTask extends TimerTask {
        @Override
        public void run(){
            // Same 0xfe-plus-checksum push and the same flag as LevelSettingTimerTask, but on a
            // separate timer with a 100 ms period.
            if (nGetInLevelSetting() == 1){
                char ch = (char)0xfe;
                nPushKLRing(ch);
                nPushKLRing(nGetChecksum(ch));
            }
        };
    }

    /**
     * Polled every 100 ms while the transfer screen is open; runs each send synchronously on the
     * timer thread, so the next tick waits until a resend finishes.
     */
    class TransferTimerTask extends TimerTask {
        @Override
        public void run() {
            // A resend needs repeat mode on, a repeat counter of at least 1 and the native NRT
            // switch at 0; each resend lowers the counter by one. After a first manual send arms
            // the counter at 20, up to 20 resends follow.
            if (nGetTransRepeat() == 1 && nGetInTransRepeat() >= 1
                    && nGetKeyboardLinkNRTSw() == 0) {
                transferSongData(true);
                nSetInTransRepeat(nGetInTransRepeat() - 1);
            }
            // While pre-transfer is flagged (set by transferScreenInitialize, cleared by
            // transferSongData and transferScreenTerminate), pushes 0xfe plus checksum on each
            // tick.
            if (nGetInPreTransfer() == 1) {
                char ch = (char)0xfe;
                nPushKLRing(ch);
                nPushKLRing(nGetChecksum(ch));
            }
        }
    }

    /**
     * Started by linkOn with a 100 ms period; sends byte 0x81 plus checksum only while both the
     * native link switch and the active-sensing flag are 1.
     */
    class CasioLinkTimerTask extends TimerTask {
        /**
         * Belongs to the task instance, so it survives playback stopping and starting and is reset
         * only when stopKeyboardLinkTimer discards the task.
         */
        private int tickCount = 0;

        @Override
        public void run() {
            if (nGetKeyboardLinkSw() == 1 && nGetSendActiveSensing() == 1) {
                if (nIsPlaying()) {
                    // The post-increment compares the old value, so ticks see 0, 1, 2, 3 and send
                    // on the fourth before resetting. During playback the byte therefore goes out
                    // every 400 ms instead of every 100 ms; when stopped, every tick sends and the
                    // counter is left untouched.
                    if (tickCount++ == 3) {
                        char ch = (char)0x81;
                        nPushKLRing(ch);
                        nPushKLRing(nGetChecksum(ch));
                        tickCount = 0;
                    }
                } else {
                    char ch = (char)0x81;
                    nPushKLRing(ch);
                    nPushKLRing(nGetChecksum(ch));
                }
            }
        }
    }

    public int getDataSize(){
        return nGetDataSize();
    }

    public float getTransferTime(){
        return nGetTransferTime();
    }

    /**
     * Reports the flag kept by the playback thread, not native state; it turns true only once that
     * thread runs, so it can still read false just after playRhythm returns.
     */
    public boolean isRhythmPlaying(){
        return isRunning;
    }

    /**
     * The first call starts native rhythm playback and a thread that blocks in nPlayThread. While
     * that loop is running, a further call interrupts the thread and calls nPlayRhythm again
     * instead of starting a second thread.
     */
    public void playRhythm(){

        if (!isRunning) {
            nPlayRhythm();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                    // Set and cleared inside the thread around nPlayThread, so the flag spans
                    // exactly the native loop's lifetime.
                    isRunning = true;
                    nPlayThread();
                    isRunning = false;
                }
            });
            thread.start();
        } else {
            // Interrupting a thread that is inside native code only sets its interrupt flag; the
            // restart comes from the following nPlayRhythm call.
            thread.interrupt();
            nPlayRhythm();
        }
    }


    public void getBeat(final int[] repeatInfo, final int[] beatInfo){
        nGetBeat(repeatInfo, beatInfo);
    }

    public double getTempo(){
        return nGetTempo();
    }

    public int  getRecommendedRhythmIndex() {
        return nGetRecommendedRhythmIndex();
    }

    public void selectRhythm(final int numOfRhythmIndex) {
        nSelectRhythm(numOfRhythmIndex);
    }

    public void changeDataType(int inputKBDataType) {
        // The returned instance is unused; the call only ensures the staff manager singleton
        // exists before the native data type changes.
        MusicalStaffManager.getInstance();
        nChangeDataType(inputKBDataType);
    }

    public boolean transferScreenInitialize(){
        // Only when native rhythm initialisation succeeds are pre-transfer flagged and the
        // transfer timer started; on false nothing else changes.
        boolean result = nRhythmInitialize();
        if (result){
            nSetInPreTransfer(1);
            startTransferTimer();
        }
        return result;
    }

    public void levelSettingInitialize(){
        // The flag is set before the timer starts, so the first tick at 0 ms delay already sends.
        nSetInLevelSetting(1);
        startLevelSettingTimer();
    }

    public void levelSettingTerminate(){
        // Stops the timer first and then clears the flag, which also ends this reason for volume
        // control in keepDataSignalLevel.
        stopLevelSettingTimer();
        nSetInLevelSetting(0);
    }

    /**
     * Stops song playback if the native side reports it playing, then enters level setting through
     * the 100 ms pre-link timer rather than the 20 ms level-setting timer.
     */
    public void procPreCasioLink(){
        SongPlayerManager spm = SongPlayerManager.getInstance();
        if (nIsPlaying()){
            spm.stopSong();
        }
        nSetInLevelSetting(1);
        startPreKeyboardLinkTimer();//音量設定アプローチに入ったらKeyboard-linkタイマーを起動
    }

    public void procPreCasioLinkTerminate(){
        stopPreKeyboardLinkTimer();
        nSetInLevelSetting(0);
    }

    public void transferScreenTerminate(){
        // Leaves pre-transfer and stops the transfer timer. If native playback is active, calls
        // playRhythm, which restarts the rhythm on the existing thread or starts a new one. Then
        // resets the native position and redraws the staff.
        nSetInPreTransfer(0);
        stopTransferTimer();
        if (nIsPlaying()){
            playRhythm();
        }
        nResetPosition();
        MusicalStaffManager msmInstance = MusicalStaffManager.getInstance();
        msmInstance.draw();
    }

    /**
     * Sends byte 0x80 plus checksum and sets the native NRT switch and push flag. Then pushes each
     * byte from nGetEachSongData for indices 0 up to nGetDataSize()-1 with a fixed sleep between
     * them, and clears the push flag. The whole transfer blocks the calling thread.
     */
    public void transferSongData(boolean is500MsPass){
        nSetInPreTransfer(0);
        int waitingTimeToPush=0;
        // A manual first send stops the link timer so its 0x81 bytes do not interleave with song
        // data, and takes the gap from the wave-length type: 3500 µs for type 2, otherwise 1750
        // µs. Timer resends always use 3500 µs. E.g. 1000 bytes at 1750 µs spend about 1.75 s
        // sleeping.
        if (is500MsPass == false) {
            stopKeyboardLinkTimer();
            waitingTimeToPush = (nGetDataWaveLengthType() == 2) ? 3500 : 1750;
        } else {
            waitingTimeToPush = 3500;
        }
        char ch = (char)0x80;
        nPushKLRing(ch);
        nPushKLRing(nGetChecksum(ch));
        nSetKeyboardLinkNRTSw(1);
        nSetKeyboardLinkNRTpush(1);
        // Only a manual first send with repeat mode on arms the counter that TransferTimerTask
        // counts down.
        if (nGetTransRepeat() == 1 && is500MsPass == false ) {//繰り返し設定で初回転送時
            nSetInTransRepeat(20);
        }
        // The data size is re-read from native code on every iteration.
        for (long k = 0; k < nGetDataSize(); k++) {
            nPushKLRing(nGetEachSongData(k));
            // All exceptions, interruption included, are swallowed, so an interrupted sleep only
            // shortens that gap and the loop goes on.
            try {
                TimeUnit.MICROSECONDS.sleep(waitingTimeToPush);
            } catch (Exception e) {
            }
        }
        nSetKeyboardLinkNRTpush(0);
    }

    /**
     * A call while the timer exists does nothing, so the running task keeps its tickCount; the
     * other start methods behave the same way.
     */
    public void startKeyboardLinkTimer(){
        if (timerForCasioLink == null) {
            timerForCasioLink = new Timer();
            mCasioLinkTask = new KeyboardLinkManager.CasioLinkTimerTask();
            timerForCasioLink.scheduleAtFixedRate(mCasioLinkTask, 0,100);
        }
    }

    public void startLevelSettingTimer(){
        if (levelSettingTimer == null) {
            levelSettingTimer = new Timer();
            mLevelSettingTask = new LevelSettingTimerTask();
            levelSettingTimer.scheduleAtFixedRate(mLevelSettingTask, 0,20);
        }
    }

    public void startTransferTimer(){
        if (timerForTransfer == null) {
            timerForTransfer = new Timer();
            mTransferTimerTask = new TransferTimerTask();
            timerForTransfer.scheduleAtFixedRate(mTransferTimerTask, 0, 100);
        }
    }

    public void startPreKeyboardLinkTimer(){
        if (timerForPreCasioLink == null) {
            timerForPreCasioLink = new Timer();
            mPreCasioLinkTask = new KeyboardLinkManager.PreCasioLinkTask();
            timerForPreCasioLink.scheduleAtFixedRate(mPreCasioLinkTask, 0,100);
        }
    }

    /**
     * Cancels and nulls both the Timer and its task, so the next start builds fresh ones; calling
     * it when already stopped does nothing. The other stop methods follow the same pattern.
     */
    public void stopKeyboardLinkTimer(){
        if (timerForCasioLink != null) {
            timerForCasioLink.cancel();
            timerForCasioLink = null;
        }
        if(mCasioLinkTask != null) {
            mCasioLinkTask.cancel();
            mCasioLinkTask = null;
        }
    }

    public void stopLevelSettingTimer(){
        if (levelSettingTimer != null) {
            levelSettingTimer.cancel();
            levelSettingTimer = null;
        }
        if(mLevelSettingTask != null) {
            mLevelSettingTask.cancel();
            mLevelSettingTask = null;
        }
    }

    public void stopTransferTimer(){
        if (timerForTransfer != null) {
            timerForTransfer.cancel();
            timerForTransfer = null;
        }
        if(mTransferTimerTask != null) {
            mTransferTimerTask.cancel();
            mTransferTimerTask = null;
        }
    }

    public void stopPreKeyboardLinkTimer(){
        if (timerForPreCasioLink != null) {
            timerForPreCasioLink.cancel();
            timerForPreCasioLink = null;
        }
        if(mPreCasioLinkTask != null) {
            mPreCasioLinkTask.cancel();
            mPreCasioLinkTask = null;
        }
    }



    public void setKeyboardLink(boolean isOn){
        if (isOn){
            linkOn();
        } else{
            linkOff();
        }
    }

    public void setPolyLimit(final boolean isOn){
        nSetPolyLimit(isOn);
    }

    public void setLeftHandMode(final int left_mode){
        // Any non-zero input becomes 1, e.g. 2 gives 1, and that one value is used both as the
        // native data type and as the left-hand mode.
        int leftHandMode = (left_mode == 0)? 0 : 1;
        changeDataType(leftHandMode);
        nSetLeftHandMode(leftHandMode);
    }

    public void linkOff(){

        // Only when the link is on does it push 0x92 and 0xF0, each with its checksum, and block
        // the caller for 50 ms. The switch is cleared and the link timer stopped in every case.
        if(nGetKeyboardLinkSw() == 1){
            char ch_off = (char)0x92;
            nPushKLRing(ch_off);
            nPushKLRing(nGetChecksum(ch_off));
            ch_off = (char)0XF0;
            nPushKLRing(ch_off);
            nPushKLRing(nGetChecksum(ch_off));

            //Keyboard-link off が確実に受信されるように待つ
            try {
                TimeUnit.MICROSECONDS.sleep(50000);//50ms スリープ
            } catch (Exception e) {
            }

        }

        nSetKeyboardLinkSw(0);
        stopKeyboardLinkTimer();
    }

    public void linkOn(){

        // Leaves pre-link level setting first (its timer stopped, flag cleared), so that
        // level-setting sends end before link bytes go out.
        stopPreKeyboardLinkTimer();
        nSetInLevelSetting(0);
        nRestoreHarmonyPartRange();
        nSetKeyboardLinkSw(1);
        char ch_keyboardlink = (char)0x81;
        nPushKLRing(ch_keyboardlink);
        nPushKLRing(nGetChecksum(ch_keyboardlink));
        // A three-part message follows: 0x86, the native KB data type as one byte, and a checksum
        // computed over 0x81 plus that type rather than over the bytes sent. E.g. with type 1 the
        // bytes are 0x86, 0x01, then nGetChecksum(0x82).
        ch_keyboardlink = 0x86;
        nPushKLRing(ch_keyboardlink);
        ch_keyboardlink = (char)nGetKBDataType();
        nPushKLRing(ch_keyboardlink);
        ch_keyboardlink = (char) (0x81+ch_keyboardlink);
        nPushKLRing(nGetChecksum(ch_keyboardlink));
        // Started after the switch is set, so the timer's first tick at 0 ms delay already passes
        // the link-switch check.
        startKeyboardLinkTimer();
    }

    public void setKBDataType(final int inputKBDataType){
        nSetKBDataType(inputKBDataType);
    }

    /*
     * 音量コントロール処理
     *
     * フォアグラウンドでキーボードリンク関連の状態にある間は端末音量を制御し、
     * 状態を抜けたら1秒後に制御前の端末音量へ戻す。
     */
    public void keepDataSignalLevel(){

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Control applies only while in the foreground and while at least one of five native flags
        // is 1: link, link test, NRT, level setting or pre-transfer.
        if((nGetIsInForeGround()==1) && (
                (nGetKeyboardLinkSw()==1)||
                (nGetKeyboardLinkTestSw()==1) ||
                (nGetKeyboardLinkNRTSw()==1) ||
                (nGetInLevelSetting() ==1) ||
                (nGetInPreTransfer() == 1))
                )
        {
            // In app-volume mode, the first controlling tick saves the current volume. Later ticks
            // cancel any pending restore, so coming back within the one-second window keeps the
            // originally saved volume. Every tick sets the stream to 15 with no UI flags.
            if (nGetUseAppVolume() == 1) {
                if (isControled == false) {
                    prevVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    isControled = true;
                } else {
                    if (mVolumeRestoreHandler != null) {
                        mVolumeRestoreHandler.removeCallbacksAndMessages(null);
                        mVolumeRestoreHandler = null;
                    }
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
            } else {
                float val = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                //スイッチ切り替えの際に設定した値を超える場合に綺麗に着地させるための処理
                double floatLimit = nGetLevelLimitValue();
                // With the level limit on, val drops one step at a time until it is at most 15
                // above the limit value. E.g. volume 20 with limit 3 ends at 18, while values
                // already in range stay as they are.
                if (nGetLevelLimitOn() == 1) {
                    double fVal = val;
                    while (fVal - floatLimit > 15) {
                        fVal -= 1;
                        val = (float)fVal;
                    }
                }

                //デバイス音量の設定が受け付けられるまで音量を上げて再設定する
                do {
                    // Each pass writes the stream volume and passes the same value to the native
                    // side. The loop stops on a non-zero native result, so if 4 returns 0 and 5
                    // returns non-zero, the stream ends at 5.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) val, 0);

                    final int CHORDANA_SYSTEM_VOLUME_MIN = 0;

                    if (nSetDeviceVolume(val) != CHORDANA_SYSTEM_VOLUME_MIN) {
                        break;
                    }

                    val += 1.0f;
                } while (true);
            }
        }else{
            // Only one restore is scheduled, on the main looper after 1000 ms, and it writes back
            // prevVolume and clears isControled and the handler. Ticks during that second find the
            // handler set and do nothing.
            if (isControled == true) {
                if (mVolumeRestoreHandler == null) {
                    mVolumeRestoreHandler = new Handler(Looper.getMainLooper());
                    mVolumeRestoreHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, prevVolume, 0);
                            isControled = false;
                            mVolumeRestoreHandler = null;
                        }
                    }, 1000);
                }
            }
        }
    }

}
