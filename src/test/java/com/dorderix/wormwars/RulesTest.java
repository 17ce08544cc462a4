/*
 * Checks the game's rules on small levelsets: eating ends a level, hitting a wall costs a life,
 * bullets kill the worm they hit, and the centre cell fires until the bullets run out and then
 * jumps a wall. Each test loads its own fields, steers with pad touches, runs frames, and reads
 * the message, the pad's counters and MainActivity's flags for the sample that was played.
 */
package com.dorderix.wormwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest extends GameDriver {
	/** The samples that the engine plays for eating and for a shot. */
	static final int EAT = 0, SHOT = 33;
	/**
	 * A single row of 5 open cells between walls, used as a short level.
	 */
	static final String CORRIDOR = "#######\n#.....#\n#######\n";

	@Test
	public void eatingEndsTheLevelAndTheLastLevelEndsTheGame() throws Exception {
		start(1, 0, CORRIDOR + "\n" + CORRIDOR);
		assertEquals(1, game.getsounds2());
		assertEquals(0, game.getsounds2());
		for (int level = 1; level <= 2; level++) {
			touch(2, 1);
			endWait();
			frames(20);
		}
		assertTrue(MainActivity.playing[EAT]);
		// Two levels give a score of 20, and the single level below gives 10.
		assertEquals("All levels done! Score 20", say());
		endWait();
		assertTrue(game.isFinishing());
	}

	@Test
	public void aWallKillsAndTheLastLifeEndsTheGame() throws Exception {
		start(1, 0, CORRIDOR);
		for (int life = 3; life > 0; life--) {
			touch(1, 0);
			endWait();
			// The touch on cell (1, 0) gives delta 1, which runs the worm into the wall above it
			// within 4 frames, once for each of the 3 lives.
			assertEquals(1, GameActivity.bottomgad.getdelta());
			frames(4);
		}
		assertEquals("Game over! Score 0", say());
		assertFalse(game.isFinishing());
		endWait();
		assertTrue(game.isFinishing());
	}

	@Test
	public void aBulletKillsTheWormItHits() throws Exception {
		// Difficulty 0 with one rival puts the blue worm in the line of the centre shot.
		start(0, 1, CORRIDOR);
		touch(2, 1);
		endWait();
		touch(1, 1);
		frames(4);
		assertEquals(2, GameActivity.bottomgad.getbullets());
		assertEquals("Blue worm was shot!", say());
		assertEquals(0xff8888ff, sayColour());
		assertTrue(MainActivity.playing[SHOT]);
	}

	@Test
	public void theCentreFiresWhileBulletsLastThenJumpsAWall() throws Exception {
		// Two open cells, a wall, then one more open cell. After the 3 shots the centre press
		// jumps the wall, and the level ends.
		start(1, 0, "######\n#..#.#\n######\n");
		touch(2, 1);
		endWait();
		for (int bullets = 2; bullets >= 0; bullets--) {
			touch(1, 1);
			frames(1);
			assertEquals(bullets, GameActivity.bottomgad.getbullets());
		}
		touch(1, 1);
		frames(1);
		assertEquals("All levels done! Score 10", say());
	}
}
