package com;

import static com.MainMenuTest.*;
import static com.NavigationStartTest.*;
import static org.junit.Assert.*;
import static phone.Phone.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import phone.Phone;
import server.NavigationServer;

/**
 * Place search on the navigation MIDlet against the server stand-in's own city: keywords (typed
 * as pinyin on the keypad), the search city, the category tree, and the favourites kept and
 * synchronised with the stand-in.
 */
public class PlaceSearchTest {
	static final int RESULTS = 8, RESULT_DETAILS = 27, FIND_AREA = 13, PROVINCES = 34, CITIES = 32,
			SEARCH_METHOD = 10, CATEGORIES = 0, CONFIRM = 5, FAVOURITES = 30, NO_FAVOURITES = 37, PLACE_DETAILS = 20,
			NAME = 22, ROUTE_SUMMARY = Integer.MIN_VALUE, TRANSIT = -1;
	static NavigationServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = serve();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Phone signedIn(String number, String pin) throws Exception {
		Phone phone = navigation();
		signIn(phone, number, pin);
		mainMenu(phone);
		return phone;
	}

	/** On the main menu: the keyword typed into the 输入 field, then GO. */
	static void search(Phone phone, int... keys) throws Exception {
		phone.press(DOWN).press(keys).press(RIGHT_SOFT);
	}

	/** On a list of places: the options list, then one of its entries (0 GPS导航 ... 2 查看详情). */
	static void option(Phone phone, int entry) {
		phone.press(RIGHT_SOFT);
		for (int i = 0; i < entry; i++) {
			phone.press(DOWN);
		}
		phone.press(SELECT);
	}

	static String title(Object screen) throws Exception {
		return (String) get(get(screen, "titleLabel"), "text");
	}

