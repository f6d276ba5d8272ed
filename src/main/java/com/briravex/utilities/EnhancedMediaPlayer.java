/*
 * Plays one media URI at a time and caps how long it runs. play prepares a MediaPlayer
 * asynchronously. onPrepared then asks the listener whether to start and, if so, schedules an
 * automatic stop through a handler shared by all instances. Every ending (finished, stopped,
 * refused or failed) passes through onCompletion, which cancels the scheduled stop, releases the
 * player and tells the listener. A non-null player field means busy, from play until that release.
 */
package com.briravex.utilities;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class EnhancedMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public interface OnMediaPlayerEvent {
		public boolean onMediaPlaybackStarting();
		public void onMediaPlaybackEnded();
	}
	
	private final Context iContext;
	private static final long DEFAULT_PLAYBACK_DURATION = 15000;
	private OnMediaPlayerEvent iListener = null;
	/**
	 * Static so every instance posts to one handler, created by the first constructor call on that
	 * thread's looper.
	 */
	private static EnhancedMediaPlayerHandler iHandler = null;
	private MediaPlayer iMediaPlayer = null;
	
	private Context getContext() { return iContext; }

	public EnhancedMediaPlayer(Context context) { this(context, null); }
	
	public EnhancedMediaPlayer(Context context, OnMediaPlayerEvent listener) {
		super();
		if (iHandler == null) iHandler = new EnhancedMediaPlayerHandler();
		iContext = context;
		iListener = listener;
	}
	
	public boolean isPlaying() { return (iMediaPlayer != null); }
	
	/**
	 * Also called directly from onPrepared and stop; the finally block clears the field even if
	 * release throws, so play can start again.
	 */
	public synchronized void onCompletion(MediaPlayer mediaPlayer) {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media playback completed");
				iHandler.stopped(this);
				iMediaPlayer.release();
		   	} catch (Exception e) { LogUtilities.show(this, e);
		   	} finally {
		   		iMediaPlayer = null;
			   	if (iListener != null) iListener.onMediaPlaybackEnded();
		   	}
		}		   	
	}
	
	public synchronized void onPrepared(MediaPlayer mediaPlayer) {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media player is ready to play");
				boolean result = true;
				// A false answer from the listener cancels playback before it starts and reports
				// it as ended.
				if (iListener != null) result = iListener.onMediaPlaybackStarting();
				if (result) {
					iHandler.started(this, iMediaPlayer);
					iMediaPlayer.setOnCompletionListener(this);
					iMediaPlayer.start();
				} else onCompletion(iMediaPlayer);
			} catch (Exception e) {
				LogUtilities.show(this, e);
				onCompletion(iMediaPlayer);
			}
		}
	}
	
	public synchronized boolean play(Uri uri, int streamType) {
		// A call made while a player exists is rejected, not queued.
		if ((iMediaPlayer == null) && (uri != null)) {
			try {
				LogUtilities.show(this, String.format("Trying to prepare to playback file %s", uri));
				iMediaPlayer = new MediaPlayer();
				iMediaPlayer.setOnPreparedListener(this);
				iMediaPlayer.setLooping(false);
				iMediaPlayer.setAudioStreamType(streamType);
				iMediaPlayer.setDataSource(getContext(), uri);
				iMediaPlayer.prepareAsync();
				return true;
			} catch (Exception e) {
				LogUtilities.show(this, e);
				// Releases a half-built player after a failed setup, so isPlaying reports idle
				// again.
				if (iMediaPlayer != null) iMediaPlayer.release();
				iMediaPlayer = null;
			}
		} else LogUtilities.show(this, "Media player is busy");
		return false;
	}
	
	public void setListener(OnMediaPlayerEvent listener) { iListener = listener; }

	public synchronized void stop() {
		if (iMediaPlayer != null) {
			try {
				LogUtilities.show(this, "Media playback stopped");
				if (iMediaPlayer.isPlaying()) iMediaPlayer.stop();
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
			   	onCompletion(iMediaPlayer);
			}
	   	}
	}
	
	private static class EnhancedMediaPlayerHandler extends Handler {
		private static final int STOP_PLAYBACK = 1;
		
		/**
		 * Runs when the scheduled stop time passes, and stops the player carried in the message.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOP_PLAYBACK:
				LogUtilities.show(this, "Max playback time is transcurrered. Trying to stop playback");
				((EnhancedMediaPlayer) msg.obj).stop();
				break;
			}
		}
		
		public void started(EnhancedMediaPlayer player, MediaPlayer mediaPlayer) {
			long duration = mediaPlayer.getDuration();
			// getDuration returns -1 when the length is unknown, as with streams, so a 15000 ms
			// cap is used instead.
			if (duration < 0) duration = DEFAULT_PLAYBACK_DURATION;
			LogUtilities.show(this, String.format("Handling automatic playback stop in %d ms", duration));
			sendMessageDelayed(obtainMessage(STOP_PLAYBACK, player), duration);
		}

		public void stopped(EnhancedMediaPlayer player) {
			// Removes only this player's pending stop, matched by the message object.
			removeMessages(STOP_PLAYBACK, player);
		}
	}
}
