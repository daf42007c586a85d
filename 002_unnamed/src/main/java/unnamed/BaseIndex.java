package unnamed;

/**
 * The image-id table. An image id is the byte offset of a record {x, y, width, height, sheet slot,
 * transform} in the sprite table resourcePath (see ImageLoader). A subclass fills resourcePath and
 * the offsets of one build in initConstants (SpriteIndex) and then calls nameSprites, which gives
 * the named ids the code draws with one offset each; the list of which name is which record and
 * its size is in 002_unnamed/tools/IMAGES.md.
 *
 * The same object is read under several names (AppConfig.textIds, imageIds, images, ...): a
 * BaseIndex registers itself under all of them when it is made.
 */
public abstract class BaseIndex {
    public String resourcePath;
    public int spriteOffset2, spriteOffset3, spriteOffset4, spriteOffset5, spriteOffset6,
            spriteOffset7, spriteOffset8, spriteOffset9, spriteOffset10, spriteOffset11,
            spriteOffset12, spriteOffset13, spriteOffset14, spriteOffset15, spriteOffset16,
            spriteOffset17, spriteOffset18, spriteOffset19, spriteOffset20, spriteOffset21,
            spriteOffset22, spriteOffset23, spriteOffset24, spriteOffset25, spriteOffset26,
            spriteOffset27, spriteOffset28, spriteOffset29, spriteOffset30, spriteOffset31,
            spriteOffset32, spriteOffset33, spriteOffset34, spriteOffset35, spriteOffset36,
            spriteOffset37, spriteOffset38, spriteOffset39, spriteOffset40, spriteOffset41,
            spriteOffset42, spriteOffset43, spriteOffset44, spriteOffset45, spriteOffset46,
            spriteOffset47, spriteOffset48, spriteOffset49, spriteOffset50, spriteOffset51,
            spriteOffset52, spriteOffset53, spriteOffset54, spriteOffset55, spriteOffset56,
            spriteOffset57, spriteOffset58, spriteOffset59, spriteOffset60, spriteOffset61,
            spriteOffset62, spriteOffset63, spriteOffset64, spriteOffset65, spriteOffset66,
            spriteOffset67, spriteOffset68, spriteOffset69, spriteOffset70, spriteOffset71,
            spriteOffset72, spriteOffset73, spriteOffset74, spriteOffset75, spriteOffset76,
            spriteOffset77, spriteOffset78, spriteOffset79, spriteOffset80, spriteOffset81,
            spriteOffset82, spriteOffset83, spriteOffset84, spriteOffset85, spriteOffset86,
            spriteOffset87, spriteOffset88, spriteOffset89, spriteOffset90, spriteOffset91,
            spriteOffset92, spriteOffset93, spriteOffset94, spriteOffset95, spriteOffset96,
            spriteOffset97, spriteOffset98, spriteOffset99, spriteOffset100, spriteOffset101,
            spriteOffset102, spriteOffset103, spriteOffset104, spriteOffset105, spriteOffset106,
            spriteOffset107, spriteOffset108, spriteOffset109, spriteOffset110, spriteOffset111,
            spriteOffset112, spriteOffset113, spriteOffset114, spriteOffset115, spriteOffset116,
            spriteOffset117, spriteOffset118, spriteOffset119, spriteOffset120, spriteOffset121,
            spriteOffset122, spriteOffset123, spriteOffset124, spriteOffset125, spriteOffset126,
            spriteOffset127, spriteOffset128, spriteOffset129, spriteOffset130, spriteOffset131,
            spriteOffset132;
    public int frameTopLeft, frameTop, frameTopRight, frameLeft, frameRight, frameBottomLeft,
            frameBottom, frameBottomRight, upArrow, upArrowId, upArrowImageId, downArrow,
            downArrowId, downArrowImageId, leftArrow, imgArrowLeft, rightArrow, imgArrowRight,
            iconPrev, iconNext, bgTileId, bgTileFocusedId, selectedIconId, normalIconId, imgBadge,
            imgBarStart, imgBarTile, imgBarEnd, imgLeft, imgRight, cornerButton, imgDivider,
            imgHeader, imgFooter, popupIcon, barImageId, emptyBarImageId, infoIconId, tileImage,
            titleBackgroundImage, imageId, backgroundImage, bg, primaryId0, primaryId1, primaryId2,
            primaryId3, primaryId4, primaryId5, primaryId6, primaryId7, primaryId8, primaryId9,
            smallDot, smallF, smallK, smallM, smallMi, secondaryId0, secondaryId1, secondaryId2,
            secondaryId3, secondaryId4, secondaryId5, secondaryId6, secondaryId7, secondaryId8,
            secondaryId9, largeDot, largeF, largeK, largeM, largeMi, dialImageId, centerImageId,
            footerIconId, arrowImage, startImage, endImage, viaImage, cursorImageId,
            cursorAltImageId, backgroundId, specialImageId, left, right, tile, leftAlt, tileAlt,
            iconA, iconB, iconC, altIconA, altIconB, altIconC, iconBadge, iconBest, iconDown,
            iconFlag, iconLevel1, iconLevel3, subMenuIcon1, subMenuIcon2, subMenuIcon3,
            subMenuIcon4, subMenuIcon5, subMenuIcon6, subMenuIconOff1, subMenuIconOff2,
            subMenuIconOff3, subMenuIconOff4, subMenuIconOff5, subMenuIconOff6, markerIcon0,
            markerIcon1, markerIcon2, markerIcon3, markerIcon4, markerIcon6, markerIcon7,
            markerIcon8, markerIcon9, labelIcon0, labelIcon1, labelIcon2, labelIcon3, labelIcon4,
            labelIcon5, labelIcon6, labelIcon7, labelIcon8, labelIcon9, labelIcon10, labelIcon11,
            labelIcon12, labelIcon13, labelIcon14;

