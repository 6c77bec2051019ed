package kd.bos.permission.formplugin;

/**
 * 管理员新增编辑插件
 */
public class AdministratorEditPlugin extends AdministratorEditNewPlugin {
}
