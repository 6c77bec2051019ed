/*
 * Backs the archive-period settings page for permission-log business types. On new data it loads
 * business types from the log database, filtered by any serialized filters held in the page cache,
 * and fills both the multi-select combo and the entry grid. It then locks the period field for
 * users who are neither super users nor type-10 administrators. Editing a row's archive period
 * writes it straight to t_permlog_busitype. The query toolbar button reloads the grid, narrowed to
 * the business types chosen in the combo.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * description: 业务日志归档期设置界面
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogBakTimeSetPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(PermLogBakTimeSetPlugin.class);

    private static final String CONTROL_MYFID = "myfid";

    private static final String CONTROL_ARCHIVEA_PERIOD = "archivea_period";

    private static final String CONTROL_BUSITYPESELECT = "busitypeselect";

    /**
     * 自定义查询过滤器
     */
    private static final String FILTER_BUSITYPECUSTOM = "filter_busitypecustom";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin for item clicks on toolbarap so that itemClick below receives the
        // query button.
        this.addItemClickListeners("toolbarap");
    }


    /**
     * 从页面获取过滤器
     *
     * @param pageCache 页面Cache
     * @param key       键 @FILTER_BUSITYPECUSTOM
     * @return 页面过滤器
     */
    private static List<QFilter> getQfilter(IPageCache pageCache, String key) {
        // The cached value is a JSON list of QFilter serialized strings, and each one is rebuilt
        // in order. Nothing cached gives null rather than an empty list: afterCreateNewData passes
        // that null on to loadBusiTypeMapFromDB, and itemClick replaces it with a new list.
        String filterJson = pageCache.get(key);
        List<QFilter> qFilterList = null;
        if (StringUtils.isNotEmpty(filterJson)) {
            List<String> list = SerializationUtils.fromJsonString(filterJson, List.class);
            qFilterList = new ArrayList<>(list.size());
            for (String qfilterStr : list) {
                qFilterList.add(QFilter.fromSerializedString(qfilterStr));
            }
        }
        return qFilterList;
    }

    /**
     * 界面加载完成后，进行默认初始化
     *
     * @param e EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        List<QFilter> qFilterList = getQfilter(this.getPageCache(), FILTER_BUSITYPECUSTOM);

        Map<String, PermLogBusiType> busiTypeMap = PermLogService.loadBusiTypeMapFromDB(qFilterList);
        // When no business type is found, the page stays empty and the permission check below is
        // skipped as well.
        if (null == busiTypeMap || busiTypeMap.isEmpty()) {
            return;
        }

        loadBUsiTypeMulCombo(busiTypeMap);
        loadFL(busiTypeMap);

        // 判断当前登录的用户是否超级管理员
        Long curUserId = RequestContext.get().getCurrUserId();
        boolean superUser = PermissionServiceHelper.isSuperUser(curUserId);
        // 判断当前登录的用户是否有类型为10的管理员身份
        boolean superAdminUser = PermissionServiceHelper.isAdminUser(curUserId, "10");
        // 两种身份都没有的，禁止修改归档期
        if (!superUser && !superAdminUser) {
            // Only the archive-period field is disabled; the combo and the query button stay
            // usable, so such users can still browse the settings.
            this.getView().setEnable(Boolean.FALSE, -1, CONTROL_ARCHIVEA_PERIOD);
        }
    }


    /**
     * 加载多选下拉框，支持多个业务类型的查询
     *
     * @param busiTypeMap 业务类型数据
     */
    private void loadBUsiTypeMulCombo(Map<String, PermLogBusiType> busiTypeMap) {
        if (null == busiTypeMap || busiTypeMap.isEmpty()) {
            return;
        }
        MulComboEdit busitypeselect = this.getControl(CONTROL_BUSITYPESELECT);
        // Each business type becomes one combo option. Its value is the busiType code that
        // itemClick later filters on, and its caption is the type's description.
        List<ComboItem> propertyItems = new ArrayList<>(busiTypeMap.size());
        for (Map.Entry<String, PermLogBusiType> entry : busiTypeMap.entrySet()) {
            PermLogBusiType value = entry.getValue();
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(value.getBusiType());
            comboItem.setCaption(new LocaleString(value.getBusiTypeDesc()));
            propertyItems.add(comboItem);
        }
        busitypeselect.setComboItems(propertyItems);
    }

    /**
     * 加载业务类型分录数据
     *
     * @param busiTypeMap 业务类型
     */
    private void loadFL(Map<String, PermLogBusiType> busiTypeMap) {
        if (null == busiTypeMap || busiTypeMap.isEmpty()) {
            return;
        }

        // Existing rows are removed first, so each reload replaces the grid instead of appending
        // to it.
        this.getModel().deleteEntryData("entryentity");
        // Row creation is bracketed by beginInit and endInit, so the batch fill is treated as
        // model initialisation rather than as user edits.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        // Field order here must match the argument order of addRow below: fid, type, description,
        // period. The myfid column carries the row's fid, which propertyChanged uses to pick the
        // record to update.
        vs.addField(CONTROL_MYFID);
        vs.addField("busitype");
        vs.addField("busitypedesc");
        vs.addField(CONTROL_ARCHIVEA_PERIOD);
        for (Map.Entry<String, PermLogBusiType> entry : busiTypeMap.entrySet()) {
            PermLogBusiType value = entry.getValue();
            vs.addRow(value.getFid(), value.getBusiType(), value.getBusiTypeDesc(), value.getArchiveaPeriod());
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 属性修改事件
     *
     * @param e PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is handled. A change that leaves the value equal,
        // including both null, returns early and writes nothing.
        ChangeData[] changeSet = e.getChangeSet();
        if (null == changeSet || 0 == changeSet.length) {
            return;
        }
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (Objects.equals(newValue, oldValue)) {
            return;
        }
        DynamicObject dataEntity = changeData.getDataEntity();
        String propName = e.getProperty().getName();
        // 保存归档期设置到数据库中去
        if (CONTROL_ARCHIVEA_PERIOD.equals(propName)) {
            // The row's stored fid picks the database record. E.g. setting period 6 on a row whose
            // myfid is 1001 updates fid 1001 with period 6, the current user as modifier and the
            // current time.
            long myfid = dataEntity.getLong(CONTROL_MYFID);
            int archiveaPeriod = dataEntity.getInt(CONTROL_ARCHIVEA_PERIOD);
            StringBuilder sb = new StringBuilder();
            sb.append("update t_permlog_busitype set farchivea_period = ?, fmodifierid = ?, fmodify_time = ? where fid = ? ");
            // The update runs on the log database route with bound parameters. There is no
            // separate save step: each edit is persisted as soon as the value changes.
            DB.execute(DBRoute.log, sb.toString(),
                    new Object[]{archiveaPeriod, RequestContext.get().getCurrUserId(), new Date(), myfid});

            // The success notification is shown for 3000 ms.
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PermLogBakTimeSetPlugin_0", "bos-permission-log-formplugin", new Object[0]), 3000);
        }
    }

    /**
     * 当点击了按钮是进行查询
     *
     * @param evt 事件源
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 按钮点击前需要按筛选条件过滤
        List<QFilter> qFilterList = getQfilter(this.getPageCache(), FILTER_BUSITYPECUSTOM);
        if (null == qFilterList || qFilterList.isEmpty()) {
            qFilterList = new ArrayList<>(8);
        }
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "query":
                // 再次进行查询
                Object value = this.getModel().getValue(CONTROL_BUSITYPESELECT);
                // With nothing selected, the grid reloads every business type the cached filters
                // allow.
                if (null == value) {
                    Map<String, PermLogBusiType> busiTypeMap = PermLogService.loadBusiTypeMapFromDB(qFilterList);
                    loadFL(busiTypeMap);
                    return;
                }
                // The combo value is one comma-separated string. Empty or blank pieces are dropped
                // and duplicates merged, e.g. ",a,,b,a" yields {a, b}; if nothing is left, the
                // grid reloads unfiltered.
                String[] split = String.valueOf(value).split(",");
                if (null == split || 0 == split.length) {
                    Map<String, PermLogBusiType> busiTypeMap = PermLogService.loadBusiTypeMapFromDB(qFilterList);
                    loadFL(busiTypeMap);
                    return;
                }
                Set<String> collect = Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x.trim())).collect(Collectors.toSet());
                if (null == collect || collect.isEmpty()) {
                    Map<String, PermLogBusiType> busiTypeMap = PermLogService.loadBusiTypeMapFromDB(qFilterList);
                    loadFL(busiTypeMap);
                    return;
                }
                // Narrows the reload to the selected business-type codes, on top of the cached
                // filters.
                qFilterList.add(new QFilter("busitype", "in", collect));
                Map<String, PermLogBusiType> busiTypeMap = PermLogService.loadBusiTypeMapFromDB(qFilterList);
                loadFL(busiTypeMap);
            default:
                break;
        }
    }
}
