/*
 * Serializable holder for one function permission item: its id, the id and number of the entity it
 * belongs to, and the item's own id and name, each read and written through plain getters and
 * setters with no checks.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 功能权限项Item
 */
public class FuncPermItem implements Serializable {

    /**
     * Fixed stream version id; Java deserialization rejects a stream whose id differs from this
     * value.
     */
    private static final long serialVersionUID = 2516133501822741607L;

    /**
     * 功能权限项id
     */
    private String id;
    /**
     * 功能权限项实体id
     */
    private String entId;
    /**
     * 功能权限项实体编码
     */
    private String entNum;
    /**
     * 功能权限项标识
     */
    private String permItemId;
    /**
     * 功能权限项名称
     */
    private String permItemName;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEntId() {
		return entId;
	}
	public void setEntId(String entId) {
		this.entId = entId;
	}
	public String getEntNum() {
		return entNum;
	}
	public void setEntNum(String entNum) {
		this.entNum = entNum;
	}
	public String getPermItemId() {
		return permItemId;
	}
	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}
	public String getPermItemName() {
		return permItemName;
	}
	public void setPermItemName(String permItemName) {
		this.permItemName = permItemName;
	}


}
