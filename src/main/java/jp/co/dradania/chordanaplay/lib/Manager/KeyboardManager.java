/*
 * Turns key presses into three-byte note messages for the native synth: status 0x90 ORed with the
 * native user channel, then key and velocity; releases reuse 0x90 with velocity 0. Every message
 * also goes to the song player's step lesson. The ...ByExKB variants additionally send the note to
 * a Unity object named KeyboardView, so the on-screen keyboard follows the external keyboard.
 */
package jp.co.dradania.chordanaplay.lib.Manager;

import com.unity3d.player.UnityPlayer;

public class KeyboardManager {

    private SongPlayerManager mSongPlayerManager;
    private PianoRollManager mPianoRollManager;

    private native int nGetChannelForUserPlay();
    private native void nPutMidi2Sssg(byte midi_message_array[]);
    private native int nGetLessonMode();
    private native boolean nIsLessonComplete();
    private native boolean nIsPlaying();
    private native long nGetPlayerNowTick();

    // シングルトンオブジェクト
    static private KeyboardManager instance=new KeyboardManager();

    private KeyboardManager(){
        mSongPlayerManager = SongPlayerManager.getInstance();
        mPianoRollManager = PianoRollManager.getInstance();
    }

    public static KeyboardManager getInstance(){
        return instance;
    }

    public void releaseAllKeyboard()
    {
        // Releases all 128 MIDI note numbers through the external-keyboard path, so the Unity view
        // is told about each one too.
        for (int i = 0; i < 128; i++) {
            touchUpKeyboardByExKB((byte)i);
        }
    }

    public void  guideOffAllKeyboard()
    {
        SongPlayerManager spm = SongPlayerManager.getInstance();
        for ( int i = 0; i < 128; i++ ) {
            spm.updateKeyboardGuide(i, 0);
        }
    }

    public void touchDownKeyboard(Byte note, Byte velocity){

        byte channel;
        byte key;
        byte vel;

        channel = (byte)nGetChannelForUserPlay();

        channel |= 0x90;
        key = note;
        vel = velocity;

        byte[] mMidiMessageArray = {channel, key, vel};

        // In lesson mode 1 during playback, before the lesson is complete, the note is not
        // sounded, yet it still reaches setStepLesson below.
        if (nGetLessonMode()==1 && nIsPlaying() && !nIsLessonComplete()){

        } else {
            nPutMidi2Sssg(mMidiMessageArray); // 演奏用
        }

        mSongPlayerManager.setStepLesson(mMidiMessageArray);
        // In lesson modes 1 to 4 during playback, redraws the piano roll at most once per player
        // tick by comparing with the tick stored at the last draw.
        if ((nGetLessonMode()==1 || nGetLessonMode()==2 || nGetLessonMode()==3 || nGetLessonMode()==4 ) && nIsPlaying()) {
            if(nGetPlayerNowTick() != mPianoRollManager.prevDrawTick){
                mPianoRollManager.draw();
                mPianoRollManager.prevDrawTick=nGetPlayerNowTick();
            }
        }
    }

    public void touchDownKeyboardByExKB(Byte note, Byte velocity){

        touchDownKeyboard(note, velocity);

        // Note and velocity are each padded to three characters, e.g. 60 and 100 give " 60100".
        UnityPlayer.UnitySendMessage("KeyboardView", "setKeyboardOn", String.format("%3d", note) + String.format("%3d", velocity));
    }

    public void touchUpKeyboard(Byte note){
        byte channel;
        byte key;
        byte vel;

        channel = (byte)nGetChannelForUserPlay();

        channel |= 0x90;
        key = note;
        vel = 0x00;

        byte[] mMidiMessageArray = {channel, key, vel};

        if (nGetLessonMode()==1 && nIsPlaying() && !nIsLessonComplete()){

        } else {
            nPutMidi2Sssg(mMidiMessageArray); // 演奏用
        }

        mSongPlayerManager.setStepLesson(mMidiMessageArray);

    }

    public void touchUpKeyboardByExKB(Byte note){
        touchUpKeyboard(note);

        // The release payload carries the note unpadded, e.g. "60".
        UnityPlayer.UnitySendMessage("KeyboardView", "setKeyboardOff", String.format("%d", note));
    }


}
