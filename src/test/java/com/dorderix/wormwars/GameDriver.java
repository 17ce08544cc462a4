/*
 * Robolectric base for the game tests. It writes the title screen's settings file and launches the
 * title screen, optionally answering its Load request with a levelset file, then presses Start and
 * builds the game activity from the intent that Start fired. The choreographer is paused, so the
 * game only moves when a test advances the shadow clock and idles the main looper through frames,
 * endWait or the next frame after touch. screen copies the game's private pixel buffer as 480 by
 * 480 shorts, and the colour constants use the same packing so the two compare directly.
 */
package com.dorderix.wormwars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** Starts games as a user would, from the title screen, and runs their frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameDriver {
	/**
	 * Screen colours in the game's 16-bit pixel format, built by rgb so they equal the shorts that
	 * screen returns.
	 */
	static final short GREEN = rgb(119, 187, 119), BLUE = rgb(136, 136, 255), WALL = rgb(136, 136, 136),
		EDGE = rgb(204, 204, 204);
	ActivityController<GameActivity> controller;
	GameActivity game;

	/**
	 * Packs to RGB565 by keeping the top 5, 6 and 5 bits: rgb(136, 136, 255) is 17 << 11 | 34 << 5
	 * | 31 = 35935, which the cast wraps to -29601, the same short the buffer holds.
	 */
	static short rgb(int r, int g, int b) {
		return (short) ((r >> 3) << 11 | (g >> 2) << 5 | b >> 3);
	}

	@Before
	public void pauseChoreographer() {
		// With the choreographer paused, frame callbacks run only when a test moves the clock, so
		// each test controls exactly how far the game advances.
		ShadowChoreographer.setPaused(true);
	}

	static File levels(String text) throws Exception {
		// Every call writes to the same cache file, so each call replaces the text of the one
		// before.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "levels.txt");
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** The title screen with these settings, and a levelset loaded through its Load button when one is given. */
	static MainActivity title(int difficulty, int rivals, String levelset) throws Exception {
		// The bytes go to the settings file, where the second and third carry the difficulty and
		// rival count given here.
		MainActivity main = TitleScreenTest.launch((byte) 1, (byte) difficulty, (byte) rivals, (byte) 0, (byte) 0,
			(byte) 1, (byte) 1, (byte) 0);
		if (levelset != null)
			load(main, Uri.fromFile(levels(levelset)));
		return main;
	}

	static void load(MainActivity main, Uri uri) {
		main.findViewById(R.id.button_load).performClick();
		// The Load button must ask for content for a result; the reply hands back the uri as if
		// the user had picked it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Idling runs whatever the result handler posted, such as the load and its toast, before
		// the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void start(int difficulty, int rivals, String levelset) throws Exception {
		start(title(difficulty, rivals, levelset));
	}

	void start(MainActivity main) {
		main.findViewById(R.id.button_start).performClick();
		// setup takes the activity through create, start and resume, and the single frame that
		// follows draws the first field.
		controller = Robolectric.buildActivity(GameActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		game = controller.get();
		frames(1);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each pass moves the paused clock 30 ms and runs what has become due on the main
			// looper.
			ShadowSystemClock.advanceBy(Duration.ofMillis(30));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A tap on the field ends the wait; the next tick, at most 100 ms on, runs one frame. */
	void endWait() {
		game.topgad.performClick();
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger on the pad's cell (x, y); the next frame takes it. */
	void touch(int x, int y) {
		long now = SystemClock.uptimeMillis();
		BottomView pad = GameActivity.bottomgad;
		// The pad is read as a 3 by 3 grid and the touch lands in the centre of the cell: on a pad
		// 300 wide, x = 2 gives (2 + 0.5) * 300 / 3 = 250.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
			(x + 0.5f) * pad.getWidth() / 3, (y + 0.5f) * pad.getHeight() / 3, 0));
	}

	short[] screen() {
		// The field is private, so it is read by reflection; duplicate leaves the game's own
		// buffer position untouched, and the buffer must hold at least 480 * 480 shorts or get
		// throws.
		ByteBuffer buffer = ReflectionHelpers.getField(game, "topbuffer");
		short[] pixels = new short[480 * 480];
		buffer.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer().get(pixels);
		return pixels;
	}

	static boolean shows(short[] pixels, short colour) {
		for (short p : pixels)
			if (p == colour)
				return true;
		return false;
	}

	String say() {
		return ((TextView) game.findViewById(R.id.label_say)).getText().toString();
	}

	int sayColour() {
		return ((TextView) game.findViewById(R.id.label_say)).getCurrentTextColor();
	}
}
