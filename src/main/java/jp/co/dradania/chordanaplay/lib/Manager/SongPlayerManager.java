/*
 * Drives song playback on a native player and reports its progress to Unity. The single instance
 * copies the signals/cl-modecheck.mid asset into private storage and creates the native player
 * with that file's path. playSong starts the player and runs the blocking nPlayThread on a pooled
 * thread at audio priority. A 30 ms Timer updates the keyboard guide while isRunning is true, and
 * after nPlayThread returns it cancels itself, processes scoring, may upload, and sends StopPlayer
 * to Unity. future, isRunning and the timer fields are shared by the caller, the worker thread and
 * the timer thread. stopSong clears future, so a user stop skips that end-of-play work.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import jp.co.dradania.chordanaplay.lib.MyApp;

/*
 * SongPlayerManager.java
 * パターン再生管理
 * 
 */


public class SongPlayerManager {

	public final static byte SSSG_REVERB_LEVEL = 19;		// リバーブレベル
	
	/**
	 * The eager constructor calls new Handler(), which needs a Looper on the thread that first
	 * initialises this class.
	 */
	private static SongPlayerManager instance = new SongPlayerManager();


	/**
	 * A new task and timer are created for each play. Whichever of the end-of-play tick or
	 * stopSong runs first cancels them and nulls them.
	 */
	private PlayDidEndTimerTask mPlayDidEndTimerTask;
	private Timer timerForPlayDidEnd = null;

	//Thread が動作中か外部のタイマーからの操作も可能とする
	public boolean isRunning = false;
	/**
	 * future is set by playSong and cleared by stopSong or by the end-of-play tick. While it is
	 * non-null, playSong refuses to start.
	 */
	Future future = null;
	private Thread thread = null;
	Handler mHandler;

	/**
	 * Static entry point that forwards to PianoRollManager.drawABRepeat.
	 */
	public static void jniDrawABRepeat()
	{
		PianoRollManager pianoRollManager = PianoRollManager.getInstance();
		pianoRollManager.drawABRepeat();
	}

	/**
	 * Same mapping as updateKeyboardGuide. An unknown area sends nothing.
	 */
	public static void jniUpdateKeyboardGuide(int note, int area) {

		String value = String.valueOf(note);

		String fName = null;
		switch (area) {
		case 0:
			fName = "setDefault";
			break;
		case 1:
			fName = "setRightGuide";
			break;
		case 2:
			fName = "setLeftGuide";
			break;
		default:
			return;
		}

		// The note is sent as a decimal string. For example, note 60 with area 1 calls
		// setRightGuide with "60".
		UnityPlayer.UnitySendMessage("KeyboardView", fName, value);
	}


	/**
	 * 唯一のインスタンスを取得
	 *
	 * @return インスタンス
	 */
	public static SongPlayerManager getInstance() {
	    return instance;
	}

	/**
	 * コンストラクタ
	 */
	private SongPlayerManager() {
		// Assetsから「cl-modecheck.mid」を取得

		try {
			// 取得
			InputStream fin = MyApp.getAppContext().getAssets().open("signals/cl-modecheck.mid");
			// 書込
			FileOutputStream fos = MyApp.getAppContext().openFileOutput("cl-modecheck.mid", Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = fin.read(buf)) >= 0) {
				fos.write(buf, 0, len);
			}

			fos.close();
			fin.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}


