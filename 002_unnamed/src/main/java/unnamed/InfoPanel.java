/*
 * Builds a fixed-size traffic info panel drawn over a frame image. A header sits at the top, an
 * icon is centred below it, a distance text sits under the icon, and there is a body text. The
 * panel takes the frame image's width and height.
 */
package unnamed;

public final class InfoPanel extends ComponentContainer {
	public int padding;
	public String timeText;
	public String statusText;
	public ScrollTextItem iconLabel;
	public ScrollTextItem detailLabel;
	public ScrollTextItem headerLabel;
	public ScrollTextItem bodyLabel;
	public ScrollTextItem frameLabel;

	public InfoPanel() {
		this.padding = 3;
		// Starts by showing a distance of zero in the configured format.
		this.timeText = Formatter.formatDistance(0L);
		this.statusText = "";
		this.frameLabel = new ScrollTextItem(ImageLoader.loadCachedImage(AppConfig.imageIds.infoIconId));
		this.headerLabel = new ScrollTextItem("交通信息", this.frameLabel.width);
		this.headerLabel.top = 1;
		this.headerLabel.alignment = 2;
		this.headerLabel.setAnchor(AppConfig.layout.valueAnchor);
		// n is the first row below the header: its top of 1 plus its height.
		int n = 1 + this.headerLabel.height;
		this.iconLabel = new ScrollTextItem(ImageHolder.getImage(this.padding, false));
		// Centres the icon horizontally in the frame. For example, frame 100 and icon 30 give (100
		// - 30) >> 1 = 35.
		this.iconLabel.left = this.frameLabel.width - this.iconLabel.width >> 1;
		this.iconLabel.top = n;
		final int detailTop = n + this.iconLabel.height;
		// The body label gets no top here, so it keeps its default position.
		this.bodyLabel = new ScrollTextItem(this.statusText, this.frameLabel.width);
		this.bodyLabel.alignment = 1;
		this.detailLabel = new ScrollTextItem(this.timeText, this.frameLabel.width);
		this.detailLabel.top = detailTop;
		this.detailLabel.alignment = 2;
		this.detailLabel.setAnchor(AppConfig.layout.valueAnchor);
		super.addChild(this.frameLabel);
		super.addChild(this.headerLabel);
		super.addChild(this.iconLabel);
		super.addChild(this.detailLabel);
		super.addChild(this.bodyLabel);
		this.width = this.frameLabel.width;
		this.height = this.frameLabel.height;
	}
}
