/*
 * Sets up the common-role permission log detail page. It names eight bill lists and, during
 * initialize, attaches a filter listener to each one, so every list shows only the rows of the log
 * event given in the eventId parameter. Field-permission rows are split between the fps_sensitive
 * and fps lists by their sensitive flag.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * description: 通用角色权限
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogCommonRolePlugin extends PermLogPlugin{
    @Override
    public List<BillList> getBillList() {
        List<BillList> billList = new ArrayList<>(8);
        billList.add(this.getControl("function"));
        billList.add(this.getControl("fps_sensitive"));
        billList.add(this.getControl("fps"));
        billList.add(this.getControl("fieldperm"));
        billList.add(this.getControl("datarules"));
        billList.add(this.getControl("datarange"));
        billList.add(this.getControl("usescope"));
        billList.add(this.getControl("users"));
        return billList;
    }

    @Override
    public void initialize() {
        super.initialize();
        addSetFilterListeners();
    }

    private void addSetFilterListeners() {
        // Listeners go on exactly the controls that getBillList returns, so adding a list there
        // also makes it filtered by log id.
        List<BillList> billList = this.getBillList();
        if (CollectionUtils.isEmpty(billList)) {
            return;
        }
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        // The filter uses 0 when eventId is absent; any eventId that is present must be a number,
        // or Long.valueOf throws.
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        for (BillList billlist : billList) {
            // Copied into a per-iteration local so that the anonymous listener can capture it.
            Long finalLogId = logId;
            billlist.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent setFilterEvent) {
                    QFilter qFilter = new QFilter("perm_logid", "=", finalLogId);
                    String key = ((BillList) setFilterEvent.getSource()).getKey();
                    // The fps_sensitive list needs sensitive = 1 and the fps list sensitive = 0;
                    // all other lists get only the log-id condition.
                    if (Objects.equals("fps_sensitive", key)) {
                        qFilter.and(new QFilter("sensitive", "=", "1"));
                    } else if (Objects.equals("fps", key)) {
                        qFilter.and(new QFilter("sensitive", "=", "0"));
                    }
                    setFilterEvent.getQFilters().add(qFilter);
                }
            });
        }
    }

}
