/*
 * Bridges Unity UI calls to one shared audio player: the constructor builds a MediaPlayerHolder
 * that does the playback, and its PlaybackListener reports duration, position and state back into
 * this class. The class pushes play state and A-B marks to Unity objects by UnitySendMessage.
 * Position and duration are kept in milliseconds in static fields and converted to seconds or a
 * 0–1 fraction for Unity. A-B repeat is a three-step state (OFF, SET_B, ON): while OFF the A mark
 * follows the playhead, while SET_B the B mark does, and while ON any position outside [A, B)
 * jumps back to A. notification_AssetURL loads a song and resets every effect and the repeat
 * state; the play handler requests audio focus, and losing focus pauses playback.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.dradania.chordanaplay.lib.AudioPlayer.MediaPlayerHolder;
import jp.co.dradania.chordanaplay.lib.AudioPlayer.PlaybackInfoListener;
import jp.co.dradania.chordanaplay.lib.AudioPlayer.PlayerAdapter;
import jp.co.dradania.chordanaplay.lib.MyApp;

/**
 * Unity から呼び出される音声プレイヤーのプラグイン
 */
public class NativePluginPlayer {
    /**
     * Eagerly created instance returned by getInstance; the audio-focus listener pauses playback
     * through this field.
     */
    private static NativePluginPlayer instance = new NativePluginPlayer();
    public AudioManager.OnAudioFocusChangeListener  mListener;// フォーカス状態を通知するリスナー
    public static final String TAG = "NativePluginPlayer";

    private PlayerAdapter mPlayerAdapter;
    /**
     * Song length and playhead in milliseconds, written by PlaybackListener and by seeks; duration
     * stays 0 until the player reports one.
     */
    private static int duration = 0;
    private static int position = 0;

    private Handler mABRepeatCancelHandler = new Handler(Looper.getMainLooper());// ABリピートキャンセル用ハンドラ
    /**
     * Before the first song the marks hold these defaults; after that, the pending mark follows
     * the playhead and is fixed when the A-B button advances the state.
     */
    private int iAPosMsec = 0;
    private int iBPosMsec = 5000;


    private boolean isPauseByDragSlider = false; // スライドバーを操作してポーズしたかどうか

    /**
     * State set by the last A-B button press; iABRepeatAudioIOStat is the copy that the listener,
     * seeks and the play handler read.
     */
    private int iABRepeatStat;
    private static final int ABREPEAT_STAT_OFF = 0;
    private static final int ABREPEAT_STAT_SET_B = 1;
    private static final int ABREPEAT_STAT_ON = 2;
    private int iABRepeatAudioIOStat = ABREPEAT_STAT_OFF; // Aリピ一旦して、Bリピ準備して、Bをタッチしたところを見て、再び先生

    /**
     * True for 2 seconds after a forced jump back to A, so position reports arriving in that time
     * do not trigger another jump.
     */
    private boolean isABRepeatCancel = false; // ABリピート中のキャンセル

    public static NativePluginPlayer getInstance()
    {
        return instance;
    }

