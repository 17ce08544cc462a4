/*
 * Checks the title screen against its 8-byte settings file, WormWars.ini in the app's files
 * directory. Each test writes the bytes and then builds MainActivity, so onCreate reads them. The
 * tests compare seekbar positions, labels, and the toggle buttons' text and background colour with
 * those bytes. Quit must write the changed settings back, and a relaunch from them must restore
 * them. About opens a screen that shows the system and a download link.
 */
package com.dorderix.wormwars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {
	static File ini() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "WormWars.ini");
	}

	/**
	 * The file is written before the activity is built, so launch tests always see these exact
	 * bytes.
	 */
	static MainActivity launch(byte... config) throws Exception {
		Files.write(ini().toPath(), config);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	static void assertToggle(MainActivity main, int id, String text, boolean on) {
		assertEquals(text, text(main, id));
		// A toggle that is on has background #bbaaaa, and one that is off has #887777.
		assertEquals(Color.parseColor(on ? "#bbaaaa" : "#887777"),
			((ColorDrawable) main.findViewById(id).getBackground()).getColor());
	}

	static void assertTogglesOnButSound(MainActivity main) {
		assertToggle(main, R.id.button_shuffle, "Levels: Shuffled", true);
		assertToggle(main, R.id.button_msound, "Sound: Off", false);
		assertToggle(main, R.id.button_engraved, "Engraving: On", true);
		assertToggle(main, R.id.button_tdworms, "3D Worms: On", true);
	}

	@Test
	public void launchShowsTheSavedSettings() throws Exception {
		// The difficulty byte 2 shows as Hard at seekbar position 2, and the rivals byte 3 as
		// Rivals: 3.
		MainActivity main = launch((byte) 1, (byte) 2, (byte) 3, (byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 1);
		assertEquals("Difficulty: Hard", text(main, R.id.label_difficulty));
		assertEquals(2, ((SeekBar) main.findViewById(R.id.seekbar_difficulty)).getProgress());
		assertEquals("Rivals: 3", text(main, R.id.label_worms));
		assertEquals(3, ((SeekBar) main.findViewById(R.id.seekbar_worms)).getProgress());
		assertTogglesOnButSound(main);
	}

	@Test
	public void seekbarsAndTogglesChangeTheSettings() throws Exception {
		// These bytes put each toggle in the opposite state to assertTogglesOnButSound, so one
		// click on each reaches the states it checks.
		MainActivity main = launch((byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
		((SeekBar) main.findViewById(R.id.seekbar_difficulty)).setProgress(3);
		((SeekBar) main.findViewById(R.id.seekbar_worms)).setProgress(0);
		for (int id : new int[] {R.id.button_shuffle, R.id.button_msound, R.id.button_engraved, R.id.button_tdworms})
			main.findViewById(id).performClick();
		assertEquals("Difficulty: Very Hard", text(main, R.id.label_difficulty));
		assertEquals("Rivals: 0", text(main, R.id.label_worms));
		assertTogglesOnButSound(main);
	}

	@Test
	public void quitSavesWhatTheNextLaunchRestores() throws Exception {
		MainActivity main = launch((byte) 1, (byte) 1, (byte) 2, (byte) 0, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
		((SeekBar) main.findViewById(R.id.seekbar_difficulty)).setProgress(2);
		main.findViewById(R.id.button_shuffle).performClick();
		// System.exit would end the test JVM, so checkExit turns it into an exception carrying the
		// status. The empty checkPermission lets every other check pass.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			main.findViewById(R.id.button_quit).performClick();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed in finally, so later tests can exit and be checked normally.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
		byte[] saved = Files.readAllBytes(ini().toPath());
		// Difficulty 2 and the shuffle click are the only changes from the launch bytes 1, 1, 2,
		// 0, 1, 1, 0, 1.
		assertArrayEquals(new byte[] {1, 2, 2, 1, 1, 1, 0, 1}, saved);

		// The statics are reset first, so the values seen after the relaunch can only come from
		// the saved file.
		MainActivity.difficulty = 0;
		MainActivity.shuffle = false;
		main = launch(saved);
		assertEquals("Difficulty: Hard", text(main, R.id.label_difficulty));
		assertToggle(main, R.id.button_shuffle, "Levels: Shuffled", true);
		assertTrue(MainActivity.magnified);
	}

	@Test
	public void aboutShowsTheSystemAndLinksToTheDownloads() throws Exception {
		MainActivity main = launch((byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1, (byte) 1, (byte) 0);
		main.findViewById(R.id.button_about).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
		// Checks only the start of each label, since the rest depends on the machine the test runs
		// on.
		assertTrue(((TextView) about.findViewById(R.id.about_runningon)).getText().toString().startsWith("Running on: Android "));
		assertTrue(((TextView) about.findViewById(R.id.about_cpu)).getText().toString().startsWith("CPU architecture: "));
		about.findViewById(R.id.link_button).performClick();
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The link button must open the download page through a plain VIEW intent.
		assertEquals("http://downloads.example/releases/", browse.getDataString());
	}
}
