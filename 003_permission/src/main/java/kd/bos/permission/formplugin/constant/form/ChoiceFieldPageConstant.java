/*
 * Parameter, return-data and control keys for the field selection form, which the Javadoc example
 * opens with form id perm_choosefieldpage. Every key except ENTRY_FIELD_ENTNUM has the same name
 * and value in ChooseFieldPageConst. The two interfaces are unrelated types, though, so a change
 * to one does not reach the other.
 */
package kd.bos.permission.formplugin.constant.form;

/**
 *单据业务对象
 * 实体属性 字段选择界面表单
 * 
 *   FormShowParameter paraFp = new FormShowParameter();
 *   paraFp.setFormId("perm_choosefieldpage");
 *   paraFp.setCustomParam(ChoiceFieldPageConstant.PARAM_ENTITY_NAME, 实体名);
 *   // 已经选择过的属性名,可以不传递
 *   paraFp.setCustomParam(ChoiceFieldPageConstant.PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET, 已经选择过的属性名 );
 */
@Deprecated
public interface ChoiceFieldPageConstant {

	/** 实体名 */
	public static final String PARAM_ENTITY_NAME = "paramEntityName";

	/** 已经选择过的属性名集合 */
	public static final String PARAM_ALLREADY_SELECTED_PROPERTY_NAME_SET = "paramAllReadySelectedPropertyNameSet";

	/**select result */
	public static final String RETURN_DATA_RESULT = "returnDataResult";

	/** SAVE */
	public static final String RETURN_DATA_SAVE = "returnDataSave";

	/** cancel */
	public static final String RETURN_DATA_CANCEL = "returnDataCancel";

	/**已经选择的数据权限ID字符串（IDString[,分割]）*/
	public static final String RETURN_DATA_SELECTED_FIELD_ID_ARRAY="returnDataSelectedFieldIdArray";

	/**字段列表**/
	public static final String LIST_FILED_LIST="filed_list";

	/**
	 * Column keys of the field list entries; ENTRY_FIELD_ENTNUM, with its mixed-case value
	 * field_entityNum, exists only here and not in ChooseFieldPageConst.
	 */
	public static final String ENTRY_FIELD_ID="field_id";
	public static final String ENTRY_FIELD_NAME="field_name";
	public static final String ENTRY_FIELD_DBNAME="field_dbname";
	public static final String ENTRY_FIELD_ENTNUM="field_entityNum";

	/**
	 * Button keys btnok and btncancel, equal in value to ChooseFieldPageConst's.
	 */
	public static final String BTN_SAVE="btnok";
	public static final String BTN_CANCEL="btncancel";

}
