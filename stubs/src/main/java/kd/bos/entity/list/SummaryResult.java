// Stand-in for the host platform's SummaryResult: TODO
package kd.bos.entity.list;

public class SummaryResult {
}
