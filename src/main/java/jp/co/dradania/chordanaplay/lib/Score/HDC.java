package jp.co.dradania.chordanaplay.lib.Score;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The drawing context DrawStaff paints through: a canvas over the score bitmap and its paint.
 */
public class HDC {
	public Paint mPaint;
	public Canvas mCanvas;
}
