/*
 * Plays PCM audio buffers from the native engine through one Android AudioTrack and keeps the
 * engine's 0..255 volume in step with the stream's volume. playBuffer queues buffers under
 * mPlayerLock. A single PlayerThread takes them one at a time, writes them to mTrack, and reports
 * each finished buffer through NNG.Sound_Finished, together with any control IDs that
 * linkControlBuffer attached to it. start must run before playback: it sets the buffer budget,
 * drains whatever is still queued and creates the track. getVolume and setVolume are registered as
 * functors for the engine, and the volume broadcast pushes the user's changes to it.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.receiver.IReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

final class Sound extends BroadcastReceiver implements IReceiver, IFunctorCollection {
	private static final String logname = Sound.class.getSimpleName();
	/**
	 * Single consumer of mQueuedBuffers, started in the constructor; its run loop ends only when
	 * the thread is interrupted.
	 */
	private final PlayerThread mPlayerThread;
	/**
	 * Set by setVolume just before it changes the stream volume, so onReceive swallows the next
	 * volume broadcast, whatever stream that broadcast names.
	 */
	private boolean mIgnoreVolumeChangedEvent = false;
	/**
	 * Volatile because start and close replace it on caller threads while the player thread reads
	 * it; while it is null, queued buffers are reported as finished without being written.
	 */
	private volatile AudioTrack mTrack = null;
	/**
	 * Buffer budget given to start; canPlayBuffer and playBuffer count the current buffer plus the
	 * queue against it.
	 */
	private int mNumberOfBuffers;
	private final LinkedList<Buffer> mQueuedBuffers = new LinkedList<Buffer>();
	/**
	 * The buffer the player thread is writing or about to report; only that thread sets it, and it
	 * is cleared under mPlayerLock.
	 */
	private Buffer mCurrentBuffer = null;
	/**
	 * Created with new, so it is a separate object and not the interned literal that other code
	 * could also lock; it is also the monitor the player thread waits on.
	 */
	private final String mPlayerLock = new String("Sound.playerLock");
	private boolean mLogBufferPlayback = false;

	private final AudioManager mAudioManager;
	private final int mMaxVolume;
	public final int mSoundStream;

	// ----------------------------------------------------------------------------
	// singleton (with creation logic)
	// ----------------------------------------------------------------------------
	public static Sound instance = null;

	// ----------------------------------------------------------------------------
	protected Sound() {
		// Assigned before anything else, so getInstance returns this object from now on.
		instance = this;
		this.mSoundStream = Config.navigation_audio_stream;
		this.mAudioManager = Application.getAudioManager();
		this.mMaxVolume = this.mAudioManager.getStreamMaxVolume(this.mSoundStream);
		// The thread starts at once and waits on mPlayerLock until playBuffer or discardAllBuffer
		// notifies it.
		this.mPlayerThread = new PlayerThread();
		this.mPlayerThread.start();
	}
	// ----------------------------------------------------------------------------
	// Utils
	// ----------------------------------------------------------------------------
	private int GetAudioFormat(int bitsPerSample) {
		// Any value other than 8 maps to 16 bit; start rejects other bit depths beforehand.
		return (8 == bitsPerSample) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	}
	// ------------------------------------------------------------------------
	private int GetChannelConfig(int channels) {
		// Any channel count other than 1 maps to stereo.
		return (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
	}
	// ------------------------------------------------------------------------
	private void NotifyIGONativeCodeOfStreamVolume() {
		final AndroidGo ago = AndroidGo.getInstance();

		final int volume = this.getVolume();
		// The same scaled value is sent under both names.
		ago.callIgo("android.external_set_volume", null, volume);
		ago.callIgo("android.external_volume_changed", null, volume);
	}
	// ----------------------------------------------------------------------------
	public static Sound getInstance() {
		if (instance != null)
			return instance;
		else
			return new Sound();
	}
	// ----------------------------------------------------------------------------
	private static final int OS_MAX_VOLUME = 255;
	// ----------------------------------------------------------------------------
	private void logBufferPlayback(String aLogInfo) {
		if (mLogBufferPlayback)
			DebugLogger.D3(logname, aLogInfo);
	}
	// ----------------------------------------------------------------------------
	// On resume the current stream volume is sent to iGO again
	// ----------------------------------------------------------------------------
	public void OnResume() {
		this.NotifyIGONativeCodeOfStreamVolume();
	}
	// ----------------------------------------------------------------------------
	// guarded by mPlayerLock
	// ----------------------------------------------------------------------------
	public boolean canPlayBuffer() {
		boolean canPlay = false;
		synchronized (mPlayerLock) {
			// With a budget of 4, two queued buffers and one current buffer, the count is 3 and 4
			// - 3 = 1, so one more buffer fits.
			final int bufferCnt = mQueuedBuffers.size() + (mCurrentBuffer == null ? 0 : 1);
			canPlay = (mNumberOfBuffers - bufferCnt) > 0;
		}
		return canPlay;
	}
	// ----------------------------------------------------------------------------
	public void close() {
		logBufferPlayback("close");
		synchronized (mPlayerLock) {
			// Once mTrack is null the player thread skips writing, so buffers still queued are
			// reported as finished without any sound.
			if (mTrack != null) {
				mTrack.release();
				mTrack = null;
			}
		}
	}
	// ----------------------------------------------------------------------------
	public int getMinBufferSize(int smpRate, int channels, int bits) {
		final int channelConfig = this.GetChannelConfig(channels);
		final int audioFormat = this.GetAudioFormat(bits);
		// AudioTrack returns a negative error code here for a combination it does not support.
		return AudioTrack.getMinBufferSize(smpRate, channelConfig, audioFormat);
	}
	// ----------------------------------------------------------------------------
	public int getVolume() {
		/* mMaxVolume of the stream can differ from OS_MAX_VOLUME, so the stream's
		 * volume index is rescaled to the 0..OS_MAX_VOLUME range used by iGO. */

		final int volumeIndex = this.mAudioManager.getStreamVolume(this.mSoundStream);

		DebugLogger.D4(logname, String.format("Volume get: %d / %d on Sound Stream: %d", volumeIndex, this.mMaxVolume, this.mSoundStream));

		// With a stream maximum of 15 and index 7, this gives 7 * 255 / 15 = 119.
		return volumeIndex * OS_MAX_VOLUME / this.mMaxVolume;
	}
	// ----------------------------------------------------------------------------
	public void init(Activity activity) {
		if (null != activity) {
			// Makes the activity's hardware volume keys adjust mSoundStream.
			activity.setVolumeControlStream(this.mSoundStream);
		}
	}
	// ----------------------------------------------------------------------------
	// guarded by mPlayerLock
	// ----------------------------------------------------------------------------
	public boolean isPlaying() {
		boolean playing = false;
		synchronized (mPlayerLock) {
			// A buffer counts as playing from the moment it is queued until it has been reported.
			playing = mCurrentBuffer != null || !mQueuedBuffers.isEmpty();
		}
		return playing;
	}
	// ----------------------------------------------------------------------------
	// guarded by mPlayerLock
	// ----------------------------------------------------------------------------
	public void linkControlBuffer(int controlId) {
		boolean linked = false;
		synchronized (mPlayerLock) {
			logBufferPlayback("linkControlBuffer id: " + controlId + ", queuedBuffers size: " + mQueuedBuffers.size());
			Buffer last = null;
			// link to the last queued buffer, or to the current buffer
			// when nothing is queued
			if (!mQueuedBuffers.isEmpty())
				last = mQueuedBuffers.getLast();
			else if (mCurrentBuffer != null)
				last = mCurrentBuffer;
			if (last != null) {
				// The control ID is reported together with this buffer once the buffer finishes.
				last.controlBufferIDs.add(controlId);
				linked = true;
				logBufferPlayback("linkControlBuffer id (" + controlId + ") linked to buffer(" + last.bufferID + ")");
			}
		}

		// this call back has to be outside the synchronized block
		// otherwise it can cause a deadlock
		if (!linked) {
			int controlIds[] = new int[1];
			controlIds[0] = controlId;
			// With nothing queued or playing, the ID is reported at once, marked as not played and
			// with buffer ID 0.
			NNG.Sound_Finished(false, 0, controlIds.length, controlIds);
			logBufferPlayback("linkControlBuffer Sound_Finished(" + controlId + ")");
		}
	}
	// ----------------------------------------------------------------------------
	@Override
	public void onReceive(Context context, Intent intent) {
		// special handling when sound was set from igo engine
		if (this.mIgnoreVolumeChangedEvent) {
			DebugLogger.D4(logname, "onReceive - IgnoreVolumeChangedEvent");
			this.mIgnoreVolumeChangedEvent = false;
		} else {
			int streamType = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);

			// Broadcasts for other streams are only logged.
			if (streamType == this.mSoundStream) {
				DebugLogger.D4(logname, "android.media.VOLUME_CHANGED_ACTION received");
				// raising the volume switches a silent or vibrating ringer back to normal
				final int mode = this.mAudioManager.getRingerMode();
				if (intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_VALUE", 0) > 0 && (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE)) {
					this.mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				}
				// A volume change made by the user is forwarded to the engine.
				this.NotifyIGONativeCodeOfStreamVolume();
				return;
			} else {
				DebugLogger.D4(logname,
						String.format("android.media.VOLUME_CHANGED_ACTION received on other stream type: %d (igo uses: %d)", streamType, this.mSoundStream));
			}
		}
	}
	// ----------------------------------------------------------------------------
	class Buffer {
		final byte[] buf;
		final List<Integer> controlBufferIDs = new ArrayList<Integer>();
		final int bufferID;
		Buffer(byte[] buffer, int bufferId) {
			// The caller's array is stored without copying and is written as it is.
			this.buf = buffer;
			this.bufferID = bufferId;
		}
	}
	// ----------------------------------------------------------------------------
	final class PlayerThread extends Thread {
		private boolean mDiscardAll = false;
		private boolean mInloop = false;

		PlayerThread() {
			super("Sound.PlayerThread");
		}

		private void flushTrack() {
			if (mTrack != null) {
				logBufferPlayback("flushTrack");
				mTrack.flush();
			}
		}

		private void playCurrentBuffer() {
			int pos = 0;
			final int end = mCurrentBuffer.buf.length;
			logBufferPlayback("playCurrentBuffer: currentBuffer ID(" + mCurrentBuffer.bufferID + ") length(" + end + ")");
			// Writes in a loop because write may accept only part of the array; calling startTrack
			// after each write begins playback once the track holds data.
			while (pos < end) {
				final int bufferWritten = mTrack.write(mCurrentBuffer.buf, pos, end - pos);
				logBufferPlayback("playCurrentBuffer: track.write(" + pos + "," + end + "," + bufferWritten + ")");
				if (bufferWritten >= 0) {
					pos += bufferWritten;
					startTrack();
				} else {
					// A negative result is an AudioTrack error code; the rest of the buffer is
					// dropped, and run still reports the buffer as played.
					DebugLogger.D2(logname, "playCurrentBuffer: cant write audio: " + bufferWritten + " pos: " + pos + " end: " + end);
					break;
				}
			}
		}

		private void reportCurrentBufferPlayed() {
			final int bufferId;
			final int controlBufferIDs[];
			// The buffer is taken under mPlayerLock, so that no control buffer is linked to it
			// afterwards; the engine is told outside it, as in linkControlBuffer.
			synchronized (mPlayerLock) {
				bufferId = mCurrentBuffer.bufferID;
				// The IDs are copied into an int array under the lock, so the native call can run
				// without holding it.
				controlBufferIDs = new int[mCurrentBuffer.controlBufferIDs.size()];
				int i = 0;
				for (final Integer id : mCurrentBuffer.controlBufferIDs) {
					controlBufferIDs[i++] = id;
				}
				// Clearing it before the report frees a slot for canPlayBuffer and playBuffer.
				mCurrentBuffer = null;
			}
			logBufferPlayback("reportPlayingBufferPlayed (" + bufferId + ")");
			NNG.Sound_Finished(true, bufferId, controlBufferIDs.length, controlBufferIDs);
		}

		private void startTrack() {
			// The play-state check avoids calling play again on a track that is already playing.
			if (mTrack != null && mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				logBufferPlayback("startTrack");
				mTrack.play();
			}
		}

		private void stopTrack() {
			if (mTrack != null && mTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				logBufferPlayback("stopTrack");
				mTrack.stop();
			}
		}

		public void discardAllBuffer() {
			synchronized (mPlayerLock) {
				logBufferPlayback("discardAllBuffer");
				stopTrack();
				// The flag makes run stop waiting and hand every buffer straight to
				// reportCurrentBufferPlayed without writing it; it stays set until
				// waitPreviousPlayToFinish sees everything drained.
				mDiscardAll = true;
				// Wakes the player thread if it is waiting for a buffer.
				mPlayerLock.notify();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (mPlayerLock) {
						// poll returns null when the queue is empty.
						mCurrentBuffer = mQueuedBuffers.poll();
						// if current buffer is null after polling, it means no more buffer is there for play,
						// wait until there is a buffer for play.
						if (mCurrentBuffer == null && mDiscardAll == false) {
							mPlayerLock.wait();
							continue;
						}
					}
					// mPlayerLock is held for the whole write, so playBuffer, canPlayBuffer,
					// isPlaying and discardAllBuffer wait until the buffer has been written.
					synchronized (mPlayerLock) {
						// mInloop tells waitPreviousPlayToFinish that a buffer is between being
						// taken and being reported.
						mInloop = true;
						// Buffer just arrived:
						if (mCurrentBuffer != null && mDiscardAll == false && mTrack != null) {
							playCurrentBuffer();
						}
					}
					// Tell the iGO when current buffer went played; only this thread sets it
					if (mCurrentBuffer != null) {
						reportCurrentBufferPlayed();
					}
					synchronized (mPlayerLock) {
						mInloop = false;
					}
				}
			} catch (final InterruptedException e) {
				DebugLogger.D2(logname, "PlayerThread.run InterruptedException");
				return;
			}
		}

		public void waitPreviousPlayToFinish() {
			// Polls every 100 ms and keeps waiting, if:
			// 1. PlayerThread is still inside its play loop
			// 2. PlayerThread current buffer exists
			// 3. queued buffers are not empty
			while (true) {
				// Sets mDiscardAll again on each pass, so buffers queued in the meantime are also
				// drained.
				discardAllBuffer();
				logBufferPlayback("waitPreviousPlayToFinish");
				synchronized (mPlayerLock) {
					if (mInloop == false && mCurrentBuffer == null && mQueuedBuffers.isEmpty()) {
						// Clearing the flag lets the next queued buffer play normally.
						mDiscardAll = false;
						return;
					}
				}
				// The wait is outside mPlayerLock, which the player thread needs to get on.
				try {
					Thread.sleep(100);
				} catch (final InterruptedException nobodyCaresAboutThisSleep) {
				}
			}
		}
	}
	// ----------------------------------------------------------------------------
	// guarded by mPlayerLock
	// ----------------------------------------------------------------------------
	public int playBuffer(byte[] buffer, int bufferId) {
		int bufferCnt;
		synchronized (mPlayerLock) {
			// The buffer is queued even when no slot is free.
			mQueuedBuffers.add(new Buffer(buffer, bufferId));
			mPlayerLock.notify();
			// Number of queued buffers plus the playing buffer
			bufferCnt = mQueuedBuffers.size() + (mCurrentBuffer != null ? 1 : 0);
			logBufferPlayback("playBuffer id: " + bufferId + ", bufferCnt: " + bufferCnt);
			// Returns the free slots left, floored at 0; with a budget of 4, three queued buffers
			// and one current buffer, it returns 0.
			return Math.max(0, mNumberOfBuffers - bufferCnt);
		}
	}
	// ----------------------------------------------------------------------------
	// intent filters
	// ----------------------------------------------------------------------------
	@Override
	public synchronized void register() {
		// When disable_volume_changed_action is set, no broadcast is received, and the engine gets
		// the volume only from getVolume calls and OnResume.
		if (!Config.getBool("sound", "disable_volume_changed_action", false)) {
			final IntentFilter intentfilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
			Application.anApplication.registerReceiver(this, intentfilter);
		}
	}
	// ----------------------------------------------------------------------------
	// Register JNI calls
	// ----------------------------------------------------------------------------
	@Override
	public void registerFunctors() {
		AndroidGo ago = AndroidGo.getInstance();
		DebugLogger.D4(logname, "registering getVolume and setVolume");
		// The native side calls these methods by these names.
		ago.registerFunctor("android.getVolume", this, "getVolume");
		ago.registerFunctor("android.setVolume", this, "setVolume");
	}
	// ----------------------------------------------------------------------------
	// Set volume from iGO
	// ----------------------------------------------------------------------------
	public void setVolume(int igoVolume) {
		// Scales 0..255 back to the stream index, rounding up; with a stream maximum of 15, a
		// value of 119 gives (1785 + 254) / 255 = 7.
		int normalizedVolume = (this.mMaxVolume * igoVolume + OS_MAX_VOLUME - 1) / OS_MAX_VOLUME;
		int currentVolume = this.mAudioManager.getStreamVolume(this.mSoundStream);
		// The ignore flag is set only when the volume really changes, because otherwise no
		// broadcast follows.
		if (currentVolume != normalizedVolume) {
			DebugLogger.D4(logname, String.format("Volume set to: %d / %d on Sound Stream: %d", normalizedVolume, this.mMaxVolume, this.mSoundStream));

			// the volume change broadcast caused by this call is not reported back to iGO
			this.mIgnoreVolumeChangedEvent = true;
			this.mAudioManager.setStreamVolume(this.mSoundStream, normalizedVolume, 0);
		}
	}
	// ----------------------------------------------------------------------------
	// creates the AudioTrack for the given format
	// ----------------------------------------------------------------------------
	public void start(int smpRate, int channels, int bits, int bufflen, int numOfBuffers, int enablePlaybackLog) {
		if ((8 != bits) && (16 != bits)) {
			// no other modes are supported
			DebugLogger.D2(logname, "start failed: only 8 or 16 bit mode is supported");
			return;
		} else {
			mLogBufferPlayback = enablePlaybackLog != 0;
			final int channelConfig = this.GetChannelConfig(channels);
			final int audioFormat = this.GetAudioFormat(bits);
			// With bufflen 4096 and 16 bits this gives 4096 * 16 / 8 = 8192 bytes.
			int bufferSizeInBytes = bufflen * bits / 8;
			logBufferPlayback("start smpRate(" + smpRate + ") channels(" + channels + ") bits(" + bits + ") bufferSizeInBytes(" + bufferSizeInBytes + ") numberOfBuffers(" + numOfBuffers
					+ ") MinBufferSize(" + AudioTrack.getMinBufferSize(smpRate, channelConfig, audioFormat) + ")");
			this.mNumberOfBuffers = numOfBuffers;

			// Draining first ensures no buffer from the previous format is written to the new
			// track.
			mPlayerThread.waitPreviousPlayToFinish();

			// In MODE_STREAM the player thread supplies the data through successive write calls.
			mTrack = new AudioTrack(this.mSoundStream, smpRate, channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM);
			DebugLogger.D4(logname, "created AudioTrack, state: " + mTrack.getState());
		}
	}
	// ----------------------------------------------------------------------------
	public void stop() {
		logBufferPlayback("stop");
		synchronized (mPlayerLock) {
			if (mTrack != null) {
				// The track is kept; the next buffer written restarts it through startTrack.
				mTrack.stop();
			}
		}
	}
	// ----------------------------------------------------------------------------
	@Override
	public synchronized void unregister() {
		if (!Config.getBool("sound", "disable_volume_changed_action", false)) {
			// The same config check keeps unregister matched with register.
			Application.anApplication.unregisterReceiver(this);
		}
	}
}
