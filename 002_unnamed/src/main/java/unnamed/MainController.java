/*
 * Drives start-up and the main menu: init waits for the ready flag and submits fetch step 1, whose
 * call shows a splash image while a low-priority thread runs the loading in run, then hands over
 * to the login screen, and step 2 starts GPS tracking. createScreen builds each screen from a
 * numeric id, and dispatchAction routes the actions of those screens, mostly by the screen's
 * pendingCommandId, to searches, navigation pages, server or GPS settings and exit. onKey reacts
 * to navigation key codes. onResult follows a timed hidden key sequence that arms pendingAction,
 * so that the next key opens a service screen. The navigation page in map is created on first need
 * and then reused.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Acts as the screen factory and action listener for every screen it builds, as the Fetchable
 * target of its own fetch requests, and as the Runnable of the loader thread started in call(1).
 */
public final class MainController extends NavHandler implements Fetchable, IntCallback, Runnable
{
   // Hidden key sequence (# * 1 3) that unlocks the service shortcuts handled in onResult
   private static final int[] keyCodes = new int[] { 35 , 42 , 49 , 51 };
   /**
    * Time of the first key of the hidden sequence; later keys are measured against it, not against
    * the previous key.
    */
   private long lastKeyTime;
   /**
    * Index into keyCodes of the next key expected; it reaches keyCodes.length only at the moment
    * the sequence completes, and is then reset to 0.
    */
   private int keyIndex;
   /**
    * Set once the hidden sequence is complete; the next onResult call uses that key to choose a
    * service screen and then clears this flag.
    */
   private boolean pendingAction;
   /**
    * Keeps the last search keyword under MainSettingsStore.lock, so the main menu input line is
    * refilled with it.
    */
   private MainSettingsStore settings;
   /**
    * Gate polled by init; the static block sets it to true, and init clears it when memory is
    * reported as insufficient.
    */
   public static boolean ready;
   /**
    * Filled from the network connection state just before screen 11 is pushed, so that screen
    * reflects the state at the time it opens.
    */
   private boolean hasLog;
   /**
    * Armed by call(2) when the Bluetooth source has no stored device name; the next confirm action
    * that no other branch of action 4 handles shows the GPS receiver question once and clears it.
    */
   private boolean promptGps;
   /**
    * Row position of the keyword input on the main menu, read by actions 4, 108 and 109.
    */
   private static byte inputFieldIndex;
   /**
    * Shared navigation page, created by ensureMap; while it is null, actions -109, -100, 27 and 3
    * do not call onShow.
    */
   public RouteNavigationPage map;

   static
   {
      // Configuration is set during class initialisation, so it is in place before any instance
      // runs init.
      AppConfig.setLevel(7);
      AppConfig.setRetries(4);
      ready = true;
      inputFieldIndex = 1;
   }

   /**
    * Builds the settings store bound to this controller; screens are only built later, in
    * createScreen.
    */
   public MainController(NavHandler parent)
   {
      super (parent);
      this.hasLog = false;
      this.promptGps = false;
      this.map = null;
      this.settings = new MainSettingsStore(this);
      // Stores this controller in the inherited instance field, so code that reads it afterwards
      // gets this object.
      instance = this;
   }

   public final void init()
   {
      // When memory is short, the warning is reported before the start-up flow goes on.
      if(!ListCache.hasEnoughMemory)
      {
         ready = false;
         ErrorLog.logger.handleError(new Exception("内存不足,这可能会影响本程序执行效果"));
      }

      // Busy-waits with yields; in the normal case ready is already true from the static block and
      // the loop ends at once. After a low-memory report it blocks until other code sets ready
      // again.
      while(!ready)
      {
         Thread.yield();
      }

      // Step 1 comes back through call, which shows the splash screen and starts loading.
      FetchRequest.submit(this, 1);
   }

