/**
 * Growable array of shorts: add stores a value at the end and returns its index, growing the
 * backing array first when full, and clear resets the count while keeping the array for reuse.
 */
public final class ShortList {
    public short[] items;
    public short size = 0;
    private short capacity;

    public ShortList(int initialCapacity) {
        capacity = (short) initialCapacity;
        if (capacity > 0) {
            items = new short[capacity];
        } else {
            items = null;
        }
    }

    public final short add(int value) {
        if (size >= capacity) {
            short[] old = items;
            if (capacity == 0) capacity = 1;

            // Doubles below 256 slots, then adds 128; e.g. 0 becomes 1 then 2, and 256 becomes
            // 384.
            if (capacity >= 256) {
                capacity += 128;
            } else {
                capacity *= 2;
            }

            items = new short[capacity];
            if (old != null && size > 0) {
                System.arraycopy(old, 0, items, 0, size);
            }
        }
        items[size] = (short) value;
        size++;
        return ((short)(size - 1));
    }

    public final void clear() {
        size = 0;
    }
}
