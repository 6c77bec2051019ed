// Stand-in for the host platform's SummaryResult: a summary row of a list (none are made here).
package kd.bos.entity.list;

public class SummaryResult {
}
