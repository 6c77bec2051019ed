/*
 * Single-method callback that takes any number of arguments and returns one object.
 */
package kd.bos.permission.nocode.api;

/**
 * 无代码权限处理器：事务内的处理或逐行回调
 */
@FunctionalInterface
public interface IPermHandler {

    Object handle(Object... params);
}
