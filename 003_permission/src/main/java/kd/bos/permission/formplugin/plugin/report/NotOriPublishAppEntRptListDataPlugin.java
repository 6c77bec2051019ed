/*
 * Builds the report rows for the apps, forms and entities under the clouds chosen in the filter.
 * It turns the cloudfilter selection into a set of cloud ids and asks
 * NotOriPublishAppFormAuthorizeUtil for matching rows. Each row is a map of sixteen string values,
 * which are copied in a fixed order into an in-memory DataSet. The built set is then handed to
 * PermQueryReportUtil together with the report parameters before it is returned.
 */
package kd.bos.permission.formplugin.plugin.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.NotOriPublishAppFormAuthorizeUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * 功能描述:应用-表单-实体的全量统计报表
 */
public class NotOriPublishAppEntRptListDataPlugin extends AbstractReportListDataPlugin {
	private static final Log log = LogFactory.getLog(NotOriPublishAppEntRptListDataPlugin.class);
	/* 定义Algo的key */
	private final String algoKey = this.getClass().getName();

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object afterQFilterTask) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection("cloudfilter");
		//过滤条件中选择的云
		Set<String> cloudIdSet = CollectionUtils.isEmpty(clouds) ? new HashSet<>(1) : clouds.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
		Algo algo = Algo.create(algoKey);
		/* 报表字段 */
		List<Field> permFields = new ArrayList<>(16);
		permFields.add(new Field("cloudid",DataType.StringType));
		permFields.add(new Field("cloudnumber",DataType.StringType));
		permFields.add(new Field("cloudname",DataType.StringType));
		permFields.add(new Field("appid",DataType.StringType));
		permFields.add(new Field("appnumber",DataType.StringType));
		permFields.add(new Field("appname",DataType.StringType));
		permFields.add(new Field("entid",DataType.StringType));
		permFields.add(new Field("entnum",DataType.StringType));
		permFields.add(new Field("entname",DataType.StringType));
		permFields.add(new Field("menucloudid",DataType.StringType));
		permFields.add(new Field("menucloudnumber",DataType.StringType));
		permFields.add(new Field("menucloudname",DataType.StringType));
		permFields.add(new Field("menuappid",DataType.StringType));
		permFields.add(new Field("menuappnumber",DataType.StringType));
		permFields.add(new Field("menuappname",DataType.StringType));
		permFields.add(new Field("menuname",DataType.StringType));

		// Column order here must match the order of the values appended below. Adding a field
		// means adding its value at the same position.
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		//过滤云
		List<Map<String, String>> list = NotOriPublishAppFormAuthorizeUtil.getList(cloudIdSet);
		// A null or empty list returns a DataSet with the columns but no rows, and the
		// sort-and-filter step is skipped.
		if(null == list || list.isEmpty()) {
			return builder.build();
		}
		for(Map<String, String> one : list) {
			// The map keys are camelCase and differ from the column names. A key missing from the
			// map leaves a null cell.
			String cloudId = one.get("cloudId");
			String cloudNumber = one.get("cloudNumber");
			String cloudName = one.get("cloudName");
			String appId = one.get("appId");
			String appNumber = one.get("appNumber");
			String appName = one.get("appName");
			String entId = one.get("entId");
			String entNum = one.get("entNum");
			String entName = one.get("entName");
			String menuCloudId = one.get("menuCloudId");
			String menuCloudNumber = one.get("menuCloudNumber");
			String menuCloudName = one.get("menuCloudName");
			String menuAppId = one.get("menuAppId");
			String menuAppNumber = one.get("menuAppNumber");
			String menuAppName = one.get("menuAppName");
			String menuName = one.get("menuName");
			// Sixteen values, in exactly the RowMeta column order.
			builder.append(new Object[]{cloudId, cloudNumber, cloudName,
					appId, appNumber, appName,
					entId, entNum, entName,
					menuCloudId, menuCloudNumber, menuCloudName, menuAppId, menuAppNumber, menuAppName, menuName});
		}
		DataSet dataSet = builder.build();
		//排序和过滤
		return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, dataSet, new String[]{"cloudnumber","appnumber"});
	}
}
