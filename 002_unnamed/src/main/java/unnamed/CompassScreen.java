/*
 * Shows a compass screen with a heading dial, a signal-level bar and three text lines for bearing,
 * distance and next street, all placed from AppConfig.current. The constructor builds the layout
 * once. update then pushes new values into each child and repaints, and paintContent draws a
 * horizontal divider over the children.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompassScreen extends BaseScreen {

    private ScrollTextItem bearingText;
    private ScrollTextItem distanceText;
    private ScrollTextItem nextStreetText;
    private SignalBars needle;
    public Compass dial;

    public CompassScreen() {
        super(false, true);
        setTitle("Compass");
        titleLayer.backgroundColor = 0x053BA6;
        rootLayer.backgroundColor = 0xFFFFFF;
        initLayout();
    }

    /** Builds the screen's child items. */
    private void initLayout() {
        backgroundColor = 0xFFFFFF;

        // Every position and size comes from AppConfig.current, so the layout follows whichever
        // configuration is current when the screen is built.
        dial = new Compass(AppConfig.current.compassWidth, AppConfig.current.compassHeight);
        listLayer.addChild(dial);

        bearingText = new ScrollTextItem("");
        bearingText.setAnchor(AppConfig.current.textAnchor);
        bearingText.left = AppConfig.current.textLeft;
        bearingText.top = AppConfig.current.textTop;
        listLayer.addChild(bearingText);

        distanceText = new ScrollTextItem("");
        distanceText.setAnchor(AppConfig.current.textAnchor);
        distanceText.left = AppConfig.current.distanceLeft;
        distanceText.top = AppConfig.current.distanceTop;
        listLayer.addChild(distanceText);

        nextStreetText = new ScrollTextItem("");
        nextStreetText.setAnchor(AppConfig.current.textAnchor);
        nextStreetText.left = AppConfig.current.nextStreetLeft;
        nextStreetText.top = AppConfig.current.nextStreetTop;
        // The street line runs from its left offset to the right screen edge.
        nextStreetText.width = AppConfig.current.screenWidth - AppConfig.current.nextStreetLeft;
        nextStreetText.alignment = 1;
        listLayer.addChild(nextStreetText);

        needle = new SignalBars();
        needle.color = 0x00A600;
        // Keeps the bar 5 px in from the right screen edge.
        needle.setBounds(
            AppConfig.current.screenWidth - AppConfig.current.needleWidth - 5,
            AppConfig.current.needleTop,
            AppConfig.current.needleWidth,
            AppConfig.current.needleHeight
        );
        listLayer.addChild(needle);
    }

    public final void paintContent(Graphics g) {
        try {
            // The divider is drawn after the children so it appears above them; any Throwable is
            // logged instead of escaping the paint call.
            super.paintContent(g);
            g.setColor(0x000000);
            g.drawLine(AppConfig.current.lineX, AppConfig.current.lineY,
                       AppConfig.current.screenWidth, AppConfig.current.lineY);
        } catch (Throwable t) {
            ErrorLog.logger.handleError(t);
        }
    }

    public final void update(String bearing, String distance, int barLevel, int heading, String streetName) {
        bearingText.setText(bearing, false);
        distanceText.setText(distance, false);
        needle.setLevel(barLevel);
        dial.setHeading(heading);
        // A space is appended to the street name, and this line alone passes true to setText.
        nextStreetText.setText(streetName + " ", true);

        repaintIfVisible();
    }
}
