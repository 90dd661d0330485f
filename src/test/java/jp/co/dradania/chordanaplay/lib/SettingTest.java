/*
 * Exercises the settings plugin on internal song 1, checking the values it returns, the Unity
 * messages it sends and the system state it changes: stream volume, started activities and timer
 * threads. It also checks that score redraws stop while the settings screen is open. setUp saves
 * the default locale and tearDown restores it, because job40 replaces it for each manual; tearDown
 * also pauses any play the rhythm and track monitor tests started. Tests are sorted by name, and
 * the two-digit numbers keep that order numeric.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.io.InputStream;
import java.util.Locale;

import jp.co.dradania.chordanaplay.lib.Manager.KeyboardLinkManager;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginScoreImage;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSetting;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongList;
import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginSongPlayer;

/**
 * Settings, on the second internal song (a waltz in 3/4). The keyboard link's volume control
 * holds the first test's context, so that test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingTest {
    private NativePluginSetting setting;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Unity.start();
        NativePluginSongList.getInstance().selectSong(1, 0, false, 0);
        assertTrue(Unity.sent("SongListScreenManager.finishedLoadingSong OK"));
        setting = NativePluginSetting.getInstance();
        // Clearing after the load leaves only the messages the test itself causes.
        Unity.clear();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        NativePluginSongPlayer.getInstance().pauseSong();
    }

    @Test
    public void job34_keyboardLinkHoldsTheVolumeAndTransfersTheSong() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The link raises the music stream from 5 to 15, and canceling puts back the 5 held
        // before; both changes are awaited.
        setting.touchKeyboardLinkButton();
        assertTrue(Unity.await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 15));
        setting.cancelKeyboardLink();
        assertTrue(Unity.await(() -> am.getStreamVolume(AudioManager.STREAM_MUSIC) == 5));

        // Transfer runs initialize, send, terminate: sending ends by closing the loading dialog,
        // and termination dismisses the current alert.
        assertTrue(setting.transferInitialize());
        setting.transferSongData();
        assertTrue(Unity.sent("TransferStartButton.DestroyLoadingDialog"));
        setting.transferTerminate();
        assertTrue(Unity.sent("AlertManager.DestroyCurrentAlert"));
    }

    @Test
    public void job35_rhythmFollowsTheSongsBeatAndPlays() {
        int index = setting.getRecommendedRhythmIndex();
        // The rhythm recommended for the waltz has a 3/4 beat.
        setting.selectRhythm(index);
        assertEquals(3, setting.getRhythmNumerator());
        assertEquals(4, setting.getRhythmDenominator());
        int size = setting.getRhythmDataSize();
        assertTrue(size > 0);
        // Transfer time is the rhythm data size divided by 1200, so a size of 2400 gives 2.0.
        assertEquals(size / 1200.0f, setting.getTransferTime(), 0.001f);

        setting.playRhythm();
        // Rhythm playback is awaited to start and then to end by itself.
        assertTrue(Unity.await(KeyboardLinkManager.getInstance()::isRhythmPlaying));
        assertTrue(Unity.await(() -> !KeyboardLinkManager.getInstance().isRhythmPlaying()));
    }

    @Test
    public void job36_pianoSongTransfer() {
        assertTrue(setting.transferPianoInitialize());
        assertTrue(Unity.sent("SettingListViewitem_Transfer.CompletedInitializeSongTransfer true"));
        // Confirming the USB transfer makes the canvas update its information.
        setting.confirmOKUSBSongTransfer();
        assertTrue(Unity.sent("TransferPianoCanvas.UpdateInformation"));

        int size = setting.getPianoSongDataSize(false);
        assertTrue(setting.isPianoSongDataSizeEnabled(false));
        // Writes the current song into user slot 2, which then takes the one-based name User Song
        // 3 and reports its size as the same byte count.
        assertTrue(setting.transferPianoSongData(2, 1, size, false));
        assertTrue(setting.isUserSong(2));
        assertEquals("User Song 3", setting.getUserSongName(2));
        assertEquals(String.valueOf(size), setting.getUserSongSize(2));
        // Deleting the slot leaves it empty again, so isUserSong answers false.
        setting.deleteUserSong(2);
        assertFalse(setting.isUserSong(2));
        setting.transferPianoTerminate();
    }

    @Test
    public void job37_appVolumeStepsAndHeadphones() {
        // Volume moves one step at a time: 5 up to 6, down twice to 4, and reset returns 10.
        setting.setAppVolume(5);
        setting.upAppVolume();
        assertEquals(6, setting.getAppVolume());
        setting.downAppVolume();
        setting.downAppVolume();
        assertEquals(4, setting.getAppVolume());
        setting.resetAppVolume();
        assertEquals(10, setting.getAppVolume());
        assertFalse(setting.getHeadPhoneState());
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Adding a wired headphone output to the audio manager turns the headphone state to true.
        shadowOf(am).addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build(), false);
        assertTrue(setting.getHeadPhoneState());
    }

    @Test
    public void job38_trackMonitorClearsThePlayedTracks() throws Exception {
        NativePluginSongPlayer player = NativePluginSongPlayer.getInstance();
        // With the track monitor on, a 200 ms play then pause sends OffTrackSignal 1; with it off,
        // the same play and pause sends none.
        setting.setTrackMonitor(true, false);
        assertTrue(player.playSong());
        Thread.sleep(200);
        assertTrue(player.pauseSong());
        assertTrue(Unity.messages().contains("TrackMonitorCanvas.OffTrackSignal 1"));

        setting.setTrackMonitor(false, false);
        Unity.clear();
        assertTrue(player.playSong());
        assertTrue(player.pauseSong());
        assertFalse(Unity.messages().contains("TrackMonitorCanvas.OffTrackSignal 1"));
    }

    @Test
    public void job39_appInfoAndExternalPages() {
        assertEquals(Locale.getDefault().getCountry(), setting.getRegionCode());
        assertEquals("Version 1.0   build 1", setting.getAppVersionString());
        // Two calls give two different IDs, so a new one is made on each call.
        assertNotEquals(NativePluginSetting.getUniqueIDString(), NativePluginSetting.getUniqueIDString());
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/currentSong.mid", NativePluginSetting.getPianoSongDataFilePath());

        setting.selectAppInfo();
        // getNextStartedActivity takes each started intent off the queue, so the second check sees
        // the keyboard info intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        setting.selectKeyboardInfo();
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void job40_opensTheManualForTheLanguage() throws Exception {
        // Chinese picks traditional for Taiwan and simplified for Singapore, zh with the US region
        // falls to English, and Brazil gets Portuguese.
        String[][] manuals = {{"ja_JP", "manual-jp.pdf"}, {"zh_TW", "manual-zh-hant.pdf"}, {"zh_SG", "manual-zh-hans.pdf"},
                {"zh_US", "manual-en.pdf"}, {"pt_BR", "manual-pt.pdf"}};
        for (String[] manual : manuals) {
            // The tags are turned into the dash form that forLanguageTag parses.
            Locale.setDefault(Locale.forLanguageTag(manual[0].replace('_', '-')));
            setting.openManual();
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("application/pdf", view.getType());
            assertTrue(manual[0], view.getData().getPath().endsWith("/" + manual[1]));
            // The opened content must be a real PDF, starting with the four bytes %PDF.
            try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(view.getData())) {
                assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
            }
        }
    }

    @Test
    public void job41_theScoreIsNotRedrawnOnTheSettingsScreen() throws Exception {
        NativePluginScoreImage.getInstance().scoreImageInitialize();
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));
        // Opening settings stops score redraws: a chord number change sends no image within 300
        // ms, and terminating settings redraws.
        setting.settingInitialize();
        Thread.sleep(100);
        Unity.clear();
        setting.setChordNum(2);
        Thread.sleep(300);
        assertFalse(Unity.messages().contains("ScoreImage.ReceiveImageData "));
        setting.settingTerminate();
        assertTrue(Unity.sent("ScoreImage.ReceiveImageData"));
    }

    private static long timerThreads() {
        // java.util.Timer names its thread Timer-N, so live threads with that prefix count the
        // running timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    @Test
    public void job42_oneMillisecondTimersStartOnceAndStop() {
        long before = timerThreads();
        // The same timer started twice adds one thread, so these three starts add two in all.
        NativePluginSetting.startTimerAPPXRecievWait();
        NativePluginSetting.startTimerAPPXRecievWait();
        NativePluginSetting.startTimerHSBulkReciev();
        assertEquals(before + 2, timerThreads());
        NativePluginSetting.stopTimerAPPXRecievWait();
        NativePluginSetting.stopTimerHSBulkReciev();
        // The stopped timers' threads end on their own, so the count is awaited back to its
        // starting value.
        assertTrue(Unity.await(() -> timerThreads() == before));
    }
}
