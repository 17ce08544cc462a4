/*
 * Plays games from the title screen and checks how they react to input and to the activity's
 * lifecycle. The tests cover pad touches, D-pad keys, a finger dragged off the pad, a second
 * finger and a cancel, the pause and magnify taps, the sound toggle, the requested orientation and
 * stopping after the game is left. Results are read from the pad's getters, the message label and
 * its colour, the copied pixel buffer, and static flags on MainActivity.
 */
package com.dorderix.wormwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class GameTest extends GameDriver {
	@Test
	public void startPlaysAGame() throws Exception {
		start(1, 1, null);
		short[] before = screen();
		assertTrue(shows(before, EDGE) && shows(before, GREEN) && shows(before, BLUE));
		touch(2, 1);
		endWait();
		assertTrue(say().matches("Level 1 of \\d+"));
		// Level messages are white, while a death message takes the worm's colour.
		assertEquals(0xffffffff, sayColour());
		// The touch on cell (2, 1) sets the pad's delta to 5.
		assertEquals(5, GameActivity.bottomgad.getdelta());
		frames(8);
		game.findViewById(R.id.button_pause).performClick();
		short[] paused = screen();
		// Eight unpaused frames change the screen, but the frames run while paused below leave it
		// unchanged.
		assertFalse(Arrays.equals(before, paused));
		frames(8);
		assertTrue(Arrays.equals(paused, screen()));
		// A tap on the field while paused turns magnification on and redraws the field.
		game.topgad.performClick();
		assertTrue(MainActivity.magnified);
		assertFalse(Arrays.equals(paused, screen()));
		game.topgad.performClick();
		game.findViewById(R.id.button_pause).performClick();

		// With sound switched off, no sound is counted for the wall hit that follows.
		game.findViewById(R.id.button_gsound).performClick();
		assertFalse(MainActivity.sound);
		touch(1, 0);
		frames(12);
		assertEquals("Green worm hit a wall!", say());
		// Matches GREEN's source colour 119, 187, 119 at full alpha.
		assertEquals(0xff77bb77, sayColour());
		assertEquals(0, game.getsounds1());
	}

	@Test
	public void dpadKeysSteerAndTheCentreFires() throws Exception {
		start(1, 0, null);
		endWait();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		frames(1);
		// D-pad down gives delta 7, while the centre pad cell gave 5.
		assertEquals(7, GameActivity.bottomgad.getdelta());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		frames(1);
		// One shot from the centre key leaves 2 bullets.
		assertEquals(2, GameActivity.bottomgad.getbullets());
	}

	/** An event of fingers 0 to count - 1, all at (x, y). */
	static MotionEvent fingers(int action, float x, float y, int count) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x;
			at[i].y = y;
		}
		// Zero times, metadata and flags, with a precision of 1, so only the action, the pointer
		// ids and the positions carry meaning.
		return MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aFingerDraggedOffThePadKeepsItsEdgeCellAndACancelLetsGoOfAll() throws Exception {
		start(1, 0, null);
		BottomView pad = GameActivity.bottomgad;
		touch(1, 1);
		// The finger moves 20 px past the right edge, yet delta stays 5, the same as for cell (2,
		// 1).
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, pad.getWidth() + 20, pad.getHeight() / 2, 1));
		endWait();
		assertEquals(5, pad.getdelta());
		// The pointer index 1 is shifted into the action, so this reads as the second finger going
		// down.
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
			pad.getWidth() / 2, 0, 2));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_CANCEL, pad.getWidth() / 2, 0, 2));
		assertFalse(MainActivity.softmoved);
	}

	@Test
	@Config(qualifiers = "land")
	public void theGameAsksForPortraitAndItsFramesStopWhenItIsLeft() throws Exception {
		start(1, 0, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
		endWait();
		game.onBackPressed();
		controller.pause().stop().destroy();
		// The flag is set after the game is destroyed; it stays set because no frame runs
		// afterwards to clear it.
		MainActivity.hardmoved = true;
		frames(2);
		assertTrue(MainActivity.hardmoved);
	}
}
