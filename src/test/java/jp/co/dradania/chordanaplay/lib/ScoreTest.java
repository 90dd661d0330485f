/*
 * Drives the score image engine through its plugin entry points under Robolectric with native
 * graphics, and checks both the Unity messages it sends and the pixels of the image it renders.
 * Each test starts Unity, loads internal song 0, initializes the score, sets guide mode 0 and
 * waits for drawing to settle, and tearDown pauses play and terminates the score. A redraw is
 * detected by clearing the recorded messages and looking for ScoreImage.ReceiveImageData. Images
 * are judged by decoding the manager's image bytes and scanning rows for pixels whose red is below
 * 200.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.dradania.chordanaplay.lib.Manager.MusicalStaffManager;
import jp.co.dradania.chordanaplay.lib.Manager.SongListManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginScoreImage;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSetting;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/**
 * The score on a 2208 x 1242 display at density 3 (736 x 157 score units), with the first
 * internal song (four measures) loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreTest {
    private NativePluginScoreImage score;
    private MusicalStaffManager manager;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        // The load's OK message is checked before the score is set up, so the score starts from a
        // loaded song.
        NativePluginSongList.getInstance().selectSong(0, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        score = NativePluginScoreImage.getInstance();
        manager = MusicalStaffManager.getInstance();
        score.scoreImageInitialize();
        NativePluginSetting.getInstance().setGuideMode(0);
        // Gives the drawing started by initialization and by the guide mode change time to finish
        // before a test clears and reads the messages.
        Thread.sleep(300);
    }

    @After
    public void tearDown() {
        NativePluginSongPlayer.getInstance().pauseSong();
        score.scoreImageTerminate();
    }

    private boolean redrawn(Runnable action) {
        // Clearing first means only a ReceiveImageData sent during the action counts as a redraw.
        Unity.clear();
        action.run();
        return Unity.sent("ScoreImage.ReceiveImageData");
    }

    private Bitmap scoreImage() {
        byte[] data = manager.getScoreImageData();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Test
    public void job12_scoreViewStartsSendsItsSizesAndImage() throws Exception {
        Unity.clear();
        // Initializing again resends the sizes in device pixels: 2208 wide, 471 high (157 score
        // units times density 3), and the large image twice that, 942.
        score.scoreImageInitialize();
        assertTrue(Unity.messages().contains("ScoreImage.SetScoreWidth 2208"));
        assertTrue(Unity.messages().contains("ScoreImage.SetScoreHeight 471"));
        assertTrue(Unity.messages().contains("ScoreArea.SetScoreHeight 471"));
        assertTrue(Unity.messages().contains("LargeScoreImage.SetScoreHeight 942"));
        assertTrue(redrawn(score::drawFast));

        byte[] data = manager.getScoreImageData();
        // Four bytes per pixel over 736 x 157 score units gives 462,208 bytes.
        assertEquals(736 * 157 * 4, data.length);
        Bitmap image = scoreImage();
        assertEquals(736, image.getWidth());
        score.createCheckTexture(data);
        assertTrue(manager.getScoreTexture() >= 0);
        // The texture made from the image data is set back on the plugin, and updating the
        // external texture answers that same pointer.
        score.setTexturePtr(manager.getScoreTexture());
        assertEquals(score.getTexturePtr(), score.updateExternalTexture());

        // Once terminated, the score sends no image even when the play position changes and 300 ms
        // pass.
        score.scoreImageTerminate();
        Thread.sleep(200);
        Unity.clear();
        NativePluginSongPlayer.getInstance().setPlayPosition(0.5f);
        Thread.sleep(300);
        assertFalse(Unity.messages().contains("ScoreImage.ReceiveImageData "));
    }

    /** The measure under the left edge of the score. */
    private int firstMeasureShown() {
        // A touch at 1% of the width and half the height answers the index of the measure there,
        // the same index a chord touch gives.
        return score.isChordOnTouchPosition(0.01f, 0.5f);
    }

    @Test
    public void job13_pinchAndSwipeRedrawExceptWhilePlaying() {
        // With four measures, a left swipe scrolls until measure 3, the last, is at the left edge;
        // a right swipe brings back measure 0.
        score.swipeLeft();
        assertEquals(3, firstMeasureShown());
        score.swipeRight();
        assertEquals(0, firstMeasureShown());
        assertTrue(redrawn(() -> score.pinchHorizonal(2.5f)));
        assertTrue(redrawn(() -> score.pinchVertical(-1.2f)));
        score.pinchInOutEnd();

        assertTrue(NativePluginSongPlayer.getInstance().playSong());
        // While playing, the swipe is ignored and measure 0 stays at the left edge.
        score.swipeLeft();
        assertEquals(0, firstMeasureShown());
    }

    @Test
    public void job14_displaySettingsRedrawAndGuideModeSetsTheStaffs() throws Exception {
        assertTrue(redrawn(() -> score.setResolution(2)));
        assertTrue(redrawn(() -> score.setFingering(true)));

        Unity.clear();
        // Guide mode 1 sets the large image to 1413, three rows of 471, and draws it.
        NativePluginSetting.getInstance().setGuideMode(1);
        assertTrue(Unity.sent("LargeScoreImage.SetImageHeight 1413"));
        assertTrue(Unity.sent("LargeScoreImage.ReceiveImageData"));
        // three staff rows of six measures each go on through an 18-measure song
        assertTrue(SongListManager.getInstance().readExternalMidiSong(longSong(), 0, false));
        // Renders the new song straight through the manager before its image is read.
        manager.drawFast(false);
        Bitmap image = scoreImage();
        for (int row = 0; row < 3; row++) {
            // Each row is 157 score units tall, so y = 58, 215 and 372 cross the three rows at the
            // same height job16 uses.
            assertEquals(5, barLines(image, 58 + 157 * row));
        }
        assertTrue(redrawn(() -> NativePluginSetting.getInstance().setGuideMode(0)));
    }

    /** A song of 18 measures, one whole-note middle C each. */
    private static String longSong() throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < 18; i++) {
            // Each measure is delta 0, note on for key 60 at velocity 100, then the
            // variable-length delta 0x8f 0x00, which is 1920 ticks (four quarters at 480), and the
            // note off.
            track.write(new byte[] {0, (byte) 0x90, 60, 100, (byte) 0x8f, 0, (byte) 0x80, 60, 0});
        }
        // The end-of-track meta event closes the track.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.mid");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("MThd");
            out.writeInt(6);
            // writeInt(1) fills the two 16-bit header fields at once: format 0 and one track.
            out.writeInt(1);
            // 480 ticks per quarter note.
            out.writeShort(480);
            out.writeBytes("MTrk");
            out.writeInt(track.size());
            track.writeTo(out);
        }
        return file.getPath();
    }

    /** The bar lines crossing height y right of the clef. */
    private static int barLines(Bitmap image, int y) {
        int bars = 0;
        // Starting at x = 40 skips the clef.
        for (int x = 40; x < image.getWidth(); x++) {
            // A bar is counted at each left edge of a dark run, a pixel with red below 200 whose
            // left neighbour has red 200 or more; between two staff lines the horizontal lines are
            // not crossed.
            if (Color.red(image.getPixel(x, y)) < 200 && Color.red(image.getPixel(x - 1, y)) >= 200) bars++;
        }
        return bars;
    }

    @Test
    public void job15_chordsAreFoundByTouchNamedAndSelected() {
        // At 20% of the width (about x 147 of 736) the touch lands on measure 1's chord; at 90% it
        // finds none and answers -1.
        int chord = score.isChordOnTouchPosition(0.2f, 0.5f);
        assertEquals(1, chord);
        assertEquals(-1, score.isChordOnTouchPosition(0.9f, 0.5f));
        // Root and type names come separately: D and m for measure 1's chord.
        assertEquals("D", score.getChordRootName(0, chord));
        assertEquals("m", score.getChordTypeName(0, chord));
        // the fourth measure's chord, F, as the score draws it
        assertEquals("F", score.getChordRootName(0, 3));
        assertEquals("", score.getChordTypeName(0, 3));
        assertTrue(redrawn(() -> score.selectChord(chord, 0)));
        // the selected chord's name is drawn in red (0x000000ff in the engine's BGR)
        Bitmap image = scoreImage();
        boolean red = false;
        // The box searched for the selected name is x 130 to 247 over the top 50 rows.
        for (int x = 130; x < 248; x++) {
            for (int y = 0; y < 50; y++) {
                int p = image.getPixel(x, y);
                red |= Color.red(p) > 200 && Color.blue(p) < 100 && Color.green(p) < 100;
            }
        }
        assertTrue(red);
    }

    @Test
    public void job16_theScoreShowsTheStaffAndTheSongsMeasures() {
        assertTrue(redrawn(score::drawFast));
        Bitmap image = scoreImage();
        int rows = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            int drawn = 0;
            for (int x = 0; x < image.getWidth(); x++) {
                if (Color.red(image.getPixel(x, y)) < 200) drawn++;
            }
            // A row counts as a staff line when more than 600 of its 736 pixels are dark, so short
            // marks such as notes and bar lines do not count.
            if (drawn > 600) rows++;
        }
        assertTrue("five staff lines", rows >= 5);
        // between the first two staff lines
        assertEquals("bar lines between the four measures", 3, barLines(image, 58));
    }
}
