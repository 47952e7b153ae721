/*
 * Drives the MIDlet through its lifecycle on the emulated device. startApp brings up the canvas
 * with the 40 by 30 map and an animating sprite, and FIRE starts sound 0 on channel 0. pauseApp
 * freezes both, a second startApp resumes the animation, and destroyApp ends the loop thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GloftIMRTTest {

    @Test
    public void startShowsTheMapAndSpriteFirePlaysThenPauseResumeAndStop() throws Exception {
        TestDevice.init();
        GloftIMRT midlet = new GloftIMRT();
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        // Asked for first, so that the startup thread finds the same display.
        Display display = Display.getDisplay(midlet);
        access.startApp();
        TestDevice.waitFor(() -> display.getCurrent() instanceof GameCanvas);
        GameCanvas canvas = (GameCanvas) display.getCurrent();
        TestDevice.waitFor(() -> canvas.sprite != null);
        assertEquals(40, SoundPlayer.getTileCols());
        assertEquals(30, SoundPlayer.getTileRows());
        int first = canvas.sprite.getFrame();
        // The loop thread updates the sprite about every 40 ms, so a change of frame shows that it
        // runs.
        TestDevice.waitFor(() -> canvas.sprite.getFrame() != first);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        TestDevice.waitFor(() -> SoundPlayer.isPlaying(0));

        access.pauseApp();
        assertTrue(Game.paused);
        assertFalse(SoundPlayer.isPlaying(0));
        // The sleep lets a loop pass already under way finish before the frame is sampled. From
        // then on run skips update, so the frame must not move.
        Thread.sleep(100);
        int held = canvas.sprite.getFrame();
        Thread.sleep(400);
        assertEquals(held, canvas.sprite.getFrame());

        access.startApp();
        TestDevice.waitFor(() -> !Game.paused);
        TestDevice.waitFor(() -> canvas.sprite.getFrame() != held);

        // destroyApp must end the loop, so after the same two waits the frame stays fixed.
        access.destroyApp(true);
        Thread.sleep(100);
        int last = canvas.sprite.getFrame();
        Thread.sleep(400);
        assertEquals(last, canvas.sprite.getFrame());
    }
}
