/*
 * Configures the direct-authorization log detail page. Its field-to-parameter pairing comes from
 * PermLogCommUtil, and it names six bill lists. At initialize, each list gets a filter listener
 * that restricts it to the log event in the eventId parameter. Unlike the common-role page, it
 * includes no users list.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.util.StringUtils;

/**
 * description: 直接授权日志详情层页面
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogDirectPlugin extends PermLogPlugin{

    @Override
    public Map<String, String> getFieldAndKey() {
        // Uses the shared pairing from PermLogCommUtil rather than one specific to this page.
        return PermLogCommUtil.getFieldAndKey();
    }

    @Override
    public  List<BillList> getBillList() {
        List<BillList> billlistNames = new ArrayList<>(4);
        billlistNames.add(this.getControl("function"));
        billlistNames.add(this.getControl("fps_sensitive"));
        billlistNames.add(this.getControl("fps"));
        billlistNames.add(this.getControl("fieldperm"));
        billlistNames.add(this.getControl("datarules"));
        billlistNames.add(this.getControl("datarange"));
        return billlistNames;
    }

    @Override
    public void initialize() {
        super.initialize();
        addSetFilterListeners();
    }

    private void addSetFilterListeners() {
        // Uses the same lists that getBillList returns, so a list added there is filtered by log
        // id as well.
        List<BillList> billList = this.getBillList();
        if (CollectionUtils.isEmpty(billList)) {
            return;
        }
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        // Falls back to 0 when no eventId is passed; a non-numeric value makes Long.valueOf throw.
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        for (BillList billlist : billList) {
            // A per-iteration copy, captured by the anonymous listener.
            Long finalLogId = logId;
            billlist.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent setFilterEvent) {
                    QFilter qFilter = new QFilter("perm_logid", "=", finalLogId);
                    String key = ((BillList) setFilterEvent.getSource()).getKey();
                    // The two field-permission lists read the same rows, split by sensitive flag:
                    // 1 for fps_sensitive and 0 for fps.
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