    /**
     * コンストラクタ
     */
    public NativePluginPlayer() {
        //// 音声再生のインターフェイス //////////////////////

        // コントローラの初期化
        initializePlaybackController();

        // audioフォーカスを受け取った場合の処理
        mListener = new AudioManager.OnAudioFocusChangeListener() {
            // Gains are ignored, so playback never resumes on its own; any loss, even a transient
            // or duckable one, pauses through stop() and gives up focus, so the next play press
            // must request it again.
            public void onAudioFocusChange(int focusChange) {
                Log.d("ChordanaPlayActivity", "onAudioFocusChange(" + focusChange + ")");
                switch(focusChange) {
                    case	AudioManager.AUDIOFOCUS_GAIN:
                    case	AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        break;
                    case	AudioManager.AUDIOFOCUS_LOSS:
                    case	AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case	AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        instance.stop();
                        ((AudioManager)MyApp.getAppContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(mListener);
                        break;
                }
            }
        };
    }

    //// 音声再生　コントローラの生成 & 接続 //////////////////////
    private void initializePlaybackController() {

        // The listener is attached before the holder becomes the adapter, so reports from the
        // first load already reach this class.
        MediaPlayerHolder mediaPlayerHolder = new MediaPlayerHolder(MyApp.getAppContext());
        mediaPlayerHolder.setPlaybackInfoListener(new PlaybackListener());
        mPlayerAdapter = mediaPlayerHolder;
    }

    //// 音声再生　プレイバックリスナー //////////////////////
    public class PlaybackListener extends PlaybackInfoListener {

        @Override
        public void onDurationChanged(int duration) {
            // Writes the static duration read by getPlayerTotalTime, getSliderValue and
            // setSongPosition.
            NativePluginPlayer.this.duration = duration;
        }

        @Override
        public void onPositionChanged(int positionMsec) {
            // Example: with A=10000 and B=20000, a report of 20040 is outside [A, B), so the
            // player seeks to 10000 and the stored position becomes 10000.
            if(iABRepeatAudioIOStat == ABREPEAT_STAT_ON && (positionMsec >= iBPosMsec || positionMsec < iAPosMsec)) {
                // During the 2-second window after a jump, an out-of-range report is dropped
                // entirely, leaving position unchanged.
                if (isABRepeatCancel)
                    return;

                positionMsec = iAPosMsec;
                mPlayerAdapter.seekTo(positionMsec);
                setABRepeatCancel(true); // 強制的に再生位置を変更させたので
            }

            position = positionMsec;
            // While a mark is still open, it tracks the playhead so that the next button press
            // captures the current position.
            if (iABRepeatAudioIOStat == ABREPEAT_STAT_OFF) {
                iAPosMsec = position;
            } else if (iABRepeatAudioIOStat == ABREPEAT_STAT_SET_B) {
                iBPosMsec = position;
            }
        }

        @Override
        public void onStateChanged(int state) {
            // 再生中またはスライダー操作による一時停止中は再生状態として Unity に通知する
            String caption = "";
            // isPauseByDragSlider keeps Unity's play button showing "playing" while a slider drag
            // has paused the player.
            if( isStatePlaying(state) || isPauseByDragSlider ) {
                caption = "true";
            }
            else {
                caption = "false";
            }
            UnityPlayer.UnitySendMessage("PlayButton","SetState",caption);

            String stateToString = PlaybackInfoListener.convertStateToString(state);
            onLogUpdated(String.format("onStateChanged(%s)", stateToString));
        }

        @Override
        public void onPlaybackCompleted() {
        }

        @Override
        public void onLogUpdated(String message) {
        }
    };

    //// Audio IO //////////////////////

    private native void nIncCntOPAudioABRepeat();
    /**
     * Native counters, one per kind of user operation; each notification_ handler calls its
     * matching counter after applying the change.
     */
    private native void nIncCntOPAudioPitch(int iPitch);
    private native void nIncCntOPAudioMeloAccpCan(int iMeloAccpCan);
    private native void nIncCntOPAudioTempo(int iTempo);
    private native void nIncCntOPAudioSelSong();

    public void notification_IntoPlayer() {

        // 特に特殊なことはないので
    }

    //// Audio IO ////////////////////
    public void notification_AssetURL(String strURL) {

        // ABリピート状態の初期化
        iABRepeatStat = ABREPEAT_STAT_OFF;
        // Passing OFF sends nothing to Unity; it only stops the listener from applying repeat
        // jumps to the new song.
        set_ABRepeatAudioIOStat(iABRepeatStat);
        isPauseByDragSlider = false;
        // Also clears any pending 2-second cancel timer left over from the previous song.
        setABRepeatCancel(false);

        // 状態初期化
        mPlayerAdapter.reset();

        mPlayerAdapter.loadMedia(strURL);

        // Speed 1.0, no center cut, pitch ratio 1 and 0 cents are the same as index 2 of the tempo
        // table, caption 1 of setCenterCutOnOff and index 3 of pitchVals.
        mPlayerAdapter.setSpeed(1.0f);

        // コントロール類の初期化
        mPlayerAdapter.setCenterCut(0);
        mPlayerAdapter.setPitch(1);
        mPlayerAdapter.setTimeStretchTimeStretch(100);
        mPlayerAdapter.setTimeStretchPitchShift(0);
        mPlayerAdapter.setTimeStretchCenterControl(0);

        nIncCntOPAudioSelSong();
        // Unity closes its loading dialog right after loadMedia returns.
        UnityPlayer.UnitySendMessage("MainArea", "DestroyLoadingDialog", "msg");
    }

    public float getPlayerTotalTime() {
        // Milliseconds to seconds, e.g. 215000 gives 215.0.
        return duration / 1000.0f;
    }

    public float getPlayingTime() {
        return position / 1000.0f;
    }

    public float getSliderValue() {
        // Returns the fraction of the song played, e.g. 50000 of 200000 gives 0.25, and 0 before
        // a duration is known. setSongPosition takes the same scale.
        if (duration == 0) return 0.0f;
        return (float)position / duration;
    }
    public boolean isPlaying() { return mPlayerAdapter.isPlaying(); }

    // プレイヤーのウィンドウが見えなくなるときに呼び出される
    public void notification_OutOfPlayer() {
        // Only the player is reset here; the A-B state and drag flag are cleared by the next
        // notification_AssetURL.
        mPlayerAdapter.reset();
    }

    /**
     * Center Cut の オンオフ
     *
     */
    public void notification_ChangeCenterCancel(int iCaption) {
        // The player's center cut and the time-stretch center control always receive the same
        // value.
        setCenterCutOnOff(iCaption);
        nIncCntOPAudioMeloAccpCan(iCaption);
    }
    private void  setCenterCutOnOff(int iCaption) {
        // Mapping: 1 gives 0, 2 gives 100 and 0 gives -100; any other caption leaves both settings
        // unchanged, while the native counter is still called.
        if (iCaption == 1) { // false
            mPlayerAdapter.setCenterCut(0);
            mPlayerAdapter.setTimeStretchCenterControl( 0);
        }
        else if (iCaption == 2) { // true キー
            mPlayerAdapter.setCenterCut(100);
            mPlayerAdapter.setTimeStretchCenterControl( 100);
        }
        else if (iCaption == 0) { // true メロ
            mPlayerAdapter.setCenterCut(-100);
            mPlayerAdapter.setTimeStretchCenterControl( -100);
        }
    }

    /**
     * キーシフトの変更
     */
    private int[] pitchVals = {-300,-200,-100,0,100,200,300};
    public void notification_ChangePitchShift(int index) {
        setPitchChangeValue(index);
    }
    private void setPitchChangeValue(int index) {

        // The values are in cents and the ratio is 2^(cents/1200); e.g. index 5 is 200 cents,
        // giving about 1.1225, and index 3 gives 1. index must be 0 to 6. The ratio goes to
        // setPitch and the raw cents go to the time-stretch path.
        float pitchRatio = (float)(Math.pow(2.0,pitchVals[index]/1200.0f));

        // コントローラに値をセット
        mPlayerAdapter.setPitch(pitchRatio);
        mPlayerAdapter.setTimeStretchPitchShift(pitchVals[index]);

        // インクリメント
        nIncCntOPAudioPitch(index);
    }


    /**
     * テンポの変更
     */
    public void notification_ChangeTimestretch(int index) {

        // index 0 to 4 selects the playback rate, and index 2 is normal speed. The time-stretch
        // setter gets the same rate as a percentage, e.g. 1.21 becomes about 121.
        float[] speeds = {0.7f, 0.83f, 1.0f, 1.21f, 1.47f};

        mPlayerAdapter.setSpeed(speeds[index]);
        mPlayerAdapter.setTimeStretchTimeStretch(speeds[index]*100);

        // インクリメント
        nIncCntOPAudioTempo(index);
    }

    /**
     * ABリピート
     */
    public void notification_PushABRepeatButton(int statReq) {

        // statReq is the state Unity currently shows; procABRepeat advances it one step, and the
        // counter is bumped on every press.
        procABRepeat(statReq);

        nIncCntOPAudioABRepeat();// インクリメント
    }
    private void procABRepeat(int statReq) {

        // Cycle: OFF goes to SET_B and captures A, SET_B goes to ON and captures B, and ON or any
        // other value goes back to OFF.
        if (statReq == ABREPEAT_STAT_OFF) {
            iABRepeatStat = ABREPEAT_STAT_SET_B;
        }
        else if (statReq == ABREPEAT_STAT_SET_B) {
            iABRepeatStat = ABREPEAT_STAT_ON;
        }
        else {
            iABRepeatStat = ABREPEAT_STAT_OFF;
        }

        set_ABRepeatAudioIOStat(iABRepeatStat);
    }
    private void set_ABRepeatAudioIOStat(int iABRepeatStat) {
        iABRepeatAudioIOStat = iABRepeatStat;
        // Unity 側には秒単位で通知する
        if (iABRepeatAudioIOStat == ABREPEAT_STAT_SET_B) {
            // A mark is taken from the last reported or seeked position, and Unity gets whole
            // seconds, e.g. 12345 ms is sent as "12".
            iAPosMsec = position;
            UnityPlayer.UnitySendMessage("RepeatButton","SetATimer",String.valueOf(iAPosMsec/1000));
        }
        else if (iABRepeatAudioIOStat == ABREPEAT_STAT_ON) {
            iBPosMsec = position;
            UnityPlayer.UnitySendMessage("RepeatButton","SetBTimer",String.valueOf(iBPosMsec/1000));
        }
    }

    /**
     * ドラッグだすでドラッグ中
     */
    public void notification_DragSlider(float value, boolean isDragEnd) {
        // Only the call with isDragEnd true acts; calls made while the drag is still in progress
        // are ignored.
        if (isDragEnd) {
            if (mPlayerAdapter.isPlaying()) { // 再生中の場合は、再生状態の停止（Unity側に停止したことを通知）
                // Set before pause, so any state report for this pause still shows "playing" to
                // Unity.
                isPauseByDragSlider = true;
                mPlayerAdapter.pause();
            }
            setSongPosition(value);
        }
    }

    /**
     * ドラッグ終了したらよんで
     */
    public void notification_DragEndSlider(float value) {
        // Seeks again to the final value, then resumes only if a drag paused playback; a song the
        // user paused stays paused.
        setSongPosition(value);
        if (isPauseByDragSlider) {
            isPauseByDragSlider = false;                // フラグ初期化
            mPlayerAdapter.play();                      // ドラッグで止めてたやつを再開
        }
    }

    /**
     * 再生位置を変更
     */
    private void setSongPosition(float value) {
        // value is a 0–1 fraction on the same scale as getSliderValue, e.g. 0.25 of 200000 ms
        // seeks to 50000; an open mark follows the seek as well.
        position = (int)(duration * value);
        mPlayerAdapter.seekTo(position);
        if (iABRepeatAudioIOStat == ABREPEAT_STAT_OFF) {
            iAPosMsec = position;
        } else if (iABRepeatAudioIOStat == ABREPEAT_STAT_SET_B) {
            iBPosMsec = position;
        }

    }

    /**
     * 再生/停止ボタン処理
     */
    public int notification_PushPlayButton() {

            // Starting playback requests audio focus first: from Android O an AudioFocusRequest
            // with media/music attributes is used, and older versions use the stream-based call
            // with the same listener.
            if (!mPlayerAdapter.isPlaying()) {

                //// フォーカス取得用処理 //////////////////////
                AudioManager	am		= (AudioManager)MyApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    final AudioFocusRequest focusRequest =
                            new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(audioAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setOnAudioFocusChangeListener(mListener)
                                    .build();
                    am.requestAudioFocus(focusRequest);

                } else {
                    am.requestAudioFocus(mListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                // ABリピート中で再生位置がA～Bの範囲外の場合は、A の位置に戻してから再生する
                if (iABRepeatAudioIOStat == ABREPEAT_STAT_ON &&
                        (position >= iBPosMsec || position < iAPosMsec ))  {
                    // Same out-of-range rule as onPositionChanged, applied before play so that
                    // playback starts inside [A, B) and the listener does not jump right after the
                    // start.
                    position = iAPosMsec;
                    mPlayerAdapter.seekTo(position);
                    setABRepeatCancel(true); // 強制的に再生位置を変更させたので
                }

                mPlayerAdapter.play();
            }
            else {
                mPlayerAdapter.pause();
            }

            // Returns the state after the toggle: 1 if the player is now playing, 0 otherwise.
            return mPlayerAdapter.isPlaying() ? 1 : 0;
    }

    /**
     * Removing all handler messages first means each call restarts the window: a second forced
     * jump within 2 seconds extends it, and a false call cancels any pending reset. The reset runs
     * on the main looper 2000 ms later.
     */
    private void setABRepeatCancel(boolean isCancel) {

        // キャンセルを解除するハンドラの処理を破棄
        mABRepeatCancelHandler.removeCallbacksAndMessages(null);

        isABRepeatCancel = isCancel;

        if (isCancel) {
            // キャンセルを解除するハンドラを設定
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    isABRepeatCancel = false;
                }
            };
            mABRepeatCancelHandler.postDelayed(runnable, 2000);
        }

    }
    /**
     * Pauses only while playing, so a focus loss while paused issues no pause call.
     */
    public void stop() {
        if(mPlayerAdapter.isPlaying()) {
            mPlayerAdapter.pause();
        }
    }
}
