/*
 * Exercises NativePluginPianoControl: stepping a value with buttons and repeat timers, keeping
 * data per data source, saving and loading it, persistent key-value data, and parameter threads.
 * setUp restarts Unity and selects data source 0 before every test.
 */
package jp.co.dradania.chordanaplay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dradania.chordanaplay.lib.NativePlugin.NativePluginPianoControl;

/** The piano control screens and their data. */
@RunWith(RobolectricTestRunner.class)
public class PianoControlTest {
    private NativePluginPianoControl control;

    @Before
    public void setUp() throws Exception {
        Unity.start();
        control = NativePluginPianoControl.getInstance();
        control.setDataSource(0);
    }

    @Test
    public void job43_controlButtonsAndRepeatTimersStepTheValue() {
        assertTrue(control.entryPianoControllerNotification());
        control.changeTabNotification(1);
        // Starts at 40; one plus press and release gives 41, and one minus press and release
        // brings it back to 40.
        control.setPianoControlData(5, 40, "", "");
        control.valueSettingPlusButtonTouchDownAction(5, "", "");
        control.valueSettingPlusButtonTouchUpAction(5, "", "");
        assertEquals(41, control.getData(5));
        control.valueSettingMinusButtonTouchDownAction(5, "", "");
        control.valueSettingMinusButtonTouchUpAction(5, "", "");
        assertEquals(40, control.getData(5));

        // Starting the timer a second time must leave it running; from 40 the value must climb by
        // at least three steps to 43.
        NativePluginPianoControl.startTimerForPCSetIncRepeat(5, 0);
        NativePluginPianoControl.startTimerForPCSetIncRepeat(5, 0);
        assertTrue(NativePluginPianoControl.isTimerForPCSetIncRepeatRunning());
        assertTrue(Unity.await(() -> control.getData(5) >= 43));
        NativePluginPianoControl.stopTimerForPCSetIncRepeat();
        assertFalse(NativePluginPianoControl.isTimerForPCSetIncRepeatRunning());

        // Continues from wherever the first timer stopped, and must reach at least 63; reset then
        // sets the value to 0.
        NativePluginPianoControl.startTimerWhileKeyPress(5, 10);
        assertTrue(Unity.await(() -> control.getData(5) >= 63));
        NativePluginPianoControl.stopTimerWhileKeyPress();
        control.valueSettingResetButtonTouchUpAction(5, "", "");
        assertEquals(0, control.getData(5));
        control.exitPianoControllerNotification();
    }

    @Test
    public void job44_dataBySourceSavedAndLoaded() {
        // 3 is saved for item 7 and then 9 is set without saving; source 1 reads 0, source 0 still
        // reads the unsaved 9, and loadData brings back the saved 3.
        control.setData(7, 3);
        control.saveData(7);
        control.setData(7, 9);
        control.setDataSource(1);
        assertEquals(0, control.getData(7));
        control.setDataSource(0);
        assertEquals(9, control.getData(7));
        control.loadData(7);
        assertEquals(3, control.getData(7));

        // After entering screen 2 the operations must not be locked, and the dictionary play
        // action must report success.
        control.entryScreen(2, 0);
        assertFalse(control.isOperationLocked());
        assertTrue(control.dictionaryMusicPlayAction("", "", true, 0));
        control.exitDictionaryNotification();
        control.exitScreen(2);
    }

    @Test
    public void job45_persistentData() {
        // A key that has never been set reads back as an empty string rather than null.
        assertEquals("", NativePluginPianoControl.getPersistentData("name"));
        NativePluginPianoControl.setPersistentData("name", "Grand");
        NativePluginPianoControl.setPersistentIntData("level", 7);
        assertEquals("Grand", NativePluginPianoControl.getPersistentData("name"));
        assertEquals(7, NativePluginPianoControl.getPersistentIntData("level"));
    }

    @Test
    public void job46_parameterThreadsSetTheValue() {
        // Each thread sets the value asynchronously, so the test waits until item 9 reads 12 and
        // then 14.
        NativePluginPianoControl.startSetParameterThread(9, (short) 12);
        assertTrue(Unity.await(() -> control.getData(9) == 12));
        NativePluginPianoControl.startSetMX944ParameterThread(9, (short) 14, 0);
        assertTrue(Unity.await(() -> control.getData(9) == 14));
    }
}
