/*
 * Delayed diagnostic that changes nothing. It reads the main view's position and size after a
 * FullScreenLayoutTask, then logs at info level when the size differs from the task's target and
 * at debug level when it matches.
 */
package com.example.flutter_player_kit_v2.layout;

import logging.Logger;

public class LayoutCheckTask implements  Runnable{
    public final FullScreenLayoutTask task;

    public LayoutCheckTask(FullScreenLayoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The check runs 100 ms after being posted, so the view accessor can return null by then;
        // in that case nothing is logged.
        if (PlayerLayoutContainer.getMainContainer(task.container) == null) return;

        float x = PlayerLayoutContainer.getMainContainer(task.container).getX();
        float y = PlayerLayoutContainer.getMainContainer(task.container).getY();
        int width = PlayerLayoutContainer.getMainContainer(task.container).getWidth();
        int height = PlayerLayoutContainer.getMainContainer(task.container).getHeight();

        if (width != task.targetWidth || height != task.targetHeight) {
            Logger.infoLog("PlayerLayoutContainer ✅ 全屏布局已更新: " + task.targetWidth + "x" + task.targetHeight + " -> " + width + "x" + height + " at (" + x + "," + y + ")");
        } else {
            Logger.debugLog("PlayerLayoutContainer ✅ 全屏布局确认: " + width + "x" + height + " at (" + x + "," + y + ")");
        }
    }
}