		// ネイティブ側のインスタンス生成
		String FileName = MyApp.getAppContext().getFileStreamPath("cl-modecheck.mid").getPath();
		// The player is created even if the copy above failed.
		nCreatePlayer(FileName);
		// The Handler binds to the Looper of the constructing thread.
		mHandler = new Handler();
	}


	//-----------------------------------------------------------------
	// Public function
	//-----------------------------------------------------------------
	
	/**
	 * パターン再生状態を取得
	 * 
	 * @return 再生状態　true:動作中
	 */
	public boolean getPlayerState() {
		return nIsPlaying();
	}

	/**
	 * パターン再生を開始
	 * 
	 */
	public void playSong() {
		// 既に動作している場合は終了
		if( (this.isRunning != false) || (this.future != null) ) return;

		// パターン再生開始
		nStartPlayer();

		// パターン再生スレッドを開始
		ExecutorService services = Executors.newCachedThreadPool();
		// A new cached pool is made on each call. shutdown in finally lets the submitted task
		// finish and then lets the pool's threads end.
		try {
			// future is assigned before the task can run, so a second playSong call is already
			// refused.
			future = services.submit(new Runnable() {
                @Override
                public void run() {
                	Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
                    try {
						// isRunning becomes true only once the task starts. No tick can see it
						// false before then, because the timer is created afterwards.
						isRunning = true;

						timerForPlayDidEnd = new Timer();
						mPlayDidEndTimerTask = new PlayDidEndTimerTask();
						// The first run is immediate and later runs come every 30 ms on the
						// Timer's own thread, while nPlayThread blocks this thread.
						timerForPlayDidEnd.scheduleAtFixedRate( mPlayDidEndTimerTask, 0, 30 );

                        // ネイティブ側のwhileループ部分
                        nPlayThread();

                        // The next tick sees false and takes the end-of-play branch.
                        isRunning = false;

                        // Thread.interrupted() clears the flag, and the throw lands in the empty
                        // catch, so the task ends either way.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            });
		}finally{
			services.shutdown();
		}
	
	}
	/**
	 * An inner class that reads and clears the outer instance's timer and future fields.
	 */
	class PlayDidEndTimerTask extends TimerTask {
		@Override
		public void run() {
			if( isRunning == false ) {
				if( timerForPlayDidEnd != null ) {
					// Calling cancel from inside its own task stops any further runs of this
					// timer.
					timerForPlayDidEnd.cancel();
					timerForPlayDidEnd = null;
				}

				// stopSong has already cleared future, also when it came before this timer started:
				// a stop made there has no end-of-play branch.
				if( future == null ) return;

				// Clearing future first lets playSong start again and turns stopSong into a no-op.
				future = null;
				nProcScoringResult();

				if(nIsScoring()){
					// The upload happens only when scoring is active and nGetGetEmiLogDataOptOut
					// returns 0.
					if(nGetGetEmiLogDataOptOut() == 0) {
						nProcUploadUserAction();
					}
				}

				UnityPlayer.UnitySendMessage("Slider", "StopPlayer", "");

			}else {
				// While playback runs, each tick asks the native side to update the keyboard
				// guide.
				nProcUpdateKeyboardGuide();
			}
		}    
	}
	
	/**
	 * パターン再生を停止
	 * 
	 */
	public void stopSong() {
		
		// 既に停止中の場合は終了
		if(future==null) return;
		
		// パターン再生を停止
		nStopPlayer();
		
		// nStopPlayer has already run. cancel(true) then interrupts the worker thread if it is
		// still running.
		future.cancel(true);
		// With future null, the timer's end-of-play branch returns early, so no scoring, upload or
		// StopPlayer message follows a user stop.
		future = null;
		
		if( timerForPlayDidEnd != null ) {
			timerForPlayDidEnd.cancel();
			timerForPlayDidEnd = null;
		}
	}	
	
    /**
     * パターンの再生位置を変更
     * 
     * @param fPoint	再生位置
     * 
     */
    public void setPlayPosition( float fPoint )
    {
    	// ネイティブ側に送る
    	nSetPlayPosition(fPoint);
    }

	/**
	 * ステップレッスンのフラグを設定
	 */
	public void setStepLesson( byte[] flagData )
	{
		nSetStepLesson( flagData );

	}

    /**
     * 曲の総再生時間の取得
     * 
     * @return 曲の総再生時間
     */
	public float getTotalTime() {
		return nGetTotalTime();
	}

	
	


    /**
     * AB繰り返しフラグの更新
     */
    public void setABRepeat() {
    	// ネイティブ側に送る
    	nSetABRepeat();

    	// チェック状態を取得
    	this.nGetABRepeat();
    }

    /**
     * パターン再生時のAリピートポイント設定
     */
    public void setAPosition(){
    	nSetAPosition();
    }

    /**
     * パターン再生のBリピートポイント設定
     * 
     * @param time	Bポイントの位置
     */
    public void setBPosition(float time) {
    	// The float is widened to double for the native parameter.
    	nSetBPosition(time);
    }
    
    /**
     * パターン再生時のBリピートポイント設定（１小節単位）
     */
    public void setBPositionOneMeas() {
    	nSetBPositionOneMeas();
    }
    

	//-----------------------------------------------------------------
	// Private function
	//-----------------------------------------------------------------
	
    private ThreadFactory makeThreadFactory(final int priority) {
        // Each thread made by this factory gets the given Java priority.
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r);
                t.setPriority(priority);
                return t;
            }
        };
    }	

    /**
	 * ユニティへキーボードのガイドの点滅を司るイベントを送付
	 * 
	 * @param note
	 *            　ガイドに送る値
	 * @param area
	 *            　キーボードの点滅領域 0:デフォルト1:右側 2:左側
	 */
	public void updateKeyboardGuide(int note, int area) {

		// Instance counterpart of jniUpdateKeyboardGuide with the same mapping. For example, note
		// 60 with area 2 sends setLeftGuide with "60".
		String value = String.valueOf(note);

		String fName = null;
		switch (area) {
		case 0:
			fName = "setDefault";
			break;
		case 1:
			fName = "setRightGuide";
			break;
		case 2:
			fName = "setLeftGuide";
			break;
		default:
			return;
		}

		UnityPlayer.UnitySendMessage("KeyboardView", fName, value);
	}
	
	//-----------------------------------------------------------------
	// Native function
	//-----------------------------------------------------------------

	// プレイヤー生成
	private native void nCreatePlayer(String path);
	// プレイヤー開始
	private native void nStartPlayer();
	// プレイヤー再生スレッド
	private native void nPlayThread();
	//演奏のガイドの更新
	private native void nProcUpdateKeyboardGuide();
	// パターン再生状態を取得
	private native boolean nIsPlaying();
	// プレイヤー停止
	private native void nStopPlayer();
	// ログアップロード処理
	private native void nProcUploadUserAction();
	// プレイ再生ポイント変更
	private native void nSetPlayPosition( double fPoint );
	// ステップレッスンフラグの設定
	private native void nSetStepLesson( byte[] flagData );

	private native void nProcScoringResult();
	private native float nGetTotalTime();
	//スコアリング設定されているか
	private native boolean nIsScoring();
	private native int nGetGetEmiLogDataOptOut();
	
    /// AB繰り返しチェック
    private native void nSetABRepeat();
    /// Aポイント変更
    private native void nSetAPosition();
    /// Bポイント変更
    private native void nSetBPosition( double fPoint );
    /// Bポイント　１小節
    private native void nSetBPositionOneMeas();
    /// 現在のABの有効無効を取得
    private native boolean nGetABRepeat();
}
