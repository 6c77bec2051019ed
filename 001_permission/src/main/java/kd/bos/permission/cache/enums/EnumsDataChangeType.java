/*
 * Maps the byte codes 1, 2, 3 and 0 to the add, delete, update and default change types. getEnum
 * and checkHandler run the same linear scan: the first returns the matching constant or null, and
 * the second only reports a match. checkHandler(b) is therefore true exactly when getEnum(b) is
 * non-null; for example, (byte)3 gives UPDATE and true.
 */
package kd.bos.permission.cache.enums;

/**
 * 数据变更类型
 */
@Deprecated
public enum EnumsDataChangeType {
    ADD((byte)1),
    DEL((byte)2),
    UPDATE((byte)3),
    DEFAULT((byte)0);

    private Byte type;

    private EnumsDataChangeType(Byte type) {
        this.type = type;
    }

    public static EnumsDataChangeType getEnum(Byte type) {
        if (null == type) {
            return null;
        }
        for (EnumsDataChangeType one : EnumsDataChangeType.values()) {
            if (one.getType().equals(type)) {
                return one;
            }
        }
        return null;
    }

    public static boolean checkHandler(Byte type) {
        if (null == type) {
            return false;
        }
        for (EnumsDataChangeType one : EnumsDataChangeType.values()) {
            if (one.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public Byte getType() {
        return type;
    }

}
