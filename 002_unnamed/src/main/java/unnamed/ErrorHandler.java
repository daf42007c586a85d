/*
 * Turns a thrown error into a message for the user when it can, and otherwise reports it as
 * unhandled. Out-of-memory and record-store-full errors get a collection pass and a two-second
 * pause, then a dialog on the top screen. Any other error is handled only when its message equals
 * one fixed string, and that case gets its own alert screen. In both cases this object becomes the
 * screen's command listener, so notifyCommand later exits or hides the app. Returns true only when
 * a screen was shown; anything thrown while handling is swallowed and yields false.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 错误处理器 - 处理内存不足错误
 */
public final class ErrorHandler implements FrameCallback {
    
    public final boolean handleError(Throwable error) {
        try {
            if (error instanceof OutOfMemoryError || error instanceof RecordStoreFullException) {
                if (error instanceof RecordStoreFullException) {
                    // Only the record-store-full case flushes the tile stores and clears the
                    // record index cache before collecting.
                    releaseResources();
                }
                
                // 尝试释放内存
                try {
                    System.gc();
                    Thread.sleep(2000L);
                } catch (Exception ex) {
                    // 忽略异常
                }
                
                // The threshold is 10 bytes, so nearly any free memory left after collection makes
                // the error count as unhandled.
                if (Runtime.getRuntime().freeMemory() >= 10L) {
                    return false;
                }
                
                // 显示内存不足对话框
                int[] flags = new int[]{7};
                int[] lengths = new int[]{1};
                BaseScreen screen = (BaseScreen) ScreenStack.peekScreen();
                
                // An empty screen stack falls through to the final false without showing anything.
                if (screen != null) {
                    screen.commandListener = this;
                    screen.showOptions("\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u9000\u51fanavigator \u91cd\u65b0\u542f\u52a8", flags, lengths, false);
                    return true;
                }
            } else {
                // 处理特定错误消息
                if (!error.getMessage().equals("\u5185\u5b58\u4e0d\u8db3,\u8fd9\u53ef\u80fd\u4f1a\u5f71\u54cd\u672c\u7a0b\u5e8f\u6267\u884c\u6548\u679c")) {
                    return false;
                }
                
                // 创建警告屏幕
                BaseScreen alertScreen = new BaseScreen(false, true, 3);
                alertScreen.setTitle("\u656c\u544a\u7528\u6237");
                alertScreen.setLeftCommand(7);
                alertScreen.setRightCommand(4);
                alertScreen.commandListener = this;
                
                ComponentContainer layer = alertScreen.listLayer;
                ScrollTextItem textItem = new ScrollTextItem("\u5185\u5b58\u4e0d\u8db3,\u8fd9\u53ef\u80fd\u4f1a\u5f71\u54cd\u672c\u7a0b\u5e8f\u6267\u884c\u6548\u679c", 5, layer.width);
                textItem.selectedColor = 0xFFFFFF;
                textItem.alignment = 2;
                textItem.left = 0;
                textItem.top = AppConfig.instance.messageTop;
                layer.addChild(textItem);
                
                // 显示警告
                Display.getDisplay(ListCache.getInstance().midlet).setCurrent(alertScreen);
                return true;
            }
        } catch (Throwable t) {
            // 忽略处理过程中的异常
        }
        
        return false;
    }
    
    /**
     * 处理对话框回调
     */
    public final void notifyCommand(BaseScreen screen, int action) {
        // Action 7 is both the dialog's flag and the alert's left command, so it exits along with
        // action 1; action 4 is the alert's right command.
        if (action == 1 || action == 7) {
            // 退出应用
            MainController.ready = true;
            ((MIDlet) ListCache.getInstance().midlet).notifyDestroyed();
        } else if (action == 4) {
            // 切换到后台
            MainController.ready = true;
            // Under MIDP, setCurrent(null) asks for the application to be moved to the background
            // rather than ending it.
            Display.getDisplay(ListCache.getInstance().midlet).setCurrent(null);
        }
    }
    
    /**
     * 释放资源
     */
    private static void releaseResources() {
        // A failure in either step is swallowed, and the caller goes on to collect anyway.
        try {
            TileManager.flushStores();
            RecordIndexCache.clearAll();
        } catch (Exception ex) {
            // 忽略异常
        }
    }
}
