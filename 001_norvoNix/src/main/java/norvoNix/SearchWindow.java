/*
 * Main search screen. A Label holds the query text, which the ChineseInput panel edits.
 * setQueryText, appendChar and backspace re-run the search into a DictList, while updateQueryText
 * only changes the text. Navigation keys act in one of three states, checked in this order: the
 * four-row menu (editing), the exit prompt (exitPrompt), or stepping the DictItem selection. The
 * first paint starts a thread that flips cursorVisible every 600 ms and repaints. Actions reach
 * the host as string commands through postCommand.
 */
package norvoNix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.Label;
import control.Widget;
import ctrlDict.DictList;
import dictData.DictItem;
import inputCN.ChineseInput;
import localres.ResourceConfig;
import wnd.Listener;
import wnd.Window;
import wnd.WindowHost;

public class SearchWindow extends Window implements Listener, Runnable {

    protected Label queryButton;
    protected DictList resultList;
    protected DictItem dictionary;
    /**
     * True while the four-row menu is open. cursorIndex is then the highlighted row, from 0 to 3.
     */
    protected boolean editing = false;
    private int mode = 0;
    private int cursorIndex = 0;
    private boolean exitPrompt = false;
    private Thread blinkThread;
    /**
     * Only moveLeft uses this field; drawCaretTag declares its own local of the same name.
     */
    private int caretX;
    private ChineseInput inputPanel = null;

    public final void setExitPrompt(boolean flag) {
	exitPrompt = flag;
    }

    public SearchWindow(String title, WindowHost windowHost, int mode) {
	super(title, windowHost);
	queryButton = new Label("查询");

	resultList = new DictList("查询结果", this);

	this.mode = mode;
	addControl(queryButton);
	addControl(resultList);

	inputPanel = new ChineseInput(this, this);

	// Places the input panel for the screen size: is128, is176, or otherwise the larger layout.
	if (ResourceConfig.is128) {
	    inputPanel.setPosition(82, 100);
	    inputPanel.setLeftPosition(10, 120);
	    inputPanel.setRightPosition(88, 120);
	} else {
	    if (ResourceConfig.is176) {
		inputPanel.setPosition(82, 150);
		inputPanel
			.setLeftPosition(10, 170);
		inputPanel
			.setRightPosition(88, 170);

	    }
	    else {
	    inputPanel.setPosition(98, 220);
	    inputPanel
		    .setLeftPosition(15, 260);
	    inputPanel.setRightPosition(
		    125, 260);

	}
	}

    }

    public final void paint(Graphics g) {
	super.paint(g);

	// The blink thread is created only once, on the first paint, and its reference is kept so
	// later paints reuse it.
	if (blinkThread == null) {
	    blinkThread = new Thread(this);
	    blinkThread.start();
	}
	if (cursorVisible) {
	    drawCaretTag(g);
	}
	// The exit prompt takes priority over both the input frame and the menu.
	if (exitPrompt) {
	    drawExitInfo(g);
	} else {
	    if (!editing) {
		drawInputFrame(g);
	    }
	    if (editing) {
		drawMenu(g);
	    }
	}
	// The input panel is painted last so it lies over everything else.
	inputPanel.paint(g);
    }

    private void drawCaretTag(Graphics g) {
	try {

	    // The caret tag follows the end of the label text but is pinned at a right limit for each
	    // screen size. For example, on is176 any caretX of 157 or more draws at 157. The image is
	    // created on every paint. Any exception skips the caret for that frame.
	    int caretX = g.getFont().stringWidth(queryButton.getText())
		    + queryButton.getTextX();
	    if (ResourceConfig.is128) {
		if (caretX < 113)
		    g.drawImage(Image.createImage("/res/inputTag.png"), caretX,
			    16, 0);
		else
		    g.drawImage(Image.createImage("/res/inputTag.png"), 113,
			    14, 0);
	    } else if (ResourceConfig.is176) {
		if (caretX < 157)
		    g.drawImage(Image.createImage("/res/inputTag.png"), caretX,
			    21, 0);
		else
		    g.drawImage(Image.createImage("/res/inputTag.png"), 157,
			    21, 0);
	    } else {
		if (caretX < 215)
		    g.drawImage(Image.createImage("/res/inputTag.png"), caretX,
			    30, 0);
		else
		    g.drawImage(Image.createImage("/res/inputTag.png"), 215,
			    30, 0);
	    }
	} catch (Exception e) {
	}
    }

    private void drawExitInfo(Graphics g) {
	try {
	    Image info = Image.createImage("/res/exitInfo.png");
	    // Centred horizontally at y = 80. If the image fails to load, the frame and keys are
	    // skipped too.
	    g.drawImage(info, (width() - info.getWidth()) / 2,
		    80, 0);
	    ScreenPainter.drawFrame(g);
	    ScreenPainter.drawConfirmKeys(g);
	} catch (Exception e) {
	}
    }

    public final void drawBackground(Graphics g) {
	ScreenPainter.drawMainBackground(g);
    }

