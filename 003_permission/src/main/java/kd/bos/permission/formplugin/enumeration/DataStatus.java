/*
 * Plain enum with no fields or methods, so ordinals follow the declared order NONE, INSERT,
 * UPDATE, DELETE.
 */
package kd.bos.permission.formplugin.enumeration;

/**
 * 授权页中一行数据相对数据库的状态：未变、新增、修改、删除
 */
public enum DataStatus {
    NONE, INSERT, UPDATE, DELETE
}
