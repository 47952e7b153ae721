/**
 * Startup thread of the MIDlet: builds the game off the platform's thread, so that startApp
 * returns at once.
 */
final class GameStarter implements Runnable {

    private final GloftIMRT midlet;

    GameStarter(GloftIMRT midlet) {
        this.midlet = midlet;
    }

    /**
     * startGame runs on this thread, not on the platform's thread.
     */
    public final void run() {
        this.midlet.startGame();
    }
}
