package jp.co.dradania.chordanaplay.lib.Score;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;

/**
 * The score view. It owns the score bitmap, which DrawStaff paints through an HDC, shows it
 * scaled to the view, and hands it to the host's GL texture.
 */
public class MusicalStaffView extends View {

	/** Redraw period of the draw timer in milliseconds. */
	private static final long DRAW_PERIOD_MSEC = 30;

	public MusicalStaffManager musicalStaffManager;
	public MusicalStaffRender mMusicalStaffRender = new MusicalStaffRender();
	/** The host's texture that updateExternalTexture fills. */
	public int scoreTexId;

	private float mScale = 1;
	private Bitmap mBitmap;
	private final HDC mHDC = new HDC();
	private final DrawStaff mDrawStaff = new DrawStaff();
	private Timer mDrawTimer;

	/**
	 * The texture the view made for the score.
	 */
	public static class MusicalStaffRender {
		public int textureNo;
	}

	public MusicalStaffView(Context context) {
		super(context);
	}

	/**
	 * Makes the score bitmap: the view's size times scale, drawn in view units.
	 */
	public synchronized void init(int width, int height, float scale) {
		mScale = scale;
		mHDC.mPaint = new Paint();
		resize(width, height);
	}

	private void resize(int width, int height) {
		mBitmap = Bitmap.createBitmap(Math.max(1, (int)(width * mScale)), Math.max(1, (int)(height * mScale)), Bitmap.Config.ARGB_8888);
		mBitmap.eraseColor(Color.WHITE);
		mHDC.mCanvas = new Canvas(mBitmap);
		mHDC.mCanvas.scale(mScale, mScale);
	}

	public void initVStuff() {
		mDrawStaff.init_drawStuffs(mHDC, null);
	}

	/**
	 * Paints the score anew: backgrounds, measures, notes, chords and pedals.
	 */
	public void updateBitmap() {
		synchronized (this) {
			if (getWidth() > 0 && getHeight() > 0
					&& (mBitmap.getWidth() != (int)(getWidth() * mScale) || mBitmap.getHeight() != (int)(getHeight() * mScale))) {
				resize(getWidth(), getHeight());
			}
			mBitmap.eraseColor(Color.WHITE);
			mDrawStaff.drawBgs(mHDC);
			mDrawStaff.drawMeass(mHDC, 0);
			mDrawStaff.drawNotes(mHDC, 0);
			mDrawStaff.drawChord(mHDC);
			mDrawStaff.drawPedal(mHDC);
		}
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
	}

	public void startDrawTimer() {
		stopDrawTimer();
		mDrawTimer = new Timer();
		mDrawTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				musicalStaffManager.draw();
			}
		}, 0, DRAW_PERIOD_MSEC);
	}

	public void stopDrawTimer() {
		if (mDrawTimer != null) {
			mDrawTimer.cancel();
			mDrawTimer = null;
		}
	}

	public void requestRender() {
		postInvalidate();
	}

	/**
	 * Makes a GL texture holding the score bitmap and returns its id.
	 */
	public synchronized int createTexture() {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		mMusicalStaffRender.textureNo = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
		return ids[0];
	}

	/**
	 * Copies the score bitmap into the host's texture scoreTexId and returns its id.
	 */
	public synchronized int updateExternalTexture() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, scoreTexId);
		GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, mBitmap);
		return scoreTexId;
	}

	/**
	 * Puts an image (as getScoreImageData gives it) into the score bitmap.
	 */
	public void copyScoreData(byte[] scoreData) {
		Bitmap image = BitmapFactory.decodeByteArray(scoreData, 0, scoreData.length);
		if (image != null) {
			synchronized (this) {
				new Canvas(mBitmap).drawBitmap(image, null, new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), null);
			}
			postInvalidate();
		}
	}
}
