/*
 * Playback controls that a player wrapper exposes: loading a file, play, pause, seek, reset and
 * release, time-stretch, pitch, speed and center-cut settings, and progress-callback setup.
 */
package jp.co.dradania.chordanaplay.lib.AudioPlayer;

public interface PlayerAdapter {

    void loadMedia(String path);
    void release();
    boolean isPlaying();
    void play();
    void reset();
    void pause();
    void seekTo(int position);
    void setCenterCut(int switchNum);
    void setTimeStretchCenterControl(float f);
    void setTimeStretchPitchShift(float f);
    void setTimeStretchTimeStretch(float f);
    void setSpeed(float x);
    void setPitch(float x);
    void initializeProgressCallback();
}
