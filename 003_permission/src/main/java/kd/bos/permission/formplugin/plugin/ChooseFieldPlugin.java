/*
 * Lists the selectable fields of the entity named by "paramEntityName" in a "perm_choosefieldpage"
 * list through a custom provider. By default, the provider has ChoiceFieldPageCustomQuery parse
 * the entity's properties. It passes ids taken from "id" filters with array values, and a
 * condition string built from all other filters. When the parent page's cache marks the tree node
 * as a report form, the provider instead lists the base-data fields of the report's first filter
 * container, provided at least one lands on the current page. Both paths page rows by a running
 * index and cache the total under "totalColumn_" plus the entity number, which the count methods
 * read back.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class ChooseFieldPlugin extends AbstractListPlugin implements PagerClickListener{
	
	private static final String PERM_CHOOSEFIELDPAGE_ENTITY = "perm_choosefieldpage";

	@Override
	public void pagerClick(PagerClickEvent pagerClickEvent) {
		
	}
	
	@Override
	public void initialize() {
		super.initialize();
		BillList bList = (BillList) this.getControl("billlistap");
		bList.setBillFormId(PERM_CHOOSEFIELDPAGE_ENTITY);
	}
	
	/**
	 * Finds the opener's view by its page id, without plugins. getData uses it only to read that
	 * page's cache and handles a null result.
	 */
	private IFormView getParentView() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String parentPageId = formShowParameter.getParentPageId();
		IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
		return parentView;
	}


	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		args.setListDataProvider(new ChooseFieldProviderImpl());
	}
	
	class ChooseFieldProviderImpl extends ListDataProvider {	
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			ChoiceFieldPageCustomQuery customQuery = new ChoiceFieldPageCustomQuery();
			String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("paramEntityName");
			@SuppressWarnings("unchecked")
			Collection<String> ids = (Collection<String>) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("paramAllReadySelectedPropertyNameSet");
			Map<String,Object> formViewCustomParam = ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParams();
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(number);
			List<QFilter> filters = this.getQFilters();
			//存放已选择字段id
			List<String> selectedIDs = null;
			// Seeding with "1=1" lets every filter be appended with " and "; for example, two
			// filters give "1=1 and A and B".
			StringBuilder filterStr = new StringBuilder("1=1");
			if(filters != null && !filters.isEmpty()) {
				// selectedIDs stays null when there are no filters. It becomes an empty list when
				// filters exist but none is an "id" array.
				selectedIDs = new ArrayList<>();
				for(QFilter qFilter : filters) {
					// Only an "id" filter whose value is an Object[] is read as a list of ids;
					// every other filter, including a single-value "id", goes into the string.
					if(qFilter.getProperty().equals("id") && (qFilter.getValue() instanceof Object[])) {
						Object[] objs = (Object[])  qFilter.getValue();
						for(int i=0;i<objs.length;i++) {
							selectedIDs.add(objs[i].toString());
						}	
					}else {
						String str = qFilter.toCurrentString();
						filterStr.append(" and ").append(str);
					}
				}
			}
			// The parsed properties are computed up front but are used only when the report-form
			// path does not return.
			List<Map<String,String>> propertyMap =  customQuery.parseProperty(mainEntityType,selectedIDs,formViewCustomParam,filterStr.toString());
			DynamicObjectCollection col = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(PERM_CHOOSEFIELDPAGE_ENTITY), null);
			
			IFormView parentView = ChooseFieldPlugin.this.getParentView();
			if(parentView != null) {
				String treeNodeIsReportForm = parentView.getPageCache().get("treeNodeIsReportForm");
				// A missing cache key is not "true", so the normal property path is taken.
				if("true".equals(treeNodeIsReportForm)) { 
					FormRoot formRoot = FormMetadataCache.getRootControl(number);
					if(formRoot != null) {
						List<Control> items =  formRoot.getItems();
						for(Control item : items) {
							if(item instanceof ReportFilter) {
								ReportFilter reportFilter = (ReportFilter)item;
								List<Control> reportFilterItems = reportFilter.getItems();
								if(!reportFilterItems.isEmpty()) {
									// Only the first child of the report filter is read, and it is
									// cast to Container.
									Container container = (Container) reportFilterItems.get(0);
									List<Control> reportFilterFields = container.getItems();
									int i = 0;
									MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
									Map<String,IDataEntityProperty> allFields =  dataEntityType.getAllFields();
									for(Control reportFilterField : reportFilterFields) {
										String fieldEntNum = "";
										String fieldId = reportFilterField.getKey();
										// Controls whose key is not a field of the entity are
										// skipped and not counted.
										IDataEntityProperty iDataEntityProperty = allFields.get(fieldId);
										if(null == iDataEntityProperty)
											continue;
										String fieldNumber = iDataEntityProperty.getDisplayName().getLocaleValue();
										// Only multi-base-data and base-data edits are listed; any
										// other control is skipped uncounted.
										if(reportFilterField instanceof MulBasedataEdit) {
											fieldEntNum = ((MulBasedataProp)iDataEntityProperty).getBaseEntityId();
										} else if(reportFilterField instanceof BasedataEdit) {
											fieldEntNum = ((BasedataProp)iDataEntityProperty).getBaseEntityId();
										} else {
											continue;
										}
										DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(PERM_CHOOSEFIELDPAGE_ENTITY);
										String idStr = "";
										if(StringUtils.isNotEmpty(fieldEntNum)) {
											// Id parts are joined with "||"; for example, field
											// "org", name "Org" and entity "bos_org" give
											// "org||Org||bos_org", and the entity part is dropped
											// when empty.
											idStr = fieldId+"||"+fieldNumber+"||"+fieldEntNum;
										} else {											
											idStr = fieldId+"||"+fieldNumber ;
										}
										dObj.set("id", idStr);
										dObj.set("fieldid", fieldId);
										dObj.set("fieldnumber", fieldNumber);
										
										if (i >= start && i < (start + limit)) {
											col.add(dObj);
										}
										i++;
									}
									// If no report field falls in the page window (for example,
									// when start is past the count), execution continues. The
									// property path then runs and overwrites the cached total.
									if(!col.isEmpty()) {
										getQueryResult().setDataCount(i);
										ChooseFieldPlugin.this.getPageCache().put("totalColumn_" + number, String.valueOf(i));
										getQueryResult().setCollection(col);
										
										return col;
									}
								}
							}
						}
					}
				}
			}
			
			int i = 0;
			for (Map<String, String> propMap :  propertyMap) {
				String fieldId = propMap.get("field_id");
				String fieldNumber = propMap.get("field_name");
				String fieldEntNum = propMap.get("field_entityNum");
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject(PERM_CHOOSEFIELDPAGE_ENTITY);
				String idStr = "";
				if(StringUtils.isNotEmpty(fieldEntNum)) {
					idStr = fieldId+"||"+fieldNumber+"||"+fieldEntNum;
				} else {
					idStr = fieldId+"||"+fieldNumber ;
				}
				dObj.set("id", idStr);
				dObj.set("fieldid", fieldId);
				dObj.set("fieldnumber", fieldNumber);
				
				if (i >= start && i < (start + limit)) {
					col.add(dObj);
				}
				i++;
			}
			// The total is the full property list size, which equals the final index because every
			// entry is counted.
			getQueryResult().setDataCount(propertyMap.size());
			ChooseFieldPlugin.this.getPageCache().put("totalColumn_" + number, String.valueOf(propertyMap.size()));
			getQueryResult().setCollection(col);
			
			return col;
		}
		

		@Override
		public int getDataCount() {
			return this.getRealCount();
		}
		

		@Override
		public int getRealCount() {
			String number = (String) ChooseFieldPlugin.this.getView().getFormShowParameter().getCustomParam("paramEntityName");
			// Relies on getData having cached the total for this entity; the stored string is
			// parsed as an int.
			return Integer.parseInt(ChooseFieldPlugin.this.getPageCache().get("totalColumn_" + number));
 		}


		@Override
		public int getBillDataCount() {
			return this.getDataCount();
		}


		@Override
		public List<SummaryResult> getSummaryResults() {
			return null;
		}
	}

}
