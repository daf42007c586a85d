/*
 * Drives a settings area of screens, each identified by a command id. createScreen builds a screen
 * for an id and stamps that id into pendingCommandId, and pushScreen calls lead to it.
 * dispatchAction reads pendingCommandId back to know which screen sent a command, and onEvent
 * turns messages from the shared DataModel into new screens or status texts. A Bluetooth receiver
 * search runs on its own thread and shares foundDevices, searchDone, searchCancelled and btScreen
 * with the UI methods. addFoundDevice dereferences btScreen, so screen 21 must have been built by
 * createBtScreen before it is called.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class BtSearchScreenController extends NavHandler
{
    /**
     * These four objects are used only as identity keys for model.put and model.get; the shown
     * code never synchronizes on syncLock, it stores the chosen GPS fix under it.
     */
    public static Object syncLock = new Object();
    public static Object saveNameKey = new Object();
    public static Object serviceMessageKey = new Object();
    public static Object accountKey = new Object();

    // Menu templates for the main settings menu
    public static final String[] menuTitles = {
        "\u5e10\u6237\u4fe1\u606f",
        "",
        "\u8f6f\u4ef6\u5347\u7ea7",
        "\u8bbe\u7f6e\u4f7f\u7528\u504f\u597d",
        "GPS\u63a5\u6536\u5668\u8bbe\u7f6e",
        "\u5e2e\u52a9",
        "\u5173\u4e8e"
    };

    // Delete confirmation texts
    private static final String[] deleteConfirmTexts = {
        "\u786e\u8ba4\u5220\u9664?",
        "\u662f",
        "\u5426"
    };

    // Customer service menu labels
    private static final String[] accountLabels = {
        "\u5ba2\u670d\u7535\u8bdd",
        "\u8054\u7cfb\u6211\u4eec"
    };

    // Save-name screen title templates
    public static final String[] recordTitles = {
        "\u8bb0\u5f55\u4f4d\u7f6e"
    };

    // Current screen data manager
    private DataModel model;

    // Current active screen
    private BaseScreen currentScreen;

    // Location-name input screen (for save-place flow)
    private NameInputScreen nameInputScreen;

    // Compass screen (for bearing guide)
    public GpsUpdater compassScreen = null;

    // Menu row to preference id mapping for the preference settings screen
    public Hashtable gpsSettingMap = new Hashtable();

    // Discovered Bluetooth devices (from search)
    private Vector foundDevices = null;

    // Bluetooth search state
    private boolean searchDone = true;
    /**
     * Set by cancelSearch and cleared by startSearch; the search thread reads it so a cancelled
     * search does not end with the cannot-connect message.
     */
    private boolean searchCancelled = false;

    // Bluetooth settings screen (reused for multi-level navigation)
    private PagedMenuScreen btScreen = null;

    // Currently selected Bluetooth device name
    private String currentBtName = "";

    /**
     * currentBtName keeps the device name stored at creation; applyBtName compares against it to
     * tell whether the chosen device changed.
     */
    public BtSearchScreenController(NavHandler nav)
    {
        super(nav);

        model = new DataModel(this);
        currentBtName = PrefStore.getString("bt_name");
    }

    public final void returnToRoot()
    {
        showScreen(0);
        NavHandler.refreshDisplay();
    }

    /**
     * Cases that break fall through to the shared command bindings at the end; cases that return
     * do their own setup, and ids that build nothing return null.
     */
    public final Displayable createScreen(int cmd)
    {
        currentScreen = null;

        switch(cmd)
        {
        case 2:  //罗盘
            ListCache.checkSource();
            compassScreen = new GpsUpdater();
            currentScreen = compassScreen.renderTarget;
            currentScreen.setTitle("\u6307\u5357\u9488");
            break;

        case 0:  //业务设置菜单
            currentScreen = createListScreen("\u4e1a\u52a1\u8bbe\u7f6e");

            ((PagedMenuScreen)currentScreen).dirty = true;
            // Each shown row gets item id 100 + j, which dispatchAction case 0 maps back to an
            // action; for example index 4 becomes 104, which opens screen 20. Empty titles are
            // skipped and leave no row.
            for(int j = 0; j < menuTitles.length; j++)
            {
                if(menuTitles[j].length() == 0)
                    continue;

                // Index 4, the GPS receiver entry, is shown only when the Bluetooth receiver or the
                // headset receiver (source 9) is the GPS source.
                if(j == 4 && !isGpsReady() && !isNetworkReady())
                    continue;

                ((PagedMenuScreen)currentScreen).addTitle(menuTitles[j], 4, 100 + j);
            }

            break;

        case 1:  //保存位置名字
            ListCache.checkSource();
            nameInputScreen = new NameInputScreen(recordTitles[0], null);
            this.model.put(saveNameKey, nameInputScreen.getName());
            currentScreen = nameInputScreen;
            currentScreen.pendingCommandId = cmd;
            currentScreen.setLeftCommand(2);
            currentScreen.setRightCommand(4);
            currentScreen.commandListener = this;
            AppInfo.handleRestriction(2, "\u7cfb\u7edf\u5c06\u4fdd\u5b58\u4f60\u5f53\u524d\u7684\u4f4d\u7f6e\u5230\u5bfc\u822a\u6536\u85cf,\u4ee5\u4fbf\u65e5\u540e\u4e4b\u5bfc\u822a\u53ca\u641c\u7d22", currentScreen);
            return currentScreen;

        case 3:    //设置使用偏好
            // Builds one option row per preference, skipping ordinals 1 and 9, so row numbers can
            // differ from loop positions.
            currentScreen = new ScrollIndicator();
            currentScreen.setTitle("\u8bbe\u7f6e\u4f7f\u7528\u504f\u597d");
            currentScreen.setRightCommand(32);  //设置
            int index = 0;
            gpsSettingMap.clear();
            // The loop bound comes from shiftTable, and PrefStore.getPrefIdAt turns each position
            // into a preference ordinal.
            for(int i = 0; i < ConstantTables.shiftTable.length; i++)
            {
                int prefOrdinal;
                int prefIds[] = PrefStore.getPrefIntsById(prefOrdinal = PrefStore.getPrefIdAt(i));
                if(prefOrdinal != 1 && prefOrdinal != 9)
                {
                    // chosenIndex is the position of the current value codeTable[prefOrdinal]
                    // among the allowed values; with values {10, 20, 30} and current 20 it is 1.
                    // If nothing matches it stays 0, and if several match the last one wins.
                    int chosenIndex = 0;
                    for(int j = 0; j < prefIds.length; j++)
                    {
                        if(ConstantTables.codeTable[prefOrdinal] != prefIds[j])
                            continue;
                        chosenIndex = j;
                    }

                    String title = PrefStore.getPrefStringById(prefOrdinal);
                    String[] optionLabels = PrefStore.getPrefStringsById(prefOrdinal);

                    ((PagedMenuScreen)currentScreen).addOptions(title + ":", optionLabels, chosenIndex);
                    // Records row number to ordinal, for example row 1 to ordinal 2 when ordinal 1
                    // was skipped; the save branch in dispatchAction reads this map back row by
                    // row.
                    gpsSettingMap.put(new Integer(index), new Integer(prefOrdinal));

                    index++;
                }
            }
            break;

        case 11:   //拨打客服电话
            // Returns the dialer screen directly, so none of the shared bindings below are applied
            // to it.
            return Dialer.createDialScreen(this, 11, "555-0100");

        case 15:   //客服电话
            currentScreen = AppInfo.createFormWithStyle(15, "\u5ba2\u670d\u7535\u8bdd", "\u670d\u52a1\u7f51\u7ad9", 0x22, 2, this, null);
            break;

        case 16:   //帐户管理
            currentScreen = createListScreen("\u5e10\u6237\u7ba1\u7406");
            ((PagedMenuScreen)currentScreen).addTitle("\u5e10\u6237\u4fe1\u606f", 4, 116);
            ((PagedMenuScreen)currentScreen).addTitle("\u5e10\u6237\u5145\u503c", 4, 117);
            break;

        case 18:   //帐户信息
            // The body text is whatever the model stored under accountKey.
            currentScreen = AppInfo.createFormWithStyle(cmd, "\u5e10\u6237\u4fe1\u606f", (String)model.get(accountKey), 45, 2, this, null);
            return currentScreen;

        case 19:   //帐户充值
            currentScreen = createListScreen("\u5e10\u6237\u5145\u503c");
            ((PagedMenuScreen)currentScreen).addLine("\u5145\u503c\u5361\u53f7", "", 1, 12);
            break;

        case 21:   //蓝牙设备选择
            currentScreen = createBtScreen();
            return currentScreen;

        case 24:  //帮助
            String help = null;
            // Help text from the server wins when it is non-blank; otherwise the built-in text
            // below is used.
            if((help = PrefStore.getServerResourceValue("HELP")) != null && help.trim().length() > 0)
                ;
            else
                help = "1.重播语音：导航过程中请点击电话接听键可重播语音（触摸屏手机可点击界面下方指令信息栏重播语音）。\n2.三维导航界面地图移动：可选择手机上下左右键移动地图，然后点击“导航”选项恢复到当前导航位置。\n3.编辑/删除地址：“导航收藏”及“最近使用”中的地址可在“查看详情”中删除或修改名称（“最近使用”的地址不能修改）。\n4.缩放地图：使用“1”“3”键放大或缩小地图（触摸屏手机点击界面上方缩放图标）。\n5.您从注册之日起15天免费服务期。过期后请续费使用。详情咨询客服电话021-55550100或4000000000，或查询官方网站www.service.example。\n更多帮助信息请查询用户手册。";

            currentScreen = AppInfo.createFormWithTitle(24, "\u5e2e\u52a9", help, 0, 45, 2, this, null);
            return currentScreen;

        case 14:
        case 10:
        case 7:
        case 12:
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
        case 17:
        // These commands build no screen here, so none is pushed.
        default:
            return null;

        case 20:   //GPS接收器设置
            currentScreen = createListScreen("GPS\u63a5\u6536\u5668\u8bbe\u7f6e");
            ((PagedMenuScreen)currentScreen).addTitle("\u84dd\u7259GPS\u63a5\u6536\u5668", 4, 118);
            ((PagedMenuScreen)currentScreen).addTitle("\u8033\u673a\u578bGPS\u63a5\u6536\u5668", 4, 119);
            // Row 0 is the Bluetooth entry (118) and row 1 the headset entry (119), so the row for
            // the active source starts selected.
            if(isGpsReady())
                ((PagedMenuScreen)currentScreen).selectItem(0);
            else
                ((PagedMenuScreen)currentScreen).selectItem(1);
            break;

        case 13:    //关于
            // The about screen stacks three text items inside a scroll pane, each placed 5 pixels
            // below the one before; with topMargin 4 and a first item 20 high, the version line
            // starts at 29.
            currentScreen = new BaseScreen(false, true, 3);
            currentScreen.setTitle("\u5173\u4e8e");
            currentScreen.setLeftCommand(2);
            currentScreen.setRightCommand(45);
            currentScreen.commandListener = this;

            ComponentContainer component = currentScreen.listLayer;
            // The pane is inset 2 pixels from the left and narrowed by 2 pixels to match.
            ScrollPane scrollpane = new ScrollPane(component, 2, 0, component.width - 2, component.height);

            int textHeight = AppConfig.instance.textHeight;
            int itemTop = AppConfig.instance.topMargin;
            String text = unnamed.AppText.appName;
            ScrollTextItem topScrollText = new ScrollTextItem(text, textHeight, scrollpane.width);

            topScrollText.alignment = 0;
            topScrollText.left = 0;
            topScrollText.top = itemTop;
            scrollpane.addChild(topScrollText);

            itemTop+=(topScrollText.height+5);

            // The version is read from the MIDlet-Version application property of the MIDlet that
            // ListCache holds.
            text = "版本："+ ListCache.getInstance().midlet.getAppProperty("MIDlet-Version");
            ScrollTextItem versionLineText = new ScrollTextItem(text, textHeight, scrollpane.width);

            versionLineText.alignment = 0;
            versionLineText.left = 0;
            versionLineText.top = itemTop;
            scrollpane.addChild(versionLineText);

            itemTop+=(versionLineText.height+5);

            text = "特别声明：\n"+
            "1.本软件由示例软件公司开发完成，未经授权许可不得擅自发布软件。\n"+
            "2.为了您的安全，请勿在行驶过程中进行操作。";

            ScrollTextItem copyrightText = new ScrollTextItem(text, textHeight, scrollpane.width);
            copyrightText.alignment = 0;
            copyrightText.left = 0;
            copyrightText.top = itemTop;
            scrollpane.addChild(copyrightText);
            component.addChild(scrollpane);

            return currentScreen;

        case 22:      //软件升级
            // The update file text becomes the prompt, with a default prompt when it is null or
            // empty; when no update is available only a message is sent and null is returned, so
            // nothing is pushed.
            String str = PrefStore.getUpdateFile();
            if(PrefStore.isUpdateAvailable())
            {
                if(str == null || str.length() <= 0)
                    str = "发现最新版本, 是否更新?";
                currentScreen = AppInfo.createFormWithStyle(cmd, "\u7248\u672c\u66f4\u65b0", str, 18, 19, this, null);
            } else
            {
                NavHandler.sendMessage("当前程序已经是最新版本");
                return null;
            }
            return currentScreen;

        case 23:      //隐私设置说明
            // DataModel.lastValue holds the privacy text; dispatchAction pushes this screen
            // directly once that text is non-empty.
            String privacy = DataModel.lastValue;
            currentScreen = AppInfo.createFormWithTitle(cmd, "隐私设置方法", privacy, 0, 45, 2, this, null);
            return currentScreen;
        }

        // Default command bindings; this controller handles the screen's commands
        currentScreen.pendingCommandId = cmd;
        // Left command 2 is the close command, which dispatchAction answers by popping this
        // screen.
        currentScreen.setLeftCommand(2);
        // These screens get no right command
        switch(cmd)
        {
        // Case 3 keeps the right command 32 it set itself, and the other ids listed here get no
        // right command at all.
        case 3:
        case 2:
        case 13:
        case 14:
        case 15:
        case 4:
        case 21:
            break;

        default:
            currentScreen.setRightCommand(4);
            break;
        }
        currentScreen.commandListener = this;

        return currentScreen;
    }

    /**
     * Commands 2 (close) and 3 are handled first for any screen, and only after that is the
     * command routed by the sending screen's pendingCommandId. Branches that break end with a
     * display refresh, while branches that return skip it.
     */
    public final void dispatchAction(BaseScreen widget, int cmd)
    {
        currentScreen = widget;
        int currentCmd = currentScreen.pendingCommandId;

        if(cmd == 2)
        {
            // compassScreen is non-null only after screen 2 was built, so compass updates stop
            // whenever any screen closes after that.
            if(compassScreen != null)
            {
                compassScreen.stop();
                compassScreen = null;
            }

            // Leaving the Bluetooth device screen connects to the stored receiver and restarts
            // tracking.
            if(currentCmd == 21)
                applyBtName();

            popOne();
            Displayable screen = NavHandler.currentDisplayable();
            // currentScreen is updated only when the revealed screen is a PagedMenuScreen;
            // otherwise it keeps the closed widget.
            if (screen instanceof PagedMenuScreen)
                currentScreen = (PagedMenuScreen)screen;
            NavHandler.refreshDisplay();

            return;
        } else
        if(cmd == 3)
        {
            model.suspend();
            NavHandler.refreshView();
            return;
        }

        switch(currentCmd)
        {
        case 0:  //业务设置菜单
        {
            switch (cmd) {
            case 100:   //帐户信息
                // The toast goes up before the request is sent, so a quick reply can take it down.
                NavHandler.showToast("\u6b63\u5728\u67e5\u8be2...");
                model.resume();
                break;

            case 101:   //隐私设置
                // The privacy text is fetched only once: while lastValue is empty the model is
                // asked to refresh, and onEvent pushes screen 23 when message 17 arrives. Later
                // selections push 0x17 (23) straight away.
                if(DataModel.lastValue.length() == 0)
                {
                    NavHandler.showToast("\u6b63\u5728\u67e5\u8be2...");
                    model.refresh();
                } else
                    pushScreen(0x17);
                break;

            case 102:   //软件升级
                NavHandler.showToast("检查版本...");
                // onEvent pushes the update screen 22 on message 15 and shows a failure text on
                // message 16.
                model.enter();
                break;

            case 103:   //设置使用偏好
                pushScreen(3);
                break;

            case 104:   //GPS接收器设置
                pushScreen(20);
                break;

            case 105:   //帮助
                pushScreen(24);
                break;

            case 106:   //关于
                pushScreen(13);
                break;

            case 107:   //指南针
                pushScreen(2);
                break;

            default:
                break;
            }
            break;
        }
        case 15:    //客服电话
            // Any command other than close on the customer service screen opens the dial screen
            // 11.
            pushScreen(11);
            break;

        case 1:   //保存位置名字
            // Saving a place needs a non-blank name, a GPS fix and a name not already stored,
            // checked in that order. Only then does model.handleInput save it.
            if(cmd == 4)
            {
                if(nameInputScreen.getName() == null || nameInputScreen.getName().trim().length() < 1)
                {
                    currentScreen.showText("不能为空,请输入");
                    return;
                } else
                {
                    // Entries of kind 1 from the main canvas are used as GPS fixes, and the first
                    // one is the position saved.
                    Vector gpsFixList = ListCache.mainCanvas.getEntries(1);
                    if(gpsFixList == null || gpsFixList.size() <= 0)
                    {
                        ((PagedMenuScreen)currentScreen).showText("\u65e0GPS\u4fe1\u53f7");
                        return;
                    }
                    GpsFix fix = (GpsFix)gpsFixList.firstElement();
                    // The fix is stored in the model under syncLock, next to the name already
                    // stored under saveNameKey by createScreen.
                    model.put(syncLock, fix);
                    boolean nameExists = PrefStore.containsPlaceName(nameInputScreen.getName());
                    if(nameExists == true)
                    {
                        ((PagedMenuScreen)currentScreen).selectItem(0);
                        ((PagedMenuScreen)currentScreen).showText("\u8be5\u540d\u79f0\u5df2\u5b58\u5728,\u8bf7\u4f7f\u7528\u5176\u5b83\u540d\u79f0");
                    } else
                    if(model.handleInput(nameInputScreen))
                    {
                        popOne();
                        Displayable screen2 = NavHandler.currentDisplayable();
                        if (screen2 instanceof PagedMenuScreen)
                            currentScreen = (PagedMenuScreen)screen2;
                        NavHandler.refreshDisplay();
                        // The confirmation goes on the screen revealed by the pop, not on the
                        // closed input screen.
                        currentScreen.showList("\u5df2\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf\u4e2d", 2);
                    } else
                    {
                        currentScreen.showText("\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                    }
                }
            }
            break;

        case 3:   //设置使用偏好
            // Command -101 activates the first item of the list.
            if(cmd == -101)
            {
                ((PagedMenuScreen)currentScreen).findFirstItem().activate();
                return;
            }
            if(cmd == 32)
            {
                // Writes each row's choice back through gpsSettingMap; if row 0 maps to ordinal 3
                // and option 2 is selected, codeTable[3] becomes prefIds[2].
                for(int i = 0; i < gpsSettingMap.size(); i++)
                {
                    int selected = ((PagedMenuScreen)currentScreen).openPopup(i).getSelectedIndex();
                    int prefOrdinal = ((Integer)gpsSettingMap.get(new Integer(i))).intValue();
                    int[] prefIds = PrefStore.getPrefIntsById(prefOrdinal);
                    ConstantTables.codeTable[prefOrdinal] = prefIds[selected];
                }
                try
                {
                    // Saving is attempted only after every row has been written to codeTable; if
                    // it throws, no success text is shown.
                    PrefStore.savePrefConfigData();
                    ((PagedMenuScreen)currentScreen).showList("\u4fdd\u5b58\u6210\u529f", 2);
                }
                catch(Exception e)
                {
                    // a failed save leaves the screen unchanged
                }
                return;
            }
            // Command 36 unfocuses the dialog layer, but only while that layer exists and is
            // visible.
            if(cmd == 36 && widget.dialogLayer != null && ((Widget)widget.dialogLayer).visible)
                widget.dialogLayer.unfocus();
            return;

        case 20:   //GPS接收器设置
        {
            // The mode is saved, the source rechecked and tracking stopped only when Bluetooth
            // mode 4 is not already set. The device screen opens in either case.
            if(cmd == 118)  //蓝牙GPS接收器
            {
                if(4 != PrefStore.getGpsMode())
                {
                    PrefStore.saveGpsMode((byte)4);
                    ListCache.checkSource();
                    GpsReceiver.stopTracking();
                }
                pushScreen(21);
                break;
            } else
                if (cmd == 119)    //耳机型GPS接收器
            {
                // Headset mode 9 is saved only if it is not already set; the user stays on this
                // screen and sees a confirmation.
                if(9 != PrefStore.getGpsMode())
                {
                    PrefStore.saveGpsMode((byte)9);
                    ListCache.checkSource();
                }
                currentScreen.showText("GPS接收器设置设置成功:当前为耳机型GPS接收器");
                return;
            }
        }
        break;

        case 21:   //蓝牙设备选择
            // Command 6 is the left command while a search runs, 120 starts a new search, and 121
            // stores the text of the item from findFirstItem as the device name.
            if(cmd == 6)
            {
                cancelSearch();
            } else
            if(cmd == 120)
            {
                startSearch();
            } else
            if(cmd == 121)
                saveBtName(btScreen.findFirstItem().getText());
            return;

        case 22:       //软件升级
            // Command 18 opens the update URL through ListCache, and command 19 declines by
            // popping one screen.
            if(cmd == 18)
                ListCache.getInstance().openUrl(PrefStore.getUpdateUrl());
            else
            if(cmd == 19)
            {
                popScreens(1);
                NavHandler.refreshDisplay();
            }
            return;

        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 16:
        case 17:
        case 18:
        case 19:
        default:
            break;
        }

        NavHandler.refreshDisplay();
    }

    /**
     * Events from any source other than this controller's model are ignored. For model events the
     * current screen's message is hidden first, and then the message type picks a screen to push
     * or a text to show.
     */
    public final void onEvent(ObjectCache eventSource, int message_type)
    {
        if(eventSource != model)
        {
            return;
        } else
        {
            currentScreen.hideMessage();
            int currentCmd = currentScreen.pendingCommandId;
            switch(message_type)
            {
            case 17:
                pushScreen(23);
                break;

            case 15:
                pushScreen(22);
                break;

            case 16:
                currentScreen.showText("检查版本失败,请稍后重试");
                return;

            case 4:   //保存完成
                // When the current screen is 12, two screens are popped and the settings menu 0 is
                // pushed fresh; any other screen pops just itself.
                if(currentCmd == 12)
                {
                    popOne();
                    popOne();

                    pushScreen(0);
                } else
                {
                    popOne();
                }

                NavHandler.refreshDisplay();

                BaseScreen topScreen;
                // The success text is shown on whatever screen is on top after the pops.
                if((topScreen = (BaseScreen)ScreenStack.peekScreen()) != null)
                    topScreen.showText("保存成功");

                return;

            case 13:
                pushScreen(18);
                break;

            case 14:
                currentScreen.showText((String)model.get(serviceMessageKey));
                return;

            case 8:
                pushScreen(14);
                break;

            case 10:
                currentScreen.showText((String)model.get(accountKey));
                return;

            case 12:
                pushScreen(18);
                break;

            case 6:
                String message = (String)model.get(serviceMessageKey);
                // A null or empty service message is replaced by a generic unavailable text.
                if(message == null || message.length() == 0)
                    message = "目前服务不可用,请稍后重试";
                topScreen = (BaseScreen)ScreenStack.peekScreen();
                if(topScreen != null)
                    topScreen.showText(message);
                return;

            case 5:
            case 7:
            case 9:
            case 11:
            default:
                break;
            }
        }
        NavHandler.refreshDisplay();
    }

    /**
     * Key -4 empties this controller's screen stack and forwards the key to the parent handler,
     * and key -3 only redraws.
     */
    public final void onKey(int key)
    {
        if(key == -4)
        {
            popAll();

            parent.onKey(-4);
        } else
        if(key == -3)
        {
            NavHandler.refreshDisplay();
        }
    }

    private static PagedMenuScreen createListScreen(String s)
    {
        PagedMenuScreen l = new PagedMenuScreen();
        l.setTitle(s);
        return l;
    }

    /**
     * Screen 21 is rebuilt each time it is pushed; cancelSearch, startSearch, saveBtName and the
     * search thread all pop it and push it again to refresh it. Rows 0 and 1 are the current
     * device and the search status, and any found devices follow from row 2.
     */
    private PagedMenuScreen createBtScreen()
    {
        btScreen = new PagedMenuScreen();
        btScreen.setTitle("\u84dd\u7259GPS\u63a5\u6536\u5668");
        btScreen.pendingCommandId = 21;

        String btName = PrefStore.getString("bt_name");
        if(btName == null)
            btName = "";

        btScreen.addPair("\u5f53\u524d\u8bbe\u5907:", btName);

        String status = null;

        SoftKeyBar menuItem = btScreen.getOverlay(true);
        // While a search runs the left command is 6, which dispatchAction treats as cancel; once
        // the search is done it is the close command 2.
        if(searchDone)
        {
            status = "\u641c\u7d22\u5b8c\u6210";
            btScreen.setLeftCommand(2);
        } else
        {
            status = "\u641c\u7d22\u4e2d...";
            btScreen.setLeftCommand(6);
        }

        btScreen.addPair("\u72b6\u6001:", status);
        menuItem.clearPanel();

        int size = 0;
        // The set-as-default entry (121) is offered only when devices were found, while re-search
        // (120) is always offered.
        if(foundDevices != null && foundDevices.size() > 0)
        {
            for(size = 0; size < foundDevices.size(); size++)
                btScreen.addTitle((String)foundDevices.elementAt(size), 42, -1);

            menuItem.showMessage("设为默认接收器", 121);
        }
        menuItem.showMessage("重新搜索", 120);
        menuItem.defaultIndex = 44;

        btScreen.setRightCommand(44);
        // size is nonzero only when devices were listed, so index 2, the first device row, is
        // selected only then.
        if(size > 0)
            btScreen.selectItem(2);
        btScreen.commandListener = this;
        return btScreen;
    }

    private static boolean isGpsReady()
    {
        // True when ListCache reports source 4, the Bluetooth mode that dispatchAction case 20
        // saves.
        return ListCache.isSource4();
    }

    private static boolean isNetworkReady()
    {
        // True when ListCache reports source 9, the headset mode that dispatchAction case 20
        // saves.
        return ListCache.isSource9();
    }

    // Connects to the stored receiver; the flag tells whether the device changed
    private void applyBtName()
    {
        String btName;
        // The flag passed to connect is true when the stored name differs from the one remembered
        // at creation; tracking is started even when no name is stored.
        if((btName = PrefStore.getString("bt_name")) != null)
            GpsReceiver.connect(btName, currentBtName == null || !currentBtName.equals(btName));
        GpsReceiver.startTracking();
    }

    private void cancelSearch()
    {
        // Both flags are set before the search is stopped, so when the search thread finishes it
        // skips the cannot-connect message. The rebuilt screen shows the done status and the close
        // command.
        searchDone = true;
        searchCancelled = true;
        GpsReceiver.stopSearch();
        popOne();
        pushScreen(21);
        NavHandler.refreshDisplay();
    }

    public final void startSearch()
    {
        // A search starts only in Bluetooth mode and when none is running, so a repeated command
        // 120 during a search does nothing.
        if(ListCache.isSource4() && searchDone)
        {
            GpsReceiver.stopTracking();
            // A fresh empty vector is created here, so addFoundDevice only appends during this
            // search and leaves the overlay as it is.
            foundDevices = new Vector();
            searchDone = false;
            searchCancelled = false;
            popOne();
            pushScreen(21);
            NavHandler.refreshDisplay();
            // The search runs on its own thread and updates the screen through the static helpers
            // below. Once connectListener returns, the thread rebuilds screen 21 and reports
            // failure when nothing was found and the user did not cancel.
            class SearchThread extends Thread
            {
                public BtSearchScreenController owner;
                private final BtSearchScreenController ownerRef;

                public final void run()
                {
                    System.out.println("....begin search..");
                    GpsReceiver.connectListener("", owner);
                    // The flag is set before the rebuild so the new screen shows the done status
                    // and the close command instead of cancel.
                    searchDone = true;
                    refreshScreen(ownerRef);
                    showScreenById(ownerRef, 21);
                    if((foundDevices == null || foundDevices.size() == 0) && !isSearchCancelled(ownerRef))
                        getBtScreen(ownerRef).showText("无法连接到GPS接收器,请确定已启动并重试.");
                    NavHandler.refreshDisplay();
                }

                SearchThread()
                {
                    super();
                    ownerRef = BtSearchScreenController.this;
                    owner = ownerRef;
                }
            }
            (new SearchThread()).start();
        }
    }

    /**
     * Only stores the name and refreshes screen 21 so its first row shows it; the connection
     * happens later in applyBtName when the screen closes.
     */
    private void saveBtName(String deviceName)
    {
        PrefStore.putString("bt_name", deviceName);
        popOne();
        pushScreen(21);
        NavHandler.refreshDisplay();
    }

    /**
     * The first branch runs only while foundDevices is null, that is before any search in this
     * controller, and it sets up the overlay and commands itself. Every call appends a device row
     * and selects row 2.
     */
    public final void addFoundDevice(String deviceName)
    {
        if(foundDevices == null)
        {
            foundDevices = new Vector();
            foundDevices.addElement(deviceName);
            SoftKeyBar overlay = btScreen.getOverlay(true);
            overlay.clearPanel();
            overlay.showMessage("设为默认接收器", 121);
            overlay.showMessage("重新搜索", 120);
            overlay.defaultIndex = 44;
            btScreen.setRightCommand(44);
            btScreen.setLeftCommand(6);
        } else
        {
            foundDevices.addElement(deviceName);
        }
        btScreen.addTitle(deviceName, -1, -1);
        btScreen.selectItem(2);
        btScreen.repaintIfVisible();
    }

    public static boolean setSearchDone(BtSearchScreenController obj, boolean flag)
    {
        // Returns the flag value that was just assigned.
        return obj.searchDone = flag;
    }

    /**
     * Pops one screen of the given controller; the search thread uses it before pushing screen 21
     * again.
     */
    public static void refreshScreen(BtSearchScreenController obj)
    {
        obj.popOne();
    }

    public static void showScreenById(BtSearchScreenController obj, int i)
    {
        obj.pushScreen(i);
    }

    public static Vector getFoundDevices(BtSearchScreenController obj)
    {
        return obj.foundDevices;
    }

    public static boolean isSearchCancelled(BtSearchScreenController obj)
    {
        return obj.searchCancelled;
    }

    public static PagedMenuScreen getBtScreen(BtSearchScreenController obj)
    {
        return obj.btScreen;
    }

}
