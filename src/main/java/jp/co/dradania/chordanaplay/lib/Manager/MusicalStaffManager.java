/*
 * Sizes the score image to the device display, owns the MusicalStaffView that renders it, and
 * passes Unity calls on to the native score engine through the n* methods. init measures the
 * screen and derives score, view and Unity sizes from the display width and a fixed
 * width-to-height ratio. viewReDraw and setScoreViewSize later resize the view for the current
 * view type. A redraw refreshes the activity's bitmap and then tells the matching Unity object to
 * fetch it: ScoreImage for type 0, LargeScoreImage for type 1. A single-permit semaphore taken
 * through getDrawSemaphore keeps page updates, threaded draws and pinch redraws from overlapping,
 * and view-type changes switch the enabled flags of PianoRollManager and ScoreCursorManager.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import jp.co.dradania.chordanaplay.lib.ChordanaPlayActivity;
import jp.co.dradania.chordanaplay.lib.MyApp;
import jp.co.dradania.chordanaplay.lib.Score.MusicalStaffView;

/**
 * The single shared instance is built in a static field, so init runs when the class is first
 * loaded; if no Unity activity exists at that moment, the sizes stay 0 and musicalStaffView stays
 * null until init is called again.
 */
public class MusicalStaffManager {

	//----------------------------------------------------------------------------------------
	//  Constant Definition
	//----------------------------------------------------------------------------------------
	
	/** The score layer num normal. */
	private static final int SCORE_LAYER_NUM_NORMAL         = 1;
	/** The score layer num large. */
	private static final int SCORE_LAYER_NUM_LARGE          = 2;
	/** The score layer num large ipad. */
	private static final int SCORE_LAYER_NUM_LARGE_IPAD     = 3;
	/** The instance MusicalStaffManager */
	private static MusicalStaffManager instance             = new MusicalStaffManager();
	/** The score size rate. */
	private final static float SCORE_SIZE_RATE              = 4.687898f; //(2208 / 471) 
	/** The score size width. */
	private final static float SCORE_SIZE_IPHONE_PLUS_WIDTH = 2208.0f;
	/** The score size height. */
	public final static float SCORE_SIZE_IPHONE_PLUS_HEIGHT = 471.0f;  //2208 / SCORE_SIZE_RATE
    /** The score top margin. */
	private static final int SCORE_TOP_MARGIN               = 190;
    /** The base display width */
    private static final float BASE_DISPLAY_WIDTH           = 2208;
    /** The base display height */
    private static final float BASE_DISPLAY_HEIGHT          = 1242;


    
	//----------------------------------------------------------------------------------------
	//  Variable Definition
	//----------------------------------------------------------------------------------------
	
    /** The display width. */
    public int displayWidth;
	/** The display height.　*/
    public int displayHeight;
	/** The score width. */
	public int scoreWidth;
	/** The score height. */
	public int scoreHeight;
	/** The view score width. */
	public int viewScoreWidth;
	/** The view score height. */
	public int viewScoreHeight;
    /** The unity score width. */
	private int unityScoreWidth;
    /** The unity score height. */
	private int unityScoreHeight;
    /** The musical staff display scale. */
    public float musicalStaffDisplayScale;
    /**
     * Created by init and first laid out at viewScoreWidth x viewScoreHeight; the view keeps a
     * back-reference to this manager.
     */
    public MusicalStaffView musicalStaffView;
    /**
     * Left and top offsets that setScoreViewSize uses when it lays the view out again; nothing
     * here changes them from 0.
     */
    private int musicalStaffViewLeft          = 0;
    private int musicalStaffViewTop           = 0;
    /**
     * init resets scoreXScale, lastDif and scoreLastDistance to 1, 0 and 0; initPinchInOut resets
     * scoreLastDistance alone.
     */
    private float scoreXScale;
    private float lastDif;
    private float scoreLastDistance;
    private static Handler mhandler;
    /**
     * getDrawSemaphore and releaseDrawSemaphore work on reDrawSemaphore, a single permit shared by
     * every redraw path.
     */
    private Semaphore reDrawSemaphore;
    private Semaphore drawSemaphore;
    HandlerThread handlerThread;


    //----------------------------------------------------------------------------------------
    //  Constructor
    //----------------------------------------------------------------------------------------

    /**
     * Instantiates a new musical staff manager.
     */
    private MusicalStaffManager() {
        init();
    }


    //----------------------------------------------------------------------------------------
    //  JNI Interface
    //----------------------------------------------------------------------------------------
	
