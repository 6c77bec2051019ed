/*
 * Fills standard bill columns on a DynamicObject before saving: creator and create time only when
 * blank, modifier and modify time on every call, and in the common variant a default status and
 * enable flag. Columns that the object's type does not declare are skipped, so one call suits any
 * permission bill.
 */
package kd.bos.permission.nocode.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 无代码平台--权限单据公共属性工具类
 */
public class NoCodePermUtils {

    private NoCodePermUtils() {
    }

    /** 维护信息，及尚未设置的数据状态（已审核）与使用状态（可用） */
    public static void setDynamicObjectCommonProperty(DynamicObject obj) {
        setDynamicObjectMaintenance(obj);
        setIfAbsent(obj, "status", "C");
        setIfAbsent(obj, "enable", "1");
    }

    /** 尚未设置的创建人、创建时间，及修改人、修改时间 */
    public static void setDynamicObjectMaintenance(DynamicObject obj) {
        setIfAbsent(obj, "creator", RequestContext.get().getCurrUserId());
        setIfAbsent(obj, "createtime", new Date());
        // Runs after the create fields, so a new object gets the current user as both creator and
        // modifier.
        setDynamicObjectModify(obj);
    }

    private static void setIfAbsent(DynamicObject obj, String property, Object value) {
        if (hasProperty(obj, property) && StringUtils.isBlank(obj.get(property))) {
            obj.set(property, value);
        }
    }

    /**
     * Overwrites any existing modifier and modify time, unlike the create fields.
     */
    public static void setDynamicObjectModify(DynamicObject obj) {
        setIfExists(obj, "modifier", RequestContext.get().getCurrUserId());
        setIfExists(obj, "modifytime", new Date());
    }

    private static void setIfExists(DynamicObject obj, String property, Object value) {
        if (hasProperty(obj, property)) {
            obj.set(property, value);
        }
    }

    private static boolean hasProperty(DynamicObject obj, String property) {
        return obj.getDynamicObjectType().getProperty(property) != null;
    }
}
