/*
 * Lists where a user in a user group came from. Each constant carries a stored code, a localized
 * description and a flag marking it as a group sync. getFromGroupTypeList and getHandAddTypeList
 * turn that flag into lists of codes, so the flagged constants decide which codes count as synced.
 */
package kd.bos.permission.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 用户组中用户来源类型: added by hand, or synced from the user group rules.
 */
public enum GrpUsrFromTypeEnum {
    HAND_ADD("1", new MultiLangEnumBridge("手动分配", "GrpUsrFromTypeEnum_0", "bos-permission-cache"), false),
    UGTYPE_SYNC("2", new MultiLangEnumBridge("用户组类型同步", "GrpUsrFromTypeEnum_1", "bos-permission-cache"), true),
    UG_HAND_SYNC("3", new MultiLangEnumBridge("用户组手动同步", "GrpUsrFromTypeEnum_2", "bos-permission-cache"), true),
    EVENT_SYNC("4", new MultiLangEnumBridge("事件同步", "GrpUsrFromTypeEnum_3", "bos-permission-cache"), true),
    TIME_SYNC("5", new MultiLangEnumBridge("定时同步", "GrpUsrFromTypeEnum_4", "bos-permission-cache"), true);

    private final String type;
    private final MultiLangEnumBridge desc;
    /**
     * True for every constant except HAND_ADD; it is the only thing getFromGroupTypeList filters
     * on.
     */
    private final boolean fromGroup;

    GrpUsrFromTypeEnum(String type, MultiLangEnumBridge desc, boolean fromGroup) {
        this.type = type;
        this.desc = desc;
        this.fromGroup = fromGroup;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        // Resolved through ResManager on each call, so the text follows the current language at
        // call time.
        return desc.loadKDString();
    }

    /**
     * Any non-null source type is valid.
     */
    public static boolean check(GrpUsrFromTypeEnum fromType) {
        return fromType != null;
    }

    /**
     * Codes of the types synced from user group rules.
     */
    public static List<String> getFromGroupTypeList() {
        // Capacity 4 matches the four flagged constants, and the values come out in declaration
        // order: "2", "3", "4", "5".
        List<String> list = new ArrayList<>(4);
        for (GrpUsrFromTypeEnum one : values()) {
            if (one.fromGroup) {
                list.add(one.type);
            }
        }
        return list;
    }

    /**
     * Codes of the types assigned by hand.
     */
    public static List<String> getHandAddTypeList() {
        return Collections.singletonList(HAND_ADD.type);
    }
}