   /**
    * Returns null for any id that has no case, so callers get no screen for unknown ids.
    */
   public final Displayable createScreen(int screenId)
   {
      BaseScreen screen = null;
      switch(screenId)
      {
         // Main menu. Rows are added in order: the search scope line, the keyword input (the
         // second row, matching inputFieldIndex 1), the search row, more search options, then four
         // indexed entries that emit actions 110, 111, 112 and 104.
         case -111:
         {
            PagedMenuScreen menu = new PagedMenuScreen(true, 0);
            menu.setLeftCommand(7);
            menu.setRightCommand(4);
            menu.commandListener = this;
            menu.showMessage((new StringBuffer()).append("查找范围:").append(PrefStore.getDefaultCityName()).toString(), 108);
            String lastInput;
            if((lastInput = (String)this.settings.get(MainSettingsStore.lock)) == null)
            {
               lastInput = "";
            }

            menu.addSecondary("输入:", lastInput, 6, 60);
            menu.showMessage("查询", 109);
            menu.showMessage("更多查询方式", 101);
            menu.addIndexedItems(new int[] {0, 1, 2, 5}, 2,
                                 new int[] {110, 111, 112, 104},
                                 new String[] {"回  家", "导航收藏", "我的位置", "业务设置"});
            // Actions from this menu are recognised in dispatchAction through commandId -111.
            menu.pendingCommandId = -111;
            screen = menu;
            break;
         }
         // Splash screen: an image supplied by the server is preferred, and the bundled cached
         // image is used only when none is stored.
         case 1:
         {
            BaseScreen splash = new BaseScreen(false, false);
            Image image;
            if((image = PrefStore.getServerImage()) == null)
            {
               image = ImageLoader.loadCachedImage(AppConfig.resources.imageId);
            }

            ScrollTextItem imageItem = new ScrollTextItem(image);
            splash.listLayer.addChild(imageItem);
            screen = splash;
            break;
         }
         case 2:
            // Warning shown after the update check; building it also loads the help count.
            screen = AppInfo.createFormWithTitle(6, "敬告用户",
                                          "为了您的安全，请不要在行驶过程中操作手机导航软件。\n使用中如果出现电子地图与实际路况不符，请以实际路况为准。\n每次使用完成后请选择“退出”关闭软件，以节省手机电量。",
                                          0, 4, 7, this, null);
            PrefStore.loadHelpCount();
            break;
         case 4:
            screen = AppInfo.createFormWithStyle(1, "确认", AppText.exitConfirmText, 18, 19, this, this);
            break;
         // Map menu; its actions 105 and 106 do nothing in dispatchAction.
         case 5:
         {
            PagedMenuScreen menu = new PagedMenuScreen();
            menu.setTitle("地图");
            menu.setLeftCommand(2);
            menu.setRightCommand(4);
            menu.commandListener = this;
            menu.showMessage("静态地图", 105);
            menu.showMessage("随行地图", 106);
            screen = menu;
            break;
         }
         // Server selection. Position 0 is the editable line; the preset headers follow it, so
         // preset i of PrefStore.serverUrls sits at position i + 1, which is how dispatchAction
         // reads it back.
         case 6:
         {
            String address;
            if((address = PrefStore.getServerAddress()) == null)
            {
               address = "";
            }

            PagedMenuScreen menu;
            (menu = new PagedMenuScreen()).pendingCommandId = 2;
            menu.commandListener = this;
            menu.addLineAt("IP", "172.16.10.30:45003:45002:45005", 8);
            // The editable line starts locked; its text is set below only when the stored address
            // matches no preset.
            menu.openPopup(0).input.locked = true;
            menu.addHeader(null, "product");
            menu.addHeader(null, "星河测试环境");
            menu.addHeader(null, "北辰实验室");
            menu.addHeader(null, "远航测试环境");
            menu.addHeader(null, "bejing dev");
            menu.addHeader(null, "dev");
            // Preselect the known server entry; otherwise show the address in the editable line
            int index;
            for(index = 0; index < PrefStore.serverUrls.length; ++index)
            {
               if(address.equals(PrefStore.serverUrls[index]))
               {
                  menu.selectIndex(index + 1);
                  break;
               }
            }

            // The loop leaves index equal to the array length only when no preset matched, for
            // example with an empty stored address, which then fills the editable line.
            if(index >= PrefStore.serverUrls.length)
            {
               DialogPanel panel;
               (panel = menu.openPopup(0)).setInput(address);
            }

            menu.setRightCommand(4);
            menu.setLeftCommand(2);
            screen = menu;
            break;
         }
         case 7:
            screen = AppInfo.createFormWithStyle(3, "", "Log out", 4, -1, this, null);
            break;
         case 8:
            screen = AppInfo.createFormWithStyle(4, "", "RMS deleted", 4, -1, this, null);
            break;
         case 9:
         {
            // Information screen listing the cached device id and the version with the vendor.
            PagedMenuScreen menu = new PagedMenuScreen();
            menu.pendingCommandId = 5;
            menu.commandListener = this;
            menu.setRightCommand(4);
            menu.addHeader(null, AppInfo.cachedDeviceId);
            menu.addHeader(null, (new StringBuffer()).append(AppInfo.version).append(" ").append(AppInfo.vendor).toString());
            screen = menu;
            break;
         }
         // GPS source picker; the four rows map to mode values in dispatchAction under commandId
         // 10.
         case 10:
         {
            PagedMenuScreen menu = new PagedMenuScreen();
            menu.pendingCommandId = 10;
            menu.commandListener = this;
            menu.setTitle("Change Gps Mode");
            menu.addHeader(null, "1 BLUETOOTH");
            menu.addHeader(null, "2 MVIEWER");
            menu.addHeader(null, "3 ALONGROUTE");
            menu.addHeader(null, "4 JSR179");
            menu.setRightCommand(4);
            menu.setLeftCommand(2);
            screen = menu;
            break;
         }
         case 11:
            // The text depends on hasLog, which onResult set from the connection state just before
            // pushing this screen.
            screen = AppInfo.createFormWithStyle(7, "", this.hasLog ? "Send log" : "Has no log", 4, -1, this, null);
            break;
         case 12:
         {
            // Lookup of another phone's position; dispatchAction accepts the number only when its
            // trimmed text has at least 11 characters.
            PagedMenuScreen menu = new PagedMenuScreen();
            menu.pendingCommandId = 12;
            menu.setLeftCommand(2);
            menu.setRightCommand(4);
            menu.setTitle("你在哪里");
            menu.addSecondary("对方手机号码:", "", 1, 11);
            menu.showMessage("查询", 115);
            menu.commandListener = this;
            menu.addNote("提示:",
                         "\u67e5\u8be2\u4ed6\u4eba\u4f4d\u7f6e\u9700\u9996\u5148\u83b7\u5f97\u5bf9\u65b9\u6388\u6743\u8bb8\u53ef\u8bf7\u5bf9\u65b9\u5c06\u60a8\u8bbe\u7f6e\u4e3a\u201c\u81f4\u7231\u4eb2\u670b\u201d\uff0c\u8bbe\u7f6e\u540e\u5f53\u60a8\u67e5\u8be2\u5bf9\u65b9\u65f6\uff0c\u65e0\u9700\u5bf9\u65b9\u518d\u6b21\u6388\u6743\uff0c\u7cfb\u7edf\u5728\u60a8\u67e5\u8be2\u5bf9\u65b9\u4f4d\u7f6e\u65f6\u53d1\u9001\u77ed\u4fe1\u901a\u77e5\u5bf9\u65b9\u3002\u8be6\u60c5\u8bf7\u67e5\u770b\u4e1a\u52a1\u8bbe\u7f6e\u4e2d\u7684\u9690\u79c1\u8bbe\u7f6e\u65b9\u6cd5\u3002");
            screen = menu;
            break;
         }
         case 13:
            screen = AppInfo.createFormWithTitle(-1, "你在哪里",
                                          "\u9690\u79c1\u8bbe\u7f6e\u65b9\u6cd5\n\u6bcf\u4f4d\u7528\u6237\u5747\u53ef\u8bbe\u7f6e\u81ea\u5df1\u7684\u9690\u79c1\u4fdd\u62a4\uff0c\u5141\u8bb8\u6216\u62d2\u7edd\u4ed6\u4eba\u67e5\u8be2\u81ea\u5df1\u7684\u4f4d\u7f6e\u3002\u4efb\u4f55\u5ba2\u6237\u67e5\u8be2\u4ed6\u4eba\u4f4d\u7f6e\u6216\u88ab\u4ed6\u4eba\u67e5\u8be2\u5747\u9700\u9996\u5148\u7ecf\u8fc7\u5bf9\u65b9\u8bb8\u53ef\u3002\n\u5317\u4eac\u7528\u6237\u53d1\u9001\u5982\u4e0b\u77ed\u4fe1\u5185\u5bb9\u81f310658010\u8bbe\u7f6e\u9690\u79c1\u4fdd\u62a4\uff1a\n\uff0d\u53d1\u9001\u201cGK\u201d\uff0c\u5b8c\u5168\u516c\u5f00\uff0c\u4efb\u4f55\u4ed6\u4eba\u5747\u53ef\u67e5\u8be2\u60a8\u7684\u4f4d\u7f6e\uff1b\u6bcf\u6b21\u88ab\u67e5\u8be2\u65f6\uff0c\u7cfb\u7edf\u4f1a\u53d1\u9001\u77ed\u4fe1\u901a\u77e5\u60a8\u3002\n\uff0d\u53d1\u9001\u201cJJ\u201d\u62d2\u7edd\u6240\u6709\u4ed6\u4eba\u67e5\u8be2\u60a8\u7684\u4f4d\u7f6e\u3002\n\uff0d\u53d1\u9001\u201cMR\u201d\u6062\u590d\u72b6\u6001\u4e3a\u6240\u6709\u4ed6\u4eba\u67e5\u8be2\u60a8\u7684\u4f4d\u7f6e\u5747\u9700\u7ecf\u8fc7\u60a8\u7684\u8bb8\u53ef\u3002\n\uff0d\u53d1\u9001\u201cGK+\u5bf9\u65b9\u624b\u673a\u53f7\u7801\u201d\uff0c\u6388\u6743\u6539\u53f7\u7801\u53ef\u968f\u65f6\u67e5\u8be2\u60a8\u7684\u4f4d\u7f6e\uff0c\u6bcf\u6b21\u88ab\u67e5\u8be2\u65f6\uff0c\u7cfb\u7edf\u4f1a\u53d1\u9001\u77ed\u4fe1\u901a\u77e5\u60a8\u3002\n\uff0d\u53d1\u9001\u201cJJ+\u624b\u673a\u53f7\u7801\u201d\u62d2\u7edd\u6539\u53f7\u7801\u67e5\u8be2\u60a8\u7684\u4f4d\u7f6e\u3002\n\uff0d\u53d1\u9001\u201cMR+\u624b\u673a\u53f7\u7801\u201d\u6062\u590d\u8be5\u53f7\u7801\u4e3a\u201c\u8981\u6211\u540c\u610f\u201d\u72b6\u6001\u3002\n\uff0d\u53d1\u9001\u201cSZ\u201d\u83b7\u5f97\u8bbe\u7f6e\u9690\u79c1\u4fdd\u62a4\u63d0\u793a\u4fe1\u606f\u3002",
                                          0, 45, 2, this, null);
            break;
         // Update prompt: the update text is used when it is non-empty, otherwise a default
         // question is shown.
         case 14:
         {
            String message;
            if((message = PrefStore.getUpdateFile()) == null || message.length() <= 0)
            {
               message = "发现最新版本, 是否更新?";
            }

            screen = AppInfo.createFormWithStyle(14, "版本更新", message, 18, 19, this, null);
            break;
         }
         default:
            break;
      }

      return screen;
   }

