/*
 * Builds a one-field, editable name screen prefilled with the given text, or, when that is null or
 * empty, with a default made from PrefStore.dateKey and PrefStore.dayCounter; getName reads the
 * field back.
 */
package unnamed;

public final class NameInputScreen extends PagedMenuScreen {

    public NameInputScreen(String title, String text) {
        String value;
        if (text != null && text.length() > 0) {
            value = text;
        } else {
            value = new StringBuffer().append("地址:").append(PrefStore.dateKey).append("-")
                    .append(PrefStore.dayCounter).toString();
        }
        setTitle(title);
        addLine("输入名称", value, 6, 20);
        primaryPanel.getItem(0).input.editable = true;
        showMessageAt("保存至导航收藏", 4, 4);
        setRightCommand(4);
    }

    public final String getName() {
        return getLabelAt(0);
    }
}
