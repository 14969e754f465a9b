/*
 * Tracks one pending request tagged with the generation that was current when it began. advance
 * bumps the generation and drops the request, clear only drops it, and tryComplete consumes it
 * while checking it against the caller's values.
 */
package app.stream;

public final class Sequencer {
   public long generation;
   public Sequencer.Pending pending;

   public final long getGeneration() {
      return this.generation;
   }

   public final void begin(long epoch, long deadline, long token, boolean ignoresGeneration) {
      // Replaces any earlier entry; the token argument is stored in the Pending's limit field, and
      // the current generation is stored in its token field.
      this.pending = new Sequencer.Pending(epoch, this.generation, deadline, token, ignoresGeneration);
   }

   // Consumes the pending entry; succeeds only if it still belongs to the current generation and matches.
   public final boolean tryComplete(long token, long epoch, long deadline, boolean ignoresGeneration) {
      Sequencer.Pending current = this.pending;
      if (current == null) return false;

      Sequencer.Pending p = current;
      this.pending = null;
      // begin's epoch is compared with this call's token argument, and begin's deadline with this
      // call's epoch argument. The entry is cleared before any check, so a mismatch still consumes
      // it.
      if (p.epoch() != token) {
         return false;
      } else if (p.token() != this.generation) {
         return false;
      } else if (p.deadline() != epoch) {
         return false;
      } else if (p.ignoresGeneration()) {
         // When begin set the flag, success needs only this call's flag to be false, and the limit
         // check is skipped.
         return ignoresGeneration ^ true;
      } else {
         // Example: begin(5, 9, 100, false) followed by tryComplete(5, 9, 80, false) returns true
         // because 100 >= 80; an advance in between makes it false.
         return p.limit() >= deadline;
      }
   }

   public final void advance() {
      ++this.generation;
      this.pending = null;
   }

   public final void clear() {
      this.pending = null;
   }

   public static final class Pending {
      public final long epoch;
      public final long token;
      public final long deadline;
      public final long limit;
      public final boolean ignoresGeneration;

      public Pending(long epoch, long token, long deadline, long limit, boolean ignoresGeneration) {
         this.epoch = epoch;
         this.token = token;
         this.deadline = deadline;
         this.limit = limit;
         this.ignoresGeneration = ignoresGeneration;
      }

      public final long epoch() {
         return this.epoch;
      }

      public final long token() {
         return this.token;
      }

      public final long deadline() {
         return this.deadline;
      }

      public final long limit() {
         return this.limit;
      }

      public final boolean ignoresGeneration() {
         return this.ignoresGeneration;
      }
   }
}
