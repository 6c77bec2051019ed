/*
 * Carries the kind of a data change, its text description and an operation description, as a
 * serializable base for model records such as BizRoleUg. It defines no equals or hashCode, so
 * instances compare by identity, and BizRoleUg's equality ignores these fields.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/**
 * 
 * 数据变更类型(添加、修改、删除等)
 *
 */
@Deprecated
public class DataChangeType implements Serializable {
	private static final long serialVersionUID = 6358342126819245413L;
	/**
	 * 数据变更类型
	 */
	private EnumsDataChangeType dataChangeType;
	/**
	 * 数据变更类型描述(ADD、UPDATE、DELETE等)
	 */
	private String dataChangeTypeDesc;
	/**
	 * 操作描述
	 */
	private String opDesc;

	public EnumsDataChangeType getDataChangeType() {
		return dataChangeType;
	}

	public void setDataChangeType(EnumsDataChangeType dataChangeType) {
		this.dataChangeType = dataChangeType;
	}

	public String getDataChangeTypeDesc() {
		return dataChangeTypeDesc;
	}

	public void setDataChangeTypeDesc(String dataChangeTypeDesc) {
		this.dataChangeTypeDesc = dataChangeTypeDesc;
	}

	public String getOpDesc() {
		return opDesc;
	}

	public void setOpDesc(String opDesc) {
		this.opDesc = opDesc;
	}

}
