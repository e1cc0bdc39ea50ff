package net.cyrivio.farview;

import java.util.HashMap;
import java.util.Map;

/**
 * Which slots hold a tile an edit made wrong, and when each key was last asked for, so a reply can tell
 * whether it was asked for after the tile became wrong.
 */
final class Stale {

    /** per slot, when its tile became wrong, or 0 when it is clean. */
    private final long[] since;
    /** per key, when this end last asked for it. */
    private final Map<Long, Long> asked = new HashMap<>();

    Stale(int slots) {
        since = new long[slots];
    }

    /** The tile at {@code k} became wrong now. */
    void mark(int k) {
        // A nonzero time means wrong; 0 is kept for clean.
        since[k] = System.nanoTime();
    }

    /** Whether {@code k}'s tile is wrong. */
    boolean is(int k) {
        return since[k] != 0;
    }

    /** Asking for {@code key} now. */
    void asked(long key) {
        asked.put(key, System.nanoTime());
    }

    /**
     * A reply for {@code key}. It makes {@code k} clean when its data differs ({@code same} false), or when
     * it was asked for no earlier than the tile became wrong.
     */
    void came(int k, long key, boolean same) {
        // Removed, so each request is matched to at most one reply.
        Long when = asked.remove(key);
        // Differing data clears the slot whatever its timing. Identical data clears it only when
        // the request was made at or after the marking, since an earlier request may have been
        // answered from before the edit. With no request on record it stays wrong.
        boolean current = !same || (since[k] != 0 && when != null && when >= since[k]);
        if (current) {
            since[k] = 0;
        }
    }

    /** When a key stops being drawn, whatever was asked for it means nothing now. */
    void forget(long key) {
        asked.remove(key);
    }
}
