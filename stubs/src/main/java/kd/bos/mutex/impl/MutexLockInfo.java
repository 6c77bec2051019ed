// Stand-in for the host platform's kd.bos.mutex.impl.MutexLockInfo: what a mutual-exclusion lock covers (one data
// object, optionally a group of its operations, of an entity and operation), whether it is strict, and its lock type.
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private final String dataObjId;
    private final String dataObjNumber;
    private final String groupId;
    private final String entityKey;
    private final String operationKey;
    private final boolean strict;
    private final String lockType;

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityKey, String operationKey,
            boolean strict, String lockType) {
        this.dataObjId = dataObjId;
        this.dataObjNumber = dataObjNumber;
        this.groupId = groupId;
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.strict = strict;
        this.lockType = lockType;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public String getLockType() {
        return lockType;
    }
}
