/**
 * The letter game's extra words. The program has no place to enter the player's three words, so
 * they stay empty; the two others come from the word bank.
 */
public final class Config {
    public static String[] getPlayerWords() {
        return new String[]{"", "", ""};
    }

    public static int getFirstWordTextId() {
        return 163;
    }

    public static int getSecondWordTextId() {
        return 164;
    }
}
