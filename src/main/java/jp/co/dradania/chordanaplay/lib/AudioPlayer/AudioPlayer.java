/*
 * Streams an audio file through a MediaExtractor and a MediaCodec decoder on a background thread,
 * passes each decoded 16-bit PCM chunk through native time-stretch code, and writes the result to
 * a streaming AudioTrack. Callers set the path, call prepare to open the file and read its first
 * track's format, then call start, which spawns the thread running run. Pause, seek and resume
 * coordinate with that thread through mState, the volatile flags and this object's monitor. Errors
 * go to Unity as a message to AlertManager, and normal completion is posted to the listener
 * through mHandler.
 */
package jp.co.dradania.chordanaplay.lib.AudioPlayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AudioPlayer
{
	private final String TAG = "AudioPlayer";

	private static final int STATE_STOPPED = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSED  = 2;
	private static final boolean useADPJPhaseVocoder = true;
	
	private int mSampleRate;
	/**
	 * Written both by caller methods and by the decode thread, which sets PLAYING on entry and
	 * STOPPED on exit.
	 */
	private int mState = STATE_STOPPED;
	private int mChannelCount;

	private long mDuration;
	private long mPresentationTimeUs;

	private String mPath = null;
	private String mMime = null;

	/**
	 * Set by reset to end the decode loop at its next check, and set again by run once it has
	 * finished.
	 */
	private volatile boolean mStop = false;
	/**
	 * True only while the decode thread is waiting inside the pause loop; seekTo polls it before
	 * moving the extractor.
	 */
	private volatile boolean mIsDecodeAndPlayThreadPaused = false;

	private MediaCodec mCodec;
	private MediaExtractor mExtractor = null;
	private MediaFormat mFormat;
	private AudioTrack mTrack;
	private OnCompletionListener mOnCompletionListener;

	private Thread decodeAndPlayThread = null;

	/**
	 * Bound to the looper of the thread that constructs the player, so completion callbacks run
	 * there rather than on the decode thread.
	 */
	private final Handler mHandler = new Handler();

	private float mPitch = 1.0f;
	private float mSpeed = 1.0f;

	/**
	 * Kept on the Java side so they can be applied again each time the native time-stretch is
	 * recreated.
	 */
	private float mTimeStretchTmStrch = 100.0f;
	private float mTimeStretchPcShift = 0.0f;
	private float mTimeStretchCntrCtr = 0.0f;

	/**
	 * Reused for every chunk; nProcTimeStretch returns how many shorts it filled, and only that
	 * many are written to the track.
	 */
	private final short[] chunkOut = new short[1024*512];


	native private void nInitTimeStretch(int sampleRate, boolean monoFlag);
	native private void nDeleteTimeStretch();
	native private int nGetTimeStretchSampleRate();
	native private int nProcTimeStretch(short[] inBuff, short[] outBuff);
	native private void nSetTimeStretchTimeStretch(float datum);
	native private void nSetTimeStretchCenterControl(float datum);
	native private void nSetTimeStretchPitchShift(float datum);
	native private void nResetWaveBuffer();
	native private void nSetCenterCut(int switchNum);
	native private int nInitCenterCut(int sampleRate, boolean monoFlag);
	native private void nDeleteCenterCut();
	native private void nProcCenterCut(short[] inBuff);

	private void _prepare()
	{
		mExtractor = new MediaExtractor();
		try {
			// On failure the method returns before any format is read, so mMime and mFormat keep
			// their earlier values.
			mExtractor.setDataSource(mPath);
		}catch(Exception e){
			UnityPlayer.UnitySendMessage("AlertManager", "showAlertAudioFileError", "");
			return;
		}

		// トラック情報の取得
		mFormat = mExtractor.getTrackFormat(0);

		mMime	= mFormat.getString(MediaFormat.KEY_MIME);

		// Only track 0 is read and played.
		mSampleRate		= mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
		mChannelCount	= mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
		mDuration		= mFormat.getLong(MediaFormat.KEY_DURATION);

		if(!mMime.startsWith("audio/"))
		{
			UnityPlayer.UnitySendMessage("AlertManager", "showAlertAudioFileError", "");
			return;
		}

		mExtractor.selectTrack(0);
	}


	private void configureAudioTrack()
	{
		int channelConfig;
		if(mChannelCount == 1) {
			channelConfig = AudioFormat.CHANNEL_OUT_MONO;
		}else{
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}

		// The track plays at the rate reported by the native code, not at the file's mSampleRate.
		int sampleRate = nGetTimeStretchSampleRate();

		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// Four times the minimum, e.g. a minimum of 3528 bytes gives a 14112-byte buffer.
		int bufferSize = 4 * minBufferSize;

		mTrack = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				sampleRate,
				channelConfig,
				AudioFormat.ENCODING_PCM_16BIT,
				bufferSize,
				AudioTrack.MODE_STREAM);

		// 使用の変数初期化
		nInitTimeStretch(mSampleRate, (mChannelCount == 1)? true : false);
		nSetTimeStretchPitchShift(mTimeStretchPcShift);
		nSetTimeStretchTimeStretch(mTimeStretchTmStrch);
		nSetTimeStretchCenterControl(mTimeStretchCntrCtr);
	}


	private void run()
	{
		// Raises the decode thread's priority to the audio level.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		try{
			mCodec = MediaCodec.createDecoderByType(mMime);
		}catch(Exception e){
			UnityPlayer.UnitySendMessage("AlertManager", "showAlertAudioFileError", "");
			return;
		}

		// デコードの準備
		mCodec.configure(mFormat, null, null, 0);
		mCodec.start();

		// 入出力用バッファの取得
		ByteBuffer[] codecInputBuffers  = mCodec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = mCodec.getOutputBuffers();

		configureAudioTrack();

		mTrack.play();

		boolean sawInputEOS  = false;
		boolean sawOutputEOS = false;

		int noOutputCounter = 0;
		// Counts loop passes since the last output that carried data. Each pass waits up to 5 ms
		// for input and 5 ms for output, so 50 empty passes in a row end the loop and raise the
		// file error alert.
		int noOutputCounterLimit = 50;

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

		mState = STATE_PLAYING;
		mIsDecodeAndPlayThreadPaused = false;

		while( !sawOutputEOS && noOutputCounter < noOutputCounterLimit && !mStop) {

			noOutputCounter++;

			if(!sawInputEOS) {
				int inIndex = mCodec.dequeueInputBuffer(5000);
				if (inIndex >= 0) {
					ByteBuffer buffer = codecInputBuffers[inIndex];

					int sampleSize = mExtractor.readSampleData(buffer, 0);
					long presentationTimeUs;
					// A negative size means no samples remain, so an empty buffer flagged
					// END_OF_STREAM is queued instead.
					if (sampleSize < 0) {
						sawInputEOS = true;
						sampleSize = 0;
						presentationTimeUs = 0;
					} else {
						presentationTimeUs = mExtractor.getSampleTime();
					}

					mCodec
							.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

					if(!sawInputEOS) {
						mExtractor.advance();
					}
				}
			}

			int outIndex = mCodec.dequeueOutputBuffer(info, 5000);
			if( outIndex >= 0) {
				if (info.size > 0) {
					mPresentationTimeUs = info.presentationTimeUs;
					noOutputCounter = 0;
				}

				ByteBuffer buffer = codecOutputBuffers[outIndex];
				// Two bytes per 16-bit sample, e.g. 4096 bytes give 2048 shorts, interleaved when
				// stereo.
				final short chunk[] = new short[info.size / 2];

				buffer.asShortBuffer().get(chunk);
				// Clears the buffer before it goes back to the codec.
				buffer.clear();

				int sh = 0;

				if (chunk.length > 0) {
					sh = nProcTimeStretch(chunk, chunkOut);

					if (sh > 0) {
						mTrack.write(chunkOut, 0, sh);
					}
				}

				mCodec.releaseOutputBuffer(outIndex, false);

				// Checked after the buffer is released, so the final chunk is still played before
				// the loop ends.
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					sawOutputEOS = true;
				}

			}else if(outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
				codecOutputBuffers = mCodec.getOutputBuffers();
			}else if(outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
				// When the decoder reports a new rate or channel count, the track and the native
				// time-stretch are rebuilt to match.
				MediaFormat format = mCodec.getOutputFormat();
				mSampleRate	  = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

				//before reconfigure
				mTrack.stop();
				mTrack.release();

				nDeleteTimeStretch();

				//reconfigure audio track
				configureAudioTrack();

				mTrack.play();
			}

			// The thread parks here while paused, and the flag tells seekTo it is idle. On wake,
			// the codec is flushed and the extractor moved to mPresentationTimeUs, which seekTo
			// may have changed, so both ends of stream seen before are forgotten. The time-stretch
			// is then recreated so audio from before the pause is dropped.
			synchronized (this) {
				while (mState == STATE_PAUSED) {
					mIsDecodeAndPlayThreadPaused = true;
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mIsDecodeAndPlayThreadPaused = false;

					mCodec.flush();
					mExtractor.seekTo(mPresentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
					sawInputEOS = false;
					sawOutputEOS = false;

					nDeleteTimeStretch();

					// 使用の変数初期化
					nInitTimeStretch(mSampleRate, (mChannelCount == 1) ? true : false);
					nSetTimeStretchPitchShift(mTimeStretchPcShift);
					nSetTimeStretchTimeStretch(mTimeStretchTmStrch);
					nSetTimeStretchCenterControl(mTimeStretchCntrCtr);
				}
			}
		}

		// Reached on end of stream, on the no-output limit, or when reset sets mStop.
		mCodec.stop();
		mCodec.release();

		mTrack.stop();
		mTrack.release();

		nDeleteTimeStretch();

		mState = STATE_STOPPED;

		mStop = true;

		// A loop ended by the no-output limit raises the alert instead of calling the listener.
		if(noOutputCounter >= noOutputCounterLimit){
			UnityPlayer.UnitySendMessage("AlertManager", "showAlertAudioFileError", "");
		}else if (mOnCompletionListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mOnCompletionListener.onCompletion(AudioPlayer.this);
				}
			});
		}

		// Rewinds the file so that a later start plays from the beginning.
		mExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

		mPresentationTimeUs = 0;
	}

	/**
	 * Wakes the decode thread parked in the pause loop; notify needs this object's monitor, which
	 * the synchronized method holds.
	 */
	private synchronized void unpause()
	{
		notify();
	}

	public int getCurrentPosition()
	{
		// Reports the timestamp of the last decoded buffer that held data, e.g. 1,500,000 µs gives
		// 1500 ms.
		return (int)TimeUnit.MICROSECONDS.toMillis(mPresentationTimeUs);
	}

	public int getDuration()
	{
		return (int)TimeUnit.MICROSECONDS.toMillis(mDuration);
	}

	public boolean isPlaying()
	{
		return mState == STATE_PLAYING;
	}

	public void pause()
	{
		// Only sets the state; the decode thread parks at the end of its current loop pass.
		mState = STATE_PAUSED;
	}

	public void prepare()
	{
		_prepare();
	}

	public void release()
	{
		mOnCompletionListener = null;
	}

	/**
	 * Sets mStop and wakes a paused thread so it can leave its loop, waits for it to finish, then
	 * releases the extractor; prepare must run again before start.
	 */
	public void reset()
	{
		mStop = true;

		if(mState == STATE_PAUSED) {
			mState = STATE_PLAYING;
			unpause();
		}

		//make sure the thread is terminated before continuing
		if(decodeAndPlayThread != null) {
			try {
				decodeAndPlayThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			decodeAndPlayThread = null;
		}

		if(mExtractor != null) {
			mExtractor.release();
			mExtractor = null;
		}
	}

	public void seekTo(int msec)
	{
		// While playing, pauses and polls every 10 ms until the thread is parked. If the state
		// leaves PAUSED meanwhile, for example because the thread finished, it returns without
		// seeking. On resume the thread seeks again to mPresentationTimeUs.
		boolean isPlaying = isPlaying();

		if(isPlaying) {
			pause();
			while( !mIsDecodeAndPlayThreadPaused) {
				try{
					Thread.sleep(10);
				}catch(Exception e){
					//do nothing
				}
				if(mState != STATE_PAUSED){
					return;
				}
			}
		}

		if(mExtractor != null) {
			mExtractor.seekTo(TimeUnit.MILLISECONDS.toMicros(msec), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		}

		mPresentationTimeUs = TimeUnit.MILLISECONDS.toMicros(msec);

		if(isPlaying){
			start();
		}
	}

	public void setCenterCut(int switchNum)
	{
	}

	/**
	 * Only stores the path; prepare opens it.
	 */
	public void setDataSource(String path)
	{
		//once setDataSource has been called, prepare must be called before start can be called
		mPath = path;
	}


	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public void setPitch(float x)
	{
	}

	public void setSpeed(float x)
	{
	}

	/**
	 * Stored for the next native init, and sent to native code at once only while it exists, since
	 * run deletes it when stopping.
	 */
	public void setTimeStretchCenterControl(float f)
	{
		mTimeStretchCntrCtr = f;
		if(mState != STATE_STOPPED) {
			nSetTimeStretchCenterControl(f);
		}
	}

	public void setTimeStretchPitchShift(float f)
	{
		mTimeStretchPcShift = f;
		if(mState != STATE_STOPPED) {
			nSetTimeStretchPitchShift(f);
		}
	}

	public void setTimeStretchTimeStretch(float f)
	{
		mTimeStretchTmStrch = f;
		if(mState != STATE_STOPPED) {
			nSetTimeStretchTimeStretch(f);
		}
	}

	public void start()
	{

		// Starts a new decode thread when stopped, resumes a paused one, and does nothing while
		// playing.
		if(mState == STATE_STOPPED) {
			mStop = false;
			decodeAndPlayThread = new Thread() {
				public void run() {
					AudioPlayer.this.run();
				}
			};
			decodeAndPlayThread.start();
		}else if(mState == STATE_PAUSED){
			mState = STATE_PLAYING;
			unpause();
		}
	}

	/**
	 * Called once on mHandler's thread after playback reaches its end.
	 */
	public interface OnCompletionListener {
		void onCompletion(AudioPlayer mp);
	}
}
