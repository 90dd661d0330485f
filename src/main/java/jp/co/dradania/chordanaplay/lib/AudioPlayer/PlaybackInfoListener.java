package jp.co.dradania.chordanaplay.lib.AudioPlayer;

/**
 * What a PlayerAdapter reports to its user: the duration once a file is loaded, the position
 * while playing, and each change of the playback state.
 */
public abstract class PlaybackInfoListener {

    public static final int STATE_INVALID = -1;
    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_RESET = 2;
    public static final int STATE_COMPLETED = 3;

    public static String convertStateToString(int state) {
        switch (state) {
            case STATE_PLAYING:
                return "PLAYING";
            case STATE_PAUSED:
                return "PAUSED";
            case STATE_RESET:
                return "RESET";
            case STATE_COMPLETED:
                return "COMPLETED";
            default:
                return "INVALID";
        }
    }

    public boolean isStatePlaying(int state) {
        return state == STATE_PLAYING;
    }

    public void onLogUpdated(String message) {
    }

    public void onDurationChanged(int duration) {
    }

    public void onPositionChanged(int position) {
    }

    public void onStateChanged(int state) {
    }

    public void onPlaybackCompleted() {
    }
}
