/*
 * Fills the "perm_choosecustomfield" list from metadata rather than from stored data. It picks one
 * of three in-memory providers by the "show_page" custom parameter; any other value leaves the
 * default provider in place. Each provider reads the entity named by "entityNum" and builds rows
 * from one of three sources: user fields whose key contains a dot, the entity's operations, or its
 * base-data field info. A provider walks its whole source and numbers each kept row. It adds only
 * rows whose number falls in [start, start + limit), then stores the full count, which the pager's
 * count methods read back.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChooseCustomFieldPlugin extends AbstractListPlugin implements PagerClickListener {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        String show_page = (String) this.getView().getFormShowParameter().getCustomParam("show_page");

        if ("user_group_source_field".equals(show_page)) {

            args.setListDataProvider(new UserGroupSourceFieldProviderImpl());
        } else if ("event_listen".equals(show_page)) {

            args.setListDataProvider(new UserGroupStandardListenConfigProviderImpl());
        } else if ("user_group_sync_rule".equals(show_page)) {

            args.setListDataProvider(new UserGroupSyncRuleProviderImpl());
        }

    }

    @Override
    public void initialize() {
        super.initialize();
        BillList bList = (BillList) this.getControl("billlistap");
        // Ties the list control to the same entity the providers build their rows from.
        bList.setBillFormId("perm_choosecustomfield");
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
    }

    private class UserGroupSourceFieldProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            // 实体的用户字段，只取带"."的字段
            Map<String, String> entityUserFieldMap = PermCommonUtil.getEntityUserFieldMap(entityNum);
            // Running index over kept rows. It serves as the paging position and, after the loop,
            // as the total.
            int i = 0;
            if (!CollectionUtils.isEmpty(entityUserFieldMap)) {
                for (Map.Entry<String, String> entry : entityUserFieldMap.entrySet()) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                    String fieldNum = entry.getKey();
                    String fieldName = entry.getValue();
                    // Fields without a dot are neither shown nor counted, so the total covers
                    // dotted fields only.
                    if (!fieldNum.contains(".")) {
                        continue;
                    }
                    // The id joins key and name with "|"; for example, key "creator.name" with
                    // name "Creator" gives "creator.name|Creator".
                    dynamicObject.set("id", fieldNum + "|" + fieldName);
                    dynamicObject.set("fieldnum", fieldNum);
                    dynamicObject.set("fieldname", fieldName);
                    // With start 20 and limit 10, indexes 20 to 29 are kept. The index keeps
                    // counting past the window so that it ends as the total.
                    if (i >= start && i < (start + limit)) {
                        col.add(dynamicObject);
                    }
                    i++;
                }
            }
            // getRealCount and getBillDataCount return this stored value, so they reflect the most
            // recent getData call.
            getQueryResult().setDataCount(i);
            getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        @Override
        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }

    private class UserGroupStandardListenConfigProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            // The entity record is looked up by number; if none matches, the list is empty and the
            // count is 0.
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                    "id,number,name", new QFilter[] {new QFilter("number", "=", entityNum)});
            int i = 0;
            if (entity != null) {

                String sourceNum = entity.getString("number");
                String entityName = entity.getString("name");

                List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(sourceNum);
                for (Map<String, Object> operationInfo : operationList) {
                    // 简单国际化
                    Map operationNameMap = (Map)operationInfo.get("name");
                    // The raw name map is round-tripped through JSON so that it can be read as a
                    // LocaleString; the row shows that object's string form.
                    LocaleString operationLocaleName = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(operationNameMap), LocaleString.class);
                    String operationName = operationLocaleName.toString();
                    String operationKey = (String) operationInfo.get("key");
                    String operationType = (String) operationInfo.get("type");
                    // Only operations whose type counts as an entity operation become rows and
                    // count toward the total.
                    boolean entityOperation = OperationTypeCache.isEntityOperation(operationType);
                    if (entityOperation) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                        String fieldNum = operationKey;
                        String fieldName = operationName;
                        // Here the id joins the operation key and the operation name with "|".
                        dynamicObject.set("id", fieldNum + "|" + fieldName);
                        dynamicObject.set("fieldnum", fieldNum);
                        dynamicObject.set("fieldname", fieldName);
                        if (i >= start && i < (start + limit)) {
                            col.add(dynamicObject);
                        }
                        i++;
                    }
                }
            }
            getQueryResult().setDataCount(i);
            getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        @Override
        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }

    private class UserGroupSyncRuleProviderImpl extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            String entityNum = (String) ChooseCustomFieldPlugin.this.getView().getFormShowParameter().getCustomParam("entityNum");
            DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("perm_choosecustomfield"), null);
            List<String[]> entityBaseDataFieldInfo = PermCommonUtil.getEntityBaseDataFieldInfo(entityNum);
            int i = 0;
            // An empty or null info list leaves the collection empty with a count of 0.
            if (!CollectionUtils.isEmpty(entityBaseDataFieldInfo)) {
                for (String[] baseData : entityBaseDataFieldInfo) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("perm_choosecustomfield");
                    // 0 字段标识 1 字段名称  2 字段类型
                    String fieldNum = baseData[0];
                    String fieldName = baseData[1];
                    String fieldType = baseData[2];
                    // This id has three parts, "key|name|type". The type appears only in the id,
                    // not in a column. Each array must therefore hold at least three elements.
                    dynamicObject.set("id", fieldNum + "|" + fieldName + "|" + fieldType);
                    dynamicObject.set("fieldnum", fieldNum);
                    dynamicObject.set("fieldname", fieldName);
                    // Paging uses the same window as the other providers: only rows whose index
                    // falls in [start, start + limit) are added.
                    if (i >= start && i < (start + limit)) {
                        col.add(dynamicObject);
                    }
                    i++;
                }
            }
            // As in the other providers, the counted total is stored for getRealCount and
            // getBillDataCount.
            getQueryResult().setDataCount(i);
            getQueryResult().setCollection(col);
            return col;
        }

        @Override
        public int getRealCount() {
            return this.getQueryResult().getDataCount();
        }

        @Override
        public int getBillDataCount() {
            return this.getQueryResult().getDataCount();
        }
    }
}
