// Stand-in for the host platform's kd.bos.utils.SecurityTypeEnum: kinds of security log entries; OVERPERMISSION is the one used.
package kd.bos.utils;

public enum SecurityTypeEnum {
    OVERPERMISSION
}
