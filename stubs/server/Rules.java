/*
 * Part of the navigation server's stand-in (see NavigationServer): the rules table, tag 46, and
 * the preference table, tag 101, sent with a successful sign-in. ServerRequest.parseSettings reads it into AppConfig2 (ids, palette,
 * gains) and SettingsStore.saveState keeps it as "rules", which it does only when all five parts
 * are present: message 0, the settings, the type-26, type-16 and type-20 children.
 *
 * Units as the navigation uses them: distances in 1/100000 degree of latitude (about 1.1 m);
 * speeds 9 per m/s (GpsTracker; "road speed" is a route run's value 4, in the same unit); fix
 * times in 1/100 s; hdop about the fix accuracy in distance units. * marks a slot the client cuts
 * to a signed byte.
 *
 * ids (settings 0..17 are block values 1..18, settings 18..41 child 0's values 1..24)
 *  0,1   PathRun near alert: max(s0, s1 * road speed) >> 13, NavView takes it >> 2: 130 units,
 *        road speed * 3/4 (about 7 s) when longer
 *  2,3   near slack, max(s2, s3 * road speed) >> 13: with fix speed v, NavView's near range is
 *        at least v * (slack + v / 64) / 4
 *  4,5   far alert as 0,1: 450 units (500 m), road speed * 3 (about 30 s) when longer
 *  6,7   second far profile, used when both are non-zero: off
 *  8,9   far slack as 2,3: v * (slack + v / 16) / 4, 4 (5 on fast roads)
 *  10,12 beyond far + s10 (and slack + s12) no turn is shown (-1: always shown): about 2 km
 *  11,16*,17*  Route.computeSpacing: run longer than s11 -> gap s16 / 3, than s16 -> s17 / 2
 *  13*   far slack added on kind-2 runs; 14*,15* far/near slack added with profile 6,7
 *  18    tolerance on the last run, the arrival (tripled, capped here), and on kind-1 runs: 60
 *        units; a phone going on past the destination leaves the route beyond it
 *  19,22*,26*,31  run tolerance (PathRun, PathFollower.computeLimit): s31 + run length * 10 *
 *        s22 / 1024 clamped to s26..s19, i.e. 40..70 units; the off-route test and match radius
 *  20,27*  above hdop s27 the tolerance widens by 2 * ((min(hdop, s20) - s27) / 2)^2, <= 200
 *  21    Route.cost: backward progress that marks the car off route: 100 units
 *  24*   PathFollower.trackProgress: heading counts as wrong below cos = s24 / 16 (60 degrees)
 *  30    PathRun.maxSpeed and RouteSearcher.maxError scale by s30 * 10 / 1024 (1.25)
 *  23,25,28,29,32..41  not read by the client
 */
package server;

import unnamed.TxNode;

public final class Rules {
	static final int TAG = 46;
	/** Message 0: the client echoes it in every request's tag-85 block (AppInfo.getOperatorId). */
	static final String VERSION = "1";

