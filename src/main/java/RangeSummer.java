/**
 * Sums an array's entries before its first zero and caps values at 15, while each new instance
 * resets the static counter shared by all instances.
 */
public final class RangeSummer {
    static int counter = 0;
    int[] buffer;
    int[] scratch;
    int[] values;
    boolean finished = false;
    int position = 0;

    public RangeSummer(final reading2Bytes source) {
        counter = 0;
    }

    static int sumUntilZero(final int[] value) {
        int sum = 0;
        // The loop stops at the first zero or at the array's end, so {3, 4, 0, 9} sums to 7 and an
        // empty array gives 0.
        for (int index = 0; index < value.length && value[index] != 0; index++) {
            sum += value[index];
        }

        return sum;
    }

    static int clampToMax(int value) {
        if (value > 15) {
            value = 15;
        }

        return value;
    }
}
