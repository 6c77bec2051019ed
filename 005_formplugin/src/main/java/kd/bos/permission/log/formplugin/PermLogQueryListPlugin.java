/*
 * Lists permission audit log records newest first and opens a detail form for a log row when its
 * hyperlink is clicked. A search listener registered during initialize stores the keywords typed
 * into the searchkw fast filter in the page cache as a JSON list. setFilter later reads that
 * cache, strips the searchkw condition from the query filters, and limits the list to the log ids
 * LogQueryHelper returns for those keywords. Chat and row double-click are cancelled, and
 * perm_diff items are hidden in the operation column. A successful donothing_archiveset operation
 * opens the log setting form as a modal.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.LogQueryHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.util.StringUtils;

/**
 * 查询权限审计列表界面
 */
public class PermLogQueryListPlugin extends  AbstractListPlugin  implements PagerClickListener {
    private static Log logger = LogFactory.getLog(PermLogQueryListPlugin.class);
    /** 日志排查设置 **/
    public static final String BUTTON_OPERSET = "bar_set";
    /**
     * Serves three roles: the page-cache key for the JSON keyword list, the field name looked for
     * in fast filter values, and the text whose presence in a filter property causes check to
     * remove that filter.
     */
    private static final String SEARCHKW = "searchkw";
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp
                .getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // 非管理员用户给出提示
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void addClickListeners(String... keys) {
        super.addClickListeners(keys);

    }

