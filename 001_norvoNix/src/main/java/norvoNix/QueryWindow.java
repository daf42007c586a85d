/*
 * A SearchWindow fixed to mode 1. It opens with a prompt message in place of results, searches the
 * "ce" dictionary, and passes goBack on to the host given at construction.
 */
package norvoNix;

import dictData.DictItem;
import localres.ResourceConfig;
import wnd.WindowHost;

public final class QueryWindow extends SearchWindow {

	public WindowHost backTarget;
	
	public QueryWindow(String title, WindowHost windowHost) {
		super(title, windowHost, 1);
		resultList.setMessage(
				ResourceConfig.hasFtBuild?
						"請在上面的輸\n入框中輸入您\n要查詢的單詞"
						:"请在上面的输\n入框中输入您\n要查询的单词");
		resultList.showMessage(true);
		dictionary = new DictItem("ce");
		resultList.setDictionary(dictionary);
		backTarget = windowHost;
	}

	public final void goBack() {
		backTarget.goBack();
	}
}
