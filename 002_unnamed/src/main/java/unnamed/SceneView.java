/*
 * Singleton widget that paints a layered scene from three item lists and turns key presses into
 * numeric commands for the owning screen. applyState and clearItems rebuild the lists under lock
 * through loadItems, which first returns the old items' int arrays to IntArrayPool; paint takes
 * the same lock, so it never sees a half-built list. paint draws in a fixed order: primary items,
 * secondary items, overlays with markers held back, a tile strip, bars and labels, then the empty
 * message, panel, debug text and corner indicator. The offscreen image made in setBounds receives
 * overlay images during paint, and keys 1 and 3 scale it into a snapshot that later paints draw
 * centred.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneView extends Widget
{
    /**
     * Items from response.entries, painted first and in several passes; null until the first
     * loadItems, which paint tolerates.
     */
    private Vector primaryItems = null;
    /**
     * Items from response.tags: Copyable copies and shallow RenderSettings copies, with any other
     * tag type dropped by loadItems.
     */
    private Vector secondaryItems = null;
    /**
     * Guards the item vectors and the fields set with them: loadItems runs only inside it, and
     * paint holds it for the whole frame.
     */
    public Object lock = new Object();
    /**
     * 2 when the reply asks for tiling, 1 otherwise; the tile strip is drawn only in mode 2.
     */
    private byte layoutMode = 2;

    public Image tileImage;

    public Image leftIcon = null;
    public Image leftAltIcon = null;
    public Image rightIcon = null;

    /**
     * Clamped to at most 9 by setIndicatorLevel so it prints as one digit; 0 shows the plain left
     * icon, a negative value the alternate one.
     */
    private int indicatorLevel = 0;      
    /**
     * Angle handed to rotatePoint for the arrow; left unchanged when a negative level is set.
     */
    private int indicatorRotation = 0;

    /**
     * Set true at the start of each paint and cleared by anything that covers the view;
     * drawIndicator runs only if it is still true at the end.
     */
    private boolean showBackdrop = false;

    public boolean showEmptyMessage = false;
    private EntryFactory resolver = new EntryFactory();

    private Image offscreen;
    /**
     * Scaled copy of offscreen made by zoomSnapshot; drawn centred over primary markers and
     * dropped when a paint finds no Slot items.
     */
    private Image blurredSnapshot;
    /**
     * True once zoomSnapshot has made a snapshot; setBounds resets it when it replaces offscreen.
     */
    private boolean hasSnapshot = false;
    /**
     * Recomputed on each paint that has primary items: true if any primary item is RenderSettings.
     */
    private boolean hasOverlayImages = false;
    /**
     * This and hasBottomHint are cleared at each paint and after a zoom, and set only when a bar
     * is painted while overlay images exist, so keys 3 and 1 zoom at most once per frame.
     */
    private boolean hasTopHint = false;
    private boolean hasBottomHint = false;

    private boolean hideIcons = false;
    private boolean iconSwapped = false;

    /**
     * Decoded primary overlay images keyed by RenderSettings.lastTime, so a repeated lastTime
     * reuses the image without decoding its buffer again.
     */
    private LruCache imageCache = new LruCache(32);

    /**
     * Created eagerly, so the constructor's image loads run when the class is first used.
     */
    private static SceneView instance = new SceneView();
    public static byte state = 1;

    /**
     * Loads the default tile, left, right and left-alternate icons; applyState later swaps the
     * tile image when the reply flips iconSwapped.
     */
    private SceneView()
    {
        this.tileImage = ImageLoader.loadCachedImage(AppConfig.icons.tile);
        this.leftIcon = ImageLoader.loadCachedImage(AppConfig.icons.left);
        this.rightIcon = ImageLoader.loadCachedImage(AppConfig.icons.right);
        this.leftAltIcon = ImageLoader.loadCachedImage(AppConfig.icons.leftAlt);
    }

    public static SceneView getInstance()
    {
        return instance;
    }

    /**
     * When primary items exist this needs setBounds to have run first, since offscreen is created
     * only there and its graphics are taken inside the primary branch.
     */
    public final void paint(Graphics g)
    {
        long paintStart = System.currentTimeMillis();
        boolean hasMarkers = false;
        this.showBackdrop = true;

        synchronized (this.lock)
        {
            // The caller's clip is saved and restored at the end, so drawing is limited to this
            // widget without leaking a changed clip.
            int prevClipX = g.getClipX();
            int prevClipY = g.getClipY();
            int prevClipW = g.getClipWidth();
            int prevClipH = g.getClipHeight();
            g.setClip(0, 0, this.width, this.height);

            // Local copies of the vector references; holding lock keeps loadItems from changing
            // them during the frame.
            Vector primary = this.primaryItems;
            Vector secondary = this.secondaryItems;
            Vector tertiary = this.overlays;

            // Starts as the screen graphics and is switched to offscreen graphics before the
            // second primary pass, so RenderSettings images land on both.
            Graphics screenGfx = g;

            int i;
            g.setColor(StyleTable.colorSelected);
            g.fillRect(0, 0, this.width, this.height);
            if (primary != null)
                {
                    this.hasOverlayImages = false;
                    // First pass: Slot items are painted before anything else and mark that
                    // markers exist, which also keeps the indicator from being drawn.
                    for (i = 0; i < primary.size(); ++i)
                        {
                            Object item = primary.elementAt(i);
                            if (item instanceof Slot)
                                {
                                    hasMarkers = true;
                                    showBackdrop = false;
                                    ((Slot)item).paint(g);
                                }
                            else
                                if (item instanceof RenderSettings)
                                    this.hasOverlayImages = true;
                        }

                    // Draw the zoomed snapshot over the markers, or drop it when there are none
                    if (!hasSnapshot || blurredSnapshot == null || !hasMarkers)
                        {
                            // A frame without markers discards the snapshot, so a later zoom has
                            // to start again from offscreen.
                            if (!hasMarkers)
                                blurredSnapshot = null;
                        }
                    else
                        {
                            // Centring a snapshot larger than the view gives negative origins: a
                            // 480-wide snapshot on a 240-wide view starts at x = -120, showing its
                            // middle.
                            int snapshotX = (this.width - blurredSnapshot.getWidth()) / 2;
                            int snapshotY = (this.height - blurredSnapshot.getHeight()) / 2;
                            // 0x14 is Graphics.TOP | Graphics.LEFT.
                            screenGfx.drawImage(blurredSnapshot, snapshotX, snapshotY, 0x14);
                        }

                    screenGfx = offscreen.getGraphics();

                    // Offscreen is cleared only when overlay images will be drawn into it;
                    // otherwise it keeps whatever it held before.
                    if (this.hasOverlayImages)    
                        {
                            screenGfx.setColor(StyleTable.colorSelected);
                            screenGfx.fillRect(0, 0, this.width, this.height);
                        }

                    // Second pass: highlights, tiles and resolved polylines go to the screen only,
                    // while RenderSettings images go to both screen and offscreen.
                    for (i = 0; primary != null && i < primary.size(); ++i)
                        {
                            Object item = primary.elementAt(i);
                            if (item instanceof SelectableItem)
                                {
                                    SelectableItem selectable = (SelectableItem)item;
                                    selectable.paintHighlight(g);
                                }
                            else if (item instanceof TileItem)
                                { 
                                    TileItem tile = (TileItem)item;
                                    tile.paint(g); 
                                }
                            else if (item instanceof StyledPolyline)
                                { 
                                    StyledPolyline proxy = (StyledPolyline)item;
                                    // The cast assumes toFramePath always yields a SelectableItem;
                                    // anything else throws ClassCastException out of paint.
                                    SelectableItem resolved = (SelectableItem)proxy.toFramePath(this.resolver);
                                    resolved.paintHighlight(g);
                                }
                            else if (item instanceof RenderSettings)
                                {
                                    showBackdrop = false;
                                    RenderSettings renderSettings = (RenderSettings)item;
                                    if (renderSettings.buffer != null)
                                        try
                                            {
                                                // An image is decoded from its byte buffer once per
                                                // lastTime and then reused from imageCache; a decode
                                                // or draw failure skips that item silently.
                                                Image overlayImg = (Image)imageCache.get(renderSettings.lastTime);
                                                if (overlayImg == null) {
                                                    overlayImg = Image.createImage(renderSettings.buffer, 0, renderSettings.buffer.length);
                                                    imageCache.put(renderSettings.lastTime, overlayImg);
                                                }

                                                g.drawImage(overlayImg, renderSettings.maxIndex, renderSettings.sizeIndex, Graphics.TOP | Graphics.LEFT);
                                                // This offscreen copy is what zoomSnapshot later
                                                // scales.
                                                screenGfx.drawImage(overlayImg, renderSettings.maxIndex, renderSettings.sizeIndex, Graphics.TOP | Graphics.LEFT);
                                            }
                                        catch (Exception ignored) { }
                                }

                        }

                    // Second pass over the same items: all highlights are painted first, then
                    // paint is drawn on top of every one.
                    for (i = 0; primary != null && i < primary.size(); ++i)
                        {
                            Object item = primary.elementAt(i);
                            SelectableItem selectable = null;
                            if (item instanceof SelectableItem)
                                selectable = (SelectableItem)item;
                            else
                                if (item instanceof StyledPolyline)
                                    {
                                        StyledPolyline proxy = (StyledPolyline)item;
                                        // Polylines are resolved again through resolver in every
                                        // pass of every paint.
                                        selectable = (SelectableItem)proxy.toFramePath(this.resolver);
                                    }
                                else
                                    continue;

                            selectable.paint(g);
                        }
                }

            // Secondary items keep the highlight-then-body order, so their highlights sit above
            // all primary content but below every secondary body.
            for (i = 0; secondary != null && i < secondary.size(); ++i)
                {
                    Object item = secondary.elementAt(i);
                    if (item instanceof SelectableItem)
                        {
                            SelectableItem selectable = (SelectableItem)item;
                            selectable.paintHighlight(g);
                        }
                }      
            // ItemList2 is tested before SelectableItem, so an item that is both is painted only
            // by the ItemList2 branch.
            for (i = 0; secondary != null && i < secondary.size(); ++i)
                {
                    Object item = secondary.elementAt(i);
                    if (item instanceof ItemList2)
                        { 
                            ItemList2 list = (ItemList2)item;
                            list.paint(g);
                        }
                    else if (item instanceof SelectableItem)
                        {
                            SelectableItem selectable = (SelectableItem)item;
                            selectable.paint(g);
                        }
                    else if (item instanceof RenderSettings)
                        {
                            showBackdrop = false;
                            RenderSettings renderSettings = (RenderSettings)item;
                            if (renderSettings.buffer != null)
                                try
                                    {
                                        // Unlike primary images, these are decoded from their
                                        // buffer on every paint, with no cache, and failures are
                                        // skipped.
                                        g.drawImage(Image.createImage(renderSettings.buffer, 0, renderSettings.buffer.length), renderSettings.maxIndex, renderSettings.sizeIndex, Graphics.TOP | Graphics.LEFT);
                                    }
                                catch (Exception ignored){}
                        }
                }

            // Only the last marker with each of these ids survives the loop; markers with other
            // ids fall through to the Copyable check below.
            Marker topBar = null, bottomBar = null, zoomRegion = null, selectedRegion = null;

            for (i = 0; tertiary != null && i < tertiary.size(); ++i)
                {
                    Object overlay = tertiary.elementAt(i);
                    if (overlay instanceof Marker)
                        {
                            // Markers are picked by their kind and painted later in a fixed order
                            Marker marker = (Marker)overlay;
                            if (marker.id == 4)
                                {
                                    bottomBar = marker;
                                    continue;
                                }
                            if (marker.id == 3)
                                {
                                    topBar = marker;
                                    continue;
                                }
                            if (marker.id == 0)
                                {
                                    zoomRegion = marker;
                                    continue;
                                }
                            if (marker.id == 1)
                                {
                                    selectedRegion = marker;
                                    continue;
                                }

                        }

                    // RouteLabel overlays are skipped here and painted after the bars, so labels
                    // sit above them.
                    if (overlay instanceof Copyable)
                        {
                            if (overlay instanceof RouteLabel) {
                                continue;
                            }
                            Copyable paintable = (Copyable)overlay;
                            paintable.paint(g);
                        }
                }

            // True when any of the three lists has an item; when false, the empty message is shown
            // whatever showEmptyMessage says.
            boolean drawTiles = (primary != null && primary.size() != 0) || (secondary != null && secondary.size() != 0) || (tertiary != null && tertiary.size() != 0);
            if (this.tileImage != null && this.layoutMode == 2 && drawTiles)
                {
                    // Ceiling division: a 240-pixel screen with 64-pixel tiles gives 239 / 64 + 1
                    // = 4 tiles, the last one partly off screen.
                    int tilesPerRow = (AppConfig.layout.screenWidth - 1) / tileImage.getWidth() + 1;
                    for (i = 0; i < tilesPerRow; ++i)
                        {
                            g.drawImage(this.tileImage, i * tileImage.getWidth(), this.height / 8 - tileImage.getHeight() > 0 ? 0 : this.height / 8 - tileImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                }

            // Draw overlay bars and selection
            this.hasTopHint = false;
            // Painting the bottom bar enables zooming out on key 3 and the top bar zooming in on
            // key 1, each only while overlay images exist.
            this.hasBottomHint = false;
            if (bottomBar != null)
                {
                    bottomBar.paint(g);
                    if (this.hasOverlayImages)
                        this.hasTopHint = true;
                }
            if (topBar != null)
                {
                    topBar.paint(g);
                    if (this.hasOverlayImages)
                        this.hasBottomHint = true;
                }
            if (tertiary != null)
                for (i = 0; i < tertiary.size(); ++i)
                    {
                        Object overlay = tertiary.elementAt(i);
                        if (overlay instanceof RouteLabel)
                            {
                                Copyable paintable = (Copyable)overlay;
                                paintable.paint(g);
                            }
                    }
            // The zoom and selected regions are drawn last among overlays, so they cover bars and
            // labels.
            if (zoomRegion != null)
                zoomRegion.paint(g);
            if (selectedRegion != null)
                selectedRegion.paint(g);

            // Show a centred message when there is no content to draw
            if ((!hasMarkers && (primary == null || primary.size() == 0) && (secondary == null || secondary.size() == 0) && this.showEmptyMessage) || !drawTiles)
                {
                    // The message is drawn in black, centred with the current font's width and
                    // height, and it stops the indicator from being drawn.
                    g.setColor(0);
                    String noMapText = UiStrings.infoLabels[7];
                    int messageX = (this.width - g.getFont().charsWidth(noMapText.toCharArray(), 0, noMapText.length())) / 2;
                    int messageY = (this.height - g.getFont().getHeight()) / 2;
                    g.drawString(noMapText, messageX, messageY, Graphics.TOP | Graphics.LEFT);
                    this.showBackdrop = false;
                }

            // Paint the info panel if it is visible
            if (this.overlayPanel != null && ((Widget)this.overlayPanel).visible)
                {
                    // Translating lets the panel paint in its own coordinates; the reverse
                    // translate restores widget coordinates for what follows.
                    g.translate(((Widget)this.overlayPanel).left, ((Widget)this.overlayPanel).top);
                    this.overlayPanel.paint(g);
                    g.translate(-((Widget)this.overlayPanel).left, -((Widget)this.overlayPanel).top);
                }
            
            g.setColor(0);

            if (this.debugText != null)
                {
                    g.drawString(this.debugText, 5, 20, Graphics.TOP | Graphics.LEFT);
                    // Collecting first keeps garbage out of the free-memory figure; the second
                    // line shows milliseconds since applyState and free memory in KiB (free >>
                    // 10).
                    System.gc();     
                    long elapsed = System.currentTimeMillis() - this.startTime;
                    long free = Runtime.getRuntime().freeMemory();
                    g.drawString(new StringBuffer().append(elapsed).append(",").append(free >> 10).toString(), 5, 40, Graphics.TOP | Graphics.LEFT);
                }
                
            // Draw the level indicator and the arrow when nothing else covered the view
            if (this.showBackdrop)
                {
                    drawIndicator(g);
                }        
                   
    
            Formatter.allowRefresh();

            // Restore clipping
            g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
        }
    }

    /**
     * Returns the int arrays held by old items to IntArrayPool; loadItems calls it before
     * removeAllElements, after which the arrays are no longer reachable here. Each item goes
     * through the first type branch that matches, in the order shown, and items of other types are
     * left alone.
     */
    private static void recycleBuffers(Vector objects)
    {
        if (objects == null)
            return;
        int count = objects.size();
        for (int i = 0; i < count; i++)
            {
                Object item = objects.elementAt(i);

                if (item instanceof PointLayer)
                    {
                        PointLayer paint = (PointLayer)item;
                        Vector v = paint.secondaryPoints;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                        v = paint.primaryPoints;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                        v = paint.tertiaryPoints;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                    }
                else if (item instanceof StyledPolyline)
                    {
                        StyledPolyline p = (StyledPolyline)item;
                        Vector v = p.points;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                    }
                else if (item instanceof DrawableItem)
                    {
                        DrawableItem r = (DrawableItem)item;
                        Vector v = r.rows;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                    }
                else if (item instanceof Marker)
                    {
                        Marker vi = (Marker)item;
                        IntArrayPool.release(vi.values);
                    }
                else if (item instanceof RoadLabel)
                    {
                        RoadLabel p = (RoadLabel)item;
                        if (p.bounds != null)
                            IntArrayPool.release(p.bounds);
                        Vector v = p.pointSets;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                    }
                else if (item instanceof CachedLabel)
                    {
                        CachedLabel p = (CachedLabel)item;
                        if (p.bounds != null)
                            IntArrayPool.release(p.bounds);
                        Vector v = p.points;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                        v = p.translatedPoints;
                        if (v != null)
                            for (int n = 0; n < v.size(); n++)
                                {
                                    IntArrayPool.release((int[])v.elementAt(n));
                                }
                    }
            }
    }

    /**
     * Maps arrow keys and number keys 1 and 3 to command codes sent to the screen's
     * commandListener, returning true only when a code was sent; without a screen nothing is
     * handled.
     */
    public final boolean handleKey(int key)
    {
        BaseScreen screen = getScreen();
        if (screen == null) return false;

        int command = 0;
        // Positive codes are switched on directly, others go through getItemAt first, so
        // game-action constants and key codes share one switch.
        switch (key > 0 ? key : getItemAt(key))
            {
            case Canvas.UP:
                command = 5611;
                break;

            case Canvas.LEFT:
                command = 5613;
                break;

            case Canvas.RIGHT:
                command = 5614;
                break;

            case Canvas.DOWN:
                command = 5612;
                break;

            case Canvas.KEY_NUM1:
                command = 5601;
                if (hasBottomHint) {
                    // Key 1 also zooms the snapshot in, but only if the last paint set
                    // hasBottomHint.
                    zoomSnapshot(true);
                }
                break;

            case Canvas.KEY_NUM3:
                command = 5602;
                if (hasTopHint) {
                    zoomSnapshot(false);
                }
                break;

            default:
                break;
            }

        if (command != 0)
            {
                screen.commandListener.notifyCommand(screen, command);
                return true;
            }

        return false;
    }

    /**
     * Same mapping as handleKey for the four directions only; number keys produce no command here.
     */
    public final boolean handleAction(int action)
    {
        BaseScreen screen = getScreen();
        if (screen == null) return false;

        int command = 0;
        switch (action > 0 ? action : getItemAt(action))
            {
            case Canvas.UP:
                command = 5611;
                break;

            case Canvas.LEFT:
                command = 5613;
                break;

            case Canvas.RIGHT:
                command = 5614;
                break;

            case Canvas.DOWN:
                command = 5612;
                break;

            default:
                break;
            }

        if (command != 0)
            {
                screen.commandListener.notifyCommand(screen, command);
                return true;
            }

        return false;
    }

    /**
     * Rebuilds the three item vectors from response, reusing the vectors once created; callers
     * hold lock, and entries, tags and extras must all be non-null.
     */
    private void loadItems(ResponseHolder response) 
    {
        if (this.primaryItems == null) 
            this.primaryItems = new Vector();
        else 
            {
                recycleBuffers(this.primaryItems);
                this.primaryItems.removeAllElements();
            }
        if (this.secondaryItems == null) 
            this.secondaryItems = new Vector();
        else 
            {
                recycleBuffers(this.secondaryItems);
                this.secondaryItems.removeAllElements();
            }
        if (overlays == null) 
            this.overlays = new Vector();
        else 
            {
                recycleBuffers(this.overlays);
                this.overlays.removeAllElements();
            }
    
        int i = 0;
        // Copyable entries are copied so painting does not share objects with the response; other
        // entries are stored by reference.
        for (i = 0; i < response.entries.size(); ++i) 
            {
                // Add entries to render
                if (response.entries.elementAt(i) instanceof Copyable)
                    this.primaryItems.addElement(((Copyable)response.entries.elementAt(i)).copy());
                else
                    this.primaryItems.addElement(response.entries.elementAt(i));
            }
            
        for (i = 0; i < response.tags.size(); ++i) 
            {
                // Add tags
                if (response.tags.elementAt(i) instanceof Copyable) 
                    this.secondaryItems.addElement(((Copyable)response.tags.elementAt(i)).copy());
                else 
                    if (response.tags.elementAt(i) instanceof RenderSettings) 
                        {
                            // RenderSettings is copied field by field, and buffer refers to the
                            // same array as the original.
                            RenderSettings settings = (RenderSettings)response.tags.elementAt(i);
                            RenderSettings copy = new RenderSettings();
                            copy.lastTime = settings.lastTime;
                            copy.currentIndex = settings.currentIndex;
                            copy.buffer = settings.buffer;
                            copy.maxIndex = settings.maxIndex;
                            copy.sizeIndex = settings.sizeIndex;
                            copy.failures = settings.failures;
                            this.secondaryItems.addElement(copy);
                        }
            }

        for (i = 0; i < response.extras.size(); ++i) 
            {
                // Add markers
                Copyable snapshotMarker = (Copyable)response.extras.elementAt(i);
                // Every extra is cast to Copyable, so any other type throws ClassCastException,
                // which applyState swallows.
                this.overlays.addElement(snapshotMarker.copy());
            }
    }

    /**
     * Applies reply flags and replaces the items from response, then calls notifyChanged; any
     * exception is swallowed, which skips notifyChanged and can leave the lists partly rebuilt.
     */
    public final void applyState(Reply reply, ResponseHolder response)
    {
        try
            {
                this.hideIcons = reply.hideIcons;
                // The tile image is reloaded only when iconSwapped changes: false to true loads
                // tileAlt, true to false reloads tile.
                if (reply.iconSwapped && (reply.iconSwapped != this.iconSwapped)) {
                    this.tileImage = ImageLoader.loadCachedImage(AppConfig.icons.tileAlt);
                    this.iconSwapped = reply.iconSwapped;
                } else if (this.iconSwapped && reply.iconSwapped != this.iconSwapped) {
                    this.tileImage = ImageLoader.loadCachedImage(AppConfig.icons.tile);
                    this.iconSwapped = reply.iconSwapped;
                }
                // Start of the interval shown by the debug readout in paint.
                this.startTime = System.currentTimeMillis();
                synchronized (this.lock)
                    {
                        // Flag, layout, debug text and items change together under lock, so a
                        // paint sees either the old or the new state.
                        this.showEmptyMessage = response.dirty;
                        this.layoutMode = reply.tiled ? (byte)2 : (byte)1;
                        this.debugText = reply.debugText;
                        loadItems(response);
                    }
                notifyChanged();
            }
        catch (Exception ex)
            {
            }
    }

    /**
     * Only the first argument is stored.
     */
    public final void setLayoutMode(byte mode1, byte mode2)
    {
        this.layoutMode = mode1;
    }

    /**
     * Resizing recreates offscreen at the new size and discards the snapshot, whose size came from
     * the old offscreen; the Renderer singleton is resized to match.
     */
    public final void setBounds(int left, int top, int width, int height)
    {
        super.setBounds(left, top, width, height);
        Renderer.getInstance().setSize(width, height);

        this.hasSnapshot = false;
        this.offscreen = Image.createImage(width, height);
        this.blurredSnapshot = null;
    }

    /**
     * Clamping above 9 keeps '0' + level a single digit; a negative level keeps the previous
     * rotation.
     */
    public final void setIndicatorLevel(int level, int rotation)
    {
        if (level > 9)
            level = 9;
        this.indicatorLevel = level;
        if (level >= 0)
            this.indicatorRotation = rotation;
    }

    /**
     * Draws the left icon, its alternate or a level digit at the bottom-left, and a rotated arrow
     * over the right icon at the bottom-right, both inset by margin from the bottom.
     */
    private void drawIndicator(Graphics g)
    {
        byte margin = AppConfig.layout.margin;
        if (!hideIcons && this.leftIcon != null)
            {
                int pos = 0;
                int y = this.height - this.leftIcon.getHeight() - margin;

                if (this.indicatorLevel == 0)
                    {
                        g.drawImage(this.leftIcon, pos, y, Graphics.TOP | Graphics.LEFT);
                    }
                else if (this.indicatorLevel < 0)
                    {
                        g.drawImage(this.leftAltIcon, pos, y, Graphics.TOP | Graphics.LEFT);
                    }
                else
                    {
                        g.drawImage(this.leftIcon, pos, y, Graphics.TOP | Graphics.LEFT);
                        int labelX = pos + AppConfig.layout.iconX;
                        int labelY = this.height - AppConfig.layout.iconY;
                        g.setFont(AppConfig.getFont(2));
                        g.setColor(AppConfig.layout.highlightColor);
                        // Only levels 1 to 9 reach here; level 7 prints the character '7'.
                        g.drawChar((char)('0' + this.indicatorLevel), labelX, labelY, Graphics.TOP | Graphics.LEFT);
                    }
            }

        if (this.rightIcon != null)
            {
                int xRight = this.width - this.rightIcon.getWidth() - margin;
                int yRight = this.height - this.rightIcon.getHeight() - margin;
                // Half the larger icon side; adding it to the top-left corner gives the centre of
                // a square icon, e.g. a 20x20 icon at (200, 280) centres at (210, 290).
                int dimension = (this.rightIcon.getHeight() > this.rightIcon.getWidth()) ? this.rightIcon.getHeight() : this.rightIcon.getWidth();
                dimension >>= 1;

                g.drawImage(this.rightIcon, xRight, yRight, Graphics.TOP | Graphics.LEFT);
                xRight += dimension;
                yRight += dimension;

                // Rotate and draw arrow sprite
                int[] p1 = {AppConfig.layout.arrowVectors[0][0], AppConfig.layout.arrowVectors[0][1]};
                // Each corner is a fresh copy of its config vector, so rotating never alters
                // AppConfig; vectors 3 and 2 become p3 and p4 in that order.
                rotatePoint(p1, 0, 0, indicatorRotation);
                int[] p2 = {AppConfig.layout.arrowVectors[1][0], AppConfig.layout.arrowVectors[1][1]};
                rotatePoint(p2, 0, 0, indicatorRotation);
                int[] p3 = {AppConfig.layout.arrowVectors[3][0], AppConfig.layout.arrowVectors[3][1]};
                rotatePoint(p3, 0, 0, indicatorRotation);
                int[] p4 = {AppConfig.layout.arrowVectors[2][0], AppConfig.layout.arrowVectors[2][1]};
                rotatePoint(p4, 0, 0, indicatorRotation);

                g.setColor(0xFFFF0101);
                // Two triangles sharing the p1 to p3 diagonal fill the quadrilateral, and the four
                // lines then outline p1, p2, p3, p4; y is subtracted so a positive vector y points
                // up on screen.
                g.fillTriangle(xRight + p2[0], yRight - p2[1], xRight + p3[0], yRight - p3[1], xRight + p1[0], yRight - p1[1]);
                g.fillTriangle(xRight + p4[0], yRight - p4[1], xRight + p3[0], yRight - p3[1], xRight + p1[0], yRight - p1[1]);
                g.setColor(0xFFC11313);
                g.drawLine(xRight + p1[0], yRight - p1[1], xRight + p2[0], yRight - p2[1]);
                g.drawLine(xRight + p1[0], yRight - p1[1], xRight + p4[0], yRight - p4[1]);
                g.drawLine(xRight + p3[0], yRight - p3[1], xRight + p2[0], yRight - p2[1]);
                g.drawLine(xRight + p3[0], yRight - p3[1], xRight + p4[0], yRight - p4[1]);
            }
    }

    /**
     * Rotates dst in place about (cx, cy): x' = cosMul(x) + sinMul(y) and y' = cosMul(y) -
     * sinMul(x) on the centred point, each term truncated to int.
     */
    private static void rotatePoint(int[] dst, int cx, int cy, int angle)
    {
        dst[0] -= cx;
        dst[1] -= cy;
        int newX = (int)ByteUtil.cosMul(dst[0], angle) + (int)ByteUtil.sinMul(dst[1], angle);
        int newY = (int)ByteUtil.cosMul(dst[1], angle) - (int)ByteUtil.sinMul(dst[0], angle);
        dst[0] = newX + cx;
        dst[1] = newY + cy;
    }

    /**
     * Empties all lists through loadItems with an empty response, so old buffers still go back to
     * the pool; no notifyChanged is sent.
     */
    public final void clearItems()
    {
        ResponseHolder emptyResponse = new ResponseHolder();
        emptyResponse.extras = new Vector();
        emptyResponse.tags = new Vector();
        emptyResponse.entries = new Vector();
        synchronized (this.lock)
            {
                loadItems(emptyResponse);
            }
    }

    public long startTime;

    public String debugText = null;

    /**
     * Anchors the panel to the bottom-right corner using the current size; setBounds does not move
     * it again.
     */
    public void setOverlayPanel(InfoPanel panel)
    {
        this.overlayPanel = panel;
        if (panel != null)
            {
                panel.setBounds(this.width - panel.width, this.height - panel.height, panel.width, panel.height);
            }
    }

    private Vector overlays = null;

    private InfoPanel overlayPanel = null;

    /**
     * Does nothing unless overlay images exist or a snapshot is held; the result is always scaled
     * from offscreen, e.g. 240x320 becomes 480x640 zooming in or 120x160 zooming out. Clearing
     * both hints blocks another zoom until a paint sets them again.
     */
    private void zoomSnapshot(boolean zoomIn)
    {
        Image source;
        if (this.hasOverlayImages)
            {
                source = offscreen;
            }
        else
            {
                if (this.blurredSnapshot != null)
                    {
                        source = this.blurredSnapshot;
                    }
                else
                    {
                        return;
                    }
            }
        Image img = source;
        int targetWidth = 0;
        int targetHeight = 0;
        if (zoomIn)
            {
                targetWidth = img.getWidth() * 2;
                targetHeight = img.getHeight() * 2;
            }
        else
            {
                targetWidth = img.getWidth() / 2;
                targetHeight = img.getHeight() / 2;
            }
        this.hasSnapshot = true;
        this.hasTopHint = false;
        this.hasBottomHint = false;
        this.blurredSnapshot = scaleImage(offscreen, targetWidth, targetHeight);
    }

    /**
     * Nearest-neighbour scaling in two passes through one-pixel clips: columns into a temporary
     * image, then rows into the result. Steps are 16.16 fixed point and start at half a step, so
     * each target pixel samples near its source centre.
     */
    private static Image scaleImage(Image source, int targetWidth, int targetHeight)
    {
        int i;
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight(); 

        Image tempImage = Image.createImage(targetWidth, sourceHeight);
        Graphics g = tempImage.getGraphics();

        // Horizontal scaling
        int wStep = (sourceWidth << 16) / targetWidth;
        // Example: 100 to 200 wide gives wStep 32768 (0.5); target columns 0 and 1 take source
        // column 0, and columns 2 and 3 take source column 1.
        int step = wStep >> 1;
        for (i = 0; i < targetWidth; i++)
            {
                g.setClip(i, 0, 1, sourceHeight);
                // Drawing the whole source shifted left by the sampled source column puts that
                // column under the one-pixel clip at i.
                g.drawImage(source, i - (step >> 16), 0, Graphics.TOP | Graphics.LEFT);
                step += wStep;
            }

        Image targetImage = Image.createImage(targetWidth, targetHeight);
        g = targetImage.getGraphics();

        // Vertical scaling
        int hStep = (sourceHeight << 16) / targetHeight;
        int step2 = hStep >> 1;
        for (i = 0; i < targetHeight; i++)
            {
                g.setClip(0, i, targetWidth, 1);
                g.drawImage(tempImage, 0, i - (step2 >> 16), Graphics.TOP | Graphics.LEFT);
                step2 += hStep;
            }

        return targetImage;   
    }
}
