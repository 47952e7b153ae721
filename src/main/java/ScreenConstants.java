/**
 * Both values are read from GameCanvas once, when this interface is first initialised.
 */
interface ScreenConstants {
    public static final int ITEM_A = GameCanvas.d_8();
    public static final int ITEM_B = GameCanvas.e_8();
}
