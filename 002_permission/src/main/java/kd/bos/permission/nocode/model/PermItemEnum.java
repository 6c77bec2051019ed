/*
 * Four fixed permission items for no-code forms, each holding one constant id string; the static
 * helpers build fresh collections from values(), so callers can fill or change them without
 * touching the enum.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 无代码表单的权限项：查看、新增、修改、删除
 */
public enum PermItemEnum {

    VIEW("47150e89000000ac"),
    ADD("47156aff000000ac"),
    MODIFY("4715a0df000000ac"),
    DELETE("4715e1f1000000ac");

    private final String id;

    PermItemEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** 每次返回新集合，调用方可修改 */
    public static Set<String> getIds() {
        Set<String> ids = new HashSet<>(values().length);
        for (PermItemEnum item : values()) {
            ids.add(item.id);
        }
        return ids;
    }

    /** key：权限项，value：其下级权限项（每个权限项都有；这四项之间没有上下级，均为空） */
    public static Map<String, List<String>> getSubPermItemMap() {
        // Each id maps to its own empty list, so adding a sub-item under one id leaves the lists
        // of the other ids empty.
        Map<String, List<String>> subMap = new HashMap<>(values().length);
        for (PermItemEnum item : values()) {
            subMap.put(item.id, new ArrayList<>(0));
        }
        return subMap;
    }
}
