/*
 * A hash set of non-null objects kept in a power-of-two array with linear probing. add places a
 * value in the first empty slot of its probe run unless an equal value is met first, and doubles
 * the table once size reaches threshold. remove closes the gap it leaves by shifting later members
 * of the run back, so lookups never stop early at a false hole. mask, threshold and table always
 * change together, and toArray hands out the live table, null slots included.
 */
package app.collections;

/**
 * Open addressing, linear probing hash set of (indirect) Object keys.
 */
public final class ObjectHashSet<T> {
    T[] table;
    final float loadFactor;
    int mask, threshold, size;

    public ObjectHashSet() {
        this(16, 0.75f);
    }

    public boolean add(final T value) {
        final T[] tab = table;
        final int mask = this.mask;

        int i;

        // A null value throws NullPointerException here, so nulls can never be stored and null
        // slots can mean empty.
        i = hash(value.hashCode()) & mask;
        T k = tab[i];
        if (k != null) {
            if (k.equals(value)) {
                return false;
            } else {
                // Steps forward one slot at a time, wrapping through the mask, until it finds an
                // empty slot or an equal value.
                do {
                    final int idx = (i + 1) & mask;
                    i = idx;
                    k = tab[i];
                    if (k == null) {
                        break;
                    }
                    if (k.equals(value)) {
                        return false;
                    }
                } while (true);
            }
        }

        tab[i] = value;
        // With the defaults, capacity 16 and threshold 12, the 12th insert doubles the table to 32
        // and sets threshold to 24.
        if (++size >= threshold) {
            resize();
        }

        return true;
    }

    public Object[] toArray() {
        return table;
    }

    void resize() {
        final T[] oldTab = table;
        int oldCapacity = oldTab.length;

        final int newCapacity = oldCapacity << 1;
        final int newMask = newCapacity - 1;
        final Object[] newTab = new Object[newCapacity];

        // Moves exactly size entries, scanning the old array downward past nulls, so size must
        // equal the number of non-null slots.
        for (int j = size; j-- != 0;) {
            while (oldTab[--oldCapacity] == null);

            int pos = hash(oldTab[oldCapacity].hashCode()) & newMask;
            if (newTab[pos] != null) {
                do {
                    pos = (pos + 1) & newMask;
                } while (newTab[pos] != null);
            }
            newTab[pos] = oldTab[oldCapacity];
        }

        mask = newMask;
        threshold = (int)(newCapacity * loadFactor);
        table = (T[]) newTab;
    }

    static int hash(final int hc) {
        // Spreads the bits by multiplying, then folds the high half into the low half, because the
        // mask keeps only low bits.
        int h = hc * 0x9E3779B9;
        h ^= h >>> 16;  // Mix the high bits into the low bits.
        return h;
    }

    public boolean remove(final T value) {
        final T[] tab = table;
        final int mask = this.mask;
        int i = hash(value.hashCode()) & mask;

        T curr = tab[i];

        if (curr == null)
            return false;

        if (curr.equals(value))
            return backshiftRemove(i, tab, mask);

        do {
            i = (i + 1) & mask;
            curr = tab[i];
            if (curr == null)
                return false;
        } while (! curr.equals(value));

        return backshiftRemove(i, tab, mask);

    }

    /**
     * Removes the entry at pos. It scans forward from the gap and moves back the first entry whose
     * home slot does not lie cyclically after the gap, then repeats from that entry's old slot
     * until it reaches an empty slot.
     */
    boolean backshiftRemove(int pos, final T[] tab, final int mask) {
        --size;
        do {
            int last;
            int slot;
            Object curr;
            for (last = pos, pos = (pos + 1) & mask; ; pos = (pos + 1) & mask) {
                curr = tab[pos];
                if (curr == null) {
                    tab[last] = null;
                    return true;
                }

                slot = hash(curr.hashCode()) & mask;
                // This decides whether the entry at pos may fill the gap at last. With mask 7,
                // last 3 and pos 5, an entry whose home is 4 stays put, while one whose home is 2
                // moves to 3.
                if (last <= pos) {
                    if (last >= slot || slot > pos) {
                        break;
                    }
                } else if (last >= slot && slot > pos) {
                    break;
                }
            }
            tab[last] = (T) curr;
        } while (true);
    }

    public ObjectHashSet(final int n, final float f) {
        loadFactor = f;
        // The size is rounded to a power of two so mask works as a modulus. For example, n=16 and
        // f=0.75 give mask 15 and threshold 12.
        final int arraySize = BitUtils.nextPowerOfTwo(n);
        final int m = arraySize;
        mask = m - 1;
        threshold = (int) (m * f);
        table = (T[]) new Object[m];
    }
}
