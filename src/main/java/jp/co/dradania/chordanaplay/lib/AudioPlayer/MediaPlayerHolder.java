/*
 * Wraps one AudioPlayer behind PlayerAdapter and turns its life cycle into PlaybackInfoListener
 * callbacks. loadMedia creates the player on first use, sets the file, prepares it and reports the
 * duration and position 0. play starts it, and a single-thread scheduled executor then reports the
 * position until pause, reset or completion shuts that executor down. reset and release drop the
 * player, so every later call except loadMedia does nothing, and the completion listener ignores
 * any player the holder no longer holds.
 */
package jp.co.dradania.chordanaplay.lib.AudioPlayer;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * PlayerAdapter over AudioPlayer: it drives the decoder and player and reports duration, position
 * and state to its PlaybackInfoListener.
 */
public class MediaPlayerHolder implements PlayerAdapter {

    /** How often the position is reported while playing, in milliseconds. */
    public static final int PLAYBACK_POSITION_REFRESH_INTERVAL_MS = 100;

    /**
     * Null before the first loadMedia and after reset or release; each public method checks it
     * first.
     */
    private AudioPlayer mAudioPlayer;
    private PlaybackInfoListener mPlaybackInfoListener;
    /**
     * Exists only while position reports are scheduled; a shut-down executor cannot take new
     * tasks, so it is set to null and rebuilt on the next play.
     */
    private ScheduledExecutorService mExecutor;

    /**
     * The context is not kept; the player is built lazily in initializeAudioPlayer.
     */
    public MediaPlayerHolder(Context context) {
    }

    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mPlaybackInfoListener = listener;
    }

    /**
     * Reuses an existing player, so a second loadMedia only swaps the data source on the same
     * instance and keeps its completion listener.
     */
    private void initializeAudioPlayer() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer();
            mAudioPlayer.setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(AudioPlayer mp) {
                    // a player that reset let go of ends here too
                    if (mp != mAudioPlayer) {
                        return;
                    }
                    // Completion resets the reported position to 0 before the state is reported,
                    // whereas pause keeps the last position.
                    stopUpdatingCallbackWithPosition(true);
                    reportState(PlaybackInfoListener.STATE_COMPLETED);
                    if (mPlaybackInfoListener != null) {
                        mPlaybackInfoListener.onPlaybackCompleted();
                    }
                }
            });
        }
    }

    @Override
    public void loadMedia(String path) {
        initializeAudioPlayer();
        mAudioPlayer.setDataSource(path);
        mAudioPlayer.prepare();
        initializeProgressCallback();
    }

    @Override
    public void release() {
        // Unlike reset, release reports nothing to the listener.
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mAudioPlayer != null && mAudioPlayer.isPlaying();
    }

    @Override
    public void play() {
        // The isPlaying check stops a second play from scheduling a second reporting task on the
        // same executor.
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            mAudioPlayer.start();
            reportState(PlaybackInfoListener.STATE_PLAYING);
            // Scheduled with no initial delay, so the first position arrives at once; at 100 ms
            // per tick the listener gets about ten positions a second.
            startUpdatingCallbackWithPosition();
        }
    }

    /**
     * Leaves the holder as before any load: play does nothing until loadMedia runs again.
     */
    @Override
    public void reset() {
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
            mAudioPlayer = null;
            // Passes false because the listener gets position 0 right after, even when no executor
            // was running.
            stopUpdatingCallbackWithPosition(false);
            if (mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onPositionChanged(0);
            }
            reportState(PlaybackInfoListener.STATE_RESET);
        }
    }

    @Override
    public void pause() {
        // Only a playing player is paused, so a pause while stopped reports no PAUSED state.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
            stopUpdatingCallbackWithPosition(false);
            reportState(PlaybackInfoListener.STATE_PAUSED);
        }
    }

    @Override
    public void seekTo(int position) {
        if (mAudioPlayer != null) {
            mAudioPlayer.seekTo(position);
        }
    }

    @Override
    public void setCenterCut(int switchNum) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setCenterCut(switchNum);
        }
    }

    @Override
    public void setTimeStretchCenterControl(float f) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setTimeStretchCenterControl(f);
        }
    }

    @Override
    public void setTimeStretchPitchShift(float f) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setTimeStretchPitchShift(f);
        }
    }

    @Override
    public void setTimeStretchTimeStretch(float f) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setTimeStretchTimeStretch(f);
        }
    }

    @Override
    public void setSpeed(float x) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setSpeed(x);
        }
    }

    @Override
    public void setPitch(float x) {
        if (mAudioPlayer != null) {
            mAudioPlayer.setPitch(x);
        }
    }

    /**
     * Reports the duration and the start position of the loaded file.
     */
    @Override
    public void initializeProgressCallback() {
        // Runs only after loadMedia has made and prepared mAudioPlayer; with no listener nothing
        // is read.
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onDurationChanged(mAudioPlayer.getDuration());
            mPlaybackInfoListener.onPositionChanged(0);
        }
    }

    private void startUpdatingCallbackWithPosition() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        mExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                updateProgressCallbackTask();
            }
        }, 0, PLAYBACK_POSITION_REFRESH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopUpdatingCallbackWithPosition(boolean resetUIPlaybackPosition) {
        if (mExecutor != null) {
            // shutdownNow interrupts a tick in progress and drops the pending ones.
            mExecutor.shutdownNow();
            mExecutor = null;
            // The reset to 0 happens only when an executor was running; a completion with no
            // executor sends no position.
            if (resetUIPlaybackPosition && mPlaybackInfoListener != null) {
                mPlaybackInfoListener.onPositionChanged(0);
            }
        }
    }

    private void updateProgressCallbackTask() {
        // Runs on the executor thread; the isPlaying check keeps a tick that fires after pause or
        // completion from reporting a stale position.
        if (mAudioPlayer != null && mAudioPlayer.isPlaying() && mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onPositionChanged(mAudioPlayer.getCurrentPosition());
        }
    }

    private void reportState(int state) {
        if (mPlaybackInfoListener != null) {
            mPlaybackInfoListener.onStateChanged(state);
        }
    }
}
