/**
 * Offsets read from GameCanvas when first used, e.g. offsetX 10, scale(20) 20 gives -10 and -10.
 */
interface LayoutConstants {
    public static final int OFFSET_X = -GameCanvas.offsetX;
    public static final int OFFSET_Y = -GameCanvas.scale(20) - OFFSET_X;
}
