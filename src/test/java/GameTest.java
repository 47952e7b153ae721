/*
 * Reads both shipped packs back: the map header gives 40 by 30 as two shorts, matching the 1200
 * cells of entry 3, and the sound pack's first entry is MIDI of type 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTest {

    @Test
    public void packEntriesAndTypesReadBack() throws Exception {
        Game.openPack("/gfx.pak");
        byte[] header = Game.readPackEntry(2);
        assertEquals(0, Game.lastEntryType);
        assertEquals(40, Game.readShort(header, 0));
        assertEquals(30, Game.readShort(header, 2));
        assertEquals(40 * 30, Game.readPackEntry(3).length);
        // Byte 1 of entry 1 is the 'P' of the PNG signature, so the entry is an image.
        assertEquals('P', Game.readPackEntry(1)[1]);

        Game.openPack("/sfx.pak");
        byte[] sound = Game.readPackEntry(0);
        assertEquals("MThd", new String(sound, 0, 4, "US-ASCII"));
        assertEquals("audio/midi", Game.getContentType(Game.lastEntryType));
        // The 0xff high byte keeps its sign when shifted left by 8, so the pair reads as -2, not
        // 65534.
        assertEquals(-2, Game.readShort(new byte[] {(byte) 0xff, (byte) 0xfe}, 0));
    }
}
