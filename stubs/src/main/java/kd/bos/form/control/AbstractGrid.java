// Stand-in for the host platform's AbstractGrid: a grid with its state (focus row, selected rows, page).
package kd.bos.form.control;

public class AbstractGrid extends Control {
    protected final GridState entryState = new GridState();

    public GridState getEntryState() { return entryState; }

    @Override
    public String toString() { return super.toString() + (entryState.getFocusRow() < 0 ? "" : " " + entryState); }

    /** Whether the plug-in or the user set anything on it (printed by the runner). */
    public boolean isTouched() { return !state.isEmpty() || entryState.getFocusRow() >= 0; }

    /** Focus, selection and page of a grid, as the client would report them. */
    public static class GridState {
        private int focusRow = -1;
        private int[] selectedRows = new int[0];
        private int currentPageIndex = 1;

        public int getFocusRow() { return focusRow; }
        public void setFocusRow(int focusRow) { this.focusRow = focusRow; }
        public int[] getSelectedRows() { return selectedRows; }
        public void setSelectedRows(int[] rows) { this.selectedRows = rows; }
        public void selectRow(int row) { this.selectedRows = new int[] {row}; }
        public int getCurrentPageIndex() { return currentPageIndex; }
        public void setCurrentPageIndex(int index) { this.currentPageIndex = index; }

        @Override
        public String toString() { return "focus=" + focusRow + " selected=" + java.util.Arrays.toString(selectedRows); }
    }
}
