/**
 * Startup thread of the MIDlet: builds the game off the platform's thread, so that startApp
 * returns at once.
 */
final class lqyj implements Runnable {

    private final GloftIMRT midlet;

    lqyj(GloftIMRT midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        this.midlet.startApp0123456789();
    }
}
