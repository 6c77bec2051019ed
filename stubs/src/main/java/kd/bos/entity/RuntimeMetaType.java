// Stand-in for the host platform's RuntimeMetaType: kinds of runtime metadata rows (the ftype
// column of t_meta_entity) and their numeric values.
package kd.bos.entity;

public enum RuntimeMetaType {
    Entity(1), PermissionControlType(2), BaseDataFieldFilter(3);

    private final int value;

    RuntimeMetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
