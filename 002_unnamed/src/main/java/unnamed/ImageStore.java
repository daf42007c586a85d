/*
 * Loads images by resource id from game settings, keeps decoded images in a cache keyed by id, and
 * makes nearest-neighbour scaled copies. getScaledImage picks a scale from the id's range, fetches
 * the base image through loadImage, and scales it through two static pixel buffers; getImage reads
 * ids shifted by 200, unscaled. Both buffers are fixed at 97 × 87 pixels and shared, so scaling is
 * synchronized, and a source or result with more pixels than that makes the copy throw and return
 * null. Scaled results are not cached.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageStore {

    /**
     * Both buffers hold imgWidth × imgHeight = 97 × 87 = 8439 ints, which caps the pixel count of
     * any image scaled here.
     */
    private static int imgWidth = 97;
    private static int imgHeight = 87;

    public static int[] imgBuffer = new int[imgWidth * imgHeight];
    private static int[] imgBuffer1 = new int[imgWidth * imgHeight];

    /**
     * Maps Integer ids to Images; entries are only ever added, so every image loaded stays in
     * memory.
     */
    private static Hashtable imgCache = new Hashtable();

    /**
     * Returns the cached image when present; otherwise decodes the bytes that game settings holds
     * for the id and caches the result. No data gives null and caches nothing, so the next call
     * reads settings again.
     */
    private static Image loadImage(int resId) {
    	Image img;

        if((img = (Image)imgCache.get(new Integer(resId))) != null) {
            return img;
        }
        byte[] data = null;
        if((data = AppConfig.gameSettings.read(new Integer(resId))) != null) {
            img = Image.createImage(data, 0, data.length);
            imgCache.put(new Integer(resId), img);
            return img;
        }
        
        return null;
    }

    // ids from 3000, 2000 and 1000 up give the base image scaled to 3/4, 1/2 and 2/3
    public static Image getScaledImage(int resId) {
        try {
        	Image res = null;

            Image img = null;
            // Example: id 2005 loads image 5 and halves it, so 80 × 60 becomes 40 × 30; 3005 gives
            // 60 × 45 and 1005 gives 53 × 40. Ids below 1000 return the cached image itself, and a
            // missing base image returns null.
            if(resId >= 3000) {
                resId -= 3000;
                if((img = loadImage(resId)) == null) {
                   return img;
                }
                res = scaleImage(img, img.getWidth() * 3 / 4, img.getHeight() * 3 / 4);
            } else if(resId >= 2000) {
                resId -= 2000;
                if((img = loadImage(resId)) == null) {
                   return img;
                }
                res = scaleImage(img, img.getWidth() / 2, img.getHeight() / 2);
            } else if(resId >= 1000) {
                resId -= 1000;
                if((img = loadImage(resId)) == null) {
                   return img;
                }
                res = scaleImage(img, img.getWidth() * 2 / 3, img.getHeight() * 2 / 3);
            } else {
                res = loadImage(resId);
            }

            return res;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Example: getImage(5) loads resource 205 at full size; any exception becomes null.
     */
    public static Image getImage(int resId) {
        try {
            return loadImage(resId + 200);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Synchronized because every call reads into imgBuffer and writes into imgBuffer1, and both
     * are static.
     */
    private synchronized static Image scaleImage(Image srcImg, int destWidth, int destHeight) {
        return scaleImageInto(srcImg, destWidth, destHeight, imgBuffer);
    }

    private static Image scaleImageInto(Image srcImg, int destWidth, int destHeight, int[] destBuffer) {
        try {
        	int srcWidth = srcImg.getWidth();
        	int srcHeight = srcImg.getHeight();

            if(srcImg.isMutable() == true) {
            }
            
            // The buffer must hold srcWidth × srcHeight ints, or getRGB throws and the method
            // returns null.
            srcImg.getRGB(destBuffer, 0, srcWidth, 0, 0, srcWidth, srcHeight);

            // One source index per output row and per output column, stored as short.
            short[] srcYLookup = new short[destHeight];
            short[] srcXLookup = new short[destWidth];

            // map each destination row to a source row
            int srcYIndex = 0;
            int destYIndex = 0;
            int srcYStep = 0;
            int destYStep = 0;
            // Both counters step through max(src, dest) ticks: srcYIndex advances when srcYStep
            // passes maxHeight and destYIndex when destYStep does, so each output row takes the
            // source row reached at that tick. Example: 4 source rows to 2 output rows ends as {1,
            // 3}; 2 source rows to 4 gives {0, 0, 1, 1}.
            int maxHeight = srcHeight > destHeight ? srcHeight : destHeight;
            for(int i = 0; i <= maxHeight; i++) {
                srcYLookup[destYIndex] = (short)srcYIndex;
                srcYStep += srcHeight;
                destYStep += destHeight;
                if(srcYStep > maxHeight) {
                    srcYStep -= maxHeight;
                    srcYIndex++;
                }
                if(destYStep > maxHeight) {
                    destYStep -= maxHeight;
                    destYIndex++;
                }
            }

            // map each destination column to a source column
            int srcXIndex = 0;
            int destXIndex = 0;
            int srcXStep = 0;
            int destXStep = 0;
            // Same stepping for columns; the entries are x offsets within a source row.
            int maxWidth = srcWidth > destWidth ? srcWidth : destWidth;
            for(int i = 0; i <= maxWidth; i++) {
                srcXLookup[destXIndex] = (short)srcXIndex;
                srcXStep += srcWidth;
                destXStep += destWidth;
                if(srcXStep > maxWidth) {
                    srcXStep -= maxWidth;
                    srcXIndex++;
                }
                if(destXStep > maxWidth) {
                    destXStep -= maxWidth;
                    destXIndex++;
                }
            }

            // Output rows are packed one after another in imgBuffer1, destWidth ints apart.
            int destOffset = 0;
            int srcOffset = 0;
            short lastSrcY = -1;
            for(int y = 0; y < destHeight; y++) {
                if(lastSrcY == srcYLookup[y]) {
                    // same source row again: repeat the previous output row
                    System.arraycopy(imgBuffer1, destOffset - destWidth, imgBuffer1, destOffset, destWidth);
                } else {
                    for(int x = 0; x < destWidth; x++) {
                        imgBuffer1[destOffset + x] = destBuffer[srcOffset + srcXLookup[x]];
                    }
                    srcOffset += (srcYLookup[y] - lastSrcY) * srcWidth;
                }
                lastSrcY = srcYLookup[y];
                destOffset += destWidth;
            }
            
            // With processAlpha false the result is opaque; only the first destWidth × destHeight
            // ints of imgBuffer1 are used.
            return Image.createRGBImage(imgBuffer1, destWidth, destHeight, false);
            		
        } catch(Exception e) {
            return null;
        }
    }
}
