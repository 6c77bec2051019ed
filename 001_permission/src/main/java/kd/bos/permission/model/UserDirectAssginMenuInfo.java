/*
 * A serializable type with no fields or methods of its own.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 用户已直接分配的菜单信息
 */
public class UserDirectAssginMenuInfo implements Serializable {

    private static final long serialVersionUID = 1L;


}
