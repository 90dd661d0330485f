/*
 * Exposes score-image operations to Unity through one shared instance that forwards them to the
 * MusicalStaffManager singleton, while native methods hold the display settings and chord data.
 * Each settings change runs the native setter and a fast redraw while the manager's draw semaphore
 * is held. Chord selection and swipes update the staff and then redraw the piano roll; swipes are
 * ignored while the native side reports playing. The rendered score reaches Unity through a
 * texture id stored on the staff view.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import com.unity3d.player.UnityPlayer;

import jp.co.dradania.chordanaplay.lib.ChordanaPlayActivity;
import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;

public class NativePluginScoreImage {
    private static NativePluginScoreImage instance = new NativePluginScoreImage();
    private int count = 0;

    MusicalStaffManager mMusicalStaffManager;

    public static NativePluginScoreImage getInstance()
    {
        return instance;
    }

    /**
     * コンストラクタ
     */
    public NativePluginScoreImage() {
        // Captured once at construction and used by the forwarding methods below.
        mMusicalStaffManager = MusicalStaffManager.getInstance();
    }

    private void draw() {
        MusicalStaffManager.getInstance().draw();
    }

    /**
     * スコア画像のパスの取得
     * @return 常に null
     */
    public String getScoreImagePath() {
        return null;

    }

    public void scoreImageTerminate() {
        mMusicalStaffManager.stopDrawing();
    }


    /**
     * スコア画像のピンチイン、ピンチアウト > 縦にする
     * @param value ピンチ量
     */
    public void pinchVertical(float value) {
        // The pinch amount is truncated toward zero, e.g. 2.7 becomes 2 and -1.5 becomes -1.
        mMusicalStaffManager.pinchVertical((int)value);
    }

    /**
     * スコア画像のピンチイン、ピンチアウト >横曲線を追従させて左右
     * @param value ピンチ量
     */
    public void pinchHorizonal(float value) {
        mMusicalStaffManager.pinchHorizonal((int)value);
    }


    public void pinchInOutEnd() {
        mMusicalStaffManager.initPinchInOut();
    }


    public void setResolution(int value) {
        // Order: acquire, native change, redraw, release, so that the change and the repaint both
        // happen while the semaphore is held; the other setters and drawFast follow the same
        // order.
        mMusicalStaffManager.getDrawSemaphore();

        nSetResolution(value);

        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }
    private native void nSetResolution(int arg);


    /**
     * 可変小節線長のON/OFF
     * @param isVisible t:有効 f:無効
     */
    public void setMeasureWidth(boolean isVisible) {

        mMusicalStaffManager.getDrawSemaphore();
        nSetMeasureWidth(isVisible);
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }
    private native void nSetMeasureWidth(boolean isVisible);


    /**
     * 段区切りON/OFF
     * @param isVisible t:有効 f:無効
     */
    public void setLineSeparate(boolean isVisible) {

        mMusicalStaffManager.getDrawSemaphore();
        nSetLineSeparate(isVisible);
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }
    private native void nSetLineSeparate(boolean isVisible);


    /**
     *	運指表示ON/OFF
     * @param isVisible t:有効 f:無効
     */
    public void setFingering(boolean isVisible) {

        mMusicalStaffManager.getDrawSemaphore();
        nSetFingering(isVisible);
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }
    private native void nSetFingering(boolean isVisible);

    private native int nSearchChord(int x, int y);
    public String getChordRootName(int _ctTarget, int _index) {
        return nGetChordRootName(_ctTarget, _index);
    }
    public String getChordTypeName(int _ctTarget, int _index) {
        return nGetChordTypeName(_ctTarget, _index);
    }
    private native String nGetChordRootName(int _ctTarget, int _index);
    private native String nGetChordTypeName(int _ctTarget, int _index);
    public int isChordOnTouchPosition(float x, float y) {
        // x and y are fractions of the view, e.g. 0.5 on a 1024-wide score gives 512; the native
        // search result is returned unchanged.
        return nSearchChord((int)(mMusicalStaffManager.viewScoreWidth * x), (int)(mMusicalStaffManager.viewScoreHeight * y));
    }
    public void selectChord(int iChordIndex, int iChordType) {
        mMusicalStaffManager.selectChord(iChordIndex, iChordType);
        // The piano roll is redrawn after the staff's chord selection changes.
        PianoRollManager.getInstance().draw();
    }
    public void selectSpecifiedChord(int iChordIndex, int spcIndex, int iChordType) {
        mMusicalStaffManager.selectSpecifiedChord(iChordIndex, spcIndex, iChordType);
        PianoRollManager.getInstance().draw();
    }
    private native boolean nIsPlaying();
    public void swipeUp() {
        // Swipes are dropped while the native side reports playing, so the staff can only be moved
        // by hand when it is stopped.
        if (nIsPlaying()) {
            return;
        }
        mMusicalStaffManager.swipeUp();
        PianoRollManager.getInstance().draw();
    }
    public void swipeDown() {
        if (nIsPlaying()) {
            return;
        }
        mMusicalStaffManager.swipeDown();
        PianoRollManager.getInstance().draw();
    }
    public void swipeLeft() {
        if (nIsPlaying()) {
            return;
        }
        mMusicalStaffManager.swipeLeft();
        PianoRollManager.getInstance().draw();
    }
    public void swipeRight() {
        if (nIsPlaying()) {
            return;
        }
        mMusicalStaffManager.swipeRight();
        PianoRollManager.getInstance().draw();
    }

    /**
     * スコア更新フラグ
     * @param value true:更新 false:非更新
     */
    private native void nSetScoreUpdate(int value);

    /**
     * スコア更新フラグ
     * @return true:更新指示あり false:更新指示なし
     */
    private native boolean nGetScoreUpdate();
    /**
     * Passes the int flag straight to native code; getScoreUpdate reads the native flag back as a
     * boolean.
     */
    public void setScoreUpdate(int value) {
        nSetScoreUpdate(value);
    }
    public boolean getScoreUpdate() {
        return nGetScoreUpdate();
    }

    public void drawFast()
    {
        mMusicalStaffManager.getDrawSemaphore();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    public int  updateExternalTexture()
    {
        // Forwards to the staff view and returns its result unchanged.
        return mMusicalStaffManager.musicalStaffView.updateExternalTexture();
    }
    public void setTexturePtr(int textureId)
    {
        // Stored on the staff view; getTexturePtr reads the same field back.
        mMusicalStaffManager.musicalStaffView.scoreTexId = textureId;
    }
    public int getTexturePtr()
    {
        return mMusicalStaffManager.musicalStaffView.scoreTexId;
    }

    public void createCheckTexture(byte[] scoreData)
    {
        mMusicalStaffManager.musicalStaffView.copyScoreData(scoreData);
    }

    public void scoreImageInitialize()
    {
        ((ChordanaPlayActivity) UnityPlayer.currentActivity).Init();
        mMusicalStaffManager.startDrawing();
        mMusicalStaffManager.initializeScoreView();
    }

}
