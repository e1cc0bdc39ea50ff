package net.cyrivio.farview;

// A piece of work ordered by its rank, lowest first.
record Ranked(double rank, Runnable work) implements Runnable, Comparable<Ranked> {
   @Override
   public void run() {
      this.work.run();
   }

   @Override
   public int compareTo(Ranked o) {
      // Double.compare puts NaN last and -0.0 before 0.0.
      return Double.compare(this.rank, o.rank);
   }
}