    private native void nInit();
    /**
     * View type as the native side keeps it: 0 and 1 select the normal and large score images, and
     * for type 2 draw builds no score bitmap.
     */
    private native void nSetViewType(int type);
    private native int  nGetViewType();
    private native void nSetExpand(int isExpand);
    /**
     * draw rebuilds the bitmap and notifies Unity only when this flag reads 1; viewReDraw sets it
     * to 1 and drawFast clears it.
     */
    private native int  nGetUpdateMusicalStuff();
    private native void nSetUpdateMusicalStuff(int set);
    private native void nResetStaffInfo(int num, int layer);
    private native int  nGetPlyInUpdate();
    private native void nSetPlyUpdate(int upd);
    private static native void nUpdatePage();
    private native int  nGetSmartPhoneType();
    private native void nSelectChord(int chordIdx, int isFlat);
    private native void nSelectSpecifiedChord(int chordIdx, int notaIdx, int isFlat);
    private native void nUpdateChordUserSelect();
    private native void nSwipeLeft();
    private native void nSwipeRight();
    private native void nSwipeUp();
    private native void nSwipeDown();
    private native void nPinchHorizonal(int num);
    private native void nPinchVertical(int num);
    private native void nChangeDisplayMode(int type);
    private native boolean nIsPlaying();
    private native void nWaitPlayerStatePlaying();
    private native boolean nIsCurrentSong();
    private native void nSetChordNum(int num);
	
	
    //----------------------------------------------------------------------------------------
    //  Unity Interface
    //----------------------------------------------------------------------------------------
    
    public static byte[] getBitmapAsByteArray(Bitmap bitmap) {
    	// PNG is lossless, so the quality argument of 100 has no effect on the output.
    	final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    	return outputStream.toByteArray();
    }
    
    /**
	 * Setter for piano roll enabled
	 * 
	 * @param canTouch
	 */
	private void setPianoRollEnabled(boolean canTouch) {
		PianoRollManager.getInstance().isEnabled = canTouch;
	}
	
	/**
	 * Setter for score cursor enabled
	 * 
	 * @param canTouch
	 */
	private void setScoreCursorEnabled(boolean canTouch) {
	    ScoreCursorManager.getInstance().isEnabled = canTouch;
	}
    
    /**
	 * Generate string.
	 *
	 * @param input the input
	 * @return the string
	 */
	public static String BytesToString(byte[] input) {
        // Base64.DEFAULT inserts a line break every 76 characters of output.
        return Base64.encodeToString(input, Base64.DEFAULT);
	}


	//----------------------------------------------------------------------------------------
	//  Method Definition
	//----------------------------------------------------------------------------------------
	
	/**
	 * Inits the.
	 */
	public void init() {
        // With no current Unity activity there is no window to measure, so every size keeps its
        // previous value.
        if (UnityPlayer.currentActivity == null) {
            return;
        }

        Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        // getRealSize reports the full physical resolution, including the areas under the system
        // bars.
        display.getRealSize(point);
        this.displayWidth = point.x;
        this.displayHeight = point.y;

        this.musicalStaffDisplayScale = MyApp.getDensity();
        // scoreWidth is the display width in density-independent units. For example, 2208 px at
        // density 3 gives 736, and 736 / 4.687898 gives a scoreHeight of 157.
        this.scoreWidth = (int)(point.x / musicalStaffDisplayScale);
        this.scoreHeight = (int)(scoreWidth / SCORE_SIZE_RATE);

        // Multiplying back by the density gives the Unity sizes in pixels: 736 x 157 at density 3
        // becomes 2208 x 471, a full-width score strip.
        this.unityScoreWidth = (int)(scoreWidth * this.musicalStaffDisplayScale);
        this.unityScoreHeight = (int)(scoreHeight * this.musicalStaffDisplayScale);
        // With one staff layer, the view starts at exactly one score strip.
        this.viewScoreWidth = scoreWidth * SCORE_LAYER_NUM_NORMAL;
        this.viewScoreHeight = scoreHeight * SCORE_LAYER_NUM_NORMAL;

        this.musicalStaffView  = new MusicalStaffView(MyApp.getAppContext());
        this.musicalStaffView.layout(0, 0, viewScoreWidth, viewScoreHeight);
        this.musicalStaffView.init(viewScoreWidth, viewScoreHeight, musicalStaffDisplayScale);
		this.musicalStaffView.musicalStaffManager = this;

        this.reDrawSemaphore = new Semaphore(1);
        this.drawSemaphore = new Semaphore(1);

        scoreXScale = 1;
		scoreLastDistance = 0;
		lastDif = 0;

		// The thread from an earlier init is let go, so repeated inits do not pile up threads.
		if (handlerThread != null) handlerThread.quit();
		handlerThread = new HandlerThread("other");
		handlerThread.start();
		// new Handler() binds to the looper of the thread that calls init, not to handlerThread.
		mhandler = new Handler();
        
        // The native initialisation runs last, after the view and the semaphores exist.
        nInit();
	}

