/*
 * Routes play settings (finger guide, step lesson, tempo, transpose and hand guide) to native code
 * and keeps the score views in step. A single instance made at class load caches the musical-staff
 * and finger-guide managers. Transpose and hand-guide changes run between the staff manager's
 * getDrawSemaphore and releaseDrawSemaphore: the native change happens first, then the piano roll
 * and staff are redrawn. Tempo changes and the getters go straight to native code without the
 * semaphore or a redraw.
 */
package jp.co.dradania.chordanaplay.lib.NativePlugin;

import jp.co.dradania.chordanaplay.lib.Manager.FingerGuideManager;
import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.PianoRollManager;
import jp.co.dradania.chordanaplay.lib.Manager.ScoreCursorManager;

public class NativePluginPlaySetting {

    /**
     * Built during class initialization, so the managers it caches are fetched when this class is
     * first used.
     */
    private static NativePluginPlaySetting instance = new NativePluginPlaySetting();
    MusicalStaffManager mMusicalStaffManager;
    FingerGuideManager  mFingerGuideManager;

    public static NativePluginPlaySetting getInstance() {
        return instance;
    }

    // コンストラクタ
    public NativePluginPlaySetting() {
        mMusicalStaffManager = MusicalStaffManager.getInstance();
        mFingerGuideManager = FingerGuideManager.getInstance();
    }

    private native void nSetAppFingerGuideSw(boolean flag);

    private native void nDownTranspose();
    private native void nUpTranspose();
    private native void nResetTranspose();
    private native int  nGetTranspose();

    private native void nDownTempo();
    private native void nUpTempo();
    private native void nResetTempo();
    private native int  nGetTempo();
    private native void nReleaseTempoButton();

    private native void nSetBothHandGuide();
    private native void nSetLeftHandGuide();
    private native void nSetRightHandGuide();

    private native boolean nIsCurrentSong();
    
    private native void nSetStepLessonMode(int index);

    /**
     * Updates the Java-side guide before the native switch, so both sides end up with the same
     * flag.
     */
    public void setFingerGuide(boolean flag) {
        mFingerGuideManager.setGuide(flag);
        nSetAppFingerGuideSw(flag);
    }

    public void playSettingInitialize() {
    }

    public void setStepLesson(int index) {
        nSetStepLessonMode(index);
    }

    public void setTempo(int offset) {
    }

    /**
     * Tempo steps go straight to native code with no redraw and no semaphore.
     */
    public void downTempo() {
        nDownTempo();
    }

    public void upTempo() {
        nUpTempo();
    }
    
    public void resetTempo() {
        nResetTempo();
    }

    public int getTempo() {
        return nGetTempo();
    }

    public void releaseTempoButton() { nReleaseTempoButton(); }

    public void setTranspose(int key) {
    }

    /**
     * The semaphore is taken before the native transpose and released only after the piano roll
     * and staff have been redrawn in the new key.
     */
    public void downTranspose() {
        mMusicalStaffManager.getDrawSemaphore();
        nDownTranspose();
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    public void upTranspose() {
        mMusicalStaffManager.getDrawSemaphore();
        nUpTranspose();
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    public void resetTranspose() {
        mMusicalStaffManager.getDrawSemaphore();
        nResetTranspose();
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }
    
    public int getTranspose() {
        return nGetTranspose();
    }

    /**
     * After the native guide change, the score cursor height is refreshed from the staff manager's
     * scoreHeight only when a song is current. The redraws run either way, still under the
     * semaphore.
     */
    public void setBothHandGuide() {
        mMusicalStaffManager.getDrawSemaphore();
        nSetBothHandGuide();
        if(nIsCurrentSong()){
            ScoreCursorManager.getInstance().updateHeight(MusicalStaffManager.getInstance().scoreHeight);
        }
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    /**
     * Same steps as setBothHandGuide, using the left-hand native routine.
     */
    public void setLeftHandGuide() {
        mMusicalStaffManager.getDrawSemaphore();
        nSetLeftHandGuide();
        if(nIsCurrentSong()){
            ScoreCursorManager.getInstance().updateHeight(MusicalStaffManager.getInstance().scoreHeight);
        }
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    /**
     * Same steps as setBothHandGuide, using the right-hand native routine.
     */
    public void setRightHandGuide() {
        mMusicalStaffManager.getDrawSemaphore();
        nSetRightHandGuide();
        if(nIsCurrentSong()){
            ScoreCursorManager.getInstance().updateHeight(MusicalStaffManager.getInstance().scoreHeight);
        }
        PianoRollManager.getInstance().draw();
        mMusicalStaffManager.drawFast(true);
        mMusicalStaffManager.releaseDrawSemaphore();
    }

    /**
     * Redraws the staff without taking the draw semaphore, unlike the transpose and hand-guide
     * methods.
     */
    public void drawScore() {
        mMusicalStaffManager.draw();
    }
}
