/*
 * Shared string constants for common entity fields, punctuation separators and data status codes,
 * plus static getters for localized prompt texts. Each getter calls ResManager.loadKDString with
 * the Chinese default text, a key of the form NormalConst_n and the resource project
 * "bos-servicehelper". The text is therefore looked up when the getter is called, not fixed when
 * the interface is loaded.
 */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * @desc 通用预定义常量
 *
 */
public interface NormalConst {
	/** id */
	String ID = "id";

	/** 标识 */
	String NUMBER = "number";

	/** 名称 */
	String NAME = "name";

	/** 状态 */
	String STATUS = "status";

	/** 启用 */
	String ENABLE = "enable";

	/** 创建人 */
	String CREATOR = "creator";

	/** 创建时间 */
	String CREATETIME = "createtime";

	/** 修改人 */
	String MODIFIER = "modifier";

	/** 修改时间 */
	String MODIFYTIME = "modifytime";

	/** 名称 */
	String F_NAME = "fname";

	/** 编码 */
	String F_NUMBER = "fnumber";

	/** 标识后缀 */
	String ID_SUFFIX = "_id";

	/** 标识（数据）后缀 */
	String ID_POINT_SUFFIX = ".id";

	/** 点 */
	String POINT = ".";
	
	/** 分号 */
	String SEMICOLON = ";";
	
	/** 中文冒号 */
	String CHINESE_COLON = "：";
	
	/** 逗号 */
	String COMMA = ",";

	/** 句号 */
	String PERIOD = "。";

	/** @ */
	String MOUSE = "@";

	/** $ */
	String DOLLAR = "$";

	/** 下划线 */
	String UNDERLINE = "_";

	/** 顿号 */
	String DH = "、";
	
	/** 数据状态-暂存 */
	String STATUS_DRAFT = "A";
	
	/** 数据状态-提交 */
	String STATUS_SUBMIT = "B";
	
	/** 数据状态-审核（正常） */
	String STATUS_AUDIT = "C";

	/** 数据状态-禁用 */
	String ABLE_DISABLE = "0";

	/** 数据状态-启用 */
	String ABLE_ENABLE = "1";

	/** 删除当前记录后，将无法恢复，确认要删除当前记录吗？-提示语 */
	static String getINFO_DEL() {
		// Getters are used rather than constant fields because interface fields are initialized
		// once, while a method repeats the resource lookup on each call.
		return ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "NormalConst_0",
				"bos-servicehelper", new Object[0]);
	}

	/** 启用成功-提示语 */
	static String getINFO_ENABLE() {
		return ResManager.loadKDString("启用成功", "NormalConst_1",
				"bos-servicehelper", new Object[0]);
	}

	/** 禁用成功-提示语 */
	static String getINFO_DISABLE() {
		return ResManager.loadKDString("禁用成功", "NormalConst_2",
				"bos-servicehelper", new Object[0]);
	}

	/** 数据未启用，不能禁用。-提示语 */
	static String getINFO_ALREADY_DISABLE() {
		// Keys NormalConst_0 to NormalConst_4 must stay distinct within the resource project;
		// reusing one would return another message's text.
		return ResManager.loadKDString("数据未启用，不能禁用。", "NormalConst_3",
				"bos-servicehelper", new Object[0]);
	}

	/** 数据未禁用，不能启用。-提示语 */
	static String getINFO_ALREADY_ENABLE() {
		return ResManager.loadKDString("数据未禁用，不能启用。", "NormalConst_4",
				"bos-servicehelper", new Object[0]);
	}
	
	/** BOS-公共服务字符串*/
    String BOS_SERVICEHELPER = "bos-servicehelper";

}