    protected BaseIndex() {
        AppConfig.imageIds = AppConfig.images = AppConfig.icons = AppConfig.assets = AppConfig.resources = this;
        ResourceIds.current = this;
    }

    public abstract void initConstants();

    /**
     * Gives each named id its record; names on one line share a picture.
     */
    protected final void nameSprites() {
        frameTopLeft = spriteOffset2;
        frameTop = spriteOffset3;
        frameTopRight = spriteOffset4;
        frameLeft = spriteOffset5;
        frameRight = spriteOffset6;
        frameBottomLeft = spriteOffset7;
        frameBottom = spriteOffset8;
        frameBottomRight = spriteOffset9;
        upArrow = upArrowId = upArrowImageId = spriteOffset10;
        downArrow = downArrowId = downArrowImageId = spriteOffset11;
        leftArrow = imgArrowLeft = spriteOffset12;
        rightArrow = imgArrowRight = spriteOffset13;
        iconPrev = spriteOffset14;
        iconNext = spriteOffset15;
        bgTileId = spriteOffset16;
        bgTileFocusedId = spriteOffset17;
        selectedIconId = spriteOffset18;
        normalIconId = spriteOffset19;
        imgBadge = spriteOffset20;
        imgBarStart = spriteOffset21;
        imgBarTile = spriteOffset22;
        imgBarEnd = spriteOffset23;
        imgLeft = spriteOffset24;
        imgRight = spriteOffset25;
        cornerButton = spriteOffset26;
        imgDivider = spriteOffset27;
        imgHeader = spriteOffset28;
        imgFooter = spriteOffset29;
        popupIcon = spriteOffset30;
        barImageId = spriteOffset31;
        emptyBarImageId = spriteOffset32;
        infoIconId = spriteOffset33;
        tileImage = spriteOffset34;
        titleBackgroundImage = spriteOffset35;
        imageId = spriteOffset36;
        backgroundImage = spriteOffset37;
        bg = spriteOffset38;
        primaryId0 = spriteOffset39;
        primaryId1 = spriteOffset40;
        primaryId2 = spriteOffset41;
        primaryId3 = spriteOffset42;
        primaryId4 = spriteOffset43;
        primaryId5 = spriteOffset44;
        primaryId6 = spriteOffset45;
        primaryId7 = spriteOffset46;
        primaryId8 = spriteOffset47;
        primaryId9 = spriteOffset48;
        smallDot = spriteOffset49;
        smallF = spriteOffset50;
        smallK = spriteOffset51;
        smallM = spriteOffset52;
        smallMi = spriteOffset53;
        secondaryId0 = spriteOffset54;
        secondaryId1 = spriteOffset55;
        secondaryId2 = spriteOffset56;
        secondaryId3 = spriteOffset57;
        secondaryId4 = spriteOffset58;
        secondaryId5 = spriteOffset59;
        secondaryId6 = spriteOffset60;
        secondaryId7 = spriteOffset61;
        secondaryId8 = spriteOffset62;
        secondaryId9 = spriteOffset63;
        largeDot = spriteOffset64;
        largeF = spriteOffset65;
        largeK = spriteOffset66;
        largeM = spriteOffset67;
        largeMi = spriteOffset68;
        dialImageId = spriteOffset69;
        centerImageId = spriteOffset70;
        footerIconId = spriteOffset71;
        arrowImage = spriteOffset72;
        startImage = spriteOffset73;
        endImage = spriteOffset74;
        viaImage = spriteOffset75;
        cursorImageId = spriteOffset76;
        cursorAltImageId = spriteOffset77;
        backgroundId = spriteOffset78;
        specialImageId = spriteOffset79;
        left = spriteOffset80;
        right = spriteOffset81;
        tile = spriteOffset82;
        leftAlt = spriteOffset83;
        tileAlt = spriteOffset84;
        iconA = spriteOffset85;
        iconB = spriteOffset86;
        iconC = spriteOffset87;
        altIconA = spriteOffset88;
        altIconB = spriteOffset89;
        altIconC = spriteOffset90;
        iconBadge = spriteOffset91;
        iconBest = spriteOffset92;
        iconDown = spriteOffset93;
        iconFlag = spriteOffset94;
        iconLevel1 = spriteOffset95;
        iconLevel3 = spriteOffset96;
        subMenuIcon1 = spriteOffset97;
        subMenuIcon2 = spriteOffset98;
        subMenuIcon3 = spriteOffset99;
        subMenuIcon4 = spriteOffset100;
        subMenuIcon5 = spriteOffset101;
        subMenuIcon6 = spriteOffset102;
        subMenuIconOff1 = spriteOffset103;
        subMenuIconOff2 = spriteOffset104;
        subMenuIconOff3 = spriteOffset105;
        subMenuIconOff4 = spriteOffset106;
        subMenuIconOff5 = spriteOffset107;
        subMenuIconOff6 = spriteOffset108;
        markerIcon0 = spriteOffset109;
        markerIcon1 = spriteOffset110;
        markerIcon2 = spriteOffset111;
        markerIcon3 = spriteOffset112;
        markerIcon4 = spriteOffset113;
        markerIcon6 = spriteOffset114;
        markerIcon7 = spriteOffset115;
        markerIcon8 = spriteOffset116;
        markerIcon9 = spriteOffset117;
        labelIcon0 = spriteOffset118;
        labelIcon1 = spriteOffset119;
        labelIcon2 = spriteOffset120;
        labelIcon3 = spriteOffset121;
        labelIcon4 = spriteOffset122;
        labelIcon5 = spriteOffset123;
        labelIcon6 = spriteOffset124;
        labelIcon7 = spriteOffset125;
        labelIcon8 = spriteOffset126;
        labelIcon9 = spriteOffset127;
        labelIcon10 = spriteOffset128;
        labelIcon11 = spriteOffset129;
        labelIcon12 = spriteOffset130;
        labelIcon13 = spriteOffset131;
        labelIcon14 = spriteOffset132;
    }
}
