package kd.bos.permission.enums;

/**
 * 数据变更类型: codes 1 to 3 mean a real change, 0 is the default value.
 */
public enum EnumsDataChangeType {
    ADD((byte) 1),
    DEL((byte) 2),
    UPDATE((byte) 3),
    DEFAULT((byte) 0);

    private final Byte type;

    EnumsDataChangeType(Byte type) {
        this.type = type;
    }

    public Byte getType() {
        return type;
    }
}
