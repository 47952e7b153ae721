/**
 * Holds a single global mutable switch, enabled, which starts true.
 */
final class Flags {
    public static boolean enabled = true;
}
