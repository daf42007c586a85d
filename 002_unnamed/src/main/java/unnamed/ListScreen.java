/*
 * Shows a Section's children as a scrolling list of MenuPanels under the section's title, starting
 * at startIndex. The right command sends the select key to the focused panel. Held keys repeat
 * only for up and down.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * 列表
 *
 */
public final class ListScreen extends BaseScreen {
	public ScrollableContainer itemList;
	public int startIndex;

	public ListScreen(final Section section, final int startIndex) {
		super(false, true);
		this.startIndex = 0;
		this.setTitle(section.getLabel());
		this.startIndex = startIndex;
		this.populate(section);
	}

	private void populate(final Section section) {
		final int listTop = AppConfig.layout.listTop;
		final ComponentContainer listLayer = super.listLayer;
		this.itemList = new ScrollableContainer(listLayer, this);
		if (section != null && section.getChildren() != null && section.getChildren().size() > 0) {
			final Vector children;
			final int i = (children = section.getChildren()).size();
			for (int j = 0; j < i; ++j) {
				// Children before startIndex, flagged children and the child at index 1 are
				// skipped. For example, startIndex 0 with four unflagged children lists indices 0,
				// 2 and 3.
				if (j >= this.startIndex && j != 1) {
					final Section section2;
					MenuPanel menuPanel;
					if (!(section2 = (Section) children.elementAt(j)).isFlagged()) {
						// Indices 0 and 2 get the configured menu icon.
						if (j == 0 || j == 2) {
							menuPanel = new MenuPanel(section2, AppConfig.layout.menuIcon);
						} else {
							menuPanel = new MenuPanel(section2);
						}
						// The panel's id is the section's timestamp.
						menuPanel.itemId = section2.getTimestamp();
						this.itemList.layoutChildren(menuPanel);
					}
				}
			}
		}
		// Fills the screen width from listTop to the bottom of the layer.
		this.itemList.setBounds(0, listTop, AppConfig.layout.screenWidth - 0, listLayer.height - listTop);
		listLayer.addChild(this.itemList);
		this.setLeftCommand(2);
		this.setRightCommand(4);
	}

	public final long getSelectedId() {
		return this.itemList.statusTime;
	}

	public final String getSelectedName() {
		return this.itemList.statusText;
	}

	public final void onCommand(final Command command, final Displayable displayable) {
		if (command == this.rightCommand) {
			((MenuPanel) this.itemList.getFocusedChild()).handleKey(AppConfig.layout.selectKey);
			return;
		}
		super.onCommand(command, displayable);
	}

	public final void keyRepeated(final int keyCode) {
		final int gameAction = super.getGameAction(keyCode);
		// Game actions 1 and 6 are the MIDP UP and DOWN.
		if (gameAction == 1 || gameAction == 6) {
			super.keyPressed(keyCode);
		}
	}
}