   /**
    * Handles an action from any screen built here; the screen's pendingCommandId tells apart the
    * different screens that share the same action code.
    */
   public final void dispatchAction(BaseScreen screen, int action)
   {
      // The mode is reset to 1 for every action before routing; only the commandId -111 branch of
      // action 18 sets it to 6.
      NavHandler.mode = 1;
      int commandId = screen.pendingCommandId;
      switch(action)
      {
         // These actions reach map.onShow at the end only when a navigation page already exists;
         // otherwise they do nothing.
         case -109:
         case -100:
         case 27:
            if(this.map != null)
            {
               break;
            }
            return;
         case 2:
            this.popOne();
            NavHandler.refreshDisplay();
            return;
         // The view refresh and queue clearing happen even when there is no map to show.
         case 3:
            NavHandler.refreshView();
            RequestManager.clearQueue();
            if(this.map != null)
            {
               break;
            }
            return;
         case 4:
            // On the main menu, confirming while the input row is selected searches for the
            // keyword, which is stored first. A blank entry moves the selection and shows a hint
            // instead.
            if(commandId == -111 && ((PagedMenuScreen)screen).getCurrentPos() == inputFieldIndex)
            {
               String keyword;
               if((keyword = ((PagedMenuScreen)screen).getLabelAt(inputFieldIndex)) != null &&
                  keyword.trim().length() != 0)
               {
                  this.settings.put(MainSettingsStore.lock, keyword);
                  NavHandler.mode = 1;
                  PoiSearchScreen search;
                  (search = new PoiSearchScreen(this, 2)).startSearch(keyword);
                  return;
               }
               ((PagedMenuScreen)screen).selectIndex(2);
               screen.showText("请输入至少一个文字");
               return;
            }

            if(commandId == 2)
            {
               PagedMenuScreen menu = (PagedMenuScreen)screen;
               int pos = menu.getCurrentPos();
               // Position 0 is the editable address line, the others are the preset servers
               String address;
               // A null address, from the editable line or the preset array, skips both saving and
               // recording; the screen is popped in either case.
               if((address = pos == 0 ? menu.openPopup(0).getInputText() : PrefStore.serverUrls[pos - 1]) != null)
               {
                  PrefStore.saveServerAddress(address);
                  AppInfo.startGpsRecording(address);
               }

               this.popOne();
               NavHandler.refreshDisplay();
               return;
            }

            if(commandId == 10)
            {
               // List positions map to stored mode values: 0 gives 4, 1 gives 1, 2 gives 3 and 3
               // gives 6. Any other position keeps its own number.
               byte gpsMode = (byte)((PagedMenuScreen)screen).getCurrentPos();
               switch(gpsMode)
               {
                  case 0:
                     gpsMode = 4;
                     break;
                  case 1:
                     gpsMode = 1;
                     break;
                  case 2:
                     gpsMode = 3;
                     break;
                  case 3:
                     gpsMode = 6;
                     break;
                  default:
                     break;
               }

               // The source is checked again only when the mode really changes, so choosing the
               // current mode just closes the picker.
               if(gpsMode != PrefStore.getGpsMode())
               {
                  PrefStore.saveGpsMode(gpsMode);
                  ListCache.checkSource();
               }

               this.popOne();
               NavHandler.refreshDisplay();
               return;
            }

            if(commandId == 12)
            {
               String phoneNumber;
               // For example, a 10-character number is rejected and the input row is selected
               // again; one of 11 or more characters starts a position request on the shared map.
               if((phoneNumber = ((PagedMenuScreen)screen).getLabelAt(0)) != null &&
                  phoneNumber.trim().length() >= 11)
               {
                  this.ensureMap();
                  this.map.requestPosition(phoneNumber);
                  return;
               }

               ((PagedMenuScreen)screen).selectIndex(0);
               screen.showText("未正确输入号码,请重新输入");
               return;
            }

            if(commandId == 14)
            {
               ListCache.getInstance().openUrl(PrefStore.getUpdateUrl());
               return;
            }

            // This is reached only when no earlier commandId branch of action 4 matched; the GPS
            // question is asked once, and later confirms open the main menu.
            if(this.promptGps)
            {
               int[] buttons;
               (buttons = new int[2])[0] = 18;
               buttons[1] = 19;
               String question = "您现在是否设置GPS接收器?";
               NavHandler.sendData(question, buttons, buttons, false);
               this.promptGps = false;
               return;
            }

            this.showScreen(-111);
            NavHandler.refreshDisplay();
            return;
         case 7:
            this.pushScreen(4);
            NavHandler.refreshDisplay();
            return;
         // Action 18 is the first of the two button codes used for questions such as the GPS and
         // home prompts.
         case 18:
            if(commandId == 6)
            {
               BtSearchScreenController btSearch;
               (btSearch = new BtSearchScreenController(this)).startSearch();
               return;
            }

            if(commandId == -111)
            {
               NavHandler.mode = 6;
               this.ensureMap();
               this.map.handleKeyAction(6);
               return;
            }

            if(commandId == 14)
            {
               ListCache.getInstance().openUrl(PrefStore.getUpdateUrl());
               return;
            }

            // Pending commands 3, 4, 5 and 7 close the current screen. Any other one not handled
            // above, besides 6, -111 and 14, exits the application.
            if(commandId != 3 && commandId != 4 && commandId != 7 && commandId != 5)
            {
               ListCache.getInstance().exitApp();
               return;
            }

            this.popOne();
            NavHandler.refreshDisplay();
            return;
         case 19:
            if(commandId == -111)
            {
               return;
            }

            // Declining the update takes the same route as onKey(0) when no update is available:
            // the warning screen, then step 2 of the start-up flow.
            if(commandId == 14)
            {
               this.showScreen(2);
               NavHandler.refreshDisplay();
               this.switchToMain();
               return;
            }

            // Declining under commandId 6 skips the receiver search but still starts tracking and
            // opens the main menu.
            if(commandId == 6)
            {
               GpsReceiver.startTracking();
               this.showScreen(-111);
               NavHandler.refreshDisplay();
               return;
            }

            this.popOne();
            NavHandler.refreshDisplay();
            return;
         // This action, and 107, 110 to 112, go through the shared map page, while 103 and 108
         // build a separate page that is not stored in map.
         case 101:
            NavHandler.mode = 1;
            this.ensureMap();
            this.map.restartNavigation();
            return;
         case 102:
         {
            PoiSearchScreen search;
            (search = new PoiSearchScreen(this, 2)).refresh();
            return;
         }
         case 103:
         {
            RouteNavigationPage page;
            (page = new RouteNavigationPage(this, 4)).restartNavigation();
            return;
         }
         case 104:
         {
            BtSearchScreenController btSearch;
            (btSearch = new BtSearchScreenController(this)).returnToRoot();
            return;
         }
         case 105:
            return;
         case 106:
            return;
         case 107:
            this.ensureMap();
            this.map.handleKeyAction(25);
            return;
         case 108:
         {
            String keyword;
            // The keyword is only stored here if it is non-blank; the scope page opens in both
            // cases.
            if((keyword = ((PagedMenuScreen)screen).getLabelAt(inputFieldIndex)) != null && keyword.trim().length() > 0)
            {
               this.settings.put(MainSettingsStore.lock, keyword);
            }

            RouteNavigationPage page;
            (page = new RouteNavigationPage(this, 2)).handleKeyAction(13);
            return;
         }
         case 109:
         {
            String keyword;
            if((keyword = ((PagedMenuScreen)screen).getLabelAt(inputFieldIndex)) != null && keyword.trim().length() != 0)
            {
               this.settings.put(MainSettingsStore.lock, keyword);
               NavHandler.mode = 1;
               PoiSearchScreen search;
               (search = new PoiSearchScreen(this, 2)).startSearch(keyword);
               return;
            }

            ((PagedMenuScreen)screen).selectIndex(inputFieldIndex);
            screen.showText("请输入至少一个文字");
            return;
         }
         case 110:
            // With no stored home place, the user is asked with buttons 18 and 19 instead of
            // navigating.
            if(PrefStore.getFirstValidPlace() == null)
            {
               String question = "您还没有设定家的位置，是否现在设置？";
               int[] buttons;
               (buttons = new int[2])[0] = 18;
               buttons[1] = 19;
               NavHandler.sendData(question, buttons, buttons, false);
               return;
            }

            NavHandler.mode = 1;
            this.ensureMap();
            this.map.handleKeyAction(38);
            return;
         case 111:
            NavHandler.mode = 1;
            this.ensureMap();
            this.map.handleKeyAction(30);
            return;
         case 112:
            NavHandler.mode = 1;
            this.ensureMap();
            this.map.handleKeyAction(39);
            return;
         default:
            return;
      }

      // Reached only through the breaks above, each taken when map is not null.
      this.map.onShow();
   }

