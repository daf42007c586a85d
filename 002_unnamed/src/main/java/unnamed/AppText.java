/*
 * Holds the app's fixed Chinese UI text as static tables that are looked up by position, plus the
 * app name and an exit prompt built from that name.
 */
package unnamed;

public final class AppText {

    /**
     * Callers look labels up by index, not by text. Several labels repeat at different positions,
     * so each caller's index must match this exact order.
     */
    public static final String[] buttonLabels = {"确定", "屏幕", "返回", "取消", "确定", "帮助", "停止", "退出",
            "项", "选项", "无GPS", "预览", "重试", "导航", "上", "下", "更改", "下一个", "是", "否", "标记", "删除",
            "数字", "字母", "移动图", "查看图", "首页", "确定", "导航", "2维图", "3维图", "确定", "保存",
            "忽略", "呼叫", "升级", "关闭", "", "", "继续", "购买", "避开", "接受", "返回", "选项", " ",
            "包月", "按次", "退订", "取消", "确认", "是", "否"};

    public static final String[] menuLabels = {"距离", "转弯", "路名", "目标: ", "距离: ", "时间: ", "没有路线信息",
            "载入中"};

    public static final String[] directionLabels = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    public static String appName = "天天行";
    /**
     * This prompt is concatenated once when the class loads, so assigning appName later leaves it
     * unchanged.
     */
    public static final String exitConfirmText =
            "您确认要退出" + appName + "吗?";

    // 以下文本拼接后未被使用
    static {
        new StringBuffer().append("\n\n欢迎使用").append(appName).append("，请先登录系统。").toString();
        new StringBuffer().append(appName).append("业务提供以下客户服务电话:13000000000").toString();
    }
}
