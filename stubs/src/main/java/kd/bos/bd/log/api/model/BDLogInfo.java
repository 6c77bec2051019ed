// Stand-in for the host platform's BDLogInfo: TODO
package kd.bos.bd.log.api.model;

public class BDLogInfo {
}
