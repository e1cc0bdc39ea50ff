package net.cyrivio.farview;

/**
 * A job with a rank. Lower ranks sort first, so a pool ordered by rank runs them first.
 */
record Ranked(double rank, Runnable work) implements Runnable, Comparable<Ranked> {

    /** The rank of the job running on this thread, sent along with the tile requests it makes. */
    private static final ThreadLocal<Double> RUNNING = new ThreadLocal<>();

    @Override
    public void run() {
        // While the job runs, current() on this thread returns its rank, so the tile requests it
        // makes carry it.
        RUNNING.set(rank);
        try {
            work.run();
        } finally {
            // Removed in finally, so later work on the same pool thread reads 0, not a stale rank.
            RUNNING.remove();
        }
    }

    /** The rank of the job on the current thread, and 0 when it is not running one. */
    static double current() {
        Double r = RUNNING.get();
        return r == null ? 0 : r;
    }

    @Override
    public int compareTo(Ranked o) {
        // Equal ranks compare equal; the pool decides their order.
        return Double.compare(rank, o.rank);
    }
}
