/*
 * Checks ObjectHashSet's open addressing: insertion along a probe run that wraps past the table
 * end, removal that shifts later run members back, growth at a load threshold, and
 * BitUtils.nextPowerOfTwo.
 */
package app.collections;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.junit.Test;

public class ObjectHashSetTest {
    final ObjectHashSet<Integer> set = new ObjectHashSet<>();

    /** The n-th Integer whose home slot in a 16-slot table is the given one. */
    static Integer homedAt(int slot, int n) {
        // Scans 0 to 998 for values whose hash masked by 15 equals the slot, skipping the first n
        // matches.
        return IntStream.range(0, 999).filter(i -> (ObjectHashSet.hash(i) & 15) == slot).skip(n).boxed().findFirst().get();
    }

    @Test
    public void addAndRemoveAlongAProbeRunThatWrapsAround() {
        Integer a = homedAt(14, 0), b = homedAt(14, 1), e = homedAt(14, 2), c = homedAt(0, 0), f = homedAt(2, 0);
        // Order matters: a and b fill 14 and 15 and c takes 0, so e (home 14) probes 15 and 0 and
        // lands in 1.
        for (Integer i : List.of(a, b, c, e, f)) assertTrue(set.add(i));  // e wraps around to slot 1
        assertFalse(set.add(a));
        assertFalse(set.add(e));
        // Once a leaves 14, b moves to 14 and e to 15; c and f sit at their homes and do not move.
        assertTrue(set.remove(a));  // b and e shift back, c and f stay at home
        Object[] t = set.toArray();
        assertEquals(Arrays.asList(c, null, f, b, e), Arrays.asList(t[0], t[1], t[2], t[14], t[15]));
        assertFalse(set.remove(a));
        assertTrue(set.remove(e));
        assertNull(set.toArray()[15]);
    }

    @Test
    public void growsOnReachingTheThresholdKeepingEveryKey() {
        IntStream.range(0, 11).forEach(set::add);
        assertEquals(16, set.toArray().length);
        set.add(11);
        assertEquals(32, set.toArray().length);
        assertEquals(12, Arrays.stream(set.toArray()).filter(Objects::nonNull).count());
        IntStream.range(0, 12).forEach(i -> assertFalse(set.add(i)));
    }

    @Test
    public void nextPowerOfTwoRoundsUp() {
        assertEquals(32, BitUtils.nextPowerOfTwo(17));
        assertEquals(16, BitUtils.nextPowerOfTwo(16));
        assertEquals(1, BitUtils.nextPowerOfTwo(1));
    }
}
