/**
 * Screen size captured once from GameCanvas on first use, then fixed.
 */
interface ScreenConstants {
    public static final int WIDTH = GameCanvas.screenWidth();
    public static final int HEIGHT = GameCanvas.screenHeight();
}
