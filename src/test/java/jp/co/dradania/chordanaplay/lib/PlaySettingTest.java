/*
 * Checks transpose, tempo, hand guide and finger guide settings through NativePluginPlaySetting.
 * setUp loads internal song 0, waits for the load to finish and clears Unity's messages, so each
 * test sees only the messages it causes.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginPlaySetting;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/** Play settings on the first internal song (120 BPM). */
@RunWith(RobolectricTestRunner.class)
public class PlaySettingTest {
    private NativePluginPlaySetting setting;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        NativePluginSongList.getInstance().selectSong(0, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        setting = NativePluginPlaySetting.getInstance();
        Unity.clear();
    }

    @Test
    public void job9_transposeStepsAndRedrawsTheScore() {
        // From 0, two steps up and one down leave 1; changing the transpose must redraw the score
        // image.
        setting.resetTranspose();
        setting.upTranspose();
        setting.upTranspose();
        setting.downTranspose();
        assertEquals(1, setting.getTranspose());
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));
        setting.resetTranspose();
        assertEquals(0, setting.getTranspose());
    }

    @Test
    public void job10_tempoStepsAndSetsThePlayersTempo() {
        // Tempo is kept as a percentage: 100 becomes 101 after one step, and the player runs at
        // 121 BPM, since 120 at 101 percent is 121.2.
        setting.resetTempo();
        setting.upTempo();
        setting.releaseTempoButton();
        assertEquals(101, setting.getTempo());
        assertEquals(121, NativePluginSongPlayer.getInstance().getPlayerTempo());
        // Two steps down from 101 give 99.
        setting.downTempo();
        setting.downTempo();
        assertEquals(99, setting.getTempo());
        setting.resetTempo();
        assertEquals(100, setting.getTempo());
    }

    @Test
    public void job11_handGuideRedrawsTheScoreAndTheFingerGuideLightsItsKeys() {
        setting.setLeftHandGuide();
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));

        // the third song's third measure starts with A below middle C, then middle C
        NativePluginSongList.getInstance().selectSong(2, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        setting.setFingerGuide(true);
        NativePluginSongPlayer player = NativePluginSongPlayer.getInstance();
        // Playing from the middle of the third song must light key 57 as a left-hand guide and
        // then set it back to default, with no right-hand guide at any time.
        player.setPlayPosition(0.5f);
        assertTrue(player.playSong());
        assertTrue(Unity.sent("KeyboardView.setLeftGuide 57"));
        assertTrue(Unity.sent("KeyboardView.setDefault 57"));
        player.pauseSong();
        assertFalse(Unity.messages().stream().anyMatch(m -> m.startsWith("KeyboardView.setRightGuide")));
        setting.setFingerGuide(false);
        setting.setBothHandGuide();
    }
}
