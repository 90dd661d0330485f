/*
 * Keeps the track monitor display in step with the native player. The single instance holds
 * PianoRollManager and gates its work on isEnabled. The hand setters act only for the current song
 * and hold MusicalStaffManager's draw semaphore while they change the native mode and redraw.
 * startThread polls every 10 ms until playback starts, then calls nUpdate every 100 ms while
 * playing and enabled. stopThread cancels that task and, when enabled, tells Unity to switch off
 * the signal of each track that has MIDI events.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TrackMonitorManager {
	
	/**
	 * The eager constructor calls new Handler(), which needs a Looper on the thread that first
	 * initialises this class.
	 */
	private static TrackMonitorManager instance = new TrackMonitorManager();
		
	Future future = null;
	private Thread thread;

	private Handler mHandler;

	PianoRollManager mPianoRollManager;

	/**
	 * Read by the update thread on every pass, and written by setEnabled and setTrackMonitor.
	 */
	public boolean isEnabled;


	/**
	 * 唯一のインスタンスを取得
	 * 
	 * @return インスタンス
	 */
	public static TrackMonitorManager getInstance()
	{
	    return instance;
	}

	/**
	 * コンストラクタ
	 */
	private TrackMonitorManager() {
		
		mPianoRollManager = PianoRollManager.getInstance();
		mHandler = new Handler();
	}	
	
	//-----------------------------------------------------------------
	// Public function
	//-----------------------------------------------------------------


	/**
	 * 有効フラグの設定
	 */
	public void setEnabled( boolean flag )
	{
		this.isEnabled = flag;
	}

	/**
	 * TrackMonitor 左手モード設定
	 */
	public void setLeftHand(int index, boolean argVal )
	{
		// Nothing happens unless a current song is loaded and argVal is true, so the native call
		// always receives true.
		if (this.nIsCurrentSong()) {
			if( argVal == true ) {

				MusicalStaffManager musicalStaffManager = MusicalStaffManager.getInstance();
				// The semaphore is held across the native change and both redraws, and it is
				// released only after the staff draw.
				musicalStaffManager.getDrawSemaphore();

				this.nSetLeftHand( index, argVal, isEnabled );

				// The piano roll is redrawn only when the monitor is enabled, but the staff is
				// always redrawn.
				if(isEnabled) mPianoRollManager.draw();
				musicalStaffManager.drawFast( true );

				musicalStaffManager.releaseDrawSemaphore();

			}
		}
	}	

	/**
	 * TrackMonitor 右手モード設定 
	 */
	public void setRightHand(int index, boolean argVal )
	{
		if (this.nIsCurrentSong()) {
			if( argVal == true ) {
				
				MusicalStaffManager musicalStaffManager = MusicalStaffManager.getInstance();
				musicalStaffManager.getDrawSemaphore();

				this.nSetRightHand( index, argVal, isEnabled );

				if(isEnabled) mPianoRollManager.draw();
				musicalStaffManager.drawFast( true );

				musicalStaffManager.releaseDrawSemaphore();

			}
		}
	}	
	
	/**
	 * TrackMonitor enable/disable
	 */
	public void setTrackMonitor(boolean argVal) {
		
		// The Java flag is updated before the native side is told.
		this.setEnabled( argVal );
		
		this.nSetTrackMonitor( argVal );
	}
	
	/**
	 * TrackMonitor 更新スレッドを開始
	 */
	public void startThread() {
		
		// スレッド開始
		ExecutorService services = Executors.newCachedThreadPool();
		try {
			future = services.submit(new Runnable() {
                @Override
                public void run() {

                	//曲が再生されるまで待機
                	while(!nIsPlaying()){
                		try {
                            // An interrupt while waiting for playback ends the task, either
                            // through this check or through sleep throwing.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }              
							Thread.sleep(10);	// ms wait
						} catch (Exception e) { return; }
                	}

                    try {
                		// The loop ends once the native side reports that playback has stopped,
                		// and the task does not restart itself.
                		while(nIsPlaying()){

                			// 更新
                			if(isEnabled)  nUpdate();

							try {
								Thread.sleep(100);	// 100ms wait
							} catch (Exception e) { Thread.currentThread().interrupt(); }
 
							if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
                });
		}finally {
		      services.shutdown();
		}
	}
	
	/**
	 * TrackMonitor 更新スレッドを停止
	 */
	public void stopThread() {
		
		// スレッド停止
		if(future!=null) future.cancel(true); 

		// When the monitor is disabled, the thread is cancelled but no track signals are cleared.
		if(!isEnabled) return;

		// 全表示を消す
		for(int i=0; i<this.nGetTrackCount(); i++) {
			if( this.nIsMidiEvent( i ) ) {
				// Unity track numbers are 1-based. For example, with events on tracks 0 and 2, "1"
				// and "3" are sent.
				int index = i+1;
				String value = String.valueOf(index);
				UnityPlayer.UnitySendMessage("TrackMonitorCanvas", "OffTrackSignal", value);
			}
		}
	}		
	
	//-----------------------------------------------------------------
	// Native function
	//-----------------------------------------------------------------
	
	// 更新呼び出し
	private native void nUpdate();
			
	// TrackMonitor Enable/Disable
	private native void nSetTrackMonitor( boolean argVal );
	
    // TrackMonitor 左手モードを設定
    private native void nSetLeftHand( int index, boolean argVal, boolean isEnabled );

    // TrackMonitor 右手モードを設定
    private native void nSetRightHand( int index, boolean argVal, boolean isEnabled );

    // MIDI演奏中か否かを判定
    private native boolean nIsPlaying();

    // MIDI演奏を待機する
    private native void nWaitPlayerStatePlaying();
    
    // 現在読み込んでいるソング（グローバル）か否かを判定
    private native boolean nIsCurrentSong();

    
    // 読み込んでいる曲のトラック数を取得
    private native int nGetTrackCount();
    
    // 指定の(0~）トラックにEventがあるか判定
    private native boolean nIsMidiEvent( int index );


}
