import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared by the game: the screen graphics, the pause flag, pack reading and the
 * drawing calls of the tile map.
 */
final class Game {

    static Graphics screenGraphics;
    static boolean paused;
    static int lastEntryType;

    private static int[] entryTypes;
    private static byte[][] entries;
    /**
     * Slot numbers run 0 to 15 and parameter numbers 0 to 3.
     */
    private static int[][] effectParams = new int[16][4];

    /**
     * A pack is a big-endian entry count (short), then for each entry its type (byte), its length
     * (int) and its bytes. The whole pack is read at once and stays open until the next one.
     */
    static void openPack(String path) throws IOException {
        // A missing resource gives a null stream, which fails on the first read with a
        // NullPointerException rather than an IOException.
        DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(path));
        try {
            // The count is read signed, so a pack holds at most 32767 entries.
            int count = in.readShort();
            // The old pack is dropped here, before any entry is read. A failing read leaves this
            // pack only partly filled.
            entryTypes = new int[count];
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                entryTypes[i] = in.readByte();
                entries[i] = new byte[in.readInt()];
                // A pack shorter than an entry's stated length ends in an EOFException.
                in.readFully(entries[i]);
            }
        } finally {
            in.close();
        }
    }

    static byte[] readPackEntry(int index) {
        // Kept for the caller to read right after this call, for example to pass to
        // getContentType.
        lastEntryType = entryTypes[index];
        return entries[index];
    }

    /**
     * Entry types are 0 for images and tables, 1 for WAV and 2 for MIDI; only sound entries are
     * asked for.
     */
    static String getContentType(int type) {
        return type == 2 ? "audio/midi" : "audio/x-wav";
    }

    /**
     * Reads a signed big-endian short, the byte order of the packs.
     */
    static int readShort(byte[] data, int offset) {
        // The high byte keeps its sign and the low byte is masked. ff fe gives -2, and 01 2c gives
        // 300.
        return (data[offset] << 8) | (data[offset + 1] & 255);
    }

    static void freeMemory() {
        System.gc();
    }

    static boolean hasClip(Graphics g) {
        return g != null;
    }

    static int getClipX(Graphics g) {
        return g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g.getClipY();
    }

    static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void drawRegion(Image image, int sx, int sy, int width, int height, int dx, int dy) {
        screenGraphics.drawRegion(image, sx, sy, width, height, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Puts the clip back to the whole screen after a sprite is drawn, so that whatever is drawn
     * next is not cut by a clip that the tile map left.
     */
    static void endDraw() {
        screenGraphics.setClip(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
    }

    /**
     * Zeroes all four parameters of the slot.
     */
    static void resetEffect(int slot) {
        for (int i = 0; i < effectParams[slot].length; i++) {
            effectParams[slot][i] = 0;
        }
    }

    static void setEffectParam(int slot, int param, int value) {
        effectParams[slot][param] = value;
    }
}
