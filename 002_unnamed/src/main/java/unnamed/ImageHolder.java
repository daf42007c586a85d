package unnamed;

import javax.microedition.lcdui.Image;

// image loader/cache

public final class ImageHolder {

	private static Image[] normalImages = null;
	private static Image[] altImages = null;

	static {
		int[] theme = { 16711680, 16753920, 16776960, 3329330 };
	}

	/**
	 * 
	 * Gets images icons.
	 * 
	 * @param index The index of the icon, starting at 1.
	 * @param alt Whether to use the alternative icon set.
	 * 
	 * @return The associated icon, or null if the index is out of range.
	 */
	public static Image getImage( int index, boolean alt ) {
		Image loaded = null;
		Image[] atlas = null;
		if ( alt ) {
			// Each icon set is loaded once, on first request, and reused afterwards.
			if ( altImages == null ) {
				altImages = new Image[] { ImageLoader.loadCachedImage( AppConfig.textIds.altIconA ),
						ImageLoader.loadCachedImage( AppConfig.textIds.altIconB ),
						ImageLoader.loadCachedImage( AppConfig.textIds.altIconC ) };
			}

			atlas = altImages;
		} else {

			if ( normalImages == null ) {
				normalImages = new Image[] { ImageLoader.loadCachedImage( AppConfig.textIds.iconA ),
						ImageLoader.loadCachedImage( AppConfig.textIds.iconB ),
						ImageLoader.loadCachedImage( AppConfig.textIds.iconC ) };
			}

			atlas = normalImages;
		}
		// The index is 1-based: 1 maps to atlas[0]. An index of 0 or past the set's size returns
		// null.
		index--;
		if ( index >= 0 && index < atlas.length ) {
			loaded = atlas[ index ];
		}
		return loaded;
	}

}
