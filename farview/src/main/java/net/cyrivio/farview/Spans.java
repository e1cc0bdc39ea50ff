package net.cyrivio.farview;

import java.util.Map;
import java.util.TreeMap;

// Free ranges of one pool, keyed by start with their length. Claims are taken first-fit and given back later.
final class Spans {
    private final TreeMap<Integer, Integer> free = new TreeMap<>();

    Spans(int total) { free.put(0, total); }

    // Removes the span for a claim and returns its start, or -1 if there is no space.
    int take(int len) {
        // First fit in key order, so a claim always gets the lowest start that has room.
        for (var e : free.entrySet()) {
            if (e.getValue() >= len) {
                int s = e.getKey();
                int l = e.getValue();
                // The map changes only right before the return, so the loop never goes on over a
                // modified map.
                free.remove(s);
                if (l > len) free.put(s + len, l - len);
                return s;
            }
        }
        return -1;
    }

    // Hands a claim back and joins it with the neighbours if they are touching.
    void give(int s, int len) {
        if (len <= 0) return;
        var prev = free.floorEntry(s);
        var next = free.ceilingEntry(s);
        if (next != null && next.getKey() == s + len) { // joins to the right
            len += next.getValue();
            free.remove(next.getKey());
        }
        // This runs after the right join, so a left join also takes the right neighbour's length.
        if (prev != null && prev.getKey() + prev.getValue() == s) { // joins to the left
            free.put(prev.getKey(), prev.getValue() + len);
        } else {
            free.put(s, len);
        }
    }
}
