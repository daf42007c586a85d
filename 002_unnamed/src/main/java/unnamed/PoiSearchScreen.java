/*
 * Runs a point-of-interest search flow on top of NavHandler. A method menu (screen 10) leads to a
 * category list (0), a typed-name form (2), a history list (21) or a flagged-category menu (11),
 * and each of these fills the shared SearchPresenter with a keyword and optional record id before
 * pushing the confirmation screen (5). Confirming, by key or when the scheduled countdown ends,
 * calls doQuery; if no center point is known, doQuery first starts a DataFetcher whose result
 * returns through load. onEvent receives results, saves the search word, advances KEY_PAGE_INDEX
 * by 50 and builds or extends result screen 8. navStack and locationStack keep keyword/record
 * entries and center points so backing out of screen 5 can restore them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class PoiSearchScreen extends NavHandler
    implements Loader, Lifecycle
{
    /**
     * Passed as the range argument of every dataStore search; startSearch, load and
     * confirmSelection reset it to 7230 before each new query.
     */
    public int range = 7230; 
    
    /**
     * Keys are bare Object instances, so Hashtable-style lookups match them by identity and they
     * can never collide with another key.
     */
    public static final Object KEY_TITLE = new Object();
    public static final Object KEY_KEYWORD = new Object(); 
    public static final Object KEY_RECORD_ID = new Object();
    public static final Object KEY_PAGE_INDEX = new Object();
    public static final Object KEY_LOCATION = new Object();
    public static final Object KEY_COUNT = new Object();
    public static final Object KEY_EXTRA = new Object();
    public static final Object KEY_FLAG = new Object();
    public static final Object KEY_INPUT_NAME = new Object();  
    
    /**
     * Static, so the mode given to the most recently constructed instance applies to all of them.
     * Value 1 searches along the route with rangeEnabled off; values 2 and 3 search around a
     * center point.
     */
    public static int searchMode = 0; 
    
    public SearchPresenter dataStore; 
    
    /**
     * The item vector last read from dataStore by screen 8. Result rows carry id 100 + index into
     * this vector.
     */
    private Vector results; 
    
    /**
     * Filled when screen 21 is built; dispatchAction maps action 100 + i back to element i.
     */
    private Vector historyKeywords; 
    
    public ResultRow selectedItem; 
    
    public BaseScreen currentScreen; 

    /**
     * Category path handed to buildCategoryMenu for screen 4, and the prefix of every pathIndex
     * key.
     */
    private String queryPrefix = ""; 

    /**
     * Offset of the current result page, mirrored into KEY_PAGE_INDEX.
     */
    private int pageOffset;
    /**
     * Cursor row restored on screen 8. It is 0 for fresh or refiltered results and grows by 3 for
     * each extra page.
     */
    private int resultOffset; 
    /**
     * True searches around a center point (doQuery's aroundCenter) and adds range and center edit
     * entries to screen 5. False searches along the route.
     */
    private boolean rangeEnabled = true; 
    
    /**
     * Maps a category label path to the timestamp of the leaf section, as filled by
     * buildCategoryMenu.
     */
    private Hashtable pathIndex = new Hashtable(); 
    public static TimerQueue scheduler =
            TimerQueue.getInstance(); 
    public boolean useGps = true; 
    /**
     * Set only for plain history entries; onEvent then saves the keyword without appending "@" and
     * the record id.
     */
    private boolean fromHistory;
    public RouteNavigationPage pickerTask; 
    /**
     * Whole second last shown in the countdown, so the confirm label is rewritten only when the
     * second changes.
     */
    private int lastSecond; 
    public Section rootCategory = null; 
    /**
     * NavHandler.mode to restore on back and when the result screen is shown. -1 until refresh or
     * startSearch sets it.
     */
    private byte savedMode = -1;
    /**
     * Last entry taken from navStack; onKey 220 pushes it again.
     */
    private Object lastKeyword = ""; 
    /**
     * Holds one entry per entry into screen 5: a Long record id, "KEYWORD" plus typed text, or a
     * history string such as "name@id". restoreState interprets each form.
     */
    private Stack navStack = new Stack(); 
    /**
     * Each build of screen 5 pushes one center point; back from screen 5 pops it.
     */
    private Stack locationStack = new Stack(); 
    /**
     * Locating task started by doQuery when no center exists. Action 3 marks it cancelled and
     * drops it.
     */
    public DataFetcher progressTask = null;
    /**
     * Assigning the static searchMode here changes the mode seen by every instance.
     */
    public PoiSearchScreen(NavHandler parent, int mode)
    { 
        super(parent);
        dataStore = new SearchPresenter(this); 
        searchMode = mode; 
    } 

    /**
     * Sets up the search for the current mode, then shows the method menu. For mode 1 it leaves
     * KEY_COUNT and KEY_LOCATION untouched; for modes 2 and 3 it seeds a count of 3 and the
     * default city.
     */
    public final void refresh()
    { 
        if(PoiSearchScreen.searchMode == 1) 
        {
            rangeEnabled = false; 
            NavHandler.mode = 7; 
        }
        else
        if(PoiSearchScreen.searchMode == 2 || PoiSearchScreen.searchMode == 3) 
        {
            rangeEnabled = true; 
            dataStore.put(KEY_COUNT, new Integer(3)); 
            dataStore.put(KEY_LOCATION, PrefStore.getDefaultCity());

        }
        pushScreen(10); 
        NavHandler.refreshDisplay(); 
        // Captured after the screen change, so mode 1 records NavHandler.mode 7; this is the mode
        // restored on back and on the result screen.
        savedMode = NavHandler.mode; 
    }

    /**
     * Searches for the keyword directly without the selection screens. It resets paging to 0,
     * removes the record id so the query goes by name, and empties the item vector so results
     * start fresh.
     */
    public final void startSearch(String keyword)
    { 
        // Screen 8 later copies this into NavHandler.mode, so results shown after a direct search
        // run in mode 1.
        savedMode = 1;
        dataStore.put(KEY_KEYWORD, keyword); 
        dataStore.put(KEY_PAGE_INDEX, new Integer(0)); 
        dataStore.put(KEY_INPUT_NAME, keyword);
        dataStore.remove(KEY_RECORD_ID); 
        dataStore.put(KEY_COUNT, new Integer(3)); 
        pageOffset = 0;
        dataStore.put(KEY_LOCATION, PrefStore.getDefaultCity());
        dataStore.put(SearchPresenter.itemsKey, new Vector());
        range = 7230;
        doQuery(0, rangeEnabled); 
    }

    /**
     * useGps chooses picker 0 or picker 1 when a result is selected. refresh() then reapplies the
     * mode settings and reopens the method menu.
     */
    public final void setUseGps(boolean enabled)
    {
        useGps = enabled; 
        refresh(); 
    }

    /**
     * Builds the screen for an id. Cases that break share the tail below, which sets commands 2/4,
     * the id and this listener; cases that return set these up themselves. For ids 1, 3, 6, 7, 9
     * and unknown ids, the previous currentScreen is only reconfigured.
     */
    public final Displayable createScreen(int id)
    { 
        switch(id)
        {
        case 2:
        {
            currentScreen = new PagedMenuScreen(); 
            currentScreen.setTitle("输入查找"); 
            // Prefills the field with the last name entered, which back from this form saves in
            // dispatchAction.
            String inputName = (String)dataStore.get(KEY_INPUT_NAME); 
            ((PagedMenuScreen)currentScreen).addLine("输入名称", inputName, 6, 52); 
            ((PagedMenuScreen)currentScreen).showMessageAt("完成", 4, 4); 
            ((PagedMenuScreen)currentScreen).openPopup(0).input.editable = true;
            break;
        }

        case 11:
        {
            // The title comes from preferences, and blank or missing values fall back to the
            // default.
            String title = PrefStore.getString("hotspot");
            if(title == null || title.trim().length() <= 0)
            {
                title = "城市热点";
            }    
            PagedMenuScreen hotspotMenu = null;    
            Section root;
            // The category tree is loaded once and cached in rootCategory, which case 0 and case 4
            // share.
            if(rootCategory != null)
            {
                root = rootCategory; 
            } 
            else
            {
                root = PrefStore.getCatTree();
                rootCategory = root;
            }
            int count = root.children.size();
            
            boolean hasHotspot = false; 
            // Children 0 to 2 are never offered here; with three or fewer children the empty-state
            // form is returned.
            for(int i = 3; i < count; i++)
            {
                Section child = (Section)root.children.elementAt(i);
                if(child.flagged)
                {
                    // the menu is only created once a flagged entry exists
                    if(!hasHotspot)
                    {
                        hotspotMenu = new PagedMenuScreen(); 
                        hotspotMenu.setTitle(title); 
                        // hotspotMenu is built once, on the first flagged entry, so later entries
                        // are added to the same menu.
                        hotspotMenu.dirty = true;
                        hotspotMenu.commandListener = this;
                        hotspotMenu.pendingCommandId = id;
                        hotspotMenu.setLeftCommand(2);
                        hotspotMenu.setRightCommand(4);
                        hasHotspot = true;
                    }
                    // The item id is the child's timestamp cast to int. dispatchAction case 11
                    // reads it back through findFirstItem().pageIndex and uses it as the record
                    // id.
                    hotspotMenu.showMessageAt(
                    child.title, 4, (int)child.timestamp);
                }
            }
            if(hasHotspot)
            { 
                return hotspotMenu;
            }
            // The empty-state form keeps id 11, so back from it still takes the screen-11 branch
            // of dispatchAction.
            return AppInfo.createFormWithStyle(id, title, "当前无城市热点信息", 45, 2, this, null); 
        }

        case 21:
        {
            // Entries are either "name@recordId" or a plain keyword; only the part before '@' is
            // shown.
            historyKeywords = PrefStore.getSearchWords(); 
            if(historyKeywords == null || historyKeywords.size() <= 0)
            {   
                // Empty history returns this form directly, bypassing the shared command setup at
                // the end.
                currentScreen = AppInfo.createFormWithStyle(id, "历史查找", "没有最近使用过的POI搜索", 45, 2, this, null);
                return currentScreen;
            }
            // The same 8 appears on the result screen, where startPage * 8 gives the first row
            // index of an extension.
            currentScreen = new PagedMenuScreen(true,5); 
            currentScreen.setTitle("历史查找"); 
            ((PagedMenuScreen)currentScreen).setColumnCount(8); 
            ((PagedMenuScreen)currentScreen).dirty = true; 
            String label = null; 
            for(int i = 0; i < historyKeywords.size(); i++)
            { 
                // history entries are stored as "keyword@recordId" or plain keyword
                String entry = (String)historyKeywords.elementAt(i); 
                int at = entry.indexOf('@'); 
                if(at == -1) 
                { 
                    label = entry; 
                } 
                else 
                { 
                    label = entry.substring(0, at); 
                } 
                ((PagedMenuScreen)currentScreen).addTitle(label, 4,  100 + i); 
            } 

            break;
        }

        case 10:
        {
            PagedMenuScreen menu = new PagedMenuScreen(); 
            
            menu.dirty = true; 
            menu.commandListener = this; 
            menu.pendingCommandId = id;
            menu.setLeftCommand(2); 
            menu.setRightCommand(4); 
            
            // Item ids 132, 130 and 131 open screens 0, 2 and 21 in dispatchAction case 10.
            menu.showMessageAt("分类查找", 4, 132); 
            menu.showMessageAt("输入查找", 4, 130); 
            menu.showMessageAt("历史查找", 4, 131); 
            if(PoiSearchScreen.searchMode == 1) 
            {
            }
            
            menu.setTitle("选择查找方式"); 

            return menu;
        }

        case 0:
        {
            Section section; 
            if(rootCategory != null) 
            {
                section = rootCategory;
            } 
            else 
            {
                section = PrefStore.getCatTree();
                rootCategory =  section;
            }
            // Overwrites the title of the cached root, so the shared tree object carries this
            // title afterwards.
            section.title = "分类查找"; 
            currentScreen = new ListScreen(section, 3); 
            
            currentScreen.setLeftCommand(2); 
            currentScreen.setRightCommand(4);
            currentScreen. pendingCommandId = id;
            currentScreen. commandListener = this; 
            return currentScreen; 
        }

        case 1:
        case 3:
        case 6:
        case 7:
        case 9:
        default:
            break; 

        case 4:
            // With an empty queryPrefix this lists the root's children; otherwise it descends
            // along the ">"-separated path.
            currentScreen =  buildCategoryMenu(rootCategory, queryPrefix); 
            currentScreen.setLeftCommand(2); 
            currentScreen.setRightCommand(4); 
            currentScreen.pendingCommandId = id;
            currentScreen.setTitle(queryPrefix); 
            currentScreen.commandListener = this; 
            return currentScreen;

        case 5:
        {
            // The source check runs only outside route mode.
            if(searchMode != 1) 
               ListCache.checkSource(); 

            Element location = (Element)dataStore.get(KEY_LOCATION); 
            // A blank Element is used when no center is stored, so every build pushes exactly one
            // locationStack entry for the back handler to pop.
            if(location == null) 
                location = new Element(); 
            locationStack.push(location); 
            currentScreen = new PagedMenuScreen(); 
            if(PoiSearchScreen.searchMode == 1) 
            {
                 currentScreen.setTitle("选择查找方式");
            }
            else
            { 
                currentScreen.setTitle("确认查找信息"); 
            } 
            
            String keyword = (String)dataStore.get(KEY_KEYWORD); 
            // KEY_KEYWORD must already be set by the screen that pushed this one.
            keyword = keyword.trim();
            
            ((PagedMenuScreen)currentScreen).addTaggedEntryEx("查询条件:", keyword, null, 31, 0xd0, false); 

            if(rangeEnabled) 
                ((PagedMenuScreen)currentScreen).addCaption("查询范围/查询中心点:", AppInfo.formatAddress(location), 31, 0xda); 
            else 
            {
                String scope = "当前位置";
                if (PoiSearchScreen.searchMode == 1) 
                    scope = "当前路线"; 
                ((PagedMenuScreen)currentScreen).addCaption("查询范围/查询中心点:", scope, 31, 0xda); 
            }
            ((PagedMenuScreen)currentScreen).showMessageAt("确定", 4, 0xca);
            if (rangeEnabled) 
            {
                ((PagedMenuScreen)currentScreen).showMessageAt("修改查询范围", 31, 0xda); 
                ((PagedMenuScreen)currentScreen).showMessageAt("修改查询中心点", 31, 0xdb); 
            }
            ((PagedMenuScreen)currentScreen).showMessageAt("修改查询条件", 31, 0xd0); 
            ((PagedMenuScreen)currentScreen).selectItem(2); 
            ((PagedMenuScreen)currentScreen).openPopup(2).subscriber = this; 
            // auto-confirm countdown
            scheduler.schedule(this, 7000L); 

            break;
        }

        case 8:
        {
            // Restores the mode saved before leaving for pickers or the method menu.
            NavHandler.mode = savedMode; 
            currentScreen=null; 
            boolean newScreen = true; 
            int startPage = 0; 
            Displayable top; 
            // If a result screen is already on top, the new page is appended to it instead of
            // building a new screen.
            if ((top = ScreenStack.peekScreen()) != null && (top instanceof PagedMenuScreen) &&  
            (( PagedMenuScreen) top).pendingCommandId == 8) {
                
                currentScreen =  (( PagedMenuScreen) top); 
                // Extension starts after the existing pages: with 2 pages, i starts at 16. A
                // resultOffset of 0 (fresh results or a new filter) restarts from row 0.
                startPage = ((PagedMenuScreen)currentScreen).getPageCount(); 
                if(resultOffset == 0) 
                    startPage = 0; 
                currentScreen.hideMessage(); 
                newScreen = false; 
             }
            else
            {
                currentScreen = new PagedMenuScreen(true,5); 
                ((PagedMenuScreen)currentScreen).setColumnCount(8); 
                ((PagedMenuScreen)currentScreen).dirty = false; 
                // A new result screen always starts unfiltered.
                filterText = "";
            }
            results = (Vector)dataStore.get(SearchPresenter.itemsKey); 
            // The title shows the total row count; 23 items gives "[23]".
            currentScreen.setTitle((new StringBuffer()).append("查询结果[").append(results.size()).append("]").toString()); 
            int shownRows = 0; 
            for(int i = startPage * 8; i < results.size(); i++) 
            {
                ResultRow row = (ResultRow)results.elementAt(i); 
                StringBuffer text = new StringBuffer(); 
                // Row text is chosen in order: a bracketed summary; otherwise the formatted
                // distance from count (for example count 1500); otherwise url followed by the
                // category address.
                if(row.summary != null && row.summary.length() != 0) 
                { 
                    text.append("["); 
                    text.append(row.summary); 
                    text.append("]"); 
                    text.append(row.url); 
                } 
                else 
                if(row.count > 0) 
                { 
                    text.append("["); 
                    text.append(Formatter.formatDistance((long) row.count)); 
                    text.append("]"); 
                    text.append(row.url); 
                } 
                else 
                { 
                    text.append(row.url); 
                    text.append(" "); 
                    text.append(row.category.address); 
                } 
                // The filter keeps rows whose text contains filterText. The row id stays 100 + i
                // for the index in results, so a filtered selection still maps to the right item.
                if(filterText.length() <= 0 || text.toString().indexOf(filterText) >= 0) 
                { 
                    shownRows++; 
                    ((PagedMenuScreen)currentScreen).addTitle(text.toString(), 4, 100 + i); 
                } 
            } 

            // Paging state applies only unfiltered: "next" is enabled when the presenter's
            // countKey is positive, and the cursor returns to resultOffset.
            if(filterText.length() == 0) 
            { 
                Integer storedCount = (Integer)dataStore.get(SearchPresenter.countKey); 
                int count = 0; 
                if(storedCount != null) 
                    count = storedCount.intValue(); 
               ((PagedMenuScreen)currentScreen).nextEnabled = count > 0; 
                
                ((PagedMenuScreen)currentScreen).moveCursor(resultOffset);
            } 
            // Only a new screen gets the in-list search row and the initial selection; an extended
            // one keeps its own.
            if(newScreen){
                
                ((PagedMenuScreen)currentScreen).showTitledMessage("在记录中查找:", 6, "");
               ((PagedMenuScreen)currentScreen). setSelectedEnabled(true);
               ((PagedMenuScreen)currentScreen). selectIndex(0);
            }
 
            currentScreen. pendingCommandId = id;
            NavHandler.showNavMenu((PagedMenuScreen)currentScreen); 
            currentScreen. setLeftCommand(2); 
            // With no visible rows the right command is removed, so no row can be opened.
            if(shownRows == 0)
            currentScreen. setRightCommand(-1); 
            currentScreen. commandListener = this; 
            return currentScreen;
        }
        }

        // Shared setup for cases that break out of the switch.
        currentScreen.pendingCommandId = id;
        currentScreen.setLeftCommand(2); 
        currentScreen.setRightCommand(4); 
        currentScreen.commandListener = this; 
        return currentScreen; 

    }

    /**
     * Current filter on the result screen. lastFilterText stops an unchanged filter from
     * rebuilding the list.
     */
    private String filterText = "";
    private String lastFilterText = "";
    /**
     * Action 2 goes back, action 3 cancels a running request, and every other action is routed by
     * the screen's pendingCommandId.
     */
    public final void dispatchAction(BaseScreen curscreen, 
            int action)
    { 
        currentScreen= curscreen;  
        int screenid = curscreen.pendingCommandId;
        
        if(action == 2)
        { 
           NavHandler.mode = savedMode;
           if(screenid == 2 ) {
               // Back from the typed form saves the entered text as the next prefill.
               dataStore.put(PoiSearchScreen.KEY_INPUT_NAME, ((PagedMenuScreen)
                       currentScreen).openPopup(0).getInputText()); 
           }  
           else
               if(screenid == 0 ) {
                   // Back from the category list reapplies the top navStack entry without popping
                   // it.
                   if( navStack.size()>0 ){
                       lastKeyword = navStack.peek();
                       restoreState(lastKeyword);
                   }
               }
               else if( screenid == 5)  
               {
                   // Each path into screen 5 pushes onto navStack first, so this pop removes that
                   // screen's own entry before restoreState reapplies it.
                   lastKeyword = navStack.pop();
                   restoreState(lastKeyword);
                   // Removes this screen's center, restores the one beneath and removes that too:
                   // [A, B] becomes [] with KEY_LOCATION set to A.
                   locationStack.pop(); 
                   if(locationStack.size() > 0)
                   {
                       dataStore.put(KEY_LOCATION, (Element)locationStack.peek());
                       locationStack.pop(); 
                   }
                   scheduler.cancel(this);
                                           
                    dataStore.refresh();
                    
               } 
               else if( screenid == 11)  
               {
                   
                   // Back from the hotspot screen leaves through screen -111 and skips the common
                   // pop below.
                   popScreens(1);
                  
                   NavHandler.instance.showScreen(-111);
                   
                   NavHandler.refreshDisplay(); 
                   return;
               } 
           
           // After popping, currentScreen follows whatever BaseScreen is now displayed, which the
           // countdown test below relies on.
           popOne();  
           Displayable nSreen;
            
            if ((nSreen=NavHandler.currentDisplayable()) instanceof BaseScreen)  
                currentScreen = (BaseScreen)nSreen;
            // Back from the method menu to the confirmation screen starts its countdown again.
            if (screenid == 10 && currentScreen.pendingCommandId == 5 && currentScreen.commandListener == this)
                scheduler.schedule(this, 7000L);
            
            // Nothing left on display: falls back to screen -111.
            if(nSreen == null)   
                    NavHandler.instance.showScreen(-111);
            
             NavHandler.refreshDisplay(); 
            return;
        }
        else 
             if(action == 3)
        { 
                 // Action 3 stops the locating task, resets the presenter, hides the progress
                 // message, clears pending requests and lets any picker redisplay itself.
                 if(progressTask != null ){
                     progressTask.cancelled = true; 
                     progressTask = null;
                     }
                 dataStore.refresh();
                 currentScreen.hideMessage(); 
                RequestManager.clearQueue();  
            if(pickerTask != null ) 
                pickerTask.onShow();
            
            NavHandler.refreshDisplay(); 
            return;
        }
        switch(screenid) { 
        case 10:
            // These ids match the items added in createScreen case 10.
            if(action == 131) 
            {
                pushScreen(21); 
                break;
            }
            if(action == 130) 
            {
                pushScreen(2); 
                break;
            }
            if(action == 132) 
            {
                pushScreen(0); 
                break;
            } 
            // other actions fall through to the category list handling

        case 0:

            // -102 selects a category: its id becomes the record id and its name the keyword, and
            // a Long is pushed on navStack so back from screen 5 can restore it.
            if(action == -102)
            { 
                long selectedId = ((ListScreen)currentScreen).getSelectedId();
                // Cleared so onEvent saves the word with "@" and the record id.
                fromHistory = false;
                dataStore.put(KEY_RECORD_ID, new Long(selectedId));
                String name = ((ListScreen)currentScreen).getSelectedName();
                dataStore.put(KEY_KEYWORD, name); 
                
                navStack.push(new Long(selectedId));
                
                pushScreen(5); 
            } 
            break; 

        case 2:
            if(action == 4) 
            {
                // Reads the typed text; blank input shows a prompt and stays on the form.
                String s2 = ((PagedMenuScreen)currentScreen).getLabelAt(0);
                if(s2 == null || s2.trim().length() == 0) 
                {
                    currentScreen.showText("请输入至少一个文字"); 
                    return;
                } 

                dataStore.put(KEY_KEYWORD, s2); 
                dataStore.put(KEY_INPUT_NAME, s2); 
                dataStore.remove(KEY_RECORD_ID); 
                // The "KEYWORD" prefix tells restoreState this is typed text, to be reapplied
                // whole rather than split at '@'.
                navStack.push("KEYWORD" + s2);
                         
                pushScreen(5);   
            } 
            break; 

        case 5:
            // 202 is the confirm entry (0xca); both it and -106 confirm at once, and
            // confirmSelection stops the countdown.
            if(action == 202 || action == -106)
            confirmSelection(); 
            else
            if(action == 208)
            { 
                // 208 (0xd0): stops the countdown and reopens the method menu over the
                // confirmation screen.
                scheduler.cancel(this);
                pushScreen(10); 
               NavHandler.refreshDisplay(); 
             }
            else
            if(action == 219)
            {
                scheduler.cancel(this);
                // Saves the mode so screen 8 or back can restore it, then sets mode 2 while the
                // center picker runs.
                savedMode = NavHandler.mode;
                NavHandler.mode = 2; 
                if(PoiSearchScreen.searchMode == 2 || PoiSearchScreen.searchMode == 3)
                {
                    // Picker 2 is used for modes 2 and 3 and picker 3 for mode 1; in any other
                    // mode pickerTask stays as before, restartNavigation runs on it even if null.
                    pickerTask = new RouteNavigationPage(this, 2);
                } 
                else
                if(PoiSearchScreen.searchMode == 1)
                {
                    pickerTask = new RouteNavigationPage(this, 3);
                }
                pickerTask.restartNavigation();
            } 
            else
            if(action == 218) 
            {
                if(PoiSearchScreen.searchMode == 2 || PoiSearchScreen.searchMode == 3)
                {
                    pickerTask = new RouteNavigationPage(this, 2);
                } else
                if(PoiSearchScreen.searchMode == 1)
                {
                    pickerTask = new RouteNavigationPage(this, 3);
                }
                
                pickerTask.handleKeyAction(13);
            }
            break; 

        case 8:
           if(action == -100)
           {
               // -100 comes from the in-list search row. An unchanged trimmed filter does nothing.
               filterText = ((PagedMenuScreen)currentScreen).getSelectedText();
               if(filterText == null)
               {
                   filterText = "";
               }
               filterText = filterText.trim();
               if(filterText.equals(lastFilterText))
               {
                   break;
               }
               lastFilterText = filterText;
               ((PagedMenuScreen)currentScreen).resetLayout();
               resultOffset = 0;
               createScreen(8);
               
               break;
           }
           else if( action == -118 ) {
               // -118 returns without refreshing the display.
               return;
           }
            else if((action == -115 && filterText.length() ==0) || action == -106) 
            {
                // Next page, allowed unfiltered or via -106. It uses the KEY_PAGE_INDEX that
                // onEvent advanced by 50 after the last results.
                pageOffset = ((Integer)dataStore.get(KEY_PAGE_INDEX)).intValue(); 
                doQuery(pageOffset, rangeEnabled); 
            } 
            else
            {    int selectedIdx ;
                
                selectedIdx = ((PagedMenuScreen)currentScreen).findFirstItem().pageIndex;
                 
                // Row ids are 100 + index: id 105 selects results.elementAt(5).
                selectedIdx -= 100; 
                selectedItem = (ResultRow)results.elementAt(selectedIdx); 
                // useGps picks picker 0; otherwise picker 1 is used.
                if(useGps)
                    pickerTask = new RouteNavigationPage(this, 0); 
                else
                    pickerTask = new RouteNavigationPage(this, 1); 
                pickerTask.saveState();
                pickerTask.handleSavedItem(action,selectedItem);
                // Returns without refreshDisplay because the picker now owns the display.
                return;
            } 
            break; 

        case 11:
        {
            // The selected item's id is the section timestamp set in createScreen case 11. Either
            // OK (4) or an action equal to that id selects it.
            long sysid = ((PagedMenuScreen)currentScreen).findFirstItem().pageIndex;
            
            if( action == 4 || action == sysid ) {
                String name = ((PagedMenuScreen)currentScreen).findFirstItem().getValue();
                String id = (sysid + "");
                Object obj2 = new Long(id);
                fromHistory = false; 
                dataStore.put(KEY_RECORD_ID, obj2);
                
                dataStore.put(KEY_KEYWORD, name);   
                navStack.push(new Long(sysid));
                
                pushScreen(5);
            }
            
            break; 
        }

        case 21:
            // History rows use ids 100 to 199; 101 selects entry 1.
            if(action >= 100 && action < 200) 
            { 
                String s3 = (String)historyKeywords.elementAt(action - 100); 
                int j = s3.indexOf('@');
                 // A plain entry searches by name only. For "name@42" the keyword is "name" and
                 // the record id is 42, and fromHistory stays false, so the id is saved again.
                 if(j==-1)   
                 { 
                     fromHistory = true;
                     dataStore.put(KEY_KEYWORD, s3);
                     navStack.push(s3); 
                     dataStore.remove(KEY_RECORD_ID);
                 } 
                 else
                 { 
                     fromHistory = false;
                     String s = s3.substring(0, j);        
                     dataStore.put(KEY_KEYWORD, s);  
                     navStack.push(s3); 
                     // The text after '@' must parse as a long, otherwise parseLong throws
                     // NumberFormatException.
                     Object obj5 = new Long(Long.parseLong(s3.substring(j + 1)));       
                     dataStore.put(KEY_RECORD_ID, obj5);                 
                 }            
                  
                 pushScreen(5); 
            }
                
            break;    

        default:
            break;
        }
      NavHandler.refreshDisplay(); 
    }

    /**
     * Reacts to presenter events using the id of the current screen; with no current screen it
     * acts as if on screen 5.
     */
    public final void onEvent(ObjectCache source, int event)
    {
        int j;
        if(currentScreen == null)
        {
            j = 5;
        } else
        {
            j = currentScreen.pendingCommandId;
        }
        
        BaseScreen domain;
        String s;
        switch(event)
        {
        // Event 6 means results arrived.
        case 6:
            switch(j)
            {
            case 5:
            {
                String s2 = (String)dataStore.get(KEY_KEYWORD);
                // Saves the history word, with "@" and the record id appended when the id did not
                // come from a plain history entry, for example "name@1234".
                if(!fromHistory && dataStore.get(KEY_RECORD_ID) != null){ 
                s2 = s2+ "@" +((Long)dataStore.get(KEY_RECORD_ID)).toString();
                }
                PrefStore.addSearchWord(s2);
                Object obj = dataStore.get(KEY_PAGE_INDEX);
                if(obj != null) 
                { 
                    // The Integer is auto-unboxed into the int offset.
                    pageOffset =(Integer) dataStore.get(KEY_PAGE_INDEX);          
                } 
                else 
                { 
                    pageOffset = 0; 
                } 
                // The next request starts 50 further on: 0 becomes 50.
                pageOffset += 50; 
                dataStore.put(KEY_PAGE_INDEX, new Integer(pageOffset)); 
                resultOffset = 0; 
                // First results open a new result screen with the cursor at row 0.
                pushScreen(8); 
                NavHandler.refreshDisplay(); 
                return; 
            }

            // More results for an open result screen: offset plus 50, cursor plus 3, and
            // createScreen(8) appends to the screen on top.
            case 8:
                pageOffset = dataStore.get(KEY_PAGE_INDEX) != null ? ((Integer) dataStore.get(KEY_PAGE_INDEX)).intValue() : 0;
                pageOffset += 50; 
                dataStore.put(KEY_PAGE_INDEX, new Integer(pageOffset)); 
                resultOffset += 3; 
                createScreen(8); 
                NavHandler.refreshDisplay(); NavHandler.refreshView();  
                return;

            default:
                return;
            }

        // Event 16 shows the KEY_TITLE text on the current screen.
        case 16:
            s = (String)dataStore.get(KEY_TITLE); 
            domain = (BaseScreen)NavHandler.currentDisplayable();
            break;

        case 5:
            // Event 5 removes two screens, opens the category list and confirms the update there.
            popOne();
            popOne();
            pushScreen(0); 
            NavHandler.refreshDisplay();
            domain = (BaseScreen)NavHandler.currentDisplayable();
            s = "搜索条目更新成功";  
            break;

        default:
            return;
        }
        // Every case that breaks sets both the target screen and the text.
        domain.showText(s);
    }
    
    /**
     * Handles results reported back by a picker. Unlisted codes are ignored.
     */
    public final void onKey(int i)
    {
        switch(i)
        {
        default:
            return;

        case -3:
            NavHandler.refreshDisplay();
            return;
            
        // Picker closed by back: restores the center at the top of locationStack.
        case -2:
            if(locationStack.size() > 0)
            { 
                dataStore.put(KEY_LOCATION, (Element)locationStack.peek()); 
            } 
            // The center picker closed by back: the confirmation screen's countdown starts again.
            if (currentScreen.pendingCommandId == 5)
                scheduler.schedule(this, 7000L);
            return;

        case -4:
            // -4 is passed straight to the parent handler.
            parent.onKey(-4);
            return;

        case 220:
            // 220 switches to route search and pushes lastKeyword again, so the confirmation
            // screen pushed below has its own navStack entry.
            rangeEnabled = false;
            navStack.push(lastKeyword);
            break;

        case 219:
            rangeEnabled = true;
            // 219: the chosen point becomes the center, or the center is removed if none was
            // chosen, and the picker's listState becomes KEY_COUNT.
            Element element = RouteNavigationPage.selectedPointOrNull(); 
            int radius = pickerTask.listState;
            if(element == null) {  
                dataStore.remove(KEY_LOCATION);
            }
            else
                dataStore.put(KEY_LOCATION, element);
            dataStore.put(KEY_COUNT, new Integer(radius));
            
            // Duplicates the top entry so the replacement confirmation screen has a matching
            // navStack entry for its back pop.
            navStack.push(navStack.peek()); 
            // drop everything above the confirmation screen
            int index;
            index = ScreenStack.indexOfId(5);
            // Removes from the old confirmation screen's index to the last index, so the
            // pushScreen below puts a fresh one in its place.
            ScreenStack.removeRange(index,ScreenStack.screenCount()-1);
            break;
        }
        // Reached only by 220 and 219; other codes return earlier.
        pushScreen(5);         
        NavHandler.refreshDisplay();
    }

    /**
     * Runs the query. With aroundCenter it searches around a center; without it, along the current
     * route, or around KEY_LOCATION when there is no route. Page size is always 50.
     */
    private  void doQuery(int offset, boolean aroundCenter)
    {
        Integer count = (Integer)dataStore.get(KEY_COUNT);
        // With no stored count the query uses 0, and outside route mode the center is also
        // dropped, which sends the search into the locating branch below.
        if(count == null)    
        {
            count = new Integer(0);
            if(searchMode != 1){
                dataStore.remove(KEY_LOCATION);
            }  
        }
        Element element = (Element)dataStore.get(KEY_LOCATION);
        // A center with a zero latitude or longitude, other than the one name excluded here, is
        // searched with count 3.
        if((element != null) && (element.latitude == 0 || element.longitude == 0) && !element.name.equals("全省") )
        {
            count =new Integer(3); 
        }
        // Outside route mode a missing center starts a DataFetcher instead of a query; load()
        // later stores the position and calls doQuery again.
        if(searchMode != 1 &&element == null)
        {
            // no center point yet: locate first
            progressTask = new DataFetcher(this, 1);
            dataStore.put(KEY_COUNT, new Integer(0)); 
            currentScreen.showMessage("查询中"); 
            return;
        }
        Long id = (Long)dataStore.get(KEY_RECORD_ID);
        // -1 means no record id. The name is sent only then, so a record search passes a null
        // name.
        long recordId = -1;
        if(id != null){
           recordId =( id.longValue());
        }
        String name = null;
        if(recordId == -1) name = (String) dataStore.get(KEY_KEYWORD);
        pageOffset = offset; 
        // Stores the offset that onEvent will advance by 50.
        dataStore.put(KEY_PAGE_INDEX, new Integer(pageOffset)); 
        NavHandler.showToast("查询中");
        if(aroundCenter)
        {
            dataStore.search(name,(int) recordId, range, element, 
                    count.intValue(), 50, pageOffset);
            // After a search around a zero-coordinate center the page index is removed, and
            // onEvent then counts from 0 again.
            if(element != null && (element.latitude == 0 || element.longitude == 0) && !element.name.equals("全省") )
            {
                dataStore.remove(KEY_PAGE_INDEX);            
                return;
            }
        } 
        else 
        {
            Result route = null;
            // If the parent is a paused navigation screen, the user is told to retry and no query
            // is made.
            if(parent instanceof NavigationScreen)  
            {
                NavigationScreen navigationscreen = (NavigationScreen)parent; 
                if(navigationscreen.paused)
                {
                    NavHandler.sendMessage("偏离路线,请重试!");
                    return;
                }
                route = navigationscreen.getCurrentRoute();
            }
            // With no route, searchAt uses the KEY_FLAG length, defaulting to 0, and the stored
            // center.
            if(route == null)
            {
                Integer storedLength = (Integer)dataStore.get(KEY_FLAG);
                int segmentLength = 0;
                if(storedLength != null)
                {
                    segmentLength = storedLength.intValue();
                }
                Element location = (Element)dataStore.get(KEY_LOCATION);           
            
                dataStore.searchAt(name, (int) recordId, range, segmentLength, 
                        location, 7, 50, pageOffset);
                return;
            } 
            // Route search with count 7 and a page size of 50.
            dataStore.search(name,(int) recordId, range, route,
                    7, 50, pageOffset);
        }
    }

    /**
     * Receives the locating result. The position comes from the first GPS entry of the main
     * canvas, not from the vector; the vector is only checked for emptiness.
     */
    public final void load(Vector vector)
    {
        Element element = null;
        if(vector == null || vector.size() == 0)
        {  
            // An empty result gives a 0,0 center, which doQuery then searches with count 3.
            element = new Element();
            element.latitude = 0;
            element.longitude =   0;
        } 
        else
        {
            GpsFix gpsfix;
            gpsfix = (GpsFix)ListCache.mainCanvas.getEntries(1).firstElement();  
            element = new Element(); 
            element.latitude = gpsfix.latitude;  
            element.longitude = gpsfix.longitude;    
        }  
         
        dataStore.put(KEY_LOCATION, element);  
        range = 7230;
        doQuery(0, rangeEnabled); 
    }

    public final void finish()
    {
        // Shown when locating ends without a position.
        currentScreen.showText("GPS信号弱,请移至开阔地重试");  
    }

    public final void cancel()
        throws Exception
    {
        // Confirms the search, as the confirm key does.
        confirmSelection(); 
    }

    public final void awaitMillis(long remaining)
        throws Exception
    {
        int seconds;
        // The cast applies before the division. 6400 ms gives 6, and the label then shows <7>; the
        // label changes only when the second changes.
        if((seconds = (int)remaining / 1000) != lastSecond)
        {  
            lastSecond = seconds; 
            ((PagedMenuScreen)currentScreen).openPopup(2).setValue((new StringBuffer()).append("确定               <").append(seconds + 1).append(">").toString());
        }
    }
    
    /**
     * Restores the plain confirm label, stops the countdown, empties the item vector so screen 8
     * starts fresh, and queries page 0.
     */
    private void confirmSelection()
    {
       ((PagedMenuScreen)currentScreen).openPopup(2).setValue("确定"); 
        scheduler.cancel(this);
        dataStore.put(SearchPresenter.itemsKey, new Vector());
        range = 7230;
        doQuery(0, rangeEnabled);
    } 

    /**
     * Reapplies a navStack entry. A Long sets only the record id and keeps the keyword; a
     * "name@id" string sets both; a plain string sets the keyword and removes the id.
     */
    private void restoreState( Object record)
    {
        if (record instanceof Long) {
            dataStore.put(KEY_RECORD_ID, record);
        }
        else if (record instanceof String) {    
            
            String s = ((String) record);
            // "KEYWORDab" has no '@', so the first branch stores the whole string as the keyword,
            // and the block below then replaces it with "ab".
            int i = s.indexOf('@');
            if (i == -1) {
                dataStore.put(KEY_KEYWORD, record);
                dataStore.remove(KEY_RECORD_ID);
            } else if (!s.startsWith("KEYWORD")) {  
                String name = s.substring(0, i);    
                dataStore.put(KEY_KEYWORD, name);
                Long id = new Long(Long.parseLong(s.substring(i + 1))); 
                
                dataStore.put(KEY_RECORD_ID, id);
            }
            
           // A typed keyword is not split at '@'; it is set here, with the record id removed.
           if( s.startsWith("KEYWORD")){
               String s1 = s.substring("KEYWORD".length());
               dataStore.put(KEY_KEYWORD, s1); 
               dataStore.put(KEY_INPUT_NAME,  s1);
               dataStore.remove(KEY_RECORD_ID);
           }
        }
    }
    
    // path is a ">"-separated chain of category labels below maincat
    private PagedMenuScreen buildCategoryMenu(
            Section maincat, String path)
    {
       if(path == null ||path .equals("") || path.length() == 0) {
           boolean isrt = false;
           // Under a root with this label, child 1 is skipped and a leaf child 0 becomes the
           // editable name line.
           if("查找".equals(maincat.getLabel().trim())){
                isrt = true;  
           }
           PagedMenuScreen   scr = new  PagedMenuScreen();
           scr.initialized = false;
           
           if(maincat != null && maincat.getChildren() != null    
           && maincat.getChildren().size() > 0) {
               Vector all = maincat.getChildren();
               int size = all.size(); 

               for (int i = 0; i < size; i++) { 
                   if( isrt && i == 1){
                       continue; 
                   }
                   Section element = (Section)all.elementAt(i); 
                   if(element.getChildren() == null){   
                       if(i == 0 && isrt){
                           scr.addLine("输入名称", (String)dataStore.get(KEY_INPUT_NAME), 6, 52); 
                           continue;
                       }
                        
                       // Leaf ids are 100 + child index. The pathIndex key is queryPrefix + label
                       // for that root, and queryPrefix + ">" + label elsewhere.
                       scr.showMessageAt(element.getLabel(), 
                       4, 100+i);
           
                       if(isrt )
                           pathIndex.put(queryPrefix+element.getLabel(), new Long(element.getTimestamp()) ); 
                       else
                           pathIndex.put(queryPrefix+">"+element.getLabel(), new Long(element.getTimestamp()) );
                   }                     
                   else {   
                       // Children that have their own children are marked with a leading "+".
                       scr.showMessageAt("+"+element.getLabel(), 
                       4,    100+i); 
                   }
               }    
           }
           return scr;
        }
        
            int  i1;
             
            // "A>B>C" finds child "A" and recurses with "B>C". Because of the > 0 test, a path
            // starting with '>' is not split here.
            if((i1 = path.indexOf('>')) > 0){  
                
                String s = path.substring(0, i1);
                String s1 = path.substring(i1 + 1);
                  
               if(maincat != null && maincat.getChildren() != null    
               && maincat.getChildren().size() > 0) {
                    
                    Vector all = maincat.getChildren();
                    int size = all.size(); 
                    for (int i = 0; i < size; i++) { 
                         
                        Section element = (Section)all.elementAt(i);
                        if(s.equals(element.getLabel())){
                            return buildCategoryMenu(element,s1); 
                        }                     
                     }
                   }  
               
                // No child matches the first segment, so null is returned.
                return null;
            }
    
            if(maincat != null && maincat.getChildren() != null    
           && maincat.getChildren().size() > 0) {
                
                Vector all = maincat.getChildren();
                int size = all.size(); 
 
                for (int i = 0; i < size; i++) { 
                     
                    Section element = (Section)all.elementAt(i);
                    // Last segment: the matching child's own children are listed by recursing with
                    // a null path.
                    if(path.equals(element.getLabel())){
                        return buildCategoryMenu(element, null); 
                    }                     
                 }
               }  
           
            return null;
        }

   /**
    * Passes the show notice on to the active picker, if any.
    */
   public void onShow(){
       if(pickerTask != null )
       pickerTask.onShow();     
   }
}
