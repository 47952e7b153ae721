import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: a scrolling tile map with one animated sprite on it, driven by its own loop
 * thread. There is only one canvas, so the state that the MIDlet's static calls change is static.
 */
final class GameCanvas extends Canvas implements Runnable {

    static int offsetX;
    private static int width, height;
    private static boolean running;

    private final GloftIMRT midlet;
    private final Display display;
    SoundPlayer sprite;

    GameCanvas(GloftIMRT midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
    }

    final void init() {
        setFullScreenMode(true);
        // Read after full-screen mode is set, so the size is the whole screen.
        width = getWidth();
        height = getHeight();
        // The map is drawn from the screen's left edge.
        offsetX = 0;
        // The view size is set before the map is loaded, in the same order the tile map test uses.
        SoundPlayer.initTileMap(width, height);
        try {
            // Pack entries: 0 and 1 the tileset, 2 the map header, 3 the map cells, 4 to 6 the
            // sprite with its two palettes.
            Game.openPack("/gfx.pak");
            Effect tileSet = new Effect(0);
            SoundPlayer.loadTileMap(Game.readPackEntry(2), Game.readPackEntry(3), tileSet);
            // On a 176 by 208 screen the sprite is placed at (76, 92).
            this.sprite = new SoundPlayer(new Effect(4), width / 2 - 12, height / 2 - 12);
            this.sprite.play(0);
        } catch (IOException e) {
            // Turned into an unchecked exception. Without the pack the game cannot start.
            throw new IllegalStateException(e.toString());
        }
        SoundPlayer.init(1);
        try {
            SoundPlayer.loadSoundAt("/sfx.pak", 0, true);
        } catch (Exception e) {
            // The game runs on without its sound.
        }
        // Shown only once there is something to paint.
        this.display.setCurrent(this);
        // Set before the thread starts, so the loop does not end at its first check.
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (!Game.paused) {
                // The time since the last pass, in milliseconds. It stays small because each pass
                // sleeps for 40 ms.
                this.sprite.update((int) (now - last));
                repaint();
                // Waits for paint to finish, so the next update never runs while the sprite is
                // being drawn.
                serviceRepaints();
            }
            // Time spent paused is dropped, so the sprite does not jump on resume.
            last = now;
            try {
                // About 25 passes a second at most.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        // Stored on every paint, because the shared drawing helpers draw through this Graphics.
        Game.screenGraphics = g;
        // The map is painted first, so the sprite is drawn over it.
        SoundPlayer.paint(g, 0, 0, -1);
        this.sprite.draw();
    }

    protected final void keyPressed(int keyCode) {
        int x = SoundPlayer.getScrollX();
        int y = SoundPlayer.getScrollY();
        // One tile a press; setScroll keeps the view inside the map.
        switch (getGameAction(keyCode)) {
            case LEFT:
                x -= 16;
                break;
            case RIGHT:
                x += 16;
                break;
            case UP:
                y -= 16;
                break;
            case DOWN:
                y += 16;
                break;
            case FIRE:
                SoundPlayer.playEffect(0, 0, 1, 0);
                break;
        }
        // Runs for every key, so FIRE and unmapped keys re-apply the current scroll.
        SoundPlayer.setScroll(x, y);
    }

    final void resume() {
        Game.paused = false;
        SoundPlayer.resume();
    }

    /**
     * The flag is set first, so that pauseAll stops the sound at once instead of leaving it to the
     * sound thread.
     */
    static void pause() {
        Game.paused = true;
        SoundPlayer.pauseAll();
    }

    static void shutdown() {
        // The loop thread ends at its next check of the flag.
        running = false;
        SoundPlayer.unloadSound(0);
    }

    /**
     * Scales a length laid out for a 176-pixel-wide screen to the canvas width.
     */
    static int scale(int v) {
        // Integer division rounds down. On a 240-pixel screen, 22 becomes 30.
        return v * width / 176;
    }

    static int screenWidth() {
        return width;
    }

    static int screenHeight() {
        return height;
    }
}
