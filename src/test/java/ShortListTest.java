/*
 * Checks ShortList growth: from 128 slots it doubles to 256 at the 129th add, then grows by 128 to
 * 384 at the 257th, keeping each value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShortListTest {
    @Test
    public void growsByDoublingBelow256ThenBy128AndKeepsItsValues() {
        ShortList list = new ShortList(128);
        for (int i = 0; i < 257; i++) {
            assertEquals(i, list.add(i));
            if (i == 128) {
                assertEquals(256, list.items.length);
            }
        }
        assertEquals(384, list.items.length);
        for (int i = 0; i < 257; i++) {
            assertEquals(i, list.items[i]);
        }
    }
}
