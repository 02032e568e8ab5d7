/*
 * Tests SoundPlayerService directly, without MainScreen: setUp takes the service from
 * Host.prepare, and the create listener keeps the newest MediaPlayer so assertPlaying inspects
 * what the last play command built. Each test checks data source and looping and, for sounds that
 * run out, the wallpaper-position broadcast.
 */
package com.renvovo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.renvovo.sounds.core.StringUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerServiceTest {

	private SoundPlayerService service;
	private MediaPlayer player;

	@Before
	public void setUp() {
		service = Host.prepare();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
	}

	/**
	 * Resolves the raw name to its id (0 means no such resource) and expects the player's source
	 * to be the android.resource URI of that id.
	 */
	private void assertPlaying(String raw, boolean looping) {
		String pkg = service.getPackageName();
		int id = service.getResources().getIdentifier(raw, "raw", pkg);
		assertTrue(raw, id != 0);
		assertEquals(DataSource.toDataSource("android.resource://" + pkg + "/" + id), shadowOf(player).getDataSource());
		assertTrue(service.isMediaPlayerPlaying());
		assertEquals(looping, player.isLooping());
	}

	/** Lets the sound play to its end and returns the position that its broadcast carries. */
	private int nextPositionBroadcast() {
		// 700 ms exceeds the 600 ms every sound reports, so completion has fired; the last
		// broadcast must be the update event, and -1 means it carried no position.
		ShadowLooper.idleMainLooper(Host.SOUND_MS + 100, TimeUnit.MILLISECONDS);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(SoundPlayerService.WALLPAPER_UPDATE_EVENT, last.getAction());
		return last.getIntExtra(StringUtils.WALLPAPER_POSITION, -1);
	}

	@Test
	public void playsPlainSoundsAndBroadcastsTheNextPosition() {
		service.playCommand(4, true);
		assertPlaying("s5", true);
		service.stopCommand();
		assertFalse(service.isMediaPlayerPlaying());

		// Position 12 plays s1 and announces 1, while 11 plays s12 and announces 0, so positions
		// wrap modulo 12 and the broadcast names the following one.
		service.playCommand(12, false);
		assertPlaying("s1", false);
		assertEquals(1, nextPositionBroadcast());

		service.playCommand(11, false);
		assertPlaying("s12", false);
		assertEquals(0, nextPositionBroadcast());
	}

	@Test
	public void playsPackSoundsAndBroadcastsTheNextPosition() {
		// A pack command maps its first argument n to pack1s(n+1); after index 0 the next position
		// is 1, and after index 1 it wraps to 0.
		service.playCommand(0, 0, false);
		assertPlaying("pack1s1", false);
		assertEquals(1, nextPositionBroadcast());

		service.playCommand(1, 0, false);
		assertPlaying("pack1s2", false);
		assertEquals(0, nextPositionBroadcast());

		service.playCommand(1, 0, true);
		assertPlaying("pack1s2", true);
	}
}
