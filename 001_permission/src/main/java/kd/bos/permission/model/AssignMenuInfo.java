/*
 * Serializable type with no fields besides its serialVersionUID.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 用户可直接分配的菜单信息
 */
public class AssignMenuInfo implements Serializable {

    private static final long serialVersionUID = 1L;


}
