/*
 * Drives native piano-roll drawing for the Unity player through a singleton. Draw calls and the
 * periodic native update share a single-permit semaphore, so they never run at the same time.
 * startThread submits a task that polls every 200 ms until playback starts. While playing, it then
 * redraws on a native request and calls nUpdate about every 100 ms when isEnabled is set, or
 * sleeps in 1-second steps when it is not. stopThread cancels the task by interrupt, and
 * MusicalStaffManager switches isEnabled as the view type changes.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.os.Handler;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class PianoRollManager {

	/** The instance PianoRollManager */
	private static PianoRollManager instance = new PianoRollManager();

	/** Whether the piano roll is drawn for AB repeat */ 
	boolean isABRepeat;
	private Thread thread;
	/** Whether the piano roll update is enabled */
	public boolean isEnabled;
	/** The Semaphore which is updateing piano roll flag */
	private Semaphore mSemaphore;
	public long prevDrawTick;
	private Handler mHandler;

	/**
	 * Gets the singleton instance of PianoRollManager
	 * 
	 * @return single instance of PianoRollManager
	 */
	public static PianoRollManager getInstance() {
		return instance;
	}

	//----------------------------------------------------------------------------------------
	//  JNI Interface
	//----------------------------------------------------------------------------------------

	private native void nInitialize();
	private native void nDraw(boolean isABRepeat);
	private native int nGetSkipTickFixed();
	private native void nSetSkipTickFixed(int skipTickFixed);
	private native int nGetPianoRollBGUpdate();
	private native void nSetPianoRollBGUpdate(int isPRBGUpdate);
	private native void nUpdate();
	private native boolean nIsPlaying();
	private native void nDrawFromNative();
	private native void nWaitPlayerStatePlaying();


	// Method

	private PianoRollManager() {
		initialize();
	}

	public void initialize() {
		nInitialize();

		mSemaphore = new Semaphore(1);
		// Starts with piano-roll updates off and normal drawing rather than AB repeat.
		prevDrawTick = -1;
		isEnabled = false;
		isABRepeat = false;
	}

	/**
	 * Draw.
	 */
	public void draw() {
		try {
			mSemaphore.acquireUninterruptibly();
		} catch (Exception e) { }

		nDraw(isABRepeat);

		mSemaphore.release();
	}
	
	/**
	 * Draw AB repeat.
	 */
	public void drawABRepeat() {
		// Only a pending native background-update request triggers this redraw. isABRepeat is true
		// just while draw runs; then the request is cleared and Unity resets the slider's A
		// position and the keyboard view.
		if (nGetPianoRollBGUpdate() == 1) {
			isABRepeat = true;
			draw();
			nSetPianoRollBGUpdate(0);
			isABRepeat = false;

			UnityPlayer.UnitySendMessage("Slider", "SetStartAPosition", "");
			UnityPlayer.UnitySendMessage("KeyboardView", "setAllDefault", "");
		}
	}

	/**
	 * Draw from unity
	 */
	public void drawFromUnity() {
		try {
			mSemaphore.acquireUninterruptibly();
		} catch (Exception e) { }

		nDrawFromNative();
		
		mSemaphore.release();
	}

	// Event

	/** The future of the update task */
	Future future = null;

	/**
	 * Start thread
	 */
	public void startThread() {
		// Each call creates a new pool. shutdown right after submit lets the submitted task keep
		// running while refusing new tasks, so only future.cancel in stopThread ends the loop.
		ExecutorService service = Executors.newCachedThreadPool();
		try{
			future = service.submit(new Runnable() {
				@Override
				public void run() {
					//Wait until play start
					while(nIsPlaying() == false) {
						try{
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							Thread.sleep(200);
						}catch(Exception e) { return; }
					}

					try {
						while (nIsPlaying()) {
							if(isEnabled) {
								// draw takes mSemaphore itself, so it runs before this loop takes
								// the permit; the semaphore is not reentrant, and calling draw
								// while holding the permit would block.
								if (nGetSkipTickFixed() == 1) {
									nSetSkipTickFixed(0);
									draw();
								}
								try {
									mSemaphore.acquireUninterruptibly();
								}catch(Exception e) { }

								nUpdate();
								mSemaphore.release();

								// An interrupt during the sleep is set again on the thread, so the
								// check at the end of the pass throws and ends the loop.
								try{
									Thread.sleep(100);
								}catch (Exception e) { Thread.currentThread().interrupt(); }
							}else{
								try{
									Thread.sleep(1000);
								}catch (Exception e) { Thread.currentThread().interrupt(); }
							}

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
						}
					}catch (InterruptedException e) {}

				}
			});
		}finally{
			service.shutdown();
		}
	}

	/**
	 * Stop thread
	 */
	public void stopThread() {
		if(future != null){
			future.cancel(true);
		}
	}
}
