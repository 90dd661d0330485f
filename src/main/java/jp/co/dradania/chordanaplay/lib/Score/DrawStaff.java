/*
 * Connects native score-drawing routines to an Android Canvas. Each public draw method stores the
 * given HDC in mHDC and then calls a native routine, while the package-private helpers draw text,
 * lines, arcs, polygons and curves onto mHDC's canvas with its single Paint. Font and color
 * selectors set that Paint's typeface, size and color, and several helpers overwrite its style,
 * width or color, so each setting lasts until another helper changes it.
 */
package jp.co.dradania.chordanaplay.lib.Score;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import jp.co.dradania.chordanaplay.lib.MyApp;

public class DrawStaff {
	
	class HINSTANCE{		}

    private native void nDrawMeass(int nPageIdx);
    private native void nDrawBgs();
	private native void nDrawNotes(int nPageIdx);
	private native void nDrawChord();
	private native void nDrawPedal();
	private native int nGetLineHeight();
	private native int nGetFontSize();
	
	/**
	 * Every helper draws through this; it is set by init_drawStuffs or any public draw call, and a
	 * helper used before either throws a NullPointerException.
	 */
	HDC mHDC;
	/**
	 * Polyline built across calls: MoveToEx starts it, LineCont extends it, and LineTo extends and
	 * strokes it, so the latter two need MoveToEx first.
	 */
	private Path mPath;
	
	public void init_drawStuffs(HDC pDC,HINSTANCE hInst){
		mHDC = pDC;
	}
	
	public void delete_drawStuffs(){
	}
	
	public void drawMeass(HDC pDC, int nPageIdx){
		mHDC = pDC;
		nDrawMeass(nPageIdx);
	}
	
	public void drawBgs(HDC pDC){
		mHDC = pDC;
		nDrawBgs();
	}

	public void drawNotes(HDC pDC, int nPageIdx){
		mHDC = pDC;
		nDrawNotes(nPageIdx);
	}

