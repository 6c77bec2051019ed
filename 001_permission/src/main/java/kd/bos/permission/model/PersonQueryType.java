/*
 * Names the person query types, each with a numeric value.
 */
package kd.bos.permission.model;

/**
 * 人员查询类型.
 */
public enum PersonQueryType {
    ALL,
    ALL_INCLUDE_DISABLE,
    ALL_OF_ORG,
    ALL_OF_ORG_INCLUDE_SUB,
    ALL_OF_EQUATIVE,
    ALL_OF_SUBORDINATE,
    ALL_OF_INDIRECT_SUBORDINATE,
    MANAGER_OF_ORG,
    MANAGER_OF_SUPERIOR,
    MANAGER_OF_INDIRECT_SUPERIOR;

    /**
     * Returns the declaration index, so ALL is 0 and MANAGER_OF_INDIRECT_SUPERIOR is 9; inserting
     * or reordering constants shifts these numbers.
     */
    public int getValue() {
        return ordinal();
    }
}
