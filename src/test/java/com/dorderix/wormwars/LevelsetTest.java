/*
 * Loads levelsets through the title screen's Load button and checks which fields are played. A
 * loaded set is drawn on the first frame and counted in the level message. A content stream built
 * from two parts is read in full. Bad, empty or missing files each get their own toast and leave
 * the set that was loaded before.
 */
package com.dorderix.wormwars;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LevelsetTest extends GameDriver {
	/**
	 * A 5 by 5 room, with CRLF line ends, whose inner 3 by 3 cells are open.
	 */
	static final String ROOM = "#####\r\n#...#\r\n#...#\r\n#...#\r\n#####\r\n";

	/** The first field of ROOM fills the screen with cells of 96 pixels: a wall, then the player's worm. */
	void assertRoomIsPlayed() {
		short[] pixels = screen();
		// With 5 cells across 480 pixels, each cell is 96 wide, so pixel (48, 48) is the centre of
		// corner cell (0, 0) and (144, 144) the centre of cell (1, 1).
		assertEquals(WALL, pixels[48 * 480 + 48]);
		assertEquals(GREEN, pixels[144 * 480 + 144]);
	}

	@Test
	public void aLoadedLevelsetIsPlayedNext() throws Exception {
		start(1, 0, ROOM + "\r\n" + RulesTest.CORRIDOR);
		assertEquals("Loaded levelset.", ShadowToast.getTextOfLatestToast());
		assertRoomIsPlayed();
		endWait();
		assertEquals("Level 1 of 2", say());
	}

	@Test
	public void aStreamThatReportsLessThanItHoldsIsReadWhole() throws Exception {
		MainActivity main = title(1, 0, null);
		Uri uri = Uri.parse("content://files/levels");
		// A SequenceInputStream's available count covers only the part it is reading, so a reader
		// that trusted it would get ROOM alone and see 1 level, not 2.
		shadowOf(main.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
			new ByteArrayInputStream(ROOM.getBytes()), new ByteArrayInputStream(("\r\n" + RulesTest.CORRIDOR).getBytes())));
		load(main, uri);
		start(main);
		endWait();
		assertEquals("Level 1 of 2", say());
	}

	@Test
	public void faultyLevelsetsAreRefusedAndTheFieldsStay() throws Exception {
		MainActivity main = title(1, 0, ROOM);
		// Input that holds only blank lines, a row shorter than the others, and an unknown cell
		// character.
		for (String faulty : new String[] {"\n\n", "####\n#..\n####\n", "####\n#.x#\n####\n"}) {
			File file = levels(faulty);
			load(main, Uri.fromFile(file));
			assertEquals("Can't parse " + file.getPath() + "!", ShadowToast.getTextOfLatestToast());
		}
		File empty = levels("");
		load(main, Uri.fromFile(empty));
		assertEquals(empty.getPath() + "is zero-sized!", ShadowToast.getTextOfLatestToast());
		File missing = new File(empty.getParent(), "missing.txt");
		load(main, Uri.fromFile(missing));
		assertEquals("Can't load " + missing.getPath() + "!", ShadowToast.getTextOfLatestToast());
		start(main);
		assertRoomIsPlayed();
	}
}