	/**
	 * Request render.
	 */
	public void requestRender() {
	    musicalStaffView.requestRender();
	}
	
	/**
	 * Update page.
	 */
	public static void updatePage() {
		// Runs the native page update on a new thread and holds the draw permit while it runs, so
		// it cannot overlap a bitmap refresh from draw or a pinch redraw.
		new Thread(new Runnable() {
			public void run() {
				MusicalStaffManager manager = MusicalStaffManager.getInstance();
				manager.getDrawSemaphore();
				nUpdatePage();
				manager.releaseDrawSemaphore();
			}
		}).start();
	}

	/**
	 * Draw.
	 */
	public void draw() {
        // For view type 2 no bitmap is built; only the native play-update flag is cleared.
        if (nGetViewType() != 2) {
			// The refresh runs on its own thread and waits there for the permit, so the caller
			// returns at once and concurrent draws run one after another.
			new Thread(new Runnable() {
				public void run() {
					getDrawSemaphore();
					if (nGetUpdateMusicalStuff() == 1) {
						((ChordanaPlayActivity) UnityPlayer.currentActivity).updateBitmap();
						// The view type is read again here, so the Unity object notified follows
						// the type at refresh time: ScoreImage for 0, LargeScoreImage for 1.
						if (nGetViewType() == 0) {
							UnityPlayer.UnitySendMessage("ScoreImage", "ReceiveImageData", "");
						} else if (nGetViewType() == 1) {
							UnityPlayer.UnitySendMessage("LargeScoreImage", "ReceiveImageData", "");
						}
					}
					releaseDrawSemaphore();
				}
			}).start();
		} else {
			nSetPlyUpdate(0);
		}
	}

	/**
	 * Draw fast.
	 * 
	 * @param callback
	 */
	public void drawFast(boolean callback) {
    	// The update flag is cleared first, so a threaded draw that checks it afterwards finds 0
    	// and skips a second rebuild. Unlike draw, this runs on the caller's thread and takes no
    	// permit, so callers such as the pinch methods hold the permit themselves.
    	nSetUpdateMusicalStuff(0);
        if (nGetViewType() != 2) {
            ((ChordanaPlayActivity) UnityPlayer.currentActivity).updateBitmap();
            
            // When callback is false, the bitmap is refreshed but Unity is not told to fetch it.
            if (callback) {
	            if (nGetViewType() == 0) {
					UnityPlayer.UnitySendMessage("ScoreImage", "ReceiveImageData", "");
				} else if (nGetViewType() == 1) { 
					UnityPlayer.UnitySendMessage("LargeScoreImage", "ReceiveImageData", "");
				}
            }
        } else {
			nSetPlyUpdate(0);
		}
	}
	
