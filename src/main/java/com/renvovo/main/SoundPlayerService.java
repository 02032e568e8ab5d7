/*
 * Plays one raw-resource sound at a time in a MediaPlayer that clients reach through LocalBinder,
 * and sends an ordered broadcast with the next position when a non-looping sound completes. Each
 * playCommand resolves the sound array, sets a position past its end to 0, releases any earlier
 * player, creates a new one and starts it. stopCommand and onDestroy release the player. The state
 * shared between calls is mMediaPlayer and soundsArrayId, the array that bounds positions in both
 * playCommand and the completion broadcast.
 */
package com.renvovo.main;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.renvovo.sounds.core.StringUtils;

public class SoundPlayerService extends Service {
	
	/**
	 * Action of the completion broadcast; the next position travels in the
	 * StringUtils.WALLPAPER_POSITION extra.
	 */
	public static final String WALLPAPER_UPDATE_EVENT = "com.quanevex.office.workout.exercises.WALLPAPER_UPDATE_EVENT";
	
	private MediaPlayer mMediaPlayer;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Identifier of the array chosen by the last playCommand; it is 0 before the first call.
	 */
	private int soundsArrayId = 0;

	@Override
	public void onDestroy() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	static final int myID = 1955;
	 
	 /**
	  * Wraps one past the end to 0: with 10 sounds, completing position 9 sends 10, which becomes
	  * 0. The broadcast is ordered and needs no receiver permission.
	  */
	 private void sendTaskUpdateInformation(final int position) {
		 	int positionToSend = position;
		 
		 	if(position >= getResources().getStringArray(soundsArrayId).length){
		 		positionToSend = 0;
		 	}
		 	
	     	Intent mIntent = new Intent(WALLPAPER_UPDATE_EVENT);        	       
	     	mIntent.putExtra(StringUtils.WALLPAPER_POSITION, positionToSend);
	     	sendOrderedBroadcast(mIntent, null);     
	 }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class used for the client Binder. Because this service always
	 * runs in the same process as its clients, there is no IPC to deal with.
	 */
	public class LocalBinder extends Binder {
		public SoundPlayerService getService() {
			// Return this instance of SoundPlayerService so clients can call public methods
			return SoundPlayerService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Asks the system to recreate the service if it is killed while started; binding alone
		// does not start it.
		return START_STICKY;
	}

	/**
	 * Bounds pos by array sounds_array(packNumber+1), so pack 0 uses sounds_array1, and plays
	 * position 0 when pos is past its end.
	 */
	public void playCommand(int pos, int packNumber, boolean isRepeat){
		
		soundsArrayId = getResources().getIdentifier("sounds_array" + (packNumber + 1), "array", getPackageName());
		
		int positionToPlay = pos;
	 	
	 	if(pos >= getResources().getStringArray(soundsArrayId).length){
	 		positionToPlay = 0;
	 	}
	 	
		initMediaPlayer(positionToPlay, packNumber, isRepeat);
		
		if (mMediaPlayer != null)
			mMediaPlayer.start();
	}
	
	/**
	 * Bounds pos by sounds_array, the array the activity lists, so a position past its end plays
	 * s1.
	 */
	public void playCommand(int pos, boolean isRepeat){
		
		soundsArrayId = getResources().getIdentifier("sounds_array", "array", getPackageName());
		
		int positionToPlay = pos;
	 	
	 	if(pos >= getResources().getStringArray(soundsArrayId).length){
	 		positionToPlay = 0;
	 	}
	 	
		initMediaPlayer(positionToPlay, isRepeat);
		
		if (mMediaPlayer != null)
			mMediaPlayer.start();
	}
	
	/**
	 * Does nothing when there is no player, so it can be called when nothing is playing.
	 */
	public void stopCommand(){
		if (mMediaPlayer != null) {
	        mMediaPlayer.stop();
	        mMediaPlayer.release();
	        mMediaPlayer = null;
		}
	}
	
	private void initMediaPlayer(final int pos, int packNumber, boolean isRepeat) {
		
		// Pack sounds are named pack1s1, pack2s1, pack3s1 and so on; pack 0 at position 2 resolves
		// to the raw resource pack1s3.
		final int resId = getResources().getIdentifier("pack" + (packNumber + 1) + "s"+ (pos + 1), "raw", getPackageName());
		
		// Releases the earlier player so that only one holds audio and its wake lock at a time.
		if (mMediaPlayer != null) {
	        mMediaPlayer.release();
	        mMediaPlayer = null;
		}
		
		// create returns null when the resource cannot be prepared; then nothing is configured and
		// playCommand skips start.
		mMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
				
		// ...prepare it
		if (mMediaPlayer != null){
			// Pack sounds loop only when isRepeat asks for it, like the plain sounds.
			mMediaPlayer.setLooping(isRepeat);
			// Keeps the CPU awake during playback while the screen is off; this needs the
			// WAKE_LOCK permission.
			mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnCompletionListener(
					new OnCompletionListener() {
					
						@Override
						public void onCompletion(MediaPlayer mp) {
							sendTaskUpdateInformation(pos + 1);
						}
					});
		}
	}
	
	private void initMediaPlayer(final int pos, boolean isRepeat) {
		
		final int resId = getResources().getIdentifier("s" + (pos + 1), "raw", getPackageName());
		
		if (mMediaPlayer != null) {
	        mMediaPlayer.release();
	        mMediaPlayer = null;
		}
		
		mMediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
				
		// ...prepare it
		if (mMediaPlayer != null){
			mMediaPlayer.setVolume(1.0f, 1.0f);
			mMediaPlayer.setLooping(isRepeat);
			mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
			mMediaPlayer.setOnCompletionListener(
					new OnCompletionListener() {
					
						@Override
						public void onCompletion(MediaPlayer mp) {
							sendTaskUpdateInformation(pos + 1);
						}
					});
		}
	}

	/**
	 * Reports false when no player exists, for example after stopCommand or before the first play.
	 */
	public boolean isMediaPlayerPlaying(){
		if (mMediaPlayer == null)
			return false;
		else
			return mMediaPlayer.isPlaying();
	}
}
