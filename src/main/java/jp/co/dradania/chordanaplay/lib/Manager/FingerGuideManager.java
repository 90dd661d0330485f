/*
 * Runs a background task for each startThread call. The task waits for native playback to begin,
 * then watches it until it stops. The latest task's Future is kept in a shared field so that
 * stopThread can interrupt it.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FingerGuideManager {
	
	Future future = null;
	
	private static FingerGuideManager instance = new FingerGuideManager();
	public boolean isGuide = false;
	
	//native
	private native boolean nIsPlaying();
	private native void nUpdate();
	private native void nWaitPlayerStatePlaying();
	
	private Thread thread;
	
	
	private FingerGuideManager(){
	}
	
	public static FingerGuideManager getInstance(){
		return instance;
	}
	
	public void setGuide(boolean guide){
		isGuide = guide;
	}
	
	
	public void startThread() {
		ExecutorService executorService 
		  = Executors.newCachedThreadPool();
		
		try {
			
			
			 // Each call overwrites future, so stopThread can cancel only the most recently
			 // started task.
			 future = executorService.submit(	
					new Runnable() {
		    			@Override
		    			public void run() {
		    				//再生が始まるのを待つ
		    				while (!nIsPlaying()) {
		    					try{
		    						if (Thread.interrupted()) { // 中断されたかどうかチェック
		    							throw new InterruptedException();
		    						}
		    						
			    					// The task polls every 10 ms. An interrupt caught here or
			    					// during the sleep ends the task before it reaches the watch
			    					// loop.
			    					Thread.sleep(10);
		    					} catch (Exception e) {
			    					return;
		    					}
		    				}
		    				
		    				//一定時間おきに状態を取得
	    					try {
		    					while (nIsPlaying()) {
		    						try{
		    							Thread.sleep(100);
		    						} catch (Exception e) {
		    							// Thread.sleep clears the interrupt flag when it throws,
		    							// so the flag is set again here for the check below to
		    							// see.
		    							Thread.currentThread().interrupt();
		    						}
		    						if (Thread.interrupted()) { // 中断されたかどうかチェック
		    							throw new InterruptedException();
		    						}
					    		}
	    					} catch (InterruptedException ie){
	    						//中断
	    					}
		    			}
		    		}
				);
			
				
		} finally {
			// shutdown only refuses new submissions. The task already submitted keeps running, and
			// the pool's thread exits after it finishes.
			executorService.shutdown();
		}
		
	}	
	
	public void stopThread() {
		// cancel(true) interrupts the running task. Before any startThread call, future is null
		// and nothing happens.
		if(future != null) future.cancel(true);
	}
}
