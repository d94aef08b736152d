/**
 * Level flags of the melody game, one bit per level. Nothing sets one.
 */
public final class Options {
    public static int levelFlags = 0;

    public static boolean hasFlag(int bit, int flags) {
        return (flags & 1 << bit) != 0;
    }
}
