/*
 * Fills the sprite offset fields inherited from BaseIndex with fixed values, together with the
 * path of the resource they refer to, then calls nameSprites. The values rise field by field from
 * 28 to 2982.
 */
package unnamed;

public final class SpriteIndex extends BaseIndex {
	/**
	 * Until this runs, the fields keep whatever values they held before. MenuPanel reads
	 * spriteOffset43 and spriteOffset57 through AppConfig.spriteIndex, as the default row caption
	 * and in its scroll check.
	 */
	public final void initConstants() {
		// Assigned in the same pass as the offsets, so nameSprites below sees both.
		resourcePath = "/1.bin";
		spriteOffset2 = 28;
		spriteOffset3 = 70;
		spriteOffset4 = 98;
		spriteOffset5 = 126;
		spriteOffset6 = 154;
		spriteOffset7 = 168;
		spriteOffset8 = 182;
		spriteOffset9 = 196;
		spriteOffset10 = 238;
		spriteOffset11 = 252;
		spriteOffset12 = 266;
		spriteOffset13 = 280;
		spriteOffset14 = 322;
		spriteOffset15 = 336;
		spriteOffset16 = 350;
		spriteOffset17 = 364;
		spriteOffset18 = 378;
		spriteOffset19 = 392;
		spriteOffset20 = 420;
		spriteOffset21 = 434;
		spriteOffset22 = 448;
		spriteOffset23 = 462;
		spriteOffset24 = 532;
		spriteOffset25 = 574;
		spriteOffset26 = 588;
		spriteOffset27 = 616;
		spriteOffset28 = 630;
		spriteOffset29 = 658;
		spriteOffset30 = 672;
		spriteOffset31 = 700;
		spriteOffset32 = 742;
		spriteOffset33 = 756;
		spriteOffset34 = 812;
		spriteOffset35 = 840;
		spriteOffset36 = 854;
		spriteOffset37 = 868;
		spriteOffset38 = 910;
		spriteOffset39 = 924;
		spriteOffset40 = 952;
		spriteOffset41 = 966;
		spriteOffset42 = 980;
		spriteOffset43 = 994;
		spriteOffset44 = 1008;
		spriteOffset45 = 1022;
		spriteOffset46 = 1050;
		spriteOffset47 = 1092;
		spriteOffset48 = 1106;
		spriteOffset49 = 1134;
		spriteOffset50 = 1148;
		spriteOffset51 = 1176;
		spriteOffset52 = 1190;
		spriteOffset53 = 1218;
		spriteOffset54 = 1260;
		spriteOffset55 = 1274;
		spriteOffset56 = 1288;
		spriteOffset57 = 1302;
		spriteOffset58 = 1316;
		spriteOffset59 = 1358;
		spriteOffset60 = 1372;
		spriteOffset61 = 1386;
		spriteOffset62 = 1414;
		spriteOffset63 = 1442;
		spriteOffset64 = 1456;
		spriteOffset65 = 1470;
		spriteOffset66 = 1484;
		spriteOffset67 = 1498;
		spriteOffset68 = 1526;
		spriteOffset69 = 1540;
		spriteOffset70 = 1554;
		spriteOffset71 = 1596;
		spriteOffset72 = 1610;
		spriteOffset73 = 1638;
		spriteOffset74 = 1694;
		spriteOffset75 = 1764;
		spriteOffset76 = 1848;
		spriteOffset77 = 1862;
		spriteOffset78 = 1876;
		spriteOffset79 = 1890;
		spriteOffset80 = 1904;
		spriteOffset81 = 1960;
		spriteOffset82 = 1974;
		spriteOffset83 = 1988;
		spriteOffset84 = 2016;
		spriteOffset85 = 2030;
		spriteOffset86 = 2044;
		spriteOffset87 = 2058;
		spriteOffset88 = 2072;
		spriteOffset89 = 2114;
		spriteOffset90 = 2128;
		spriteOffset91 = 2142;
		spriteOffset92 = 2184;
		spriteOffset93 = 2198;
		spriteOffset94 = 2226;
		spriteOffset95 = 2282;
		spriteOffset96 = 2324;
		spriteOffset97 = 2338;
		spriteOffset98 = 2380;
		spriteOffset99 = 2394;
		spriteOffset100 = 2408;
		spriteOffset101 = 2422;
		spriteOffset102 = 2436;
		spriteOffset103 = 2450;
		spriteOffset104 = 2478;
		spriteOffset105 = 2492;
		spriteOffset106 = 2506;
		spriteOffset107 = 2520;
		spriteOffset108 = 2548;
		spriteOffset109 = 2562;
		spriteOffset110 = 2576;
		spriteOffset111 = 2590;
		spriteOffset112 = 2604;
		spriteOffset113 = 2618;
		spriteOffset114 = 2646;
		spriteOffset115 = 2688;
		spriteOffset116 = 2702;
		spriteOffset117 = 2716;
		spriteOffset118 = 2730;
		spriteOffset119 = 2758;
		spriteOffset120 = 2772;
		spriteOffset121 = 2786;
		spriteOffset122 = 2814;
		spriteOffset123 = 2828;
		spriteOffset124 = 2842;
		spriteOffset125 = 2856;
		spriteOffset126 = 2870;
		spriteOffset127 = 2898;
		spriteOffset128 = 2926;
		spriteOffset129 = 2940;
		spriteOffset130 = 2954;
		spriteOffset131 = 2968;
		spriteOffset132 = 2982;
		// Called only after every assignment above, so it runs with the complete table.
		nameSprites();
	}
}
