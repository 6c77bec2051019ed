// Stand-in for the host platform's AfterDeleteRowEventArgs: entry rows deleted.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
    private String entryKey;
    private int[] rowIndexs;
    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexs) { this.entryKey = entryKey; this.rowIndexs = rowIndexs; }
    public int[] getRowIndexs() { return rowIndexs; }
}
