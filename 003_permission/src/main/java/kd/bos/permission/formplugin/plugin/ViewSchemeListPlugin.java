package kd.bos.permission.formplugin.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 数据查看类方案 列表插件
 */
@Deprecated
public class ViewSchemeListPlugin extends AbstractListPlugin {

}
