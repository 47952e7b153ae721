/*
 * Loads the shipped map onto a 176 by 208 view exactly as GameCanvas.init does. It then scrolls it
 * with the canvas's key handler and checks the scroll limits, the cell lookup and the painted
 * pixels. keyPressed works only on static map state, so the canvas is built without a MIDlet or
 * display.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

    private static final int WIDTH = 176, HEIGHT = 208;
    private Effect tileSet;
    private byte[] cells;
    private GameCanvas canvas;

    @Before
    public void loadTheShippedMap() throws Exception {
        TestDevice.init();
        // As GameCanvas.init loads it, on a view of known size.
        SoundPlayer.initTileMap(WIDTH, HEIGHT);
        Game.openPack("/gfx.pak");
        this.tileSet = new Effect(0);
        this.cells = Game.readPackEntry(3);
        SoundPlayer.loadTileMap(Game.readPackEntry(2), this.cells, this.tileSet);
        this.canvas = new GameCanvas(null, null);
    }

    private void press(int action, int times) {
        for (int i = 0; i < times; i++) {
            this.canvas.keyPressed(this.canvas.getKeyCode(action));
        }
    }

    @Test
    public void keysScrollByATileAndClampAtTheMapEdges() {
        // From the start at 0,0, moves left and up are held at 0.
        press(Canvas.LEFT, 1);
        press(Canvas.UP, 1);
        assertEquals(0, SoundPlayer.getScrollX());
        assertEquals(0, SoundPlayer.getScrollY());
        press(Canvas.RIGHT, 2);
        press(Canvas.DOWN, 1);
        // Two presses right at 16 pixels each give 32, and one down gives 16.
        assertEquals(32, SoundPlayer.getScrollX());
        assertEquals(16, SoundPlayer.getScrollY());
        // 40 by 30 tiles of 16 pixels: the view stops one pixel short of the far edges.
        press(Canvas.RIGHT, 40);
        press(Canvas.DOWN, 40);
        assertEquals(640 - WIDTH - 1, SoundPlayer.getScrollX());
        assertEquals(480 - HEIGHT - 1, SoundPlayer.getScrollY());
        // One press left from the clamped 463 gives 447, that is 640-176-17.
        press(Canvas.LEFT, 1);
        assertEquals(640 - WIDTH - 17, SoundPlayer.getScrollX());
    }

    @Test
    public void getTileAtReadsTheMapCells() {
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 40; x++) {
                // Each cell is the unsigned byte at row y times 40 plus x.
                assertEquals(this.cells[y * 40 + x] & 255, SoundPlayer.getTileAt(1, x, y));
            }
        }
    }

    @Test
    public void paintShowsTheMapTilesAlsoAfterScrollingAroundTheRingBuffer() {
        // The centre colour of each of the first eight tiles, sampled at 8,8. The checks below
        // assume every tile is one flat colour and every map cell is below 8.
        int[] colours = new int[8];
        Image tile = Image.createImage(16, 16);
        for (int t = 0; t < colours.length; t++) {
            this.tileSet.drawTile(tile.getGraphics(), t, 0, 0, 0);
            int[] pixel = new int[1];
            tile.getRGB(pixel, 0, 1, 8, 8, 1, 1);
            colours[t] = pixel[0];
        }
        Image screen = Image.createImage(WIDTH, HEIGHT);
        Game.screenGraphics = screen.getGraphics();
        // The first move, action 0 pressed zero times, paints at scroll 0,0. The later moves go
        // back and forth so that the drawn rows and columns wrap around the ring buffer.
        int[][] moves = {{0, 0}, {Canvas.RIGHT, 3}, {Canvas.DOWN, 2}, {Canvas.RIGHT, 9}, {Canvas.LEFT, 5}, {Canvas.UP, 1}, {Canvas.DOWN, 20}, {Canvas.RIGHT, 30}};
        for (int[] move : moves) {
            press(move[0], move[1]);
            SoundPlayer.paint(Game.screenGraphics, 0, 0, -1);
            int[] pixels = new int[WIDTH * HEIGHT];
            screen.getRGB(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    int mapX = SoundPlayer.getScrollX() + x, mapY = SoundPlayer.getScrollY() + y;
                    // Shifting right by 4 divides a map pixel by the 16-pixel tile size, for
                    // example 463+10 = 473 gives column 29.
                    int expected = colours[SoundPlayer.getTileAt(1, mapX >> 4, mapY >> 4)];
                    if (pixels[y * WIDTH + x] != expected) {
                        throw new AssertionError("pixel " + x + "," + y + " at scroll " + SoundPlayer.getScrollX() + "," + SoundPlayer.getScrollY());
                    }
                }
            }
        }
    }
}
