// Stand-in for the host platform's EnumBDLogType: TODO
package kd.bos.bd.log.enums;

public class EnumBDLogType {
}
