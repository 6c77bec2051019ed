/*
 * Configures an entity-permission report form: every column becomes sortable and filterable, and
 * the cloud picker is restricted by a shared helper. On first open the report is pre-filtered to
 * three fixed clouds. The two query hooks share an "initPage" flag in the page cache.
 * initDefaultQueryParam sets it, and beforeQuery reads it to choose between the defaults and the
 * cloud value now in the model.
 */
package kd.bos.permission.formplugin.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 功能描述
 * 描述：实体权限的统计报表
 */
public class NotOriPublishAppEntReportFormPlugin extends AbstractReportFormPlugin {
	private static final Log log = LogFactory.getLog(NotOriPublishAppEntReportFormPlugin.class);
	/**
	 * Ids of the clouds preselected on first open; they are loaded as bos_devportal_bizcloud
	 * records.
	 */
	private static Object[] cloudDynArr = new Object[] {"83bfebc800000bac","0QLCSO6KKZC9","83bfebc8000008ac"};

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		super.setSortAndFilter(list);
		//所有列支持排序以及过滤
		for (SortAndFilterEvent event : list) {
			event.setSort(true);
			event.setFilter(true); 
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit cloudF7 = (BasedataEdit)this.getControl("cloudfilter");
		PermQueryReportUtil.setCloudFilterForStdBlackList(cloudF7);
	}


	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		//首次打开时默认过滤指定的云
		String initPage = getPageCache().get("initPage");
		// True only when initDefaultQueryParam has run exactly once, which is the first open of
		// the page.
		if (StringUtils.isNotEmpty(initPage) && Objects.equals("1", initPage)) {
			FilterInfo filter = queryParam.getFilter();
			FilterItemInfo filterItem = filter.getFilterItem("cloudfilter");
			// An existing cloudfilter item is kept, so defaults are added only when the query has
			// none. The field is still set to the defaults below either way.
			if(null == filterItem) {
				DynamicObjectCollection cloudDynCol = new DynamicObjectCollection();
				DynamicObject cloudDynObj = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
				DynamicObject[] load = BusinessDataServiceHelper.load(cloudDynArr, cloudDynObj.getDynamicObjectType());
				cloudDynCol.addAll(new ArrayList<DynamicObject>(Arrays.asList(load)));
				filter.addFilterItem("cloudfilter", cloudDynCol);
			}
			// Shows the same default clouds in the filter field, so later queries read them back
			// from the model.
			this.getModel().setValue("cloudfilter", cloudDynArr);
			this.getView().updateView("cloudfilter");
		} else {
			Object value = this.getModel().getValue("cloudfilter");
			if (null != value) {
				FilterInfo filter = new FilterInfo();
				// After first open, the whole query filter is replaced by a new one holding only
				// the cloud selection. A null field leaves the incoming filter as it is.
				DynamicObjectCollection doc = (DynamicObjectCollection) value;
				filter.addFilterItem("cloudfilter", doc);
				queryParam.setFilter(filter);
			}
		}
		
	}

	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam) {
		super.initDefaultQueryParam(queryParam);
		String initPage = getPageCache().get("initPage");
		// The first call finds no flag and stores "1", and every later call stores "0".
		if(StringUtils.isEmpty(initPage)) {
			getPageCache().put("initPage", "1");
		} else {
			getPageCache().put("initPage", "0");
		}
	}
}
