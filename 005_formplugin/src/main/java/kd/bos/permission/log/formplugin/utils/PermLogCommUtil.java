/*
 * Helpers for permission log form plugins: one attaches a fixed filter to list controls, and the
 * others copy values from the view's custom show parameters into the data model. The map that
 * getFieldAndKey builds has the shape fillField consumes.
 */
package kd.bos.permission.log.formplugin.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.formplugin.constant.PermLogPluginConst;

/**
 * @Description 权限日志插件公共方法类
 */
public class PermLogCommUtil {
	
	public static void setFilter(List<BillList> billlists, QFilter qFilter){
		// With no filter or no list, nothing is registered, so a null filter never reaches a
		// query.
		if (qFilter == null || CollectionUtils.isEmpty(billlists)) {
			return;
		}
		for(BillList billlist : billlists){
			billlist.addSetFilterListener(new SetFilterListener() {
				@Override
				public void setFilter(SetFilterEvent setFilterEvent) {
					// Each time the list fires this event, the same QFilter instance is added
					// beside any filters already collected.
					setFilterEvent.getQFilters().add(qFilter);
				}
			});
		}
	}
	
	/**
	 * @description 根据表字段映射关系批量填充表字段
	 * model 当前数据模型
	 * view 当前视图,从其customParam中取值
	 * modelNameAndCustomParam 表字段与customParam数据key的映射
	 */
	public static void fillField (IDataModel model, IFormView view, Map<String, String> modelNameAndCustomParam) {
		if (CollectionUtils.isEmpty(modelNameAndCustomParam)) {
			return;
		}
		for (Map.Entry<String, String> modelNameAndCustomParamEntry : modelNameAndCustomParam.entrySet()) {
			String key = modelNameAndCustomParamEntry.getKey();
			String value = modelNameAndCustomParamEntry.getValue();
			// A parameter missing from customParams yields null, and that null is written into the
			// field.
			model.setValue(key, view.getFormShowParameter().getCustomParams().get(value));
		}
	}
	
	/**
	 * @description 获取表字段映射关系
	 */
	public static Map<String ,String> getFieldAndKey () {
		// The five entries fit this capacity without a resize; for example, field eventid is
		// filled from custom parameter number.
		Map<String, String> modelNameAndCustomParam = new HashMap<String, String>(5);
		modelNameAndCustomParam.put(PermLogPluginConst.EVENT_ID, "number");
		modelNameAndCustomParam.put(PermLogPluginConst.EVENT_TYPE, "type");
		modelNameAndCustomParam.put(PermLogPluginConst.USER_NUM, "itemNumber");
		modelNameAndCustomParam.put(PermLogPluginConst.USER_NAME, "itemName");
		modelNameAndCustomParam.put(PermLogPluginConst.OPERATION_TIME, "operTime");
		return modelNameAndCustomParam;
	}

}
