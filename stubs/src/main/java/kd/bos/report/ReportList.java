// Stand-in for the host platform's ReportList: the grid of a report; keeps its hyperlink listeners.
package kd.bos.report;

import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends kd.bos.form.control.Control {
    public void addHyperClickListener(HyperLinkClickListener listener) { listeners.add(listener); }
}