	@Test
	public void aKeywordListsThePlacesNearestFirstWhoseDetailsOfferTheirActions() throws Exception {
		final List<String> requests = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.add(text);
			}
		});
		Phone phone = signedIn("13900000002", "4321");
		search(phone, '8', '8', '8');
		assertEquals("指定范围内没有搜索到信息", popup(phone));

		phone.start();
		mainMenu(phone);
		search(phone, '9', '9', '9', '4', '4');
		Object results = waitForScreen(phone, RESULTS);
		assertEquals("查询结果[3]", title(results));
		assertTrue(text(results), text(results).startsWith("[50m]城市银行纬三路支行\n[441m]农商银行经二路支行\n[0.5km]云海大酒店\n"));
		phone.press(DOWN, DOWN);
		option(phone, 2);
		Object details = waitForScreen(phone, RESULT_DETAILS);
		assertEquals("云海大酒店\n纬三路138号,上海\n设为目的地\n查看地图\n设为家\n保存至导航收藏\n拨打电话 021-63220101\n",
				text(details));
		phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
		assertEquals("MIDlet requests that the device handle the following URL: tel:02163220101",
				requests.get(requests.size() - 1));
	}

	@Test
	public void theSearchCityIsChosenByProvinceAndCityAndCentresTheNextSearch() throws Exception {
		Phone phone = signedIn("13900000002", "4321");
		phone.press(SELECT);
		Object area = waitForScreen(phone, FIND_AREA);
		assertEquals("省份:\n城市:上海\n完成\n", text(area));
		phone.press(SELECT);
		assertEquals("上海\n北京\n江苏\n浙江\n", text(waitForScreen(phone, PROVINCES)));
		phone.press(DOWN, DOWN, DOWN, SELECT);
		assertEquals("省份:浙江\n城市:杭州\n完成\n", text(waitForScreen(phone, FIND_AREA)));
		phone.press(DOWN, SELECT);
		assertEquals("杭州\n宁波\n", text(waitForScreen(phone, CITIES)));
		phone.press(DOWN, SELECT);
		assertEquals("省份:浙江\n城市:宁波\n完成\n", text(waitForScreen(phone, FIND_AREA)));
		phone.press(DOWN, DOWN, SELECT);
		assertTrue(text(waitForScreen(phone, MAIN_MENU)).startsWith("查找范围:宁波\n"));
		search(phone, '9', '9', '9', '4', '4');
		assertEquals("指定范围内没有搜索到信息", popup(phone));

		phone.start();
		assertTrue(text(mainMenu(phone)).startsWith("查找范围:宁波\n"));
	}

	/** From the main menu, through the destination menu and the search method menu (分类查找), to the category tree. */
	static Object categories(Phone phone) throws Exception {
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, DESTINATION);
		phone.press(DOWN, DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, SEARCH_METHOD);
		phone.press(SELECT);
		return waitForScreen(phone, CATEGORIES);
	}

	@Test
	public void aCategoryFromTheTreeIsSearched() throws Exception {
		Phone phone = signedIn("13900000002", "4321");
		Object categories = categories(phone);
		assertEquals("餐饮\n住宿\n购物\n交通\n生活服务\n医疗\n休闲\n", text(categories));
		phone.press(RIGHT);
		assertTrue(text(categories).startsWith("餐饮\n中餐\n快餐\n咖啡厅\n住宿\n"));
		Object list = get(categories, "itemList");
		phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		Object medical = call(list, "getFocusedChild");
		assertEquals("医疗", get(get(medical, "body"), "label"));
		assertTrue("医疗 is scrolled into view", (Integer) get(medical, "top") + (Integer) get(medical, "height")
				- (Integer) get(list, "scrollY") <= (Integer) get(list, "height"));
		int[] fill = new int[1];
		phone.paint("categories").getRGB(fill, 0, 1, 200, 163, 1, 1);
		assertTrue("the rows' text stands out from the list",
				brightness(fill[0]) + 100 < brightness((Integer) phone.getStatic("unnamed.MenuPanelRow", "textColor")));
		phone.press(UP, UP, UP, UP, UP, UP, UP, SELECT);
		assertTrue(text(waitForScreen(phone, CONFIRM)).startsWith("查询条件:\n餐饮>中餐\n"));
		phone.press(SELECT);
		Object results = waitForScreen(phone, RESULTS);
		assertTrue(text(results), text(results).startsWith("[450m]江南人家菜馆\n[0.7km]福满楼酒家\n"));
	}

	@Test
	public void theConfirmationCountsDownOnlyWhileItIsShown() throws Exception {
		Phone phone = signedIn("13900000002", "4321");
		categories(phone);
		phone.press(RIGHT, DOWN, SELECT);
		waitForScreen(phone, CONFIRM);
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, SEARCH_METHOD);
		Thread.sleep(8000);
		assertEquals("修改查询条件 stops the countdown", SEARCH_METHOD, get(screen(phone), "pendingCommandId"));
		phone.press(LEFT_SOFT);
		waitForScreen(phone, CONFIRM);
		assertTrue("back on the confirmation, its countdown searches", text(waitForScreen(phone, RESULTS)).startsWith("[450m]江南人家菜馆\n"));
	}

	static int brightness(int rgb) {
		return ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
	}

	/** Opens 导航收藏 from the main menu, which first synchronises both lists with the stand-in. */
	static Object favourites(Phone phone, int screen) throws Exception {
		phone.press(DOWN, DOWN, DOWN, DOWN, RIGHT, SELECT);
		return waitForScreen(phone, screen);
	}

	@Test
	public void aSavedPlaceIsRenamedAndDeletedAndEveryPhoneOfTheAccountFollows() throws Exception {
		Phone phone = signedIn("13800000001", "1234");
		search(phone, '9', '9', '9', '4', '4');
		waitForScreen(phone, RESULTS);
		option(phone, 2);
		waitForScreen(phone, RESULT_DETAILS);
		phone.press(DOWN, DOWN, DOWN, SELECT);
		assertEquals("保存成功", popup(phone));
		popupCloses(phone);
		phone.press(LEFT_SOFT, LEFT_SOFT);
		waitForScreen(phone, MAIN_MENU);
		assertEquals("城市银行纬三路支行\n纬三路91号,上海\n在记录中查找:\n", text(favourites(phone, FAVOURITES)));

		option(phone, 2);
		waitForScreen(phone, PLACE_DETAILS);
		phone.press(DOWN, DOWN, DOWN, SELECT);
		waitForScreen(phone, NAME);
		phone.press('2', RIGHT_SOFT);
		assertEquals("保存成功", popup(phone));
		assertTrue(text(waitForScreen(phone, PLACE_DETAILS)).startsWith("A\n"));

		phone.start();
		mainMenu(phone);
		assertEquals("A\n纬三路91号,上海\n在记录中查找:\n", text(favourites(phone, FAVOURITES)));

		Phone other = signedIn("13800000001", "1234");
		assertEquals("A\n纬三路91号,上海\n在记录中查找:\n", text(favourites(other, FAVOURITES)));
		option(other, 2);
		waitForScreen(other, PLACE_DETAILS);
		other.press(DOWN, DOWN, DOWN, DOWN, SELECT, SELECT);
		assertEquals("删除成功", popup(other));

		other.start();
		mainMenu(other);
		favourites(other, NO_FAVOURITES);
		favourites(signedIn("13800000001", "1234"), NO_FAVOURITES);
	}

	@Test
	public void theTransitLinesToAPlaceFromThePositionShow() throws Exception {
		Phone phone = signedIn("13900000002", "4321");
		search(phone, '5', '2', '2', '2', '3');
		waitForScreen(phone, RESULTS);
		option(phone, 2);
		waitForScreen(phone, RESULT_DETAILS);
		phone.press(SELECT);
		assertTrue(text(waitForScreen(phone, ROUTE_SUMMARY)).endsWith("修改路径信息\n公交换乘\n"));
		phone.press(DOWN, DOWN, SELECT);
		Object transit = waitForScreen(phone, TRANSIT);
		assertEquals("公交换乘信息", title(transit));
		assertEquals("步行约0米至经三路站\n乘坐23路(2站)至经三路纬五路站\n换乘15路(2站)至纬五路站\n步行约28米到达终点\n全程约1.1公里\n",
				text(transit));
	}
}
