package jp.co.dradania.chordanaplay.lib;

import com.unity3d.player.UnityPlayerActivity;

import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;

/**
 * The activity the device starts and Unity runs in; Unity's scripts reach it through
 * UnityPlayer.currentActivity.
 */
public class ChordanaPlayActivity extends UnityPlayerActivity {

    /**
     * Readies the score view for this activity. MusicalStaffManager sizes it from the activity's
     * display, which it cannot do when it is created before Unity's activity exists.
     */
    public void Init() {
        MusicalStaffManager manager = MusicalStaffManager.getInstance();
        if (manager.musicalStaffView == null) {
            manager.init();
        }
    }

    /**
     * Redraws the score bitmap; MusicalStaffManager calls this while it holds the draw permit.
     */
    public void updateBitmap() {
        MusicalStaffManager.getInstance().musicalStaffView.updateBitmap();
    }
}
