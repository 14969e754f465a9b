/*
 * Polls once per display frame, through Choreographer, until the owner's current container shows a
 * TextureView that has received a frame, re-posting itself each time the check fails. It then runs
 * the given action 300 ms later on the owner's main handler. If the owner's generation moves on,
 * it stops polling without running the action.
 */
package app.player;

import android.view.Choreographer;
import android.view.ViewGroup;

import logging.Logger;

final class FrameReadyWaiter implements Choreographer.FrameCallback {
    private final SellyPlayer owner;
    private final long expectedGeneration;
    private final Runnable action;

    FrameReadyWaiter(SellyPlayer owner, long expectedGeneration, Runnable action) {
        this.owner = owner;
        this.expectedGeneration = expectedGeneration;
        this.action = action;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (expectedGeneration != owner.generation.get()) return;
        ViewGroup currentContainer = owner.container;
        if (currentContainer == null || !owner.isFrameRendered(currentContainer)) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        Logger.i("PKV2-I: [SellyPlayer] 画面已上屏，开始交接 " + owner.playerId);
        owner.mainHandler.postDelayed(action, 300);
    }
}
