/*
 * Moves the score playback cursor by calling native nUpdate with MusicalStaffManager's current
 * view width, either once through draw or repeatedly from the task that startThread submits. The
 * task resets the previous play pointer and polls every 10 ms until playback starts. While
 * playback lasts or until stopThread interrupts it, it then updates every 200 ms when isEnabled is
 * set and every second otherwise. A single-permit semaphore keeps draw and the task's updates from
 * overlapping, and the cursor height and vertical margin are both derived from the score height
 * relative to the 471-pixel reference strip.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class ScoreCursorManager {

	// Variable Definition

	/** The instance ScoreCursorManager */
	private static ScoreCursorManager instance = new ScoreCursorManager();
	
	public boolean isEnabled = false;

	private Thread thread;
	MusicalStaffManager mMusicalStaffManager;
	private Handler mHandler;
	private Semaphore mSemaphore;

	/**
	 * Gets the singleton instance of ScoreCursorManager
	 * 
	 * @return single instance of ScoreCursorManager
	 */
	public static ScoreCursorManager getInstance() {
		return instance;
	}


	//----------------------------------------------------------------------------------------
	//  JNI Interface
	//----------------------------------------------------------------------------------------

	private native void nUpdate(int viewWidth);
	private native boolean nIsPlaying();
	private native void nResetXPrevPlayPointer();
	private native void nWaitPlayerStatePlaying();
	private native void nUpdateHeight(float height);
	private native void nUpdateVerticalMargin(float margin);


	// Method

	/**
	 * Constructor
	 */
	private ScoreCursorManager() {
		// Reads scoreHeight from MusicalStaffManager during construction, so the values sent
		// depend on that singleton's init having measured the display.
		mSemaphore = new Semaphore(1);
		MusicalStaffManager ms = MusicalStaffManager.getInstance();
		updateHeight(ms.scoreHeight);
		updateVerticalMargin(ms.scoreHeight);
	}

	public void draw() {
		try {
			mSemaphore.acquireUninterruptibly();
		}
		catch(Exception e) { }

		// The manager is fetched on every draw, so draw works even if startThread has never run.
		mMusicalStaffManager = MusicalStaffManager.getInstance();

		nUpdate(mMusicalStaffManager.viewScoreWidth);

		mSemaphore.release();
	}

	// Event

	public void updateHeight(float height) {
		MusicalStaffManager ms = MusicalStaffManager.getInstance();

		// The display scale cancels out, so the value sent is 471 / height; for example, a height
		// of 157 sends 3.0.
		float score_pic_scale = MusicalStaffManager.SCORE_SIZE_IPHONE_PLUS_HEIGHT/(height * ms.musicalStaffDisplayScale);
		nUpdateHeight(score_pic_scale * ms.musicalStaffDisplayScale);
	}

	public void updateVerticalMargin(float height) {
		MusicalStaffManager ms = MusicalStaffManager.getInstance();

		// Uses the same ratio as updateHeight, so for the same input the margin and the height
		// receive the same value.
		float score_pic_scale = MusicalStaffManager.SCORE_SIZE_IPHONE_PLUS_HEIGHT/(height * ms.musicalStaffDisplayScale);
		nUpdateVerticalMargin( score_pic_scale * ms.musicalStaffDisplayScale );
	}


	/** The future of the update task */
	Future future = null;

	/**
	 * Start thread
	 */
	public void startThread() {
		mMusicalStaffManager = MusicalStaffManager.getInstance();
		// As in the piano-roll task, shutdown only refuses new tasks; cancel(true) in stopThread
		// is what interrupts the loop.
		ExecutorService service = Executors.newCachedThreadPool();

		try {
			future = service.submit(new Runnable() {
				@Override
				public void run() {
					// The native previous play pointer is reset at the start of every run, before
					// the wait for playback.
					nResetXPrevPlayPointer();

					//Wait until play start
					while (nIsPlaying() == false) {
						try {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}

							Thread.sleep(10);
						} catch (Exception e) {
							return;
						}
					}

					try {
						while (nIsPlaying()) {
							try {
								mSemaphore.acquireUninterruptibly();
							} catch (Exception e) {
							}

							nUpdate(mMusicalStaffManager.viewScoreWidth);
							mSemaphore.release();

							try{

								// isEnabled changes only the interval, 200 ms or 1 s; nUpdate runs
								// on every pass either way.
								if( isEnabled ){
									Thread.sleep(200);
								}else{
									Thread.sleep(1000);
								}
							}
							catch (Exception e) {
								Thread.currentThread().interrupt();
							}

							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
						}
					} catch (InterruptedException e) {
					}
				}
			});

		} finally {
			service.shutdown();
		}

	}

	/**
	 * Stop thread
	 */
	public void stopThread() {
		if (future != null) {
			future.cancel(true);
		}
	}


}
