// Stand-in for the host platform's TreeEntryGrid: an entry grid whose rows form a tree; behaves as EntryGrid.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
