// Stand-in for the host platform's ReportShowParameter: the show parameter of a report, with its query parameter.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam queryParam) { this.queryParam = queryParam; }
}
