/*
 * Robolectric tests that launch MainScreen through Host and check what each user action leaves
 * behind: service playback, row icon drawables, started view intents, content-resolver statements,
 * system settings, toasts, dialogs and the launch counter in default preferences. setUp runs
 * Host.prepare before every test, so the activity binds to the service the test holds. The ad and
 * AppBrain stubs only log, so ad showings are counted through ShadowLog tags.
 */
package com.renvovo.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovo.core.list.sounds.R;
import com.renvovo.sounds.core.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * This is the instance Host.prepare bound, so isMediaPlayerPlaying reports what the activity's
	 * taps asked the service to do.
	 */
	private SoundPlayerService service;

	@Before
	public void setUp() {
		service = Host.prepare();
	}

	/**
	 * Row numbers are ListView child indexes, which match adapter positions only while every row
	 * is laid out; the start test checks that all 12 are.
	 */
	private static ImageView icon(MainScreen activity, int row) {
		ListView list = activity.findViewById(R.id.myList);
		return list.getChildAt(row).findViewById(R.id.icon_image);
	}

	/**
	 * Gives the resource id the drawable was created from, so the play/pause state is compared
	 * with R.drawable ids rather than with bitmaps.
	 */
	private static int iconRes(ImageView icon) {
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Takes the next intent off the shadow's started-activity queue, so successive calls check
	 * successive launches in order; an empty queue gives null and fails at getAction.
	 */
	private static String openedLink(MainScreen activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * AlertDialog delivers button clicks through a message on the main looper, so the idle is
	 * needed before the listener's effects can be checked.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void startShowsTitledRowsAndBindsTheService() {
		MainScreen activity = Host.launch().get();
		String[] titles = activity.getResources().getStringArray(R.array.sounds_array);
		ListView list = activity.findViewById(R.id.myList);
		// Twelve rows; each must show its sounds_array title and start with the play icon.
		assertEquals(12, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.icon_title);
			assertEquals(titles[i], title.getText().toString());
			assertEquals(R.drawable.play64_, iconRes(icon(activity, i)));
		}
		// The activity locks to portrait and requests fullscreen, and starting it binds exactly
		// one service connection.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void iconTapsPlayStopAndSwitchSounds() {
		MainScreen activity = Host.launch().get();
		icon(activity, 0).performClick();
		assertTrue(service.isMediaPlayerPlaying());
		assertEquals(R.drawable.pause64_, iconRes(icon(activity, 0)));
		// Three sound lengths (1800 ms) pass; a looping sound keeps playing through its
		// completions.
		ShadowLooper.idleMainLooper(Host.SOUND_MS * 3, TimeUnit.MILLISECONDS);
		assertTrue("loops until stopped", service.isMediaPlayerPlaying());

		icon(activity, 0).performClick();
		assertFalse(service.isMediaPlayerPlaying());
		assertEquals(R.drawable.play64_, iconRes(icon(activity, 0)));

		icon(activity, 0).performClick();
		// Tapping another row while row 0 plays moves playback there: row 0 returns to the play
		// icon and row 1 shows pause.
		icon(activity, 1).performClick();
		assertTrue(service.isMediaPlayerPlaying());
		assertEquals(R.drawable.play64_, iconRes(icon(activity, 0)));
		assertEquals(R.drawable.pause64_, iconRes(icon(activity, 1)));
	}

	@Test
	public void interstitialShowsOnTheTenthIconTapOnly() {
		MainScreen activity = Host.launch().get();
		for (int tap = 1; tap <= 25; tap++) {
			// tap % 3 cycles rows 1, 2, 0, so the taps keep starting, stopping and switching
			// sounds; the InterstitialAd stub logs once per show, and the count must be 0 for taps
			// 1 to 9 and stay 1 from tap 10 to 25.
			icon(activity, tap % 3).performClick();
			assertEquals("after tap " + tap, tap >= 10 ? 1 : 0, ShadowLog.getLogsForTag("InterstitialAd").size());
		}
	}

	/**
	 * A plain item click, not a long-press, opens the set-as menu; the row serves as both position
	 * and id, and the newest AlertDialog is that menu.
	 */
	private static AlertDialog openContextMenu(MainScreen activity, int row) {
		ListView list = activity.findViewById(R.id.myList);
		list.performItemClick(list.getChildAt(row), row, row);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rowTapOpensTheContextMenu() {
		MainScreen activity = Host.launch().get();
		AlertDialog menu = openContextMenu(activity, 4);
		assertTrue(menu.isShowing());
		String[] titles = {"Set as ringtone", "Set as alarm", "Set as notification"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], menu.getListView().getAdapter().getItem(i).toString());
		}
	}

	@Test
	public void setAsCopiesTheSoundAndMakesItTheDefault() throws Exception {
		MainScreen activity = Host.launch().get();
		// These four arrays are indexed by menu item: 0 ringtone, 1 alarm, 2 notification.
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_ALARMS, Environment.DIRECTORY_NOTIFICATIONS};
		String[] settings = {Settings.System.RINGTONE, Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND};
		String[] flags = {"is_ringtone", "is_alarm", "is_notification"};
		String[] texts = {" is set as ringtone", " is set as alarm", " is set as notification"};
		// Records every delete and insert the activity sends, in order, so the statements of menu
		// item n sit at index n.
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// A long-press leaves its menu info behind; the later taps must still use their own rows.
		((ListView) activity.findViewById(R.id.myList)).getChildAt(1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		for (int item = 0; item < 3; item++) {
			// Rows 2, 3 and 4 take items 0, 1 and 2; row r's sound is raw resource s(r+1), so row
			// 2 copies s3.
			int row = item + 2;
			String title = activity.getResources().getStringArray(R.array.sounds_array)[row];
			shadowOf(openContextMenu(activity, row)).clickOnItem(item);

			// The copy goes to the public folder for that item, named by the row's title plus
			// .mp3.
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[item]), title + ".mp3");
			byte[] raw;
			try (InputStream in = activity.getResources().openRawResource(
					activity.getResources().getIdentifier("s" + (row + 1), "raw", activity.getPackageName()))) {
				raw = in.readAllBytes();
			}
			assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
			// Each set deletes any media row for the same path first, then inserts one whose _data
			// is that path.
			assertEquals(copy.getAbsolutePath(), resolver.getDeleteStatements().get(item).getSelectionArgs()[0]);
			ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(item);
			assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString("_data"));
			for (int flag = 0; flag < 3; flag++) {
				// Only the flag for the chosen item is true; the other two must be stored as
				// false, since a missing key would make getAsBoolean give null.
				assertEquals(flag == item, insert.getContentValues().getAsBoolean(flags[flag]));
			}
			String inserted = Settings.System.getString(activity.getContentResolver(), settings[item]);
			assertTrue(inserted, inserted.startsWith("content://media/"));
			// The toast is the title in double quotes followed by the suffix, such as "Title" is
			// set as ringtone.
			assertEquals("\"" + title + "\"" + texts[item], ShadowToast.getTextOfLatestToast());
		}

		// A copy that fails (a folder stands where the file goes) registers nothing.
		String ringtone = Settings.System.getString(activity.getContentResolver(), settings[0]);
		// A directory named as row 7's copy blocks the file write; the menu then adds no insert,
		// keeps the ringtone setting and shows no success toast.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(dirs[0]), "Chime.mp3").mkdirs());
		shadowOf(openContextMenu(activity, 7)).clickOnItem(0);
		assertEquals(3, resolver.getInsertStatements().size());
		assertEquals(ringtone, Settings.System.getString(activity.getContentResolver(), settings[0]));
		assertFalse(ShadowToast.getTextOfLatestToast().endsWith(texts[0]));

		// With storage reported removed, the sdcard toast shows and nothing is copied or inserted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(openContextMenu(activity, 6)).clickOnItem(0);
		assertEquals(activity.getString(R.string.set_as_sdcard_text), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(dirs[0]), "Buzzer.mp3").exists());
		assertEquals(3, resolver.getInsertStatements().size());
	}

	@Test
	public void headerImagesAndOptionsMenuOpenTheirLinks() {
		MainScreen activity = Host.launch().get();
		// The header images and the options menu open the same view links: all apps, games and,
		// for rate us, the market details page.
		activity.findViewById(R.id.icon_image_sound).performClick();
		assertEquals(activity.getString(R.string.market_all_apps_link), openedLink(activity));
		activity.findViewById(R.id.icon_image_games).performClick();
		assertEquals(activity.getString(R.string.leadboltads_app_link_1), openedLink(activity));

		shadowOf(activity).clickMenuItem(R.id.more_apps);
		assertEquals(activity.getString(R.string.market_all_apps_link), openedLink(activity));
		shadowOf(activity).clickMenuItem(R.id.games);
		assertEquals(activity.getString(R.string.leadboltads_app_link_1), openedLink(activity));
		shadowOf(activity).clickMenuItem(R.id.rateus);
		assertEquals("market://details?id=com.quanevex.list.sounds.oldphone", openedLink(activity));
	}

	@Test
	public void launchCountAndRateDialog() {
		// One launch and destroy leave the stored count at 2.
		Host.launch().destroy();
		assertEquals(2, prefs().getInt(StringUtils.LAUNCH_NUMBER, 0));
		ActivityController<MainScreen> second = Host.launch();
		// ShadowAlertDialog's latest dialog is cleared between tests, so null here means the
		// second launch showed none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		second.destroy();

		MainScreen third = Host.launch().get();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(third.getString(R.string.rate_dialog_title), shadowOf(rate).getTitle().toString());
		click(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.quanevex.list.sounds.oldphone", openedLink(third));

		// Writing 3 makes the next launch show the rate dialog again; its negative button only
		// dismisses, starting no activity.
		prefs().edit().putInt(StringUtils.LAUNCH_NUMBER, 3).commit();
		MainScreen again = Host.launch().get();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		click(rate, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(rate.isShowing());
		assertNull(shadowOf(again).getNextStartedActivity());

		// A stored count of -1 survives a launch unchanged.
		prefs().edit().putInt(StringUtils.LAUNCH_NUMBER, -1).commit();
		Host.launch().destroy();
		assertEquals(-1, prefs().getInt(StringUtils.LAUNCH_NUMBER, 0));
	}

	@Test
	public void backAsksBeforeExiting() {
		MainScreen activity = Host.launch().get();
		// Back does not finish at once but shows the exit dialog; its negative button keeps the
		// activity.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_dialog_title), shadowOf(exit).getTitle().toString());
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		// The positive button makes one AppBrain interstitial call and finishes the activity.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, ShadowLog.getLogsForTag("AppBrain").size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyStopsPlaybackAndUnbinds() {
		ActivityController<MainScreen> controller = Host.launch();
		// Row 3's sound is playing when destroy runs; destroy must stop it and unbind the one
		// connection.
		icon(controller.get(), 3).performClick();
		assertTrue(service.isMediaPlayerPlaying());
		controller.destroy();
		assertFalse(service.isMediaPlayerPlaying());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
