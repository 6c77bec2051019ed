/*
 * Keys for the field selection form perm_choosefieldpage, used from the menu and bill permission
 * pages: input parameters, return-data keys, the field list and its columns, and the OK and cancel
 * buttons. On top of the keys it shares by value with ChoiceFieldPageConstant, it adds a flag for
 * showing the field header and a selected-id parameter that tells fields apart from special
 * function permissions. It also adds two return keys for selected field information.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 * <p>菜单权限界面、单据权限界面 选择字段界面表单属性集合
 * form id: perm_choosefieldpage
 * entity id:perm_choosefieldpage
 */
@Deprecated
public interface ChooseFieldPageConst {

	/**是否显示字段表头(默认是不显示的)*/
	public static final String PARAM_IFSHOWBASEDATAPROP = "param_ifShowBaseDataProp";

	/**根据左树选中的Id区分返回的是字段还是特有功能权限 */
	public static final String PARAM_SELECTEDID ="param_SelectedId";

	/** 实体名、分录名*/
	public static final String PARAM_ENTITY_NAME="paramEntityName";

	/** 已经选择过的属性名集合 */
	public static final String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET="paramAllReadySelectedPropertyNameSet";


	/**select result */
	public static final String RETURN_DATA_RESULT="returnDataResult";

	public static final String RETURN_DATA_SAVE="returnDataSave";

	public static final String RETURN_DATA_CANCEL="returnDataCancel";

	/**已经选择的数据权限ID字符串（IDString[,分割]）*/
	public static final String RETURN_DATA_SELECTED_FIELD_ID_ARRAY="returnDataSelectedFieldIdArray";

	/**
	 * Return keys for selected field info and selected field-entity info; the second has an
	 * underscore after returnData and the first does not.
	 */
	public static final String RETURN_DATA_SELECTED_FIELD_INFO = "returnDataSelectedFieldInfo";

	public static final String RETURN_DATA_SELECTED_FIELDENT_INFO = "returnData_SelectedFieldEntInfo";

	/**字段列表**/
	public static final String LIST_FILED_LIST="filed_list";

	/** 字段ID*/
	public static final String ENTRY_FIELD_ID = "field_id";

	/** 字段名*/
	public static final String ENTRY_FIELD_NAME = "field_name";

	/** 字段数据库名*/
	public static final String ENTRY_FIELD_DBNAME = "field_dbname";

  /**
   * Matches ChoiceFieldPageConstant.BTN_SAVE and BTN_CANCEL by value.
   */
  public static final String BTN_SAVE="btnok";

  public static final String BTN_CANCEL="btncancel";
}
