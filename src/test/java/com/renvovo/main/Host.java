/*
 * Robolectric fixture the tests share: prepare fakes media length, mounted storage and bindService
 * to one real service instance, and launch then runs MainScreen through setup. Call prepare before
 * launch, because the activity binds during setup.
 */
package com.renvovo.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The device's part that Robolectric does not do by itself; the start and the tests share it. */
class Host {

	static final int SOUND_MS = 600;

	/** Every sound plays SOUND_MS; storage is mounted; bindService hands out the real service's binder. */
	static SoundPlayerService prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// MediaInfo takes duration and preparation delay, so every data source lasts SOUND_MS and
		// is ready at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SoundPlayerService service = Robolectric.buildService(SoundPlayerService.class).create().get();
		Intent intent = new Intent(app, SoundPlayerService.class);
		// Binding to this component returns the binder of the instance created above, so the
		// activity and the test reach the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SoundPlayerService.class), service.onBind(intent));
		return service;
	}

	static ActivityController<MainScreen> launch() {
		return Robolectric.buildActivity(MainScreen.class).setup();
	}
}