    /**
     * Cancelling the event leaves no chat action on log rows.
     */
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

    }

    /**
     * Replaces the default hyperlink handling. It reads the focused row's primary key as a Long
     * and loads that log record's columns under the aliases in selectField. It then opens the
     * detail form configured for the record's business type, or switches to that form's tab if it
     * is already open.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long focusRowPkId = (Long)billList.getFocusRowPkId();
        // Keys are the custom-parameter names handed to the detail form, and values are the log
        // columns read into them. The aliases number, type, operTime, itemNumber and itemName are
        // the values the detail plugins list in their getFieldAndKey maps.
        Map<String,String> selectField = new HashMap<>(8);
        selectField.put("typeNum","fbusi_type");
        selectField.put("type","fbusi_from");
        selectField.put("eventId","fid");
        selectField.put("number","fnumber");
        selectField.put("itemNumber", "fop_item_number");
        selectField.put("itemName", "fop_item_name");
        selectField.put("operTime", "foper_time");
        selectField.put("op_desc", "fop_desc");
        Map<String,String> results = PermLogService.selectSingleFromPermLog(selectField, focusRowPkId);
        // If no log record exists for the focused key, nothing is opened.
        if(results == null){
            // 未查到日志记录
            return;
        }
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(results.get("typeNum"));
        // formId stays empty when the business type code is unknown, and in that case the check
        // below opens no form.
        String formId = "";
        if(permLogBusiType != null){
            formId = permLogBusiType.getDetailForm();
        }
        // The page id identifies one tab per parent page, event and form. For example, parent page
        // "p1", eventId "42" and form "F" give "p1|42|F". A second click on the same record
        // therefore finds the existing view and redirects to it instead of opening a duplicate
        // tab.
        String newPageId = this.getView().getParentView().getPageId() + "|" + results.get("eventId") + "|" +  formId;
        IFormView view = this.getView().getView(newPageId);
        if (StringUtils.isNotEmpty(formId)) {
            if (view != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, this.getView());

            } else {
                FormShowParameter lsp = new FormShowParameter();
                lsp.setFormId(formId);
                lsp.setPageId(newPageId);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Every loaded column value is passed on as a custom param under its alias key.
                for (Map.Entry<String,String> result: results.entrySet()) {
                    lsp.setCustomParam(result.getKey(),result.getValue());
                }
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * Only the operation column's formatted items are touched. Every perm_diff item, matched
     * case-insensitively, is hidden. super runs after the items have been adjusted.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                String operationKey = operationColItem.getOperationKey();
                if ("perm_diff".equalsIgnoreCase(operationKey)){
                    operationColItem.setVisible(false);
                }else if("influence_user".equals(operationKey)){
                }
            }
        }
        super.packageData(e);
    }

    @Override
    public void initialize() {
        // The descending oper_time order is set on the list control before super.initialize runs,
        // and the search listener is added afterwards.
        BillList billList = this.getControl("billlistap");
        // 设置列表按照操作时间倒序排序
        billList.setOrderBy("oper_time desc");
        super.initialize();
        addListener();
    }

    /**
     * Must run before the user's first search, because setFilter depends on the keyword cache that
     * this listener writes.
     */
    private void addListener() {
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addSearchClickListener(new SearchClickListener() {


            public void click(SearchClickEvent searchClickEvent) {
                List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
                // 查询关键字的集合
                List<String> searchkwList=null;
                // An empty search resets the cache to an empty string so that setFilter stops
                // applying the keywords from the previous search.
                if(CollectionUtils.isEmpty(fastFilterValues)){
                    // 搜索了空，清除一下之前的缓存
                    PermLogQueryListPlugin.this.getPageCache().put(SEARCHKW,"");
                    return;
                }else{
                    searchkwList = new ArrayList<>(8);
                }
                // Each fast filter entry holds parallel FieldName and Value lists. Entries with
                // either list empty are skipped.
                for (Map<String, List<Object>> fastFilterValue:fastFilterValues) {
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if(CollectionUtils.isEmpty(fieldNameList)
                            || CollectionUtils.isEmpty(valueList)){
                        continue;
                    }
                    // Finds the position of searchkw in FieldName. If it is not found, index ends
                    // equal to the list size and the entry is skipped. Example: FieldName [a,
                    // searchkw] and Value [x, y] give index 1, so "y" is added.
                    int index=0;
                    for (Object o : fieldNameList) {
                        if (SEARCHKW.equals(o)) {
                            break;
                        }
                        index++;
                    }
                    if (index >= fieldNameList.size()) {
                        continue;
                    }
                    searchkwList.add(String.valueOf(valueList.get(index)));
                }
                // The list is stored even when no entry contained searchkw, in which case it is an
                // empty JSON list.
                PermLogQueryListPlugin.this.getPageCache().put(SEARCHKW, SerializationUtils.toJsonString(searchkwList));
            }
        });
    }

    /**
     * Runs when the list query is built. It first validates and cleans the filters through check,
     * and then, if keywords are cached, restricts the rows to the log ids that match them.
     */
    public void setFilter(SetFilterEvent e) {

        List<QFilter> qfilters = e.getQFilters();
        // 进一步判断 对设置过滤条件进行检查
        if (!check(qfilters)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("操作时间查询范围不能超过一年", "PermLogQueryListPlugin_0", "bos-permission-log-formplugin"
                            , new Object[0]));
            return;
        }
        // An empty or missing cache entry means no keyword search is active, so the query filters
        // are left unchanged.
        String searchkw = this.getPageCache().get(SEARCHKW);
        if(StringUtils.isEmpty(searchkw)){
            return;
        }
        List<String> searchkwList = (List<String>) SerializationUtils.fromJsonString(searchkw, List.class);
        Set<Long> logIdSet = LogQueryHelper.getLogIdSet(searchkwList);
        // No matching log ids are found, so the condition 1 != 1 is added, which matches no row
        // and shows an empty list instead of every log.
        if (CollectionUtils.isEmpty(logIdSet)) {

            QFilter logIdFilter = new QFilter("1", "!=", 1);
            qfilters.add(logIdFilter);

        } else {

            // Keyword matches are applied as an id IN condition over the ids LogQueryHelper
            // returned.
            QFilter logIdFilter = new QFilter("id", "in", logIdSet);
            qfilters.add(logIdFilter);
        }
    }

    /**
     * Returns true at once for a null or empty filter list.
     */
    private boolean check(List<QFilter> qfilters) {
        boolean checkResult = true;
        if (qfilters == null || qfilters.isEmpty()) {
            // 没有过滤条件时直接通过
            return true;
        }
        // 记录自定义的搜索字段要去除
        qfilters.removeIf(x -> String.valueOf(x.getProperty()).contains(SEARCHKW));
        for (QFilter filter : qfilters) {

            if (!"oper_time".equals(filter.getProperty())) {
                continue;
            }

            String filterString = filter.toString();
            List<QFilter.QFilterNest> qfilterNests = filter.getNests(true);
            if(CollectionUtils.isEmpty(qfilterNests)){
                continue;
            }
        }
        return checkResult;

    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }


    /**
     * Opens permlog_baktime_set as a modal dialog.
     */
    private void showLogSetting() {

        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("permlog_baktime_set");
        this.getView().showForm(para);

    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String opKey = null;
        if (e.getSource() instanceof FormOperate) {
            opKey = ((FormOperate) e.getSource()).getOperateKey();
        }
    }

    /**
     * Only donothing_archiveset is handled. The setting form opens only when the operation result
     * exists and reports success; otherwise nothing happens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        switch (opKey) {

            case "donothing_archiveset": {
                OperationResult operationResult = e.getOperationResult();
                if (null != operationResult && operationResult.isSuccess()) {
                    showLogSetting();
                }
                break;
            }
            default:
                break;
        }
    }

    public void pagerClick(PagerClickEvent e) {

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);


    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);


    }

    /**
     * Cancelling double-click means a detail form can be opened only through the hyperlink.
     */
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }

}