	/**
	 * Uses the note glyph font at the full native size; if the asset fails to load, the Paint is
	 * given a null typeface.
	 */
	void select_NoteFonts(){
		int size = nGetFontSize();
		
		Typeface typeface = setCustomFont(MyApp.getAppContext(), "fonts/" + "CASIO811-CdnPlay.ttf");
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size);
	}
	
	void select_NoteSmallFonts(){
		int size = nGetFontSize();
		
		Typeface typeface = setCustomFont(MyApp.getAppContext(), "fonts/" + "CASIO811-CdnPlay.ttf");
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size);
	}
	
	public void drawChord(HDC pDC){
		mHDC = pDC;
		nDrawChord();
	}

	public void drawPedal(HDC pDC){
		mHDC = pDC;
		nDrawPedal();
	}
	
	void select_ArtistFonts(){
	}
	
	/**
	 * Size is 12/21 of the native size with integer division, e.g. 42 becomes 24.
	 */
	void select_PageFonts(){
		int size = nGetFontSize();
		Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size*12/21);
	}
	
	void select_ChordFonts(){
		int size = nGetFontSize();
		Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size*12/21);
	}
	
	/**
	 * 8/18 of the native size, truncated: 36 gives 16.
	 */
	void select_FingerFonts(){
		int size = nGetFontSize();
		Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size*8/18);
	}

	void select_LyricFonts(){
		int size = nGetFontSize();
		Typeface typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
		mHDC.mPaint.setTypeface(typeface);
		mHDC.mPaint.setTextSize(size*12/21);
	}

	/**
	 * Returns null when the asset cannot be loaded, because CachedTypefaces.get returns null on
	 * failure.
	 */
	public Typeface setCustomFont(Context context, String asset) {
		try {
			return CachedTypefaces.get(context, asset);
		} catch (Exception e) {
			return null;
		}
	}


	void TextOut( int x, int y, byte[] byte_str, int nLen ) {

		// Moves the baseline down by 21/4 line heights, truncated: a line height of 8 gives 42.
		int offset = (nGetLineHeight()*21/4);
		String str = "";
		try{
			// nLen is not used; the whole array is decoded.
			str = new String(byte_str,"UTF-8");
		}catch (Exception e){
		}
		if (str != ""){
			mHDC.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mHDC.mCanvas.drawText(str, x, y+offset, mHDC.mPaint);
		}
	}

	void TextOutNoAdj(int x, int y, byte[] byte_str, int len) {
		// Moves the baseline down by exactly one line height, unlike TextOut.
		int offset = (nGetLineHeight()*4/4);
		String str = "";
		try{
			str = new String(byte_str,"UTF-8");
		}catch (Exception e){
		}
		if (str != ""){
			mHDC.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mHDC.mCanvas.drawText(str, x, y+offset, mHDC.mPaint);
		}
	}

	/**
	 * Example: 0x000000FF gives pure red and 0x00FF0000 pure blue; the top byte is dropped and
	 * alpha is always 255.
	 */
	void SetTextColor(int color) {
		// color is stored as 0x00BBGGRR
		mHDC.mPaint.setColor(Color.rgb(0x0000ff&color,(0x0000ff00&color)>>8, (0x00ff0000&color)>>16));
	}

	/**
	 * Sets antialiasing, a width of 1 and a fixed dark grey on the shared Paint, and these stay in
	 * effect for later helpers.
	 */
	void StuffMoveAndLine( int x0, int y0, int x1, int y1 ) {
		mHDC.mPaint.setAntiAlias(true);
		mHDC.mPaint.setStrokeWidth(1);
		mHDC.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mHDC.mPaint.setColor(Color.argb(255,25,25,25));
		Path path = new Path();
		path.moveTo(x0,y0);
		path.lineTo(x1,y1);
		mHDC.mCanvas.drawPath(path,mHDC.mPaint);
	}

	void MoveToEx(int x, int y, int param) {
		mPath = new Path();
		mPath.moveTo(x,y);
	}

	void LineCont( int x, int y ) {
		mPath.lineTo(x,y);
	}

	void LineTo( int x, int y ) {
		mPath.lineTo(x,y);
		// Only the style is forced here; color and width are whatever earlier helpers left on the
		// Paint.
		mHDC.mPaint.setStyle(Paint.Style.STROKE);
		mHDC.mCanvas.drawPath(mPath,mHDC.mPaint);
	}

	void Ellipse( int x0, int y0, int x1, int y1 ) {
	}

	void Rectangle( int x0, int y0, int x1, int y1 ){
		// Uses the Paint as the last helper left it, so fill style and color depend on call order.
		mHDC.mCanvas.drawRect(x0,y0,x1,y1,mHDC.mPaint);
	}

	/**
	 * Only p[0] to p[3] are read and nVertex is not used; each quadTo has its control point at its
	 * start, so the four edges are straight and the path returns to p[3] before being filled
	 * black.
	 */
	void Polygon( POINT p[], int nVertex ) {

		Path path = new Path();
		mHDC.mPaint.setAntiAlias(true);
		mHDC.mPaint.setStrokeWidth(1);
		mHDC.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mHDC.mPaint.setColor(Color.BLACK);
		path.moveTo(p[3].x,p[3].y);
		path.quadTo(p[3].x,p[3].y,p[0].x,p[0].y);
		path.quadTo(p[0].x,p[0].y,p[1].x,p[1].y);
		path.quadTo(p[1].x,p[1].y,p[2].x,p[2].y);
		path.quadTo(p[2].x,p[2].y,p[3].x,p[3].y);
		mHDC.mCanvas.drawPath(path,mHDC.mPaint);
	}

	void Arc(int x1, int y1, int x2, int y2, int ax1, int ay1, int ax2, int ay2) {
		float bx1 = x1;
		float by1 = y1;
		float bx2 = x2;
		float by2 = y2;
		float nD;
		float nHalf;
		double nRad;
		float dx = bx2 - bx1;
		float dy = by2 - by1;
		float cx;
		float cy;

		RectF rc;

		float s;
		float eStart;
		float eNum;

		// radius of the circle through both end points with the given height
		nD = ((dy*dy) + (dx*dx/4)) / (2*dy);
		nHalf = dx / 2;			/* 1/2前を事前に計算 */
		cx = bx1+nHalf;
		// nRad is the half-angle of the chord seen from the centre; e.g. dx 8, dy 2 gives nD =
		// (4+16)/4 = 5, nHalf 4, nRad = acos(0.8) ≈ 36.87°.
		nRad = Math.acos(nHalf/nD);

		// Left to right, e.g. (0,0) to (8,·) with dy 2: centre (4,-3), sweep from 36.87° to
		// 143.13°, so the curve bulges down to y 2.
		if(bx2 > bx1) {
			cy = by1-(nD-dy);
			rc = new RectF(cx-nD,cy-nD,cx+nD,cy+nD);
			s = (float)(nRad * 180 / Math.PI);
			eStart = s;
			eNum = (float)((Math.PI - nRad) * 180 / Math.PI);
		}else {
			cy = by2+(nD-dy);
			rc = new RectF(cx-nD,cy-nD,cx+nD,cy+nD);
			s = (float)((2*Math.PI - nRad) * 180 / Math.PI);
			eStart = s;
			eNum = (float)((nRad + Math.PI) * 180 / Math.PI);
		}
		mHDC.mPaint.setAntiAlias(true);
		mHDC.mPaint.setStrokeWidth(1);
		mHDC.mPaint.setStyle(Paint.Style.STROKE);
		mHDC.mPaint.setColor(Color.argb(255,0,0,0));
		// The sweep is the end angle minus the start angle in degrees, clockwise on the canvas;
		// useCenter false draws only the curve.
		mHDC.mCanvas.drawArc(rc,eStart,eNum-eStart, false, mHDC.mPaint);
	}

	/**
	 * Fills a closed shape from (x0,y0) to (x1,y0) along two cubic curves, out with control points
	 * at y_above and back with them at y_bottom; the controls sit at 1/20 and 19/20 of the width,
	 * e.g. x0 0 and x1 100 put them at x 5 and 95.
	 */
	public void MXmlBezier(float x0, float y0, float x1, float y_above, float y_bottom) {

		Path path = new Path();
		mHDC.mPaint.setAntiAlias(true);
		mHDC.mPaint.setStrokeWidth(1);
		mHDC.mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mHDC.mPaint.setColor(Color.BLACK);
		path.moveTo(x0, y0);
		float px1 = (float)(x0+((x1-x0)/20.0));
		float px2 = (float)(x0+((x1-x0)*19.0/20.0));
		path.cubicTo(px1,y_above,px2,y_above,x1,y0);
		path.cubicTo(px2,y_bottom,px1,y_bottom,x0,y0);
		mHDC.mCanvas.drawPath(path,mHDC.mPaint);
	}	
}
