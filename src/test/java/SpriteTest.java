/*
 * Runs the shipped sprite sequence by hand through update, with STEP as the length of one frame,
 * 132 ms. The tests check looping against play-once, when frames advance, how setFrame wraps, and
 * that a per-sprite palette applies only while drawing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

    // The shipped sprite: one sequence of 4 frames, 2 ticks of 66 ms each.
    private static final int STEP = 2 * 66;
    private Effect effect;
    private SoundPlayer sprite;

    @Before
    public void loadTheShippedSprite() throws Exception {
        TestDevice.init();
        Game.openPack("/gfx.pak");
        this.effect = new Effect(4);
        this.sprite = new SoundPlayer(this.effect, 0, 0);
    }

    private void run(int steps) {
        for (int i = 0; i < steps; i++) {
            this.sprite.update(STEP);
        }
    }

    @Test
    public void playLoopsForeverAndRestartPlaysOnce() {
        this.sprite.play(0);
        // A frame advances on the call after its time is used up: call 1 fills frame 0, call 2
        // moves to 1, and call 3 moves to 2.
        run(3);
        assertEquals(2, this.sprite.getFrame());
        // Asking again for the running sequence keeps its place.
        this.sprite.play(0);
        assertEquals(2, this.sprite.getFrame());
        // With play the sequence loops, so twenty more steps never finish it.
        run(20);
        assertFalse(this.sprite.isDone());

        // restart starts from frame 0 and plays once.
        this.sprite.restart(0);
        assertEquals(0, this.sprite.getFrame());
        // After four steps the last frame, 3, is showing but has not yet run out. The fifth step
        // ends it, and the frame stays at 3.
        run(4);
        assertEquals(3, this.sprite.getFrame());
        assertFalse(this.sprite.isDone());
        run(1);
        assertTrue(this.sprite.isDone());
        assertEquals(3, this.sprite.getFrame());
    }

    @Test
    public void updateMovesAFrameOnTheCallAfterItsDurationHasPassed() {
        this.sprite.play(0);
        this.sprite.update(STEP - 1);
        this.sprite.update(0);
        assertEquals(0, this.sprite.getFrame());
        // The full 132 ms is reached here, but the frame only moves on the next call.
        this.sprite.update(1);
        assertEquals(0, this.sprite.getFrame());
        this.sprite.update(0);
        assertEquals(1, this.sprite.getFrame());
        // Several durations at once are caught up in one call.
        this.sprite.update(2 * STEP);
        this.sprite.update(0);
        assertEquals(3, this.sprite.getFrame());
        // The shipped sequence's frame id at step 3 is tile 3.
        assertEquals(3, this.sprite.getCurrentTile());
    }

    @Test
    public void setFrameWrapsByWholeSequenceLengths() {
        this.sprite.play(0);
        // Four frames: 4 wraps to 0, and 9 to 1.
        assertEquals(0, this.sprite.setFrame(4));
        assertEquals(1, this.sprite.setFrame(9));
    }

    @Test
    public void drawWithAPaletteUsesItAndPutsTheEffectsPaletteBack() {
        Image screen = Image.createImage(24, 24);
        Game.screenGraphics = screen.getGraphics();
        this.sprite.play(0);
        this.sprite.setPalette(1);
        this.sprite.draw();
        // The override is set on the shared Effect only for the draw, then the Effect's own
        // palette, 0, is put back.
        assertEquals(0, this.effect.getPalette());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 12, 12, 1, 1);
        assertEquals(0x9c27b0, pixel[0] & 0xffffff);

        Game.screenGraphics = screen.getGraphics();
        // With -1 the sprite uses the Effect's own palette 0, which gives a different colour at
        // the same pixel.
        this.sprite.setPalette(-1);
        this.sprite.draw();
        screen.getRGB(pixel, 0, 1, 12, 12, 1, 1);
        assertEquals(0xf44336, pixel[0] & 0xffffff);
    }
}
