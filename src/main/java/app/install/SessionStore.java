/*
 * Storage contract for session records keyed by string id. It covers inserts and updates, upsert
 * and replace of Event values, lookup and removal, counting before a cutoff, and listing from a
 * cursor with a limit.
 */
package app.install;

import java.util.List;

public interface SessionStore {
      int countBefore(long cutoff);

      Long oldestId(boolean flag);

      void insert(String id, String value, long time, Long extra, boolean flag);

      void remove(String id);

      void update(String id, String value);

      void upsert(Event event);

      boolean contains(String id);

      String load(String id);

      void replace(String id, Event event);

      List listEligible(long cursor, int limit, boolean flag);
   }
