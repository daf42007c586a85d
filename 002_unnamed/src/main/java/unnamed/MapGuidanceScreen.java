/*
 * Guidance screen around the shared SceneView. The narrow layout puts a footer image strip under
 * the map; the wide layout uses fixed configured boxes. Labels show a title, a distance, a
 * remaining value and, in the wide layout, a subtitle. updateDisplay compares new data with cached
 * values (imageIndex, lastText, distance and the date label's text), changes only what differs and
 * repaints once. enableRepaint and restoreLayout attach the shared static InfoPanel as a hidden
 * overlay; clearOverlays and disableRepaint detach it. Left and right keys come only from soft
 * commands, and the back key goes to the listener as command -116.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapGuidanceScreen extends BaseScreen {
	public SceneView mapView;
	/**
	 * 图标容器？
	 */
	private ScrollTextItem iconLabel;
	/**
	 * 文本容器？
	 */
	private ScrollTextItem titleLabel2;
	private ScrollTextItem valueLabel;
	private ScrollTextItem dateLabel;
	private ScrollTextItem imageLabel;
	private ScrollTextItem cursorLabel;
	/**
	 * Starts at -1, so the first update with any other distance refreshes the label.
	 */
	private int distance;
	/**
	 * 上次更新的img索引
	 */
	private int imageIndex;
	/**
	 * 上次更新的文本
	 */
	private String lastText;
	private int titleColor;
	private int valueColor;
	/**
	 * 宽屏模式
	 */
	private boolean wideLayout;
	/**
	 * These three row boxes are computed only in the wide layout.
	 */
	private short[] remainLabelBounds;
	private short[] dateBounds;
	private short[] subtitleBounds;
	public String subtitle;
	/**
	 * Static and built at class load, so every instance attaches the same panel.
	 */
	private static InfoPanel infoPanel2 = new InfoPanel();
	private ScrollTextItem subtitleLabel;
	/**
	 * The background sheet image, shown by cursorLabel.
	 */
	private Image footerImage;

	public MapGuidanceScreen() {
		super(true, false);

		lastText = "";
		iconLabel = null;
		subtitle = "";
		distance = -1;
		imageIndex = -1;
		titleLabel2 = new ScrollTextItem("");
		valueLabel = new ScrollTextItem("");
		dateLabel = new ScrollTextItem("");
		subtitleLabel = new ScrollTextItem("");
		titleColor = AppConfig.layout.titleAnchor;
		valueColor = AppConfig.layout.valueAnchor;
		wideLayout = AppConfig.layout.wideLayoutEnabled;
		super.needsRedraw = false;
		ComponentContainer listLayer = super.listLayer;
		// The footer icon's height sets the map height in the narrow layout.
		final Image footerIcon = ImageLoader.loadCachedImage(AppConfig.imageIds.footerIconId);
		this.footerImage = ImageLoader.loadCachedImage(AppConfig.imageIds.backgroundId);
		// The results are discarded; the calls only load these sheets into ImageLoader's cache
		// ahead of use.
		ImageLoader.loadCachedImage(AppConfig.imageIds.cursorImageId);
		ImageLoader.loadCachedImage(AppConfig.imageIds.cursorAltImageId);
		this.mapView = SceneView.getInstance();
		this.mapView.setLayoutMode((byte) 2, SceneView.state);
		// Top of the footer strip, one pixel into the icon. For example, screen 320 and footer 40
		// give 281.
		final int n = AppConfig.layout.screenHeight - footerIcon.getHeight() + 1;

		SceneView view;
		short x, y;
		int w, h;
		if (wideLayout) {
			view = this.mapView;
			x = AppConfig.layout.wideBounds[0];
			y = AppConfig.layout.wideBounds[1];
			w = AppConfig.layout.wideBounds[2];
			h = AppConfig.layout.wideBounds[3];
		} else {
			view = this.mapView;
			x = 0;
			y = 0;
			w = this.getWidth();
			h = n;
		}
		view.setBounds(x, y, w, h);
		listLayer.addChild(this.mapView);
		this.cursorLabel = new ScrollTextItem(this.footerImage);
		// Hidden until setCursorVisible shows it.
		this.cursorLabel.setVisible(false);
		this.cursorLabel.left = 5;
		this.cursorLabel.top = 4;
		listLayer.addChild(this.cursorLabel);
		// The footer strip exists only in the narrow layout, and updateDisplay centres the icon
		// inside it.
		if (!this.wideLayout) {
			this.imageLabel = new ScrollTextItem(footerIcon);
			this.imageLabel.left = 0;
			this.imageLabel.top = n;
			listLayer.addChild(this.imageLabel);
		}
		// Keeps the tile loader's area the same size as the map view.
		TileLoader.setScale(0, 0, this.mapView.width, this.mapView.height);
		this.titleLabel2.setAnchor(titleColor);
		this.titleLabel2.selectedColor = 0;
		this.valueLabel.setAnchor(1);
		this.dateLabel.setAnchor(valueColor);
		// Colours are 24-bit RGB ints. The title's selectedColor is set to white twice.
		if (this.wideLayout) {
			this.titleLabel2.backgroundColor = 4872568;
			this.titleLabel2.selectedColor = 16777215;

			this.dateLabel.backgroundColor = 15329769;
			this.valueLabel.backgroundColor = 16514043;

			this.titleLabel2.selectedColor = 16777215;
		}
		layoutLabel(this.titleLabel2, AppConfig.layout.titleBounds);
		// 宽屏时把行区域三等分：标签、剩余值、副标题
		if (this.wideLayout) {
			layoutLabel(this.valueLabel, AppConfig.layout.valueBounds);
			// Splits the row area into three. For example, height 90 gives 30, 30, 30, and height
			// 100 gives 33, 33, 34, with the remainder going to the subtitle row.
			remainLabelBounds = new short[] { AppConfig.layout.rowLayout[0], AppConfig.layout.rowLayout[1],
					AppConfig.layout.rowLayout[2], (short) (AppConfig.layout.rowLayout[3] / 3) };
			dateBounds = new short[] { AppConfig.layout.rowLayout[0],
					(short) (remainLabelBounds[1] + remainLabelBounds[3]), AppConfig.layout.rowLayout[2],
					(short) (AppConfig.layout.rowLayout[3] / 3) };
			subtitleBounds = new short[] { AppConfig.layout.rowLayout[0], (short) (dateBounds[1] + dateBounds[3]),
					AppConfig.layout.rowLayout[2],
					(short) (AppConfig.layout.rowLayout[3] - remainLabelBounds[3] - dateBounds[3]) };
			// A fixed caption, not kept in a field.
			final ScrollTextItem label3 = new ScrollTextItem("剩余:");

			label3.setAnchor(valueColor);
			label3.backgroundColor = 15329769;
			layoutLabel(label3, remainLabelBounds);
			listLayer.addChild(label3);

			layoutLabel(this.dateLabel, dateBounds);

			this.subtitleLabel.setAnchor(valueColor);
			this.subtitleLabel.backgroundColor = 15329769;
			layoutLabel(this.subtitleLabel, subtitleBounds);
			listLayer.addChild(this.subtitleLabel);
		} else {
			// Narrow layout: the value always gets alignment 3 and no truncation, and the date
			// uses the whole row box.
			placeLabel(this.valueLabel, AppConfig.layout.valueBounds);
			layoutLabel(this.dateLabel, AppConfig.layout.rowLayout);
		}
		listLayer.addChild(this.titleLabel2);
		listLayer.addChild(this.valueLabel);
		listLayer.addChild(this.dateLabel);
	}

	/**
	 * Reattaches the hidden overlay. If the map view belongs to another screen, it is resized to
	 * the overlay height, the tile area is matched, and this screen's list layer becomes its
	 * container.
	 */
	public final void restoreLayout() {
		this.mapView = SceneView.getInstance();
		this.mapView.setOverlayPanel(MapGuidanceScreen.infoPanel2);
		MapGuidanceScreen.infoPanel2.setVisible(false);
		if (this.mapView.getScreen() != this) {
			final ComponentContainer listLayer = super.listLayer;
			this.mapView.setBounds(0, 0, this.getWidth(), AppConfig.layout.overlayHeight);
			TileLoader.setScale(0, 0, this.mapView.width, this.mapView.height);
			this.mapView.container = listLayer;
		}
	}

	/**
	 * 更新显示的信息
	 */
	public final void updateDisplay(String s, final int iconIndex, final int distance, final long remaining,
			final int offsetY, final int offsetX) {
		boolean b = false;
		// Icons come from id iconIndex + 1000. imageIndex is updated even when no image is found,
		// so the same index is not looked up again.
		if (iconIndex != this.imageIndex) {
			Image slotImage = ImageLoader.getImage(iconIndex + 1000);
			this.imageIndex = iconIndex;
			if (this.iconLabel == null) {
				if (slotImage != null) {

					this.iconLabel = new ScrollTextItem(slotImage);
					super.listLayer.addChild(this.iconLabel);
					Widget iconLabel = null;
					short x = 0;
					int y;
					int w, h;

					if (!wideLayout) {
						w = AppConfig.layout.iconWidth;
						h = AppConfig.layout.iconHeight;
						iconLabel = this.iconLabel;
						x = 0;
						// Centres the icon in the footer. For example, footer top 281, height 40
						// and icon 24 give 281 + 8 = 289.
						y = imageLabel.top + (imageLabel.height - h) / 2;
					} else {
						iconLabel = this.iconLabel;
						x = AppConfig.layout.imageBounds[0];
						y = AppConfig.layout.imageBounds[1];
						w = AppConfig.layout.imageBounds[2];
						h = AppConfig.layout.imageBounds[3];
					}
					iconLabel.setBounds(x, y, w, h);

					this.iconLabel.alignment = 2;

				}

			} else if (slotImage != null) {
				this.iconLabel.setImage(slotImage, false);
			}
			b = true;
		}
		// Null text is shown as empty.
		if (s == null) {
			s = "";
		}
		if (!this.lastText.equals(s)) {
			this.lastText = s;
			this.titleLabel2.setText(s, false);
			// Laid out again because the new text may be wider than its box, which needs alignment
			// 3 and truncation.
			layoutLabel(this.titleLabel2, AppConfig.layout.titleBounds);
			b = true;
		}
		if (this.distance != distance) {
			this.distance = distance;
			final String text = Formatter.formatDistance((long) distance);
			this.valueLabel.setText(text, true);
			b = true;
		}
		// Formatted on every call and compared with the shown text. The subtitle is refreshed only
		// when this text changes.
		final String format = Formatter.formatDistance(remaining);
		if (this.dateLabel.text == null || !this.dateLabel.text.equals(format)) {
			this.dateLabel.setText(format, true);
			b = true;
			if (this.wideLayout) {
				this.subtitleLabel.setText(this.subtitle, true);
				b = true;
			}
		}
		// While the cursor label is visible, the indicator stays where setCursorVisible put it.
		// The arguments go in the order x, y, unlike the parameters.
		if (!this.cursorLabel.visible) {
			this.mapView.setIndicatorLevel(offsetX, offsetY);
		}
		if (b) {
			this.repaintIfVisible();
		}
	}

	/**
	 * A label wider than its box gets alignment 3, otherwise 0; then the box is applied and the
	 * text truncated. For example, a 120-wide label in a 100-wide box gets 3.
	 */
	private static void layoutLabel(final ScrollTextItem label, final short[] bounds) {
		ScrollTextItem target;
		int alignment;
		if (label.width > bounds[2]) {
			target = label;
			alignment = 3;
		} else {
			target = label;
			alignment = 0;
		}
		target.alignment = alignment;
		label.applyBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
		label.truncateText();
	}

	/**
	 * Always alignment 3; uses setBounds, with no truncation.
	 */
	private static void placeLabel(final ScrollTextItem label, final short[] bounds) {
		label.alignment = 3;
		label.setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	public final void setCursorVisible(final boolean visible) {
		this.cursorLabel.setVisible(visible);
		if (visible) {
			this.mapView.setIndicatorLevel(-1, 0);
		}
	}

	@Override
	public final void clearOverlays() {
		this.mapView.setOverlayPanel(null);
		super.clearOverlays();
	}

	@Override
	public final void disableRepaint() {
		this.mapView.setOverlayPanel(null);
		super.disableRepaint();
	}

	@Override
	public final void enableRepaint() {
		super.enableRepaint();
		this.mapView.setOverlayPanel(MapGuidanceScreen.infoPanel2);
		MapGuidanceScreen.infoPanel2.setVisible(false);
		if (super.commandListener != null) {
			super.commandListener.notifyCommand(this, 38);
		}
	}

	/**
	 * show and showMessageType both lead here, so any message request is passed to the base class
	 * as type 0.
	 */
	public final void closeScreen() {
		super.showMessageType(0);
	}

	@Override
	public final void show() {
		this.closeScreen();
	}

	@Override
	public final void showMessageType(final int type) {
		this.show();
	}

	@Override
	public final void hideMessage() {
		super.hideMessage();
	}

	public final void keyPressed(final int keyCode) {
		if (keyCode == AppConfig.layout.leftKey || keyCode == AppConfig.layout.rightKey) {
			return;
		}
		if (keyCode == AppConfig.layout.backKey) {
			// The back key is reported to the listener as command -116 and not handled further.
			super.commandListener.notifyCommand(this, -116);
			return;
		}
		super.keyPressed(keyCode);
	}

	@Override
	public final void onCommand(final Command command, final Displayable displayable) {
		if (command == super.leftCommand) {
			super.keyPressed(AppConfig.layout.leftKey);
			return;
		}
		if (command == super.rightCommand) {
			super.keyPressed(AppConfig.layout.rightKey);
			return;
		}
		super.onCommand(command, displayable);
	}

	public final void keyRepeated(final int keyCode) {
		if (keyCode == AppConfig.layout.leftKey || keyCode == AppConfig.layout.rightKey) {
			return;
		}
		super.keyRepeated(keyCode);
	}

	public final void onEnter() {
		// Entering the screen wakes the tile loader's worker.
		TileLoader.getInstance().wakeWorker();
	}

	public final void paintContent(final Graphics graphics) {
		super.paintContent(graphics);
		// The separator lines and the overlays are drawn here only in the wide layout. The lines
		// run under the title, at the separator row, down the left edge of the value box, and
		// above and below the image box. Overlays are painted after the lines.
		if (this.wideLayout) {
			graphics.setColor(6908255);
			graphics.drawLine(0, AppConfig.layout.titleBounds[3], AppConfig.layout.screenWidth,
					AppConfig.layout.titleBounds[3]);
			graphics.drawLine(0, AppConfig.layout.separatorBounds[1], AppConfig.layout.screenWidth,
					AppConfig.layout.separatorBounds[1]);
			graphics.drawLine(AppConfig.layout.valueBounds[0], AppConfig.layout.titleBounds[3],
					AppConfig.layout.valueBounds[0], AppConfig.layout.screenHeight);
			graphics.drawLine(AppConfig.layout.imageBounds[0], AppConfig.layout.imageBounds[1],
					AppConfig.layout.screenWidth, AppConfig.layout.imageBounds[1]);
			graphics.drawLine(AppConfig.layout.imageBounds[0],
					AppConfig.layout.imageBounds[1] + AppConfig.layout.imageBounds[3], AppConfig.layout.screenWidth,
					AppConfig.layout.imageBounds[1] + AppConfig.layout.imageBounds[3]);
			super.paintOverlays(graphics);
		}
	}
}
