/*
 * MIDlet entry point that hands startup to a GameStarter on a new thread and keeps one lazily
 * created GameCanvas shared across lifecycle calls; pauseGame and destroyGame simply route to the
 * platform lifecycle methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftIMRT extends MIDlet
{
    public static GloftIMRT instance;
    /**
     * Stays null until the first startGame, and destroyApp relies on that to skip shutdown.
     */
    private static GameCanvas gameCanvas = null;
    
    public GloftIMRT()
    {
        instance = this;
    }
    
    public final void startApp()
    {
        // startApp returns to the platform without waiting for startup.
        new Thread(new GameStarter(this)).start();
    }
    
    public final void pauseApp()
    {
        GameCanvas.pause();
    }
    
    public final void destroyApp(final boolean b)
    {
        if (GloftIMRT.gameCanvas != null) {
            GameCanvas.shutdown();
        }
    }
    
    public void startGame() {
        // The first call builds and initialises the canvas; later calls resume it and force an
        // immediate redraw.
        if (GloftIMRT.gameCanvas == null) {
            (GloftIMRT.gameCanvas = new GameCanvas(this, Display.getDisplay(this))).init();
        }
        else {
            GloftIMRT.gameCanvas.resume();
            GloftIMRT.gameCanvas.repaint();
            GloftIMRT.gameCanvas.serviceRepaints();
        }
    }
    
    public void pauseGame() {
        this.pauseApp();
    }
    
    public void destroyGame(final boolean b) {
        this.destroyApp(b);
    }
}