    /**
     * Draw by thread.
     */
    public void drawByThread() {

        new Thread(new Runnable() {
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.
                        THREAD_PRIORITY_BACKGROUND);
                // draw only starts a further thread for the refresh, so this wrapper thread ends
                // almost at once.
                draw();
            }
        }).start();
    }

    /**
     * Change display mode.
     *
     * @param type the type
     */
    public void changeDisplayMode(int type) {
    	// The type is stored on the native side before viewReDraw, which reads it back through
    	// nGetViewType.
    	nSetViewType(type);
		viewReDraw();
    }

    /**
     * View re draw.
     * changeDisplayMode call only
     */
    public void viewReDraw() {
    	// staffNum is the number of staff rows stacked in the view; the view height is scoreHeight
    	// * staffNum.
    	int staffNum = SCORE_LAYER_NUM_NORMAL;
		if (nGetViewType() == 0)  {
			// Resets the native staff info to one row and sets the update flag, so the draw below
			// rebuilds the bitmap.
			nResetStaffInfo(staffNum, staffNum);
			nSetUpdateMusicalStuff(1);

			this.viewScoreHeight = scoreHeight * staffNum;
			setScoreViewSize(this.viewScoreWidth, this.viewScoreHeight);
			draw();
			PianoRollManager.getInstance().isEnabled = true;
		}
		else if (nGetViewType() == 1) {
			staffNum = SCORE_LAYER_NUM_LARGE;
            // Both layer counts, 2 and 3, go to the native side; the Java view height is chosen in
            // the branch below.
            nResetStaffInfo(SCORE_LAYER_NUM_LARGE, SCORE_LAYER_NUM_LARGE_IPAD);
            nSetUpdateMusicalStuff(1);
            int viewHeight;
			// On smartphone type 1, three rows are kept only if they fit below the top margin.
			// With displayHeight 1242, 1242 - 190 = 1052; a scoreHeight of 157 needs 471, so three
			// rows fit and the Unity height is 1413. Any scoreHeight above 350 drops to two rows.
			if (nGetSmartPhoneType() == 1) {
				//If screen display 3 staffs when can display 3 staffs
                staffNum = SCORE_LAYER_NUM_LARGE_IPAD;
				if((displayHeight - SCORE_TOP_MARGIN) < (scoreHeight * staffNum)) {
					//If screen not display 3 staffs, change staffs 2
					staffNum = SCORE_LAYER_NUM_LARGE;
				}
                this.viewScoreHeight = scoreHeight * staffNum;
                // viewHeight is the Unity image height, counted in 471-pixel reference strips
                // rather than device pixels.
                viewHeight = (int)(SCORE_SIZE_IPHONE_PLUS_HEIGHT * staffNum);
            } else {
				// Every other device type always gets three rows.
				this.viewScoreHeight = scoreHeight * SCORE_LAYER_NUM_LARGE_IPAD;
                viewHeight = (int)(SCORE_SIZE_IPHONE_PLUS_HEIGHT * SCORE_LAYER_NUM_LARGE_IPAD);
			}
            
            UnityPlayer.UnitySendMessage("LargeScoreImage", "SetImageHeight", String.valueOf(viewHeight));
            
            setScoreViewSize(this.viewScoreWidth, this.viewScoreHeight);
            draw();
            // The large view switches piano-roll updates off; the normal view switches them on.
            PianoRollManager.getInstance().isEnabled = false;
        }
		else {
			// Any type other than 0 or 1 returns here and skips the cursor setup below. Type 2
			// also switches the piano roll on and the cursor off.
			if (nGetViewType() == 2) {
				PianoRollManager.getInstance().isEnabled = true;
				ScoreCursorManager.getInstance().isEnabled = false;
			}
            return;
		}

		//set ScoreCursor
        ScoreCursorManager sc = ScoreCursorManager.getInstance();
        // The cursor height and margin both come from a single staff height, whatever row count
        // was chosen.
        sc.isEnabled = true;
        sc.updateHeight(scoreHeight);
        sc.updateVerticalMargin(scoreHeight);
    }

	/**
	 * Sends Unity the pixel sizes that init computed; before a successful init these are all 0.
	 */
	public void initializeScoreView(){
		String strUnityScoreWidth = String.valueOf(unityScoreWidth);
		String strUnityScoreHeight = String.valueOf(unityScoreHeight);
		UnityPlayer.UnitySendMessage("ScoreImage", "SetScoreWidth", strUnityScoreWidth);
		UnityPlayer.UnitySendMessage("ScoreImage", "SetScoreHeight", strUnityScoreHeight);
        UnityPlayer.UnitySendMessage("ScoreArea", "SetScoreHeight", strUnityScoreHeight);

        //setImageHeight
        int imageHeight = unityScoreHeight * SCORE_LAYER_NUM_LARGE;
        UnityPlayer.UnitySendMessage("LargeScoreImage", "SetScoreWidth", strUnityScoreWidth);
        UnityPlayer.UnitySendMessage("LargeScoreImage", "SetScoreHeight", String.valueOf(imageHeight));
	}
	/**
	 * Swipe left.
	 */
	public void swipeLeft() {
    	nSwipeLeft();
    }
    
    /**
     * Swipe right.
     */
    public void swipeRight() {
		nSwipeRight();
	}
	
    /**
     * Swipe up.
     */
    public void swipeUp() {
		nSwipeUp();
	}
    
	/**
	 * Swipe down.
	 */
	public void swipeDown() {
		nSwipeDown();
	}
	
	/**
	 * Start drawing.
	 */
	public void startDrawing() {
        // will draw timer 
		this.musicalStaffView.initVStuff();
		// The view state is initialised before the draw timer starts.
		this.musicalStaffView.startDrawTimer();
    }
	
	/**
	 * Stop drawing.
	 */
	public void stopDrawing() {
		this.musicalStaffView.stopDrawTimer();
    }
	
    /**
     * Pinch horizonal.
     *
     * @param dif the dif
     */
    public void pinchHorizonal(int dif) {
		// The horizontal pinch always reaches the native side, but the immediate synchronous
		// redraw under the permit happens only while playback is stopped.
		nPinchHorizonal(dif);
		if (nIsPlaying() == false) {
			MusicalStaffManager.getInstance().getDrawSemaphore();
			nSetPlyUpdate(0);
			drawFast(true);
            MusicalStaffManager.getInstance().releaseDrawSemaphore();
		}
	}

	/**
	 * Pinch vertical.
	 *
	 * @param dif the dif
	 */
	public void pinchVertical(int dif) {
		// Unlike the horizontal pinch, the vertical pinch is dropped entirely during playback.
		if (nIsPlaying() == false) {
            MusicalStaffManager.getInstance().getDrawSemaphore();
			nPinchVertical(dif);
			//If dataload set scoreheight
			if(nIsCurrentSong()) {
				ScoreCursorManager.getInstance().updateHeight(this.scoreHeight);
			}
			nSetPlyUpdate(0);
			drawFast(true);
            MusicalStaffManager.getInstance().releaseDrawSemaphore();
		}
	}
    
	/**
	 * Init pinch in out.
	 */
	public void initPinchInOut() {
		scoreLastDistance = 0;
	}

	
    /**
     * Select chord.
     *
     * @param selectIdx the select idx
     * @param isNatural the is natural
     */
    public void selectChord(int selectIdx, int isNatural){
		nSelectChord(selectIdx, isNatural);
	}
	
    /**
     * Select specified chord.
     *
     * @param selectIdx the select idx
     * @param notaIdx the nota idx
     * @param flag the flag
     */
    public void selectSpecifiedChord(int selectIdx, int notaIdx, int flag){
		nSelectSpecifiedChord(selectIdx, notaIdx, flag);
	}

	/**
	 * Update chord user select.
	 */
	public void updateChordUserSelect(){
		nUpdateChordUserSelect();
	}

	/**
	 * Sets the chord num.
	 *
	 * @param chordNum the new chord num
	 */
	public void setChordNum(int chordNum) {
		nSetChordNum(chordNum);
	}
	
	/**
	 * Start thread.
	 */
	public void startThread() {
	}
	
	/**
	 * Gets the score texture.
	 * 
	 * @return the score texture
	 */
	public int getScoreTexture() {
        // Logs the current texture number before createTexture makes a new one.
        Log.d("LOG", "getScoreTexture TextureID:" + musicalStaffView.mMusicalStaffRender.textureNo );

		return musicalStaffView.createTexture();
    }
	
	/**
	 * getScoreImageData.
	 * 
	 * @return byte[]
	 */
	public byte[] getScoreImageData() {
		// Destroying the cache after enabling it forces getDrawingCache to render the view again,
		// so the bitmap shows the current content rather than an older cached frame.
		musicalStaffView.setDrawingCacheEnabled(true);
        musicalStaffView.destroyDrawingCache();
        
    	Bitmap bmp = musicalStaffView.getDrawingCache();
        // width * height * 4: for a 736 x 157 view that is 462,208 bytes.
        int length = bmp.getWidth() * bmp.getHeight() * 4;
		
		// Arrays.copyOf pads the PNG bytes with zeros, or cuts them off, so the array is always
		// exactly width * height * 4 bytes long whatever the compressed size.
		return Arrays.copyOf(getBitmapAsByteArray(bmp), length);
	}
	
	/**
     * Gets the singleton instance of MusicalStaffManager
     *
     * @return single instance of MusicalStaffManager
     */
    public static MusicalStaffManager getInstance() {
        return instance;
    }
    
    /**
     * Blocks until the single permit is free; if the wait throws, the exception is swallowed and
     * the method returns without holding the permit.
     */
    public void getDrawSemaphore() {
		try {
			reDrawSemaphore.acquire();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Must pair with getDrawSemaphore, because every release adds a permit whether or not one was
	 * taken.
	 */
	public void releaseDrawSemaphore() {
		reDrawSemaphore.release();
	}

    /**
     * SetViewSize
     * 
     * @param viewWidth
     * @param viewHeight
     */
    public void setScoreViewSize(int viewWidth, int viewHeight) {
		// A negative width or height keeps the current value, so a caller can change one dimension
		// alone.
		if(viewWidth >= 0) {
			this.viewScoreWidth = viewWidth;
		}
		if(viewHeight >= 0) {
			this.viewScoreHeight = viewHeight;
		}


		// The layout is posted to the main looper because view layout belongs on the UI thread.
		// The runnable reads the fields when it runs, so it uses whatever sizes are current then.
		Handler handler = new Handler(MyApp.getAppContext().getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				musicalStaffView.layout(musicalStaffViewLeft, musicalStaffViewTop,
						(musicalStaffViewLeft + viewScoreWidth), (musicalStaffViewTop + viewScoreHeight));
			}
		});
    }
}