   /**
    * Switch cases that set a target and screen id fall to the shared showScreen call at the end;
    * the others return early.
    */
   public final void onKey(int code)
   {
      NavHandler target;
      int screenId;
      switch(code)
      {
         case -7:
            target = this;
            screenId = 4;
            break;
         // These codes empty the screen stack and reset the inherited depth before the main menu
         // is shown, so it becomes the only screen.
         case -4:
         case -2:
            ScreenStack.clearStack();
            depth = 0;
            // falls through
         case 219:
            target = this;
            screenId = -111;
            break;
         case -1:
            ListCache.getInstance().exitApp();
            return;
         case 0:
            // The read timeout is divided by four here; for example 20000 becomes 5000.
            RequestManager.readTimeout >>= 2;
            PrefStore.loadUpdateInfo();
            if(PrefStore.isUpdateAvailable())
            {
               this.showScreen(14);
               NavHandler.refreshDisplay();
            }
            else
            {
               this.showScreen(2);
               NavHandler.refreshDisplay();
               this.switchToMain();
            }

            // Data initialisation runs after the first screen is chosen, whichever branch was
            // taken.
            ListCache.initData();
            return;
         default:
            return;
      }

      target.showScreen(screenId);
      NavHandler.refreshDisplay();
   }

   /**
    * Step 2 comes back through call, which sets up the GPS source.
    */
   private void switchToMain()
   {
      FetchRequest.submit(this, 2);
   }

