package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Four-segment signal-strength indicator.
 *
 * <p>The number of filled bars is mapped from the signal level in the
 * range 3&ndash;7 down to 0&ndash;4, clamped to the displayable range.
 * Bars are drawn with equal width, a one-pixel gap, and vertical
 * padding.</p>
 */
public final class SignalBars extends Widget {

    /** Current signal level. */
    private int level = 0;

    /** Color of the bars. */
    public int color = AppConfig.instance.barColor;

    /**
     * Update the signal level and notify listeners if changed.
     *
     * @param level signal strength (3&ndash;7 range)
     */
    public final void setLevel(int level) {
        if (level != this.level) {
            this.level = level;
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Maps the signal level to a bar count, clamps it to the
     * 0&ndash;4 range, then draws evenly spaced vertical bars with
     * filled or outline fill depending on whether each bar is active.</p>
     */
    public final void paint(Graphics g) {
        // Level 3 or below shows no bars, level 7 or above shows all four.
        int n = level - 3;

        if (n > 4) n = 4;
        if (n < 0) n = 0;

        // Six pixels are reserved for padding; each bar takes its width plus a one-pixel gap, with
        // at least two pixels.
        int barW = (width - 6) / 4 - 1;
        if (barW < 2) barW = 2;
        int gap = (width - 4 * (barW + 1)) / 2;
        if (gap < 0) gap = 0;
        int gapV = gap;
        if (gapV < 2) gapV = 2;
        int usable = height - 2 * gapV;

        // Rounding down to a multiple of four gives each quarter-height step whole pixels.
        int drawH = usable / 4 * 4;
        int offsetY = (height - drawH) / 2;

        g.setColor(AppConfig.instance.backgroundColor);
        g.fillRect(0, 0, width, height);

        g.setColor(color);
        for (int i = 0; i < 4; i++) {
            int barH = drawH * (i + 1) / 4;
            int barX = gap + i * (barW + 1);
            int barY = offsetY + drawH - barH;

            if (i < n)
                g.fillRect(barX, barY, barW, barH);
            else
                g.drawRect(barX, barY, barW - 1, barH - 1);
        }
    }
}
