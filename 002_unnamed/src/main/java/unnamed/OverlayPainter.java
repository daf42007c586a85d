/*
 * Draws map overlay elements with MIDP Graphics: filled polygon shapes, route tooltips, icon
 * labels, red line segments, marker icons (one of which can be rotated) and a distance scale bar.
 * A single shared instance holds a small font table, a lazy icon cache, scratch pixel buffers for
 * marker rotation that are reused across calls, and an optional rectangle. When that rectangle is
 * set, drawTooltip skips any callout box that overlaps it. Every draw method takes an Object,
 * casts it to Graphics, and reads the screen size from the SceneView singleton. paintWith,
 * charWidth and getLineHeight use a TextCanvas only after ensureCanvas has created it; before
 * that, charWidth and getLineHeight report 13.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OverlayPainter {
  /**
   * Ordered from largest bold to smallest plain, because findFittingFont returns the first entry
   * whose text fits; the last entry is the fallback font used throughout.
   */
  public static Font[] fonts = {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) // default
  };

  /**
   * The same font getDefaultFont returns; textWidth and drawLabel use it directly.
   */
  private static Font defaultFont = fonts[fonts.length - 1];

  private TextCanvas canvas;
  /**
   * Created eagerly when the class loads; the private constructor leaves getInstance as the only
   * way to reach it.
   */
  private static OverlayPainter instance = new OverlayPainter();

  /**
   * Returned as Object, so callers cast it, as drawScale does with index 3; an index outside 0..3
   * throws.
   */
  public final Object getFont(int index) {
    return fonts[index];
  }

  public static OverlayPainter getInstance() {
    return instance;
  }

  private OverlayPainter() {}

  public final int getScreenWidth() {
    return ((SceneView) SceneView.getInstance()).width;
  }

  public final int getScreenHeight() {
    return ((SceneView) SceneView.getInstance()).height;
  }

  /**
   * Measures with the default small font, whatever font the Graphics currently holds.
   */
  public final int textWidth(String text) {
    char[] chars = text.toCharArray();
    return defaultFont.charsWidth(chars, 0, chars.length);
  }

  /**
   * Only shapes with 9 or 10 translated points are drawn: a base quad, a middle quad and a top
   * triangle are filled in blue, then every point is joined in black.
   */
  public final void drawPolygon(Object graphics, PathSegments shape) {
    Vector polygon = shape.translatedPoints;
    Graphics g = (Graphics) graphics;
    int color = g.getColor();
    // This returns before any colour change, so other point counts leave g as it was.
    if (polygon.size() != 9 && polygon.size() != 10) return;

    g.setColor(0x3399FF);
    int[] baseLeft = (int[]) polygon.elementAt(0);
    int[] baseRight = (int[]) polygon.elementAt(1);
    int[] middleRight = (int[]) polygon.elementAt(2);
    int[] topLeft = (int[]) polygon.elementAt(3);
    int[] topMiddle = (int[]) polygon.elementAt(4);
    int[] topRight = (int[]) polygon.elementAt(5);
    int[] middleLeft = (int[]) polygon.elementAt(6);
    int[] baseMiddleRight = (int[]) polygon.elementAt(7);
    int[] baseMiddleLeft = (int[]) polygon.elementAt(8);
    // Only a 10-point shape has this point; null selects the base quad built from points 0, 1, 7
    // and 8.
    int[] baseMiddleTop = (polygon.size() == 10) ? (int[]) polygon.elementAt(9) : null;
    // Nothing is drawn while the first point's y is at or above a quarter of the view width
    // (Offset.defaultWidth). The colour has not been changed yet, so the early exit leaves g
    // untouched.
    if (baseLeft[1] > Offset.defaultWidth >> 2) {
      // With a tenth point, the base is filled from points 0, 7, 8 and 9 instead.
      if (baseMiddleTop != null) {
        fillQuad(g, baseLeft, baseMiddleRight, baseMiddleLeft, baseMiddleTop);
      } else {
        fillQuad(g, baseLeft, baseRight, baseMiddleRight, baseMiddleLeft);
      }

      fillQuad(g, baseRight, middleRight, middleLeft, baseMiddleRight);
      g.fillTriangle(topLeft[0], topLeft[1], topMiddle[0], topMiddle[1], topRight[0], topRight[1]);
      // The outline is drawn in black over the fills, then the colour read at entry is restored.
      g.setColor(0);

      // The outline wraps from the last point back to the first, so the point order in
      // shape.translatedPoints is also the outline order.
      for (int i = 0; i < polygon.size(); i++) {
        int[] current = (int[]) polygon.elementAt(i);
        int[] next = i < polygon.size() - 1 ? (int[]) polygon.elementAt(i + 1) 
                                            : (int[]) polygon.elementAt(0);
        
        g.drawLine(current[0], current[1], next[0], next[1]);
      }

      g.setColor(color);
    }
  }

  /**
   * Works in two modes. A flipped label is drawn as a translucent bar centred along the bottom of
   * the screen. Any other label must be a CachedLabel with exactly 8 points; those points are
   * rewritten in place into a pointer quad plus a text box above it, then filled pale yellow and
   * outlined.
   */
  public final void drawTooltip(Object graphics, RouteLabel label) {

    Graphics g = (Graphics) graphics;
    if (label.flipped) {
      int width = ((SceneView) SceneView.getInstance()).width;
      int height = ((SceneView) SceneView.getInstance()).height;
      Font font = getDefaultFont();
      int fontHeight = font.getHeight();
      int textWidth = font.stringWidth(label.name);
      // Text wider than the screen plus 4 is cut once at its last space. label.name is changed
      // permanently, so "Main Street North" stays "Main Street" on later calls; text that is still
      // too wide is drawn as it is.
      if (textWidth > width + 4) {
        int spaceIndex = label.name.lastIndexOf(' ');
        if (spaceIndex != -1) {
          label.name = label.name.substring(0, spaceIndex);
          textWidth = font.stringWidth(label.name);
        }
      }

      // The bar sits 2 px above the bottom edge and is one font height tall.
      int offsetY = height - 2 - fontHeight;
      // Graphics colours carry no alpha, so translucency comes from a 1-px-wide ARGB column image
      // built with processAlpha true, rebuilt on each call.
      int[] data = new int[fontHeight];

      for (int i = 0; i < fontHeight; i++) {
        data[i] = 0x609292AA;
      }

      Image img = Image.createRGBImage(data, 1, fontHeight, true);
      for (int i = 0; i < textWidth + 4; i++) {
        // The column is tiled textWidth + 4 times. For example, width 240 and textWidth 100 give
        // columns at x = 68 through 171, matching the rectangle drawn below.
        int offsetX = ((width - textWidth) >> 1) - 2 + i;
        g.drawImage(img, offsetX, offsetY, 20);
      }

      g.setColor(0);
      // The shift binds looser than the subtraction, so this is (width - textWidth) / 2 - 2, the
      // same left edge as the tiled columns.
      g.drawRect((width - textWidth >> 1) - 2, offsetY, textWidth + 4, font.getHeight());
      g.setFont(font);
      g.drawString(label.name, width - textWidth >> 1, offsetY, 20);

    } else {
      // A non-flipped label that is not a CachedLabel throws ClassCastException here.
      Vector curve = ((CachedLabel) label).translatedPoints;
      int color = g.getColor();
      Font font = g.getFont();
      // The colour and font were only read, not changed, so returning here needs no restore.
      if (curve.size() != 8) {
        return;
      }

      String text = label.name;
      int[] start = (int[]) curve.elementAt(0);
      int[] end = (int[]) curve.elementAt(1);
      int[] leftMid = (int[]) curve.elementAt(2);
      int[] topLeft = (int[]) curve.elementAt(3);
      int[] topRight = (int[]) curve.elementAt(4);
      int[] rightOuter = (int[]) curve.elementAt(5);
      int[] rightMid = (int[]) curve.elementAt(6);
      int[] centerTop = (int[]) curve.elementAt(7);
      // The anchor is the midpoint of points 0 and 1. After the rewrite below, those points sit at
      // anchorX ± 2, so later calls compute the same anchor.
      int anchorX = (start[0] + end[0]) / 2;
      int anchorY = (start[1] + end[1]) / 2;
      // The horizontal gap between points 5 and 4, plus 2, is the width the text may take; the
      // first font strictly narrower than that is chosen.
      int labelWidth = Math.abs(rightOuter[0] - topRight[0]) + 2;
      Font chosenFont = findFittingFont(labelWidth, text);
      if (chosenFont == null) {
        chosenFont = getDefaultFont();
      }

      g.setFont(chosenFont);
      // These arrays are the ones stored in translatedPoints, so the label's shape is changed for
      // later calls. Points 0 and 1 form the 4-px base of the pointer on the anchor row, and
      // points 7 and 2 sit 4 px higher.
      centerTop[0] = start[0] = anchorX - 2;
      leftMid[0] = end[0] = anchorX + 2;
      end[1] = anchorY;
      start[1] = anchorY;
      // Points 3 and 6 share that row, which makes it the bottom edge of the text box.
      centerTop[1] = leftMid[1] = rightMid[1] = topLeft[1] = anchorY - 4;
      int textWidth = chosenFont.stringWidth(text);

      // Keep the label box inside the screen near the left and right edges
      if (anchorX < Offset.defaultWidth / 2 && anchorX < textWidth / 2 + 2) {
        // Near the left edge, the box is pinned at x = 2. For example, anchorX 20 and textWidth 60
        // give a box from 2 to 64.
        rightOuter[0] = rightMid[0] = 2;
        topLeft[0] = topRight[0] = 4 + textWidth;
      } else if (anchorX > Offset.defaultWidth / 2 && Offset.defaultWidth - anchorX < textWidth / 2 + 2) {
        // Near the right edge, with width 240, anchorX 230 and textWidth 60 (10 < 32), the box
        // runs from 176 to 238.
        rightOuter[0] = rightMid[0] = Offset.defaultWidth - 4 - textWidth;
        topLeft[0] = topRight[0] = Offset.defaultWidth - 2;
      } else {
        // Otherwise the box is centred. Anchor 120 and textWidth 60 give a box from 88 to 152.
        topLeft[0] = topRight[0] = anchorX + textWidth / 2 + 2;
        rightOuter[0] = rightMid[0] = anchorX - textWidth / 2 - 2;
      }

      // The top edge of the box lies one font height above its bottom edge.
      rightOuter[1] = topRight[1] = topLeft[1] - chosenFont.getHeight();
      // clipRect is read as left, top, right, bottom. These four tests are true whenever the box
      // overlaps it, and an overlap skips drawing after the font and colour are restored. The
      // points stay rewritten either way.
      if (clipRect != null) {
        boolean inside = topLeft[0] >= clipRect[0] && rightOuter[0] <= clipRect[2];
        inside = inside && topLeft[1] >= clipRect[1] && topRight[1] <= clipRect[3];
        if (inside) {
          g.setFont(font);
          g.setColor(color);
          return;
        }
      }

      g.setColor(0xFFFFCC);
      fillQuad(g, start, end, leftMid, centerTop);
      fillQuad(g, topLeft, topRight, rightOuter, rightMid);
      g.setColor(0);
      for (int i = 0; i < curve.size(); i++) {
        int[] current = (int[]) curve.elementAt(i);
        int[] next = i < curve.size() - 1 ? (int[]) curve.elementAt(i + 1) 
                                          : (int[]) curve.elementAt(0);
        
        g.drawLine(current[0], current[1], next[0], next[1]);
      }

      // This equals the box top, so with anchor 20 (TOP | LEFT) the text starts at the top-left
      // corner, 2 px in from the left edge.
      int textY = topLeft[1] - chosenFont.getHeight();
      g.drawString(text, rightOuter[0] + 2, textY, 20);
      g.setFont(font);
      g.setColor(color);
    }
  }

  /**
   * Always the last and smallest font, the fallback when nothing fits.
   */
  private static Font getDefaultFont() {
    return fonts[fonts.length - 1];
  }

  /**
   * Strictly narrower than maxWidth is required. It returns null when even the smallest font is
   * too wide, and the caller then uses the default.
   */
  private static Font findFittingFont(int maxWidth, String text) {
    for (int i = 0; i < fonts.length; i++) {
      if (fonts[i].stringWidth(text) < maxWidth) {
        return fonts[i];
      }
    }

    return null;
  }

  /**
   * Splits the quad into triangles abc and cda, so the four corners must be given in order around
   * the quad or the fill leaves a gap.
   */
  private static void fillQuad(Graphics g, int[] a, int[] b, int[] c, int[] d) {
    g.fillTriangle(a[0], a[1], b[0], b[1], c[0], c[1]);
    g.fillTriangle(c[0], c[1], d[0], d[1], a[0], a[1]);
  }

  /**
   * A cache of label icons indexed by LabelItem.rowIndex, filled lazily by loadIcon.
   */
  private static Image[] icons = new Image[15];

  /**
   * Indices outside 0..14 give null. A hit returns the cached image; otherwise the resource id for
   * that slot comes from ResourceIds.current. A null load result is stored as null, so the load is
   * tried again on the next call.
   */
  private static Image loadIcon(int index) {
    if (index >= icons.length || index < 0) {
      return null;
    }

    if (icons[index] != null) {
      return icons[index];
    }

    int imageIndex = -1;
    switch (index) {
      case 0: imageIndex = ResourceIds.current.labelIcon0; break;
      case 1: imageIndex = ResourceIds.current.labelIcon1; break;
      case 2: imageIndex = ResourceIds.current.labelIcon2; break;
      case 3: imageIndex = ResourceIds.current.labelIcon3; break;
      case 4: imageIndex = ResourceIds.current.labelIcon4; break;
      case 5: imageIndex = ResourceIds.current.labelIcon5; break;
      case 6: imageIndex = ResourceIds.current.labelIcon6; break;
      case 7: imageIndex = ResourceIds.current.labelIcon7; break;
      case 8: imageIndex = ResourceIds.current.labelIcon8; break;
      case 9: imageIndex = ResourceIds.current.labelIcon9; break;
      case 10: imageIndex = ResourceIds.current.labelIcon10; break;
      case 11: imageIndex = ResourceIds.current.labelIcon11; break;
      case 12: imageIndex = ResourceIds.current.labelIcon12; break;
      case 13: imageIndex = ResourceIds.current.labelIcon13; break;
      case 14: imageIndex = ResourceIds.current.labelIcon14; break;
    }

    if (imageIndex == -1) {
      return null;
    }

    Image image = ImageLoader.loadCachedImage(imageIndex);
    icons[index] = image;
    return image;
  }

  /**
   * Needs 1 or 2 translated points: the icon is drawn bottom-centred on the first point, and a
   * second point places the text. Text is stamped in white at (−1, −1) and (+1, +1) as a halo,
   * then in the highlight colour on top; the colour is not restored afterwards.
   */
  public final void drawLabel(Object graphics, LabelItem item) {
    if (((CachedLabel) item).translatedPoints == null || ((CachedLabel) item).translatedPoints.isEmpty()
        || ((CachedLabel) item).translatedPoints.size() > 2) {
      return;
    }

    Image icon = loadIcon(item.rowIndex);
    if (icon == null) {
      return;
    }

    Graphics g = (Graphics) graphics;
    int[] origin = (int[]) ((CachedLabel) item).translatedPoints.elementAt(0);
    g.drawImage(icon, origin[0], origin[1], Graphics.BOTTOM | Graphics.HCENTER);
    if (((CachedLabel) item).translatedPoints.size() == 2) {
      g.setFont(defaultFont);
      // halves takes precedence over text; when both are null, only the icon is drawn.
      if (item.text == null || item.halves != null) {
        if (item.halves == null) {
          return;
        }

        int[] start = (int[]) ((CachedLabel) item).translatedPoints.elementAt(1);
        g.setColor(StyleTable.colorWhite);
        g.drawString(item.halves[0], start[0] - 1, start[1] - 1, 20);
        g.drawString(item.halves[0], start[0] + 1, start[1] + 1, 20);
        g.setColor(StyleTable.colorHighlight);
        g.drawString(item.halves[0], start[0], start[1], 20);
        // The second half goes half of item.height below the first.
        int y2 = start[1] + (item.height >> 1);
        g.setColor(StyleTable.colorWhite);
        g.drawString(item.halves[1], start[0] - 1, y2 - 1, 20);
        g.drawString(item.halves[1], start[0] + 1, y2 + 1, 20);
        g.setColor(StyleTable.colorHighlight);
        g.drawString(item.halves[1], start[0], y2, 20);

        return;
      }

      int[] offset = (int[]) ((CachedLabel) item).translatedPoints.elementAt(1);
      g.setColor(StyleTable.colorWhite);
      g.drawString(item.text, offset[0] - 1, offset[1] - 1, 20);
      g.drawString(item.text, offset[0] + 1, offset[1] + 1, 20);
      g.setColor(StyleTable.colorHighlight);
      g.drawString(item.text, offset[0], offset[1], 20);
    }
  }

  /**
   * Draws a red line only for exactly two points; the colour is left red for the caller.
   */
  public final void drawSegment(Object graphics, Segment segment) {
    if (segment.translatedPoints == null || segment.translatedPoints.size() != 2) {
      return;
    }

    Graphics g = (Graphics) graphics;
    int[] start = (int[]) segment.translatedPoints.elementAt(0);
    g.setColor(0xFF0000);
    int[] end = (int[]) segment.translatedPoints.elementAt(1);
    g.drawLine(start[0], start[1], end[0], end[1]);
  }

  /**
   * Chooses an image by marker.id. Id 0 with a nonzero priority is drawn as a rotated pixel copy
   * centred on values; id 5 comes from ImageHolder; id 10 is delegated to drawElement. Ids not
   * listed leave image null, so nothing is drawn.
   */
  public final void drawMarker(Object graphics, Marker marker) {
    Image image = null;
    Graphics g = (Graphics) graphics;
    switch (marker.id) {
      case 0:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon0);
        if (marker.priority != 0 && image != null) {
          try {
            // The size is taken from each call's image, but the buffers are allocated and
            // sourcePixels is read only on first use, so later rotations work from those first
            // pixels.
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();

            if (rotatedPixels == null) {
              rotatedPixels = new int[imageWidth * imageHeight];
              sourcePixels = new int[imageWidth * imageHeight];
              image.getRGB(sourcePixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            }

            // priority serves as the angle in degrees. rotateImage returns at once when the angle
            // equals lastAngle, so a repeated angle redraws the previous result.
            rotateImage(marker.priority, rotatedPixels);

            g.drawRGB(rotatedPixels, 0, imageWidth, 
              marker.values[0] - imageWidth / 2, 
              marker.values[1] - imageHeight / 2, 
              imageWidth, imageHeight, true);

            return;
          } catch (Exception e) {
            return;
          }
        }
        // Id 0 with priority 0 falls through to the plain drawImage below.
        break;

      case 1:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon1);
        break;

      case 2:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon2);
        break;

      case 3:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon3);
        break;

      case 4:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon4);
        break;

      case 5:
        image = ImageHolder.getImage(marker.startOffset, false);
        break;

      case 6:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon6);
        break;

      case 7:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon7);
        break;

      case 8:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon8);
        break;

      case 9:
        image = ImageLoader.loadCachedImage(ResourceIds.current.markerIcon9);
        break;

      case 10:
        drawElement(g, marker);
        return;
    }

    // marker.kind is passed as the drawImage anchor, and at least two values are needed for the
    // position.
    if (image != null && marker.values != null && marker.values.length >= 2) {
      g.drawImage(image, marker.values[0], marker.values[1], marker.kind);
      if (marker.label != null && marker.label.length() > 0) {
        Font font = getDefaultFont();
        int fontHeight = font.getHeight();
        int textWidth = font.stringWidth(marker.label);

        int originX, originY, paddingY;
        // For id 9 the label goes right of the image. For other ids it goes above the image's left
        // edge, shifted 6 px further left when the text is at least twice the image width (for
        // example, text 40 wide against an image 16 wide).
        if (marker.id == 9) {
          originX = marker.values[0] + (image.getWidth() >> 1) + 1;
          originY = marker.values[1] - fontHeight;
          paddingY = 5;
        } else {
          if (textWidth < image.getWidth() << 1) {
            originX = marker.values[0] - (image.getWidth() >> 1);
            originY = marker.values[1] - (image.getHeight() >> 1) - fontHeight;
            paddingY = 2;
          } else {
            originX = marker.values[0] - (image.getWidth() >> 1) - 6;
            originY = marker.values[1] - (image.getHeight() >> 1) - fontHeight;
            paddingY = 2;
          }
        }

        int offsetY = originY + paddingY;
        int bgColor = 0xA1EDE7;
        int borderColor = 0xC0C0C0;

        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(font);

        g.setColor(bgColor);
        g.fillRect(originX, offsetY, textWidth + 4, fontHeight - 2);
        g.setColor(borderColor);
        g.drawRect(originX, offsetY, textWidth + 4, fontHeight - 2);

        g.setColor(StyleTable.colorWhite);
        // As in drawLabel, white copies offset diagonally form a halo under the black text; the
        // font and colour read at entry are restored afterwards.
        g.drawString(marker.label, originX + 1, offsetY - 1, 20);
        g.drawString(marker.label, originX + 3, offsetY + 1, 20);

        g.setColor(0);
        g.drawString(marker.label, originX + 2, offsetY, 20);
        g.setFont(oldFont);
        g.setColor(oldColor);
      }
    }
  }

  /**
   * Builds a Ring at the marker position with its flags and hands it to Renderer using endOffset;
   * any Throwable is swallowed, so a failure simply draws nothing.
   */
  private static void drawElement(Graphics graphics, Marker marker) {
    try {
      Ring ring = new Ring((byte) 0, marker.values[0], marker.values[1], marker.flags);
      Renderer.getInstance().drawPolygon(ring, graphics, marker.endOffset, false, true);
    } catch (Throwable e) {
    }
  }

  /**
   * Default 13 × 13 until drawMarker measures the id-0 icon; rotateImage uses these for all its
   * indexing.
   */
  public int imageWidth = 13, imageHeight = 13;
  public int[] rotatedPixels = null;
  public int[] sourcePixels = null;
  public int[] cornerColors = new int[4];
  public int[] cornerWeights = new int[4];
  /**
   * rotateImage compares the requested angle with this to skip recomputation.
   */
  public int lastAngle = 0;
  /**
   * Kept by reference from setClipRect, so later edits to the caller's array change the overlap
   * test in drawTooltip.
   */
  public int[] clipRect = null;

  // Rotates the source pixels into pixels with bilinear filtering, using fixed-point sine and cosine
  private void rotateImage(int degrees, int[] pixels) throws Exception {
    // Java's % keeps the sign, so negative degrees give an angle between −359 and −1.
    int angle = degrees % 360;
    if (angle == lastAngle) {
      return;
    } else if (angle == 0) {
      System.arraycopy(sourcePixels, 0, pixels, 0, imageWidth * this.imageHeight);
      lastAngle = 0;
      return;
    } else {
      // Every destination pixel starts as 0xFFFFFF with zero alpha, which is what uncovered pixels
      // keep.
      ArrayTools.fill(pixels, 0, pixels.length, 16777215);
      // The later >> 16 and & 65535 treat the sin and cos products as 16.16 fixed-point values.
      int sin = ByteCodec.sin(angle << 8);
      int cos = ByteCodec.cos(angle << 8);
      // x and y run over coordinates centred on the image; for 13 they go from −7 to 5.
      int x, y = (0 - this.imageHeight) >> 1;

      for (int i = 0; i < (int) this.cornerColors.length; i++) {
        this.cornerColors[i] = 0;
      }

      for (int i = 0; i < (int) this.cornerWeights.length; i++) {
        this.cornerWeights[i] = 0;
      }

      for (int j = 0; j < this.imageHeight; j++) {
        x = (0 - imageWidth) >> 1;
        for (int i = 0; i < imageWidth; i++) {
          // Each destination pixel is mapped back into the source, and half the size in 16.16 form
          // (size << 15) moves the origin back to the corner. v yields the column and u the row.
          int u = -x * sin + y * cos;
          int v = x * cos + y * sin;
          v += imageWidth << 15;
          u += this.imageHeight << 15;
          int iU = v >> 16;
          int iV = u >> 16;

          // Both axes are bounded by imageWidth, as for a square icon; the −1 keeps the right and
          // lower neighbours in range.
          if (iU < 0 || iU >= imageWidth - 1 || iV < 0 || iV >= imageWidth - 1) {
            x++;
            continue;
          }

          // The fractional parts are reduced to 8 bits, 0 to 255, and serve as interpolation
          // weights.
          int dU = (v & 65535) >> 8;
          int dV = (u & 65535) >> 8;

          // A source pixel of exactly 0 is treated as the 0xFFFFFF background colour.
          this.cornerColors[0] = sourcePixels[iU + iV * imageWidth] == 0 ? 16777215 : sourcePixels[iU + iV * imageWidth];
          this.cornerColors[1] = sourcePixels[(iU + 1) + iV * imageWidth] == 0 ? 16777215 : sourcePixels[(iU + 1) + iV * imageWidth];
          this.cornerColors[2] = sourcePixels[iU + (iV + 1) * imageWidth] == 0 ? 16777215 : sourcePixels[(1 + iV) * imageWidth + iU];
          this.cornerColors[3] = sourcePixels[(iU + 1) + (iV + 1) * imageWidth] == 0 ? 16777215 : sourcePixels[(iU + 1) + (iV + 1) * imageWidth];

          // The top byte of the output is the average of the four source pixels' top bytes, taken
          // with an arithmetic shift.
          int opacity = ((sourcePixels[iU + iV * imageWidth] >> 24) + (sourcePixels[(1 + iU) + iV * imageWidth] >> 24) 
            + (sourcePixels[iU + (iV + 1) * imageWidth] >> 24) + (sourcePixels[(iU + 1) + (iV + 1) * imageWidth] >> 24)) >> 2;

          // A destination pixel is written only when at least one corner differs from the
          // background; otherwise it keeps the initial fill.
          if (this.cornerColors[0] != 16777215 || this.cornerColors[1] != 16777215 || this.cornerColors[2] != 16777215 || this.cornerColors[3] != 16777215) {
            // The weights sum to 255 × 255 = 65025, close to 2^16, so the >> 16 below scales back
            // to 0..255. For dU = dV = 128 they are 16129, 16256, 16256 and 16384.
            this.cornerWeights[0] = (255 - dU) * (255 - dV);
            this.cornerWeights[1] = dU * (255 - dV);
            this.cornerWeights[2] = (255 - dU) * dV;
            this.cornerWeights[3] = dU * dV;
            int blue = 0;
            int green = 0;
            int red = 0;

            for (int d = 0; d < 4; d++) {
              int r = this.cornerColors[d] >> 16 & 255;
              int g = this.cornerColors[d] >> 8 & 255;
              int b = this.cornerColors[d] & 255;
              red += r * this.cornerWeights[d];
              green += g * this.cornerWeights[d];
              blue += b * this.cornerWeights[d];
            }

            int finalR = red >> 16 & 255;
            int finalG = green >> 16 & 255;
            int finalB = blue >> 16 & 255;
            if (finalR >= 255) finalR = 255;
            if (finalG >= 255) finalG = 255;
            if (finalB >= 255) finalB = 255;

            pixels[j * imageWidth + i] = (opacity << 24) + (finalR << 16) + (finalG << 8) + finalB;
          }

          x++;
        }

        y++;
      }

      // Recorded only after a full rotation, so the early return at the top reuses this result.
      this.lastAngle = angle;
    }
  }

  /**
   * Does nothing until ensureCanvas has run; the canvas draws through the Graphics handed in on
   * each call.
   */
  public final void paintWith(Object context, RoadLabel shape) {
    if (canvas != null) {
      canvas.graphics = (Graphics) context;
      canvas.drawText(shape);
    }
  }

  /**
   * Before the canvas exists, every character is reported as 13 px wide.
   */
  public final int charWidth(char ch) {
    return canvas != null ? TextCanvas.charWidth(ch) : 13;
  }

  /**
   * Falls back to 13, matching charWidth, until the canvas exists.
   */
  public final int getLineHeight() {
    return canvas != null ? TextCanvas.fontHeight() : 13;
  }

  /**
   * Picks a unit set from ConstantTables.codeTable[1] and converts holder.height to the distance
   * covered by holder.width pixels. It rounds that distance to a step from a fixed table, scales
   * the bar to the step, and draws bar and label at the bottom left.
   */
  public final void drawScale(Object graphics, ValueHolder holder) {
    int screenHeight = ((SceneView) SceneView.getInstance()).height;
    Graphics g = (Graphics) graphics;
    g.setColor(0);
    int unitType = ConstantTables.codeTable[1];
    // The long arithmetic keeps the product from overflowing before the >> 13.
    long rawDistance = ((long) holder.height * Formatter.scaleFactors[unitType]) >> 13;
    String unitLabel = Formatter.shortUnitNames[unitType];

    long scaledDistance = rawDistance;
    int barWidth;
    // The bands do not always round up: raw 1200 picks 2000 and raw 11000 picks 10000. For raw 250
    // and holder.width 100, the step is 400 and the bar is 160 px.
    if (unitType == 0) {
      scaledDistance = 20l;

      if (rawDistance < 30l) {
        scaledDistance = 20l;
      } else if (rawDistance < 50l) {
        scaledDistance = 50l;
      } else if (rawDistance < 100l) {
        scaledDistance = 100l;
      } else if (rawDistance < 200l) {
        scaledDistance = 200l;
      } else if (rawDistance < 400l) {
        scaledDistance = 400l;
      } else if (rawDistance < 800l) {
        scaledDistance = 800l;
      } else if (rawDistance < 1500l) {
        scaledDistance = 2000l;
      } else if (rawDistance < 3000l) {
        scaledDistance = 3000l;
      } else if (rawDistance < 6000l) {
        scaledDistance = 6000l;
      } else if (rawDistance < 12000l) {
        scaledDistance = 10000l;
      } else if (rawDistance < 23000l) {
        scaledDistance = 20000l;
      } else if (rawDistance < 50000l) {
        scaledDistance = 50000l;
      } else if (rawDistance < 100000l) {
        scaledDistance = 100000l;
      } else if (rawDistance < 200000l) {
        scaledDistance = 200000l;
      } else if (rawDistance < 400000l) {
        scaledDistance = 400000l;
      } else {
        scaledDistance = 800000l;
      }

      // Calculate bar width
      barWidth = (int) (holder.width * scaledDistance / rawDistance);
      // From 1000 up the value is shown in the larger unit, so 2000 becomes "2" plus
      // distanceUnitNames[0].
      if (scaledDistance >= 1000l) {
        scaledDistance /= 1000l;
        unitLabel = Formatter.distanceUnitNames[unitType];
      }
    } else {
      // In the other unit set, a raw distance of 200000 or more keeps its own value as the step.
      if (rawDistance < 100l) {
        scaledDistance = 50l;
      } else if (rawDistance < 200l) {
        scaledDistance = 100l;
      } else if (rawDistance < 500l) {
        scaledDistance = 200l;
      } else if (rawDistance < 1000l) {
        scaledDistance = 500l;
      } else if (rawDistance < 2000l) {
        scaledDistance = 1000l;
      } else if (rawDistance < 3000l) {
        scaledDistance = 2640l;
      } else if (rawDistance < 5000l) {
        scaledDistance = 5280l;
      } else if (rawDistance < 10000l) {
        scaledDistance = 10560l;
      } else if (rawDistance < 200000l) {
        scaledDistance = 21120l;
      }

      barWidth = (int) (holder.width * scaledDistance / rawDistance);
      if (scaledDistance > 2000l) {
        // Integer division: 5280 gives 1 and 21120 gives 4, but 2640 gives 0, which the ".5"
        // prefix turns into a label like "0.5" followed by the unit name.
        scaledDistance /= 5280l;
        unitLabel = Formatter.distanceUnitNames[unitType];
        if (scaledDistance == 0l) {
          unitLabel = ".5" + unitLabel;
        }
      }
    }

    String labelText = scaledDistance + unitLabel;
    int positionX = 15;
    Font smallFont = (Font) getFont(3);
    int textWidth = smallFont.stringWidth(labelText);
    // The bar sits 7 px above the bottom edge, with 3-px end ticks and a doubled baseline. The
    // label goes right of the bar; only the font is restored, and the colour is left black.
    int baseY = screenHeight - 7;
    int rightX = 15 + barWidth;
    g.drawLine(positionX, baseY - 3, positionX, baseY);
    g.drawLine(rightX, baseY - 3, rightX, baseY);
    g.drawLine(positionX, baseY, rightX, baseY);
    g.drawLine(positionX, baseY + 1, rightX, baseY + 1);
    Font originalFont = g.getFont();
    g.setFont(smallFont);
    g.drawString(labelText, rightX + 3, baseY - smallFont.getHeight(), 20);
    g.setFont(originalFont);
  }

  /**
   * Created once at the screen size of that moment; later size changes do not resize it.
   */
  public final void ensureCanvas() {
    if (canvas == null) {
      canvas = new TextCanvas(
        ((SceneView) SceneView.getInstance()).width, 
        ((SceneView) SceneView.getInstance()).height
      );
    }
  }

  /**
   * Only a 4-element array is kept; anything else clears the rectangle, which turns off the
   * overlap skip in drawTooltip.
   */
  public final void setClipRect(int[] rect) {
    this.clipRect = rect != null && rect.length == 4 ? rect : null;
  }
}
