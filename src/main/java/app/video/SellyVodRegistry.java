/*
 * Keeps a static map from player id to an Entry holding a VodPlayer and its render attachment, and
 * tears players down. obtainEntry creates entries on demand; detachView unbinds rendering only
 * when the caller's attachment id matches the stored one and keeps the player. destroyPlayer and
 * destroyAll remove entries, clear the listener and render target on the calling thread, then hand
 * release to one background thread, so releases run one at a time in submission order.
 */
package app.video;

import android.view.View;

import com.dc.dcsdk.VodPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;

/** Selly 专用 dcsdk VoD 播放器注册表。 */
public abstract class SellyVodRegistry {

  public static final class Entry {
    public VodPlayer player;
    public String source = "";
    public long attachmentId;
    public View view;
    public boolean prepared;
  }

  /**
   * Entries appear via obtainEntry and leave only through destroyPlayer or destroyAll.
   */
  public static final Map<Long, Entry> players = new HashMap<>();

  // 后台线程销毁：取引用同步置空，真正销毁入串行后台执行器，避免阻塞主线程。
  public static final ExecutorService teardownExecutor =
      Executors.newSingleThreadExecutor((runnable) -> {
        // A single thread serializes releases; it runs one priority step below normal.
        Thread t = new Thread(runnable, "SellyVodTeardown");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
      });

  public static Entry obtainEntry(long playerId) {
    // Never returns null: an unknown id gets a new empty Entry stored under it.
    Entry e = players.get(playerId);
    if (e == null) {
      e = new Entry();
      players.put(playerId, e);
    }
    return e;
  }

  public static void clearSurface(long playerId) {
    Entry e = players.get(playerId);
    if (e == null) return;
    VodPlayer p = e.player;
    if (p != null) p.clearSurface();
  }

  /** 解绑渲染目标但保留 VodPlayer（视图释放≠播放器销毁）。 */
  public static void detachView(long playerId, long attachmentId) {
    Entry e = players.get(playerId);
    // A stale detach is ignored; with stored attachment 7, a detach for 6 is only logged.
    if (e == null || e.attachmentId != attachmentId) {
      Logger.debug("PKV2-D: [SellyVodRegistry] 忽略过期附件 detach player=" + playerId + ", attachment=" + attachmentId);
      return;
    }
    // Reset to 0 so a repeated detach with the same id no longer matches and is ignored.
    e.attachmentId = 0;
    VodPlayer p = e.player;
    if (p != null) {
      p.clearSurface();
      p.detachRenderTarget();
    }
    Logger.info("PKV2-I: [SellyVodRegistry] 渲染目标已解绑（播放器保留） player=" + playerId);
  }

  /** 完整销毁：移除条目，播放器在后台销毁。 */
  public static void destroyPlayer(long playerId) {
    // Removed before release, so lookups stop finding the player at once.
    Entry e = players.remove(playerId);
    if (e == null) return;
    VodPlayer p = e.player;
    e.player = null;
    if (p == null) return;
    // Listener and surface are cut synchronously so no callbacks or frames reach the player while
    // its release waits in the queue.
    p.setListener(null);
    p.clearSurface();
    p.detachRenderTarget();
    teardownExecutor.execute(() -> {
      p.release();
      Logger.info("PKV2-I: [SellyVodRegistry] 播放器已销毁 player=" + playerId);
    });
  }

  /** 引擎销毁：所有 entry 置空，destroy 集中后台执行。 */
  public static void destroyAll() {
    if (players.isEmpty()) return;
    Logger.info("PKV2-I: [SellyVodRegistry] 引擎销毁，释放全部播放器 count=" + players.size());
    List<VodPlayer> toDestroy = new ArrayList<>();
    for (Entry e : players.values()) {
      VodPlayer p = e.player;
      e.player = null;
      if (p != null) {
        p.setListener(null);
        p.clearSurface();
        p.detachRenderTarget();
        toDestroy.add(p);
      }
    }
    // The map is emptied right away; the collected players are released later, in iteration order,
    // in one background task.
    players.clear();
    if (!toDestroy.isEmpty()) {
      teardownExecutor.execute(() -> {
        for (VodPlayer p : toDestroy) p.release();
      });
    }
  }
}
