// Stand-in for the host platform's BeforeDoCheckDataPermissionArgs: the data permission check before an operation; kept as set.
package kd.bos.form.events;

import kd.bos.form.operate.FormOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoCheckDataPermissionArgs {
    private FormOperate operate;
    private String cancelMessage;
    private boolean cancel;
    private boolean skipCheckDataPermission;
    private ListSelectedRowCollection listSelectedData;
    private Object pkId;
    public BeforeDoCheckDataPermissionArgs(FormOperate operate) { this.operate = operate; }
    public String getCancelMessage() { return cancelMessage; }
    public boolean isCancel() { return cancel; }
    public boolean isSkipCheckDataPermission() { return skipCheckDataPermission; }
    public void setListSelectedData(ListSelectedRowCollection listSelectedData) { this.listSelectedData = listSelectedData; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
}
