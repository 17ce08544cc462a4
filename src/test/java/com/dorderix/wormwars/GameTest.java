package com.dorderix.wormwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;

public class GameTest extends GameDriver {
	@Test
	public void startPlaysAGame() throws Exception {
		start(1, 1, null);
		short[] before = screen();
		assertTrue(shows(before, EDGE) && shows(before, GREEN) && shows(before, BLUE));
		touch(2, 1);
		endWait();
		assertTrue(say().matches("Level 1 of \\d+"));
		assertEquals(0xffffffff, sayColour());
		assertEquals(5, GameActivity.bottomgad.getdelta());
		frames(8);
		game.findViewById(R.id.button_pause).performClick();
		short[] paused = screen();
		assertFalse(Arrays.equals(before, paused));
		frames(8);
		assertTrue(Arrays.equals(paused, screen()));
		game.topgad.performClick();
		assertTrue(MainActivity.magnified);
		assertFalse(Arrays.equals(paused, screen()));
		game.topgad.performClick();
		game.findViewById(R.id.button_pause).performClick();

		game.findViewById(R.id.button_gsound).performClick();
		assertFalse(MainActivity.sound);
		touch(1, 0);
		frames(12);
		assertEquals("Green worm hit a wall!", say());
		assertEquals(0xff77bb77, sayColour());
		assertEquals(0, game.getsounds1());
	}

	@Test
	public void dpadKeysSteerAndTheCentreFires() throws Exception {
		start(1, 0, null);
		endWait();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		frames(1);
		assertEquals(7, GameActivity.bottomgad.getdelta());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		frames(1);
		assertEquals(2, GameActivity.bottomgad.getbullets());
	}
}
