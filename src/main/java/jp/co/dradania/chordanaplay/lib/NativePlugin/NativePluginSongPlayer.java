/*
 * Bridges Unity calls to the native song player and to the Java managers that animate playback.
 * Most methods forward to native functions for ticks, positions, measures, tempo and scoring
 * counts. playSong requests audio focus, starts playback in SongPlayerManager and then the piano
 * roll, finger guide, track monitor and score cursor threads; pauseSong stops them in the same
 * order, waits for the native player to go idle, and reapplies the stopped position. The focus
 * listener pauses playback when focus is lost and tells Unity's PlayButton to show Stop.
 * shareScoring moves a saved screenshot into the public Pictures folder and offers a copy through
 * a FileProvider share chooser.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.co.dradania.chordanaplay.lib.ChordanaPlayActivity;
import jp.co.dradania.chordanaplay.lib.Manager.FingerGuideManager;
import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;
import jp.co.dradania.chordanaplay.lib.Manager.ScoreCursorManager;
import jp.co.dradania.chordanaplay.lib.Manager.SongPlayerManager;
import jp.co.dradania.chordanaplay.lib.Manager.TrackMonitorManager;
import jp.co.dradania.chordanaplay.lib.MyApp;

public class NativePluginSongPlayer {
    /**
     * Created eagerly at class load, which also fixes the screenshot directory path below at that
     * moment.
     */
    private static NativePluginSongPlayer instance = new NativePluginSongPlayer();
    public static NativePluginSongPlayer getInstance(){
        return instance;
    }

    private SongPlayerManager mSongPlayerManager;
    private PianoRollManager mPianoRollManager;
    private FingerGuideManager mFingerGuideManager;
    private TrackMonitorManager mTrackMonitorManager;
    private MusicalStaffManager mMusicalStaffManager;
    private ScoreCursorManager mScoreCursorManager;
    /**
     * Each holds one permit and is taken with tryAcquire, so an overlapping call to the same
     * method returns false instead of waiting; playSong and pauseSong use separate semaphores and
     * do not exclude each other.
     */
    private Semaphore playSemaphore;
    private Semaphore stopSemaphore;

    private final String SCORING_RESULT_SCREENSHOT_FILE_PICTURES_DIR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/" + "Chordana_Play";

    private final String FILE_TITLE = "Chordana Play ";
    /**
     * FileProvider.getUriForFile needs a provider declared with this exact authority, or it throws
     * IllegalArgumentException.
     */
    public static final String FILE_PROVIDER_AUTHORITIES = "jp.co.dradania.chordanaplay.lib.fileprovider";



    public NativePluginSongPlayer(){
        mSongPlayerManager = SongPlayerManager.getInstance();
        mPianoRollManager = PianoRollManager.getInstance();
        mFingerGuideManager = FingerGuideManager.getInstance();
        mTrackMonitorManager = TrackMonitorManager.getInstance();
        mMusicalStaffManager = MusicalStaffManager.getInstance();
        mScoreCursorManager = ScoreCursorManager.getInstance();

        // セマフォ初期化
        playSemaphore = new Semaphore(1);
        stopSemaphore = new Semaphore(1);
    }

    private native void nSetUseSssg(boolean isOn);
    private native void nPutAllNoteOff();
    private native void nSendActiveSensing();
    private native void nSetBluetoothAudioConnection(int connection);
    private native void nInitCurrentSong();
    private native long nGetCurrentTick();
    private native float nGetPlayPosition();
    private native long nGetTickByMeasure(int measure);
    private native boolean nIsPlayThreadRun();
    private native void nUpdateScoringPoints();
    private native float nGetScoringPoints();
    private native int nGetScoringPerfect();
    private native int nGetScoringGood();
    private native int nGetScoringMiss();
    private native int nGetTotalMeasure();
    private native boolean nIsCurrentSong();
    private native boolean nIsPlaying();
    private native int nGetPlayerTempo();
    private native int nGetPlayWait();
    private native int nGetCurrentMeasure();
    private native boolean nGetPlayerState();


    public void songPlayerInitialize(boolean isInitialized)
    {
        Log.d("songPlayerInitialize", "isInitialized:" + isInitialized);

        if(true == isInitialized)
        {
            nInitCurrentSong();
        }
        if(nIsCurrentSong())
        {
            mSongPlayerManager.setBPosition(1.0f);
        }
        // songPlayerDestroy undoes these steps: nSetUseSssg(false), all notes off, active sensing
        // again, and Bluetooth audio connection 1 instead of 0.
        nSendActiveSensing();
        nSetBluetoothAudioConnection(0);
        nSetUseSssg(true);
    }

    public void songPlayerDestroy()
    {
        nSetUseSssg(false);
        nPutAllNoteOff();
        nSendActiveSensing();
        nSetBluetoothAudioConnection(1);
    }

    public long getCurrentTick()
    {
        return nGetCurrentTick();
    }

    public float getPlayPosition()
    {
        return nGetPlayPosition();
    }

    public long getTickByMeasure(int measure)
    {
        return nGetTickByMeasure(measure);
    }

    public void drawPianoRoll()
    {
        mPianoRollManager.drawFromUnity();
    }

    public void updateScoringPoints()
    {
        nUpdateScoringPoints();
    }

    public float getScoringPoints()
    {
        return nGetScoringPoints();
    }

    public int getScoringPerfect()
    {
        return nGetScoringPerfect();
    }

    public int getScoringGood()
    {
        return nGetScoringGood();
    }

    public int getScoringMiss()
    {
        return nGetScoringMiss();
    }

    public int getTotalMeasure()
    {
        return nGetTotalMeasure();
    }

    public float getTotalTime()
    {
        return mSongPlayerManager.getTotalTime();
    }

    public boolean isPlayThreadRun()
    {
        return nIsPlayThreadRun();
    }

    public boolean playSong()
    {
        //Native演奏中以外の場合
        if(nIsCurrentSong() && !nIsPlaying() && !nIsPlayThreadRun()) {
            // セマフォ確認
            if (playSemaphore.tryAcquire()) {
                AudioManager mgr = (AudioManager)MyApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                // API 26 and later use an AudioFocusRequest with delayed gain allowed; older
                // versions use the stream-based call. Playback below starts whatever
                // requestAudioFocus returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();

                    AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(attr)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(mListener)
                            .build();
                    mgr.requestAudioFocus(req);
                } else {
                    mgr.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }
                // The song starts in the manager before the drawing threads, and pauseSong stops
                // them in the same order.
                mSongPlayerManager.playSong();
                mPianoRollManager.startThread();
                mFingerGuideManager.startThread();
                mTrackMonitorManager.startThread();
                mScoreCursorManager.startThread();
                // セマフォ解除
                playSemaphore.release();
                return true;
            }
        }
        return false;
    }

    /**
     * フォーカス制御用Listener
     */
    public AudioManager.OnAudioFocusChangeListener mListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every kind of loss, even one that would allow ducking, pauses the song and gives up
            // focus; the gain cases do nothing, so playback is not resumed when focus comes back.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:              // 他のアプリがフォーカスを取得
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:    // 通話／アラームなど一時的に失する場合
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    pauseSong();
                    // Keeps Unity's play button in step, since this pause is not started from
                    // Unity.
                    UnityPlayer.UnitySendMessage("PlayButton","SetPlayState","Stop");
                    //フォーカス解放
                    AudioManager mgr = (AudioManager)MyApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                    mgr.abandonAudioFocus(mListener);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN: // アプリが再びフォーカスを取得した
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: // 再びフォーカスを取得した 短期間フォーカスが失われていたケース
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    break;
            }
        }
    };

    public boolean pauseSong(){
        //Native演奏中の場合
        if (nIsPlaying()) {

            // セマフォ確認
            if (stopSemaphore.tryAcquire()) {
                mSongPlayerManager.stopSong();
                mPianoRollManager.stopThread();
                mFingerGuideManager.stopThread();
                mTrackMonitorManager.stopThread();
                mScoreCursorManager.stopThread();
                // Polls every 100 ms until the native player state and play thread are both off;
                // there is no timeout, so the caller blocks until then.
                while (nGetPlayerState() || nIsPlayThreadRun()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignore) {
                    }
                }

                // The position read after stopping is written back, putting the staff, piano roll
                // and score cursor where playback halted.
                setPlayPosition(getPlayPosition());
                mPianoRollManager.draw();
                mScoreCursorManager.draw();

                // セマフォ解除
                stopSemaphore.release();
                return true;
            }
        }
        return false;
    }

    public void stopSong(){
    }

    public void setAPosition(float position){
        // The position argument is not passed on; the manager's setAPosition takes none.
        mSongPlayerManager.setAPosition();
    }

    public void setBPosition(float position){
        mSongPlayerManager.setBPosition(position);
    }

    void setBPositionOneMeas(){
        mSongPlayerManager.setBPositionOneMeas();
    }

    public void setABRepeat(){
        mSongPlayerManager.setABRepeat();
    }

    public void setPlayPosition(float position){
        // Nothing happens without a current song. The position change sits between
        // getDrawSemaphore and releaseDrawSemaphore on the staff manager, and the piano roll is
        // redrawn after the release.
        if(nIsCurrentSong()) {
            mMusicalStaffManager.getDrawSemaphore();
            mSongPlayerManager.setPlayPosition(position);
            mMusicalStaffManager.releaseDrawSemaphore();
            mPianoRollManager.draw();
        }
    }

    public int getCurrentMeasure()
    {
        return nGetCurrentMeasure();
    }

    public boolean getPlayerState()
    {
        return nGetPlayerState();
    }

    public int getPlayerTempo()
    {
        return nGetPlayerTempo();
    }

    public int getPlayWait()
    {
        return nGetPlayWait();
    }

    public void shareScoring(String filename, String message)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_SUBJECT, FILE_TITLE);
        // 生成済みのスクリーンショットを取得する
        File outGoingImageFile = new File(MyApp.getAppContext().getExternalFilesDir(""), filename);

        File pictureFile = new File(SCORING_RESULT_SCREENSHOT_FILE_PICTURES_DIR_PATH);
        if (!pictureFile.exists()) {
            // mkdirs makes the Chordana_Play folder and any missing parents in Pictures.
            pictureFile.mkdirs();
        }
        String pngPath = SCORING_RESULT_SCREENSHOT_FILE_PICTURES_DIR_PATH + "/" + filename;
        File share_png = new File(pngPath);
        NativePluginSetting setting = NativePluginSetting.getInstance();

        if (outGoingImageFile.exists()) {
            // The file is moved rather than copied; if it is already gone, a file of the same name
            // left in Pictures by an earlier share is still sent.
            outGoingImageFile.renameTo(share_png);
        }

        // When no screenshot exists in either place, nothing is shared and no chooser appears.
        if (share_png.exists()) {
            // The shared copy goes into the cache's tmp folder, which the provider must expose for
            // getUriForFile to accept it.
            File imagePath = new File(MyApp.getAppContext().getCacheDir(), "tmp");
            File newFile = new File(imagePath, share_png.getName());

            setting.copyFile(share_png, newFile);
            Uri contentUri = FileProvider.getUriForFile(MyApp.getAppContext(), FILE_PROVIDER_AUTHORITIES, newFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            Intent chooser = Intent.createChooser(intent, message);

            ChordanaPlayActivity context = (ChordanaPlayActivity) UnityPlayer.currentActivity;

            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser,PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                Log.d("ChordanaPlayActivity:", packageName);
                // Each app that can handle the chooser intent is granted read and write access to
                // the URI.
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Starting an activity from the application context, as below, needs
            // FLAG_ACTIVITY_NEW_TASK.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MyApp.getAppContext().startActivity(chooser);
        }
    }
}
