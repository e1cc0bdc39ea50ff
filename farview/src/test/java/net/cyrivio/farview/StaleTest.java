package net.cyrivio.farview;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A tile an edit made wrong stays wrong until a reply asked for after the edit comes, or a differing one. */
class StaleTest {
    @Test
    void onlyARequestAfterTheMarkOrDifferingDataCleansASlot() {
        Stale s = new Stale(4);
        assertFalse(s.is(0));
        s.asked(10);
        s.mark(0);
        s.came(0, 10, true);
        assertTrue(s.is(0), "asked before the edit: the same tile may be the old one");
        s.came(0, 10, false);
        assertFalse(s.is(0), "differing data is new, asked for or not");

        s.mark(1);
        s.asked(11);
        s.came(1, 11, true);
        assertFalse(s.is(1), "asked after the edit");

        s.mark(2);
        s.asked(12);
        s.forget(12);
        s.came(2, 12, true);
        assertTrue(s.is(2), "a forgotten request counts for nothing");
    }
}
