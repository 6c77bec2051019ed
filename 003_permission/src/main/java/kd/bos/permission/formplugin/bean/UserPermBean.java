/*
 * Serializable bean holding a String id and a Long orgId, with no accessors.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;

public class UserPermBean implements Serializable {
    private static final long serialVersionUID = 430362450656164438L;
    
    private String id;
    private Long orgId;
    
}