   public final void call(int step)
   {
      switch(step)
      {
         // Splash step: the loader thread runs run() at lowest priority, while this thread waits a
         // fixed 2000 ms before replacing the splash with the login screen, whether or not loading
         // has finished.
         case 1:
         {
            this.showScreen(1);
            NavHandler.refreshDisplay();
            Thread loader;
            (loader = new Thread(this)).setPriority(1);
            loader.start();

            try
            {
               // An interrupted sleep is ignored, so the login screen may appear early.
               Thread.sleep(2000L);
            }
            catch(Exception e)
            {
            }

            this.popOne();
            new LoginScreen(this);
            return;
         }
         case 2:
         {
            // With Bluetooth on and no stored "bt_name", promptGps makes the next unhandled
            // confirm ask about setting up a GPS receiver. With a stored name, the receiver is
            // set and the GPS started; any other source is started at once.
            if(ListCache.isSource4())
            {
               String btName;
               if((btName = PrefStore.getString("bt_name")) == null || btName.trim().length() <= 0)
               {
                  this.promptGps = true;
               }
               else
               {
                  GpsReceiver.connect(btName, true);
                  GpsReceiver.startTracking();
               }
            }
            else
            {
               GpsReceiver.startTracking();
            }

            // Only the top screen is repainted, and only if it is a BaseScreen.
            Displayable current;
            if((current = ScreenStack.peekScreen()) instanceof BaseScreen)
            {
               ((BaseScreen)current).repaintIfVisible();
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Creates the shared page in mode 0 on first use; later callers get the same instance.
    */
   private void ensureMap()
   {
      if(this.map == null)
      {
         this.map = new RouteNavigationPage(this, 0);
      }

   }

   /**
    * Both objects are constructed and then dropped, so any effect comes only from their
    * constructors; it runs on the loader thread.
    */
   private static void initModules()
   {
      new NavigationScreen(null);
      new NavView(null, null, null);
   }

   /**
    * Once armed, the next key chooses a service screen: 1 opens server selection, 2 clears login
    * data, 3 clears all records, 4 shows device information, 9 opens the GPS picker and 6 opens
    * the log screen. Any other key only disarms.
    */
   public final void onResult(int keyCode)
   {
      if(this.pendingAction)
      {
         this.pendingAction = false;
         NavHandler target;
         int screenId;
         if(keyCode == 49)
         {
            target = this;
            screenId = 6;
         }
         else if(keyCode == 50)
         {
            PrefStore.clearLoginInfo();
            target = this;
            screenId = 7;
         }
         else if(keyCode == 51)
         {
            PrefStore.clearAllRecords();
            target = this;
            screenId = 8;
         }
         else if(keyCode == 52)
         {
            target = this;
            screenId = 9;
         }
         else if(keyCode == 57)
         {
            target = this;
            screenId = 10;
         }
         else
         {
            if(keyCode != 54)
            {
               return;
            }

            this.hasLog = NetworkInfo.getInstance().isConnected();
            target = this;
            screenId = 11;
         }

         target.pushScreen(screenId);
         NavHandler.refreshDisplay();
         return;
      }

      // The sequence must be typed with less than 3 seconds since its first key
      if(keyCode == keyCodes[this.keyIndex])
      {
         if(this.keyIndex == 0)
         {
            this.lastKeyTime = System.currentTimeMillis();
            this.keyIndex = this.keyIndex + 1;
         }
         else if(System.currentTimeMillis() - this.lastKeyTime < 3000L)
         {
            this.keyIndex = this.keyIndex + 1;
         }
         else
         {
            this.keyIndex = 0;
         }
      }

      // The length check is only true right after the last key matched; the sequence then restarts
      // and the next key is handled by the armed branch.
      if(this.keyIndex >= keyCodes.length)
      {
         this.keyIndex = 0;
         this.pendingAction = true;
      }
   }

   /**
    * Runs on the low-priority loader thread started in call(1). An exception stops the remaining
    * steps but is only printed, so the splash and login flow go on regardless.
    */
   public final void run()
   {
      try
      {
         ListCache.getInstance().initGame();
         PrefStore.loadPrefConfig();
         initModules();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

   }
}
