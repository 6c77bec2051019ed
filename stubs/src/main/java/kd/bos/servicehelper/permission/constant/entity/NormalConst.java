// Stand-in for the host platform's NormalConst: texts of the enable/disable messages.
package kd.bos.servicehelper.permission.constant.entity;

public class NormalConst {

    public static String getINFO_ENABLE() {
        return "启用成功。";
    }

    public static String getINFO_DISABLE() {
        return "禁用成功。";
    }

    public static String getINFO_ALREADY_ENABLE() {
        return "数据已是启用状态。";
    }

    public static String getINFO_ALREADY_DISABLE() {
        return "数据已是禁用状态。";
    }
}
