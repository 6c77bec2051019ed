// Stand-in for the host platform's EnumBDLogType: the kinds of base-data log; PERM is the permission log.
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm");

    private final String type;

    EnumBDLogType(String type) { this.type = type; }

    public String getType() { return type; }
}