    public final void drawInputFrame(Graphics g) {

	// 绘制输入框上方标题(键位提示)
	if (!inputPanel.isActive())
	    ScreenPainter.drawInputHeader(g);

	ScreenPainter.drawFrame(g);

	if (!inputPanel.isActive()) {
	    ScreenPainter.drawInputKeys(g);
	}
    }

    public final void drawMenu(Graphics g) {
	ScreenPainter.drawMenu(g,
		width(), height(), cursorIndex,
		mode);
	ScreenPainter.drawFrame(g);
	ScreenPainter.drawBackKey(g);
    }

    public final boolean handleKeyPress(int key) {
	// While the menu is open, presses are swallowed and do not reach the input panel.
	if (editing)
	    return true;

	editing = false;
	inputPanel.keyPressed(key);
	invalidate();

	// The key reaches the panel first. Key 35 then toggles the panel mode and posts "ce" or "ec"
	// to match the new mode. Key 42 is consumed with no further action.
	switch (key) {
	case 35:
	    inputPanel.toggleMode();
	    if (inputPanel.getMode() == 0) {
		postCommand("ce");
	    } else {
		postCommand("ec");
	    }
	    invalidate();
	    return true;
	case 42:
	    return true;
	}
	invalidate();
	return true;
    }

    public final boolean handleRightKey(int key) {
	inputPanel.keyReleased(key);
	invalidate();
	return true;
    }

    public final boolean handleKey(int key) {
	inputPanel.handleAction(key);
	invalidate();
	return true;
    }

    public final void setQueryText(String text) {
	queryButton.setText(text);
	onControlAction(queryButton);
    }

    public final void updateQueryText(String text) {
	queryButton.setText(text);
    }

    /**
     * Hides the prompt message, searches the current label text, and repaints through Navigator.
     */
    protected final void searchWord() {
	resultList.showMessage(false);
	resultList.search(queryButton.getText());
	Navigator.refresh();
    }

    protected final void moveLeft() {
	// Under debugFlag, the selection moves toward ResourceConfig.scrollSpeed from resultList.top +
	// 12, in steps of 11 px rounded to half. For example, top 40 and scrollSpeed 96 give caretX
	// 52, diff 44, steps 4, realSteps 2, which means two selectNext calls. Zero steps is treated
	// as key 8.
	if (ResourceConfig.debugFlag) {
	    // pointer: move the selection toward the touched row
	    int diff;
	    caretX = resultList.top + 12;
	    diff = ResourceConfig.scrollSpeed - caretX;
	    int distance;
	    if (diff > 0)
		distance = diff;
	    else
		distance = caretX - ResourceConfig.scrollSpeed;
	    int steps = distance / 11;

	    int realSteps = (steps + 1) / 2;
	    new StringBuffer().append(22).append("|").append(caretX).append("|").append(diff).append("|").append(realSteps).toString();
	    if (realSteps == 0) {
		handleNavigation(8);
		return;
	    }
	    if (diff > 0) {
		for (int i = 0; i < realSteps; i++) {
		    dictionary.selectNext();
		}
	    } else if (diff < 0) {
		for (int i = 0; i < realSteps; i++) {
		    dictionary.selectPrevious();
		}

	    }

	    Navigator.refresh();
	} else {
	    // Without debugFlag, moveLeft advances the selection by one; moveRight below moves it back
	    // by one.
	    dictionary.selectNext();
	    Navigator.refresh();
	}
	return;
    }

    protected final void moveRight() {
	dictionary.selectPrevious();
	Navigator.refresh();
	return;
    }

    protected final void openPage(int index) {
	// Opens the result page with the index plus the dictionary's ids, the query text, and the
	// values at (0,0), (1,0) and (2,0).
	Navigator.showResult(index, dictionary
		.getId(), dictionary.getDictId(),
		dictionary.getQueryItem().getText(), dictionary
			.getValue(0, 0), dictionary.getValue(
			1, 0), dictionary.getValue(2, 0));
    }

    public final void setEntryAt(int index, int direction, int range) {
	// The dictionary moves before showResult so that the values passed come from the new position.
	dictionary.moveTo(direction, range);		
	Navigator.showResult(index, dictionary
		.getId(), dictionary.getDictId(),
		dictionary.getQueryItem().getText(), dictionary
			.getValue(0, 0), dictionary.getValue(
			1, 0), dictionary.getValue(2, 0));
    }

    public final void clearQuery() {
	// Resets the menu state and empties the label, then shows the prompt again without running a
	// search.
	cursorIndex = 0;
	resultList.showMessage(true);
	editing = false;
	queryButton.setText("");
	Navigator.refresh();
    }

    // 实现Listener::关联Button事件
    public void onControlAction(Widget ctrl) {
	if (ctrl == queryButton) {
	    searchWord();
	}
    }

    // 实现Listener::关联Button事件
    public final boolean isShowing(Widget ctrl) {
	// Reports this window as showing only when Navigator says it is the current one.
	return Navigator.isCurrent(this);
    }