	static final int[] SETTINGS = {
		130 << 15, 3 << 13, 1 << 13, 66, 450 << 15, 3 << 15, 0, 0, 4 << 13, 164,
		1500 << 2, 2000, 12, 2, 0, 0, 100, 60 };
	static final int[] MORE_SETTINGS = {
		60, 60, 45, 100, 4, 0, 8, 0, 30, 25, 0, 0, 128, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Type 26, AppConfig2.palette: [0] minimum speed for heading checks (PathFollower drift count,
	 * RouteSearcher), 45 = 5 m/s; RouteSearcher(int[]): [1] bearing shift (64 degrees), [2] distance
	 * shift (256 units), [3] distance score, [4] bearing score, [5] loose distance score, [6] loose
	 * direction score, [7] unused, [8] bonus for staying on the current route.
	 */
	static final int[] PALETTE = { 45, 6, 8, 100, 50, 100, 50, 0, 20 };

	/** Type 16: kept with the rules but read by nothing in the client. */
	static final int[] BYTES = { 0 };

	/**
	 * Type 20, AppConfig2.gains[row][column] in hundredths (8192 = 1.0); PathFollower blends each
	 * fix by the column (fix gap in 1/100 s - 64) >> 7: 1 s is column 0, 10 s column 7. Rows 0,1:
	 * position from position error; 2,3: velocity from velocity error; 4,5: position from velocity
	 * error (all rising with the gap, as the prediction ages); 6,7: velocity from position error
	 * (falling, as the error spreads over a longer gap).
	 */
	static final int[][] GAINS = {
		{ 50, 55, 60, 65, 70, 75, 80, 85 }, { 50, 55, 60, 65, 70, 75, 80, 85 },
		{ 40, 45, 50, 55, 60, 65, 70, 75 }, { 40, 45, 50, 55, 60, 65, 70, 75 },
		{ 3, 6, 9, 12, 15, 18, 21, 24 }, { 3, 6, 9, 12, 15, 18, 21, 24 },
		{ 40, 30, 25, 20, 15, 12, 10, 8 }, { 40, 30, 25, 20, 15, 12, 10, 8 } };

	/**
	 * Type 53, saved as the PDE server: no stand-in serves it and nothing in the client reads it
	 * back, so it is never dialled; 7275 is the usual SUPL (A-GPS) port.
	 */
	static final String PDE_HOST = "127.0.0.1";
	static final String PDE_PORT = "7275";

	/**
	 * Tag 101, the preference table, one child per preference: value 0 its id (the index into the
	 * client's ConstantTables.codeTable), values 1.. the codes of its options, the first one the
	 * default; message 0 its title, messages 1.. the options' names. The ids are those the client
	 * reads: 0 the route type, which must come first (the route summary and its type list read the
	 * first preference; RouteController: 7 on foot, with a tight route tolerance and no map tiles),
	 * 1 distance units (Formatter; not listed on the preference screen), 3 guidance view (0 icons,
	 * otherwise the 3D map; NavigationScreen.loadNavMode), 4 voice prompts (0 none; RouteController
	 * speaks them otherwise, and with 3 also asks for the map data of the route), 8 help tips (0 the first three times,
	 * 1 always; AppInfo.handleRestriction), 10 map colours (0 by the clock, 2 night, otherwise day;
	 * AppInfo.updateNightMode).
	 */
	static final int[][] PREFERENCE_CODES = { { 0, 6, 5, 7 }, { 1, 0, 1 }, { 3, 0, 1 }, { 4, 1, 0 }, { 8, 0, 1, 2 },
			{ 10, 0, 1, 2 } };
	static final String[][] PREFERENCE_NAMES = { { "求路类型", "快速路线", "最短路线", "步行路线" }, { "距离单位", "公制", "英制" },
			{ "导航界面", "图标导航", "三维地图" }, { "语音提示", "开启", "关闭" }, { "帮助提示", "前三次显示", "总是显示", "不显示" }, { "地图颜色", "自动", "白天", "夜晚" } };

	private Rules() {
	}

	public static TxNode preferences() {
		TxNode table = list(101, new int[0]);
		for (int i = 0; i < PREFERENCE_CODES.length; i++) {
			TxNode preference = new TxNode();
			for (int j = 0; j < PREFERENCE_CODES[i].length; j++) {
				preference.setValue(PREFERENCE_CODES[i][j]);
			}
			for (int j = 0; j < PREFERENCE_NAMES[i].length; j++) {
				preference.addMessage(PREFERENCE_NAMES[i][j]);
			}
			table.addChild(preference);
		}
		return table;
	}

	public static TxNode node() {
		TxNode rules = list(TAG, SETTINGS);
		rules.addMessage(VERSION);
		rules.addChild(list(0, MORE_SETTINGS));
		rules.addChild(list(26, PALETTE));
		rules.addChild(list(16, BYTES));
		TxNode gains = list(20, new int[0]);
		gains.binary = gainRows();
		rules.addChild(gains);
		TxNode pde = list(53, new int[0]);
		pde.addMessage(PDE_HOST);
		pde.addMessage(PDE_PORT);
		rules.addChild(pde);
		return rules;
	}

	/** A node with value 0 the type and values 1.. the list. */
	private static TxNode list(int type, int[] values) {
		TxNode node = new TxNode();
		node.setValue(type);
		for (int i = 0; i < values.length; i++) {
			node.setValue(values[i]);
		}
		return node;
	}

	/** One 16-byte row per column: the eight rows' gains as little-endian u16. */
	private static byte[] gainRows() {
		byte[] rows = new byte[16 * 8];
		for (int column = 0; column < 8; column++) {
			for (int row = 0; row < 8; row++) {
				int gain = GAINS[row][column] * 8192 / 100;
				rows[column * 16 + row * 2] = (byte) gain;
				rows[column * 16 + row * 2 + 1] = (byte) (gain >> 8);
			}
		}
		return rows;
	}
}
