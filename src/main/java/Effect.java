import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set: equal-sized frames cut row by row from one image per palette, and sequences of
 * steps, each a frame id and a duration in ticks.
 */
final class Effect {

    private final Image[] images;
    private final byte[] table;
    private final int[] sequenceStarts;
    private final int frameWidth, frameHeight, flipMode;
    private int palette;

    /**
     * Built from the open pack: entry first is the table (frame width, frame height, flip mode,
     * palette count, sequence count, then per sequence its step count and the steps as frame id
     * and duration pairs, a byte each), and the palette images follow it.
     */
    Effect(int first) {
        // Entry numbers are absolute within the open pack, so openPack must have run first, and
        // this effect uses entries first to first plus its palette count.
        this.table = Game.readPackEntry(first);
        // Width and height are masked to 0 to 255; the flip mode on the next line keeps its sign.
        this.frameWidth = this.table[0] & 255;
        this.frameHeight = this.table[1] & 255;
        this.flipMode = this.table[2];
        this.images = new Image[this.table[3]];
        for (int i = 0; i < this.images.length; i++) {
            // Palette i is entry first + 1 + i, so the palette number picks the image.
            byte[] png = Game.readPackEntry(first + 1 + i);
            this.images[i] = Image.createImage(png, 0, png.length);
        }
        this.sequenceStarts = new int[this.table[4]];
        int p = 5;
        for (int s = 0; s < this.sequenceStarts.length; s++) {
            this.sequenceStarts[s] = p;
            // Each sequence is its step-count byte plus two bytes a step. With 4 steps, a sequence
            // at byte 5 ends at 13 and the next starts at 14.
            p += 1 + (this.table[p] & 255) * 2;
        }
    }

    final int getFrameCount(int seq) {
        return this.table[this.sequenceStarts[seq]] & 255;
    }

    final int getFrameId(int seq, int step) {
        // For a sequence at byte 5, step 2 has its id at byte 10 and its duration at byte 11.
        return this.table[this.sequenceStarts[seq] + 1 + step * 2] & 255;
    }

    final int getFrameDuration(int seq, int step) {
        return this.table[this.sequenceStarts[seq] + 2 + step * 2] & 255;
    }

    final int getPalette() {
        return this.palette;
    }

    /**
     * No range check: a palette at or beyond the image count makes drawTile throw
     * ArrayIndexOutOfBoundsException.
     */
    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getFlipMode() {
        return this.flipMode;
    }

    /**
     * Draws frame tile with its top-left corner at (x, y), mirrored in x by flag bit 1 and in y by
     * bit 2.
     */
    final void drawTile(Graphics g, int tile, int x, int y, int flags) {
        Image image = this.images[this.palette];
        // Frames fill the image row by row. With 3 columns, tile 7 is column 1, row 2.
        int columns = image.getWidth() / this.frameWidth;
        // Sprite transforms: 2 mirrors in x, 1 mirrors in y (mirror and turn), 3 does both.
        int transform = (((flags & 1) << 1) | ((flags & 2) >> 1));
        g.drawRegion(image, (tile % columns) * this.frameWidth, (tile / columns) * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawTile, but on a mirrored axis the point is the far edge of the frame.
     */
    final void drawTileTransformed(Graphics g, int tile, int x, int y, int flags) {
        // With flags 1, x 100 and a 24-pixel frame, the frame spans x 76 to 99.
        drawTile(g, tile, (flags & 1) != 0 ? x - this.frameWidth : x, (flags & 2) != 0 ? y - this.frameHeight : y, flags);
    }

    final void drawFrame(Graphics g, int seq, int step, int x, int y, int flags, int offX, int offY) {
        // Drawn in the effect's current palette.
        drawTile(g, getFrameId(seq, step), x + offX, y + offY, flags);
    }
}