    public final void showDefault() {
	openPage(mode);
    }

    public final void confirmExit() {
	inputPanel.leftSoftKey();
    }

    public final void toggleMenu() {
	cursorIndex = 0;
	// toggleMenu only opens the menu; calling it while the menu is open just moves the cursor back
	// to row 0.
	if (editing) {
	} else {
	    editing = true;
	    invalidate();
	}
    }

    public final void clearInput() {
	inputPanel.rightSoftKey();
    }

    public final void handleBack() {
	// Back acts in priority order: it closes the menu, else cancels the exit prompt, else asks the
	// host to exit.
	if (editing) {
	    editing = false;
	    invalidate();
	    return;
	}
	if (exitPrompt) {
	    postCommand("exitCancel");
	    return;
	}
	postCommand("exit");
    }

    public final void appendChar(String c) {
	// Caps the query at 25 characters; further input is dropped silently.
	if (queryButton.getText().length() >= 25) {
	    return;
	}
	StringBuffer sb = new StringBuffer(64);
	sb.append(queryButton.getText());
	sb.append(c);
	setQueryText(sb.toString());
    }

    public final boolean handleNavigation(int key) {
	if (ResourceConfig.debugFlag) {
	    // In the editing menu, a point inside the given scrollLimit/scrollSpeed bounds picks a row
	    // from 23–24 px bands of scrollSpeed. For example, x = 150 gives row 2. Picking the row
	    // already highlighted acts as key 8 and opens it. When not editing, moveLeft runs and 911
	    // then falls through the normal switch, matching no case.
	    if (key == 911) {
		if (editing) {
		    if (ResourceConfig.scrollLimit > 50
			    && ResourceConfig.scrollLimit < 188
			    && ResourceConfig.scrollSpeed > 86
			    && ResourceConfig.scrollSpeed < 187) {
			int before = cursorIndex;
			int x = ResourceConfig.scrollSpeed;
			if (x < 118)
			    cursorIndex = 0;
			else if (x < 141)
			    cursorIndex = 1;
			else if (x < 164)
			    cursorIndex = 2;
			else if (x < 188)
			    cursorIndex = 3;
			if (before == cursorIndex) {
			    handleNavigation(8);
			    return true;
			}
		    }
		    invalidate();

		    return true;
		} else {
		    moveLeft();
		}
	    }
	}
	// Keys 1 and 6 wrap the cursor through rows 0–3. Key 8 closes the menu and posts that row's
	// command. Any other key returns false.
	if (editing) {
	    switch (key) {
	    case 1:
		if (editing) {
		    cursorIndex--;
		    if (cursorIndex < 0)
			cursorIndex = 3;
		    invalidate();
		}
		return true;
	    case 6:
		if (editing) {
		    cursorIndex++;
		    if (cursorIndex > 3)
			cursorIndex = 0;
		    invalidate();
		}
		return true;
	    case 8:
		if (editing) {
		    editing = false;
		    switch (cursorIndex) {
		    case 0:
			postCommand("BM");
			break;
		    case 1:
			postCommand("histroy");
			break;
		    case 2:
			postCommand("help");
			break;
		    case 3:
			postCommand("about");
			break;
		    default:
			return true;
		    }
		}
		invalidate();
		return true;
	    }
	    invalidate();
	    return false;

	}
	if (exitPrompt) {
	    // While the exit prompt shows, only key 8 acts, posting "exitOk"; every other key is
	    // consumed.
	    switch (key) {
	    case 8:
		postCommand("exitOk");
		invalidate();
		return true;
	    }
	    return true;
	} else {
	    switch (key) {
	    // Key 6 calls moveLeft (next), key 1 calls moveRight (previous), and key 8 opens the
	    // default page for this window's mode.
	    case 6:
		moveLeft();
		return true;
	    case 1:
		moveRight();
		return true;
	    case 8:
		showDefault();
		invalidate();
		return true;
	    }
	    invalidate();
	}
	return false;
    }

    public final void backspace() {
	// Removes the last character. If the text becomes empty, the prompt message returns instead of
	// a search; otherwise the search re-runs on the shorter text.
	if (queryButton.getText().length() <= 0) {
	    return;
	}
	StringBuffer sb = new StringBuffer(64);
	sb.append(queryButton.getText());
	if (sb.length() == 0) {
	    resultList.showMessage(true);
	    Navigator.refresh();
	    return;
	}
	sb.deleteCharAt(sb.length() - 1);
	queryButton.setText(new String(sb));
	if (sb.length() == 0) {
	    resultList.showMessage(true);
	    Navigator.refresh();
	    return;
	}
	onControlAction(queryButton);
    }

    public final int getMode() {
	return inputPanel.getMode();
    }

    private boolean cursorVisible;

    /**
     * Loops until sleep throws, for example on interrupt. That is the only way the loop ends.
     */
    public final void run() {
	while (true)
	    try {
		Thread.sleep(600);
		cursorVisible = !cursorVisible;
		invalidate();
	    } catch (Exception e) {
		return;
	    }
    }

}
