// Stand-in for the host platform's AbstractReportColumn: base of report columns.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    private boolean hide;

    public boolean isHide() { return hide; }
    public void setHide(boolean hide) { this.hide = hide; }
}
