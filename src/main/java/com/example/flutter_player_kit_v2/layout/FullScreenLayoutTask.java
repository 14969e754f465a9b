/*
 * Runnable that returns the container's main view to the parent's top-left corner, skipping this
 * when the layout is already in PK_DUAL mode. After the reset it asks for a redraw and relayout,
 * and 100 ms later it schedules a LayoutCheckTask that compares the view's size with the stored
 * target. Both exit paths pass null to setPrivateChatRunnable.
 */
package com.example.flutter_player_kit_v2.layout;

import logging.Logger;

// 全屏状态修复任务
public class FullScreenLayoutTask implements Runnable {
    /**
     * The target size is only read by LayoutCheckTask and is never applied to the view here.
     */
    public final int targetWidth;
    public final int targetHeight;
    public final PlayerLayoutContainer container;

    public FullScreenLayoutTask(PlayerLayoutContainer container, int width, int height) {
        this.container = container;
        this.targetWidth = width;
        this.targetHeight = height;
    }

    @Override
    public void run() {
        // 🔥 [安全检查] 如果当前模式已经是PK双画面，跳过全屏重置
        if (PlayerLayoutContainer.getCurrentMode(container) == PlayerLayoutContainer.LayoutMode.PK_DUAL) {
            Logger.infoLog("PlayerLayoutContainer 🛡️ [闪现修复] 全屏重置任务跳过: 当前模式已是PK_DUAL");
            PlayerLayoutContainer.setPrivateChatRunnable(container,null);
            return;
        }

        // 强制重置X,Y坐标和平移属性
        // 确保容器回到父布局左上角,避免任何偏移
        PlayerLayoutContainer.getMainContainer(container).setX(0);
        // setX/setY work by changing translation, so the later setTranslation calls decide the
        // final state: the translation ends at 0 and the view sits at its laid-out left and top.
        PlayerLayoutContainer.getMainContainer(container).setY(0);
        PlayerLayoutContainer.getMainContainer(container).setTranslationX(0);
        PlayerLayoutContainer.getMainContainer(container).setTranslationY(0);

        // 强制重新测量和布局,确保View认真更新
        PlayerLayoutContainer.getMainContainer(container).invalidate();
        PlayerLayoutContainer.getMainContainer(container).requestLayout();

        Logger.infoLog("PlayerLayoutContainer 🔥 全屏布局坐标已重置: X=0, Y=0");

        // 📝 诊断: 验证最终结果
        container.postDelayed(new LayoutCheckTask(this), 100);

        PlayerLayoutContainer.setPrivateChatRunnable(container,null);
    }

}
