/*
 * Rounds an int up to a power of two: 5 gives 8, 8 stays 8.
 */
package app.collections;

public final class BitUtils {
    public static int nextPowerOfTwo(int i) {
        return 1 << (32 - Integer.numberOfLeadingZeros(i - 1));
    }
}
