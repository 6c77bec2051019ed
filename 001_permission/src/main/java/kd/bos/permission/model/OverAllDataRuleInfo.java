/*
 * Serializable type with no fields besides its serialVersionUID.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 通用数据规则
 */
public class OverAllDataRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;


}
