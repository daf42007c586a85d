/*
 * Resolves image ids to regions of a small set of PNG sheets. Each id's record in the resource
 * table holds six shorts: x, y, width, height, sheet slot and transform. Sheets load on demand
 * into a 21-slot shared cache, and loading an evictable sheet first frees one other evictable
 * sheet. getSlotImage picks an id from one of two ten-entry tables and resolves it the same way.
 * getImage and getSpecialImage hand off to ImageStore, except special id 28.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	/**
	 * Loaded once in the static block from the configured path; loadCachedImage reads every record
	 * from it.
	 */
	private static ResourceTable resources;
	/**
	 * Indexed by sheet slot; the resource path of a slot is "/" + name + ".png".
	 */
	private static final String[] imageNames;
	private static final short[] primaryImageIds;
	private static final short[] secondaryImageIds;
	/**
	 * A null entry means the sheet is not loaded. The field is public, so other code can read or
	 * clear slots directly.
	 */
	public static Image[] imageCache;
	/**
	 * Per-slot flag. A true slot may be dropped when another evictable sheet is loaded. Slots 1,
	 * 4, 5, 11 and 17 stay cached once loaded.
	 */
	private static boolean[] evictable;

	static {
		imageNames = new String[] { "ui_images", "turns", "transparent", "number", "andthen", "logo", "compass",
				"nav", "background", "local_image", "cursors", "smallturns", "title", "icon_homepage", "gps", "compass",
				"compass_arrow", "poi", "sky_night", "map_square", "grey_gps" };
		primaryImageIds = new short[] { (short) AppConfig.imageIds.primaryId0, (short) AppConfig.imageIds.primaryId1,
				(short) AppConfig.imageIds.primaryId2, (short) AppConfig.imageIds.primaryId3,
				(short) AppConfig.imageIds.primaryId4, (short) AppConfig.imageIds.primaryId5,
				(short) AppConfig.imageIds.primaryId6, (short) AppConfig.imageIds.primaryId7,
				(short) AppConfig.imageIds.primaryId8, (short) AppConfig.imageIds.primaryId9 };
		secondaryImageIds = new short[] { (short) AppConfig.imageIds.secondaryId0, (short) AppConfig.imageIds.secondaryId1,
				(short) AppConfig.imageIds.secondaryId2, (short) AppConfig.imageIds.secondaryId3,
				(short) AppConfig.imageIds.secondaryId4, (short) AppConfig.imageIds.secondaryId5,
				(short) AppConfig.imageIds.secondaryId6, (short) AppConfig.imageIds.secondaryId7,
				(short) AppConfig.imageIds.secondaryId8, (short) AppConfig.imageIds.secondaryId9 };
		ImageLoader.imageCache = new Image[21];
		evictable = new boolean[] { true, false, true, true, false, false, true, true, true, true, true, false, true,
				true, true, true, true, false, true, true, true, true };
		ImageLoader.resources = ResourceTable.load(AppConfig.imageIds.resourcePath);
	}

	public static Image getImage(final int id) {
		return ImageStore.getImage(id);
	}

	public static Image getSpecialImage(final int id) {
		// Only id 28 goes through the sheet cache, using the configured special id; every other id
		// gets ImageStore's scaled image.
		if (id == 28) {
			return loadCachedImage(AppConfig.imageIds.specialImageId);
		}
		return ImageStore.getScaledImage(id);
	}

	/**
	 * Synchronized so that eviction and loading of the shared cache cannot interleave between
	 * callers. Any exception, including a bad crop, ends in null.
	 */
	public static synchronized Image loadCachedImage(final int id) {
		try {
			final short[] value;
			// Indices 0 to 5 are read below, so shorter records are rejected.
			if ((value = ImageLoader.resources.readShortArray(id)) == null || value.length < 6) {
				return null;
			}
			final short slot;
			if ((slot = value[4]) < 0 || slot > 21) {
				return null;
			}
			Image image;
			if ((image = ImageLoader.imageCache[slot]) == null) {
				// 加载可回收的图片前先释放一张已缓存的可回收图片
				if (evictable[slot]) {
					// Frees at most one sheet: the lowest-index evictable slot that is loaded. The
					// requested slot is still empty here, so it is never the one freed.
					for (int i = 0; i < 21; ++i) {
						if (ImageLoader.imageCache[i] != null && evictable[i]) {
							ImageLoader.imageCache[i] = null;
							break;
						}
					}
				}
				// A missing or unreadable PNG leaves the slot empty, so the next request tries the
				// load again.
				try {
					image = Image.createImage("/" + ImageLoader.imageNames[slot] + ".png");
				} catch (Exception ignored) {
					image = null;
				}
				if (image != null) {
					ImageLoader.imageCache[slot] = image;
				}
			}
			if (image == null) {
				return null;
			}
			// If the width or height does not fit the sheet, the whole sheet is returned
			// uncropped. For example, width 40 on a 32-pixel-wide sheet returns the sheet. x and y
			// are not checked here; a crop out of range throws, and the outer catch returns null.
			if (value[2] > image.getWidth() || value[3] > image.getHeight() || value[2] < 0 || value[3] < 0) {
				return image;
			}
			// value[5] is passed as the MIDP transform argument of the region-copy overload of
			// createImage.
			return Image.createImage(image, value[0], value[1], value[2], value[3], value[5]);
		} catch (Exception ex) {
			return null;
		}
	}

	public static synchronized Image getSlotImage(final int index, final boolean primary) {
		try {
			// Both tables hold ten ids, so any index outside 0 to 9 yields null.
			if (index < 0 || index > 9) {
				return null;
			}
			if (primary) {
				return loadCachedImage(ImageLoader.primaryImageIds[index]);
			}
			return loadCachedImage(ImageLoader.secondaryImageIds[index]);
		} catch (Exception ex) {
			return null;
		}
	}
}
