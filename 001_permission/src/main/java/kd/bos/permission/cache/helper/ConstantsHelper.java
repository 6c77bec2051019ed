/*
 * Supplies the display texts used by the permission cache code: each static getter hands a default
 * text, a numbered resource key and the shared system type to ResManager.loadKDString and returns
 * what it gives back. The class keeps no state beyond that one constant, so the getters can be
 * called in any order from anywhere. A few getters insert a caller-supplied name into the loaded
 * text, one maps a control-mode code to one of two loaded texts, and the last builds a root
 * TreeNode carrying a given label.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

public class ConstantsHelper {
    /**
     * Every loadKDString call in the class passes this same value as its third argument, so all
     * keys ConstantsHelper_0 through ConstantsHelper_59 are looked up under one group; a new
     * getter should take the next unused number, since a reused key would collide with an existing
     * text.
     */
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    /**
     * Each simple getter below works the same way: the Chinese literal is the default text, the
     * second argument is the key, and the text is loaded fresh on every call rather than cached in
     * a field.
     */
    public static String getYesDesc(){
        return ResManager.loadKDString("是","ConstantsHelper_0",SYSTEM_TYPE);
    }

    public static String getNoDesc(){
        return ResManager.loadKDString("否","ConstantsHelper_1",SYSTEM_TYPE);
    }

    public static String getSureDesc(){
        return ResManager.loadKDString("确定","ConstantsHelper_2",SYSTEM_TYPE);
    }

    public static String getHasRightDesc(){
        return ResManager.loadKDString("有权","ConstantsHelper_3",SYSTEM_TYPE);
    }

    public static String getNoRightDesc(){
        return ResManager.loadKDString("无权","ConstantsHelper_4",SYSTEM_TYPE);
    }

    public static String getAdd(){
        return ResManager.loadKDString("新增","ConstantsHelper_5",SYSTEM_TYPE);
    }

    public static String getDel(){
        return ResManager.loadKDString("删除","ConstantsHelper_6",SYSTEM_TYPE);
    }

    public static String getUpdate(){
        return ResManager.loadKDString("修改","ConstantsHelper_7",SYSTEM_TYPE);
    }

    public static String getEnable(){
        return ResManager.loadKDString("启用","ConstantsHelper_8",SYSTEM_TYPE);
    }

    public static String getDisable(){
        return ResManager.loadKDString("禁用","ConstantsHelper_9",SYSTEM_TYPE);
    }

    public static String getInclude(){
        return ResManager.loadKDString("包含","ConstantsHelper_10",SYSTEM_TYPE);
    }

    public static String getNotInclude(){
        return ResManager.loadKDString("不包含","ConstantsHelper_11",SYSTEM_TYPE);
    }

    public static String getFuncPerm(){
        return ResManager.loadKDString("功能权限","ConstantsHelper_12",SYSTEM_TYPE);
    }

    public static String getAssignObj(){
        return ResManager.loadKDString("授权对象","ConstantsHelper_13",SYSTEM_TYPE);
    }

    public static String getFieldPerm(){
        return ResManager.loadKDString("字段权限","ConstantsHelper_14",SYSTEM_TYPE);
    }

    public static String getFps(){
        return ResManager.loadKDString("字段方案","ConstantsHelper_15",SYSTEM_TYPE);
    }

    public static String getFpsSensitive(){
        return ResManager.loadKDString("敏感字段方案","ConstantsHelper_16",SYSTEM_TYPE);
    }

    public static String getDataRule(){
        return ResManager.loadKDString("方案","ConstantsHelper_17",SYSTEM_TYPE);
    }

    public static String getUseScopeRange(){
        return ResManager.loadKDString("公开范围","ConstantsHelper_18",SYSTEM_TYPE);
    }

    public static String getCommonRole(){
        return ResManager.loadKDString("通用角色","ConstantsHelper_19",SYSTEM_TYPE);
    }

    public static String getBusiRole(){
        return ResManager.loadKDString("业务角色","ConstantsHelper_20",SYSTEM_TYPE);
    }

    public static String getBcPerm(){
        return ResManager.loadKDString("补充权限","ConstantsHelper_21",SYSTEM_TYPE);
    }

    public static String getForbidPerm(){
        return ResManager.loadKDString("禁用权限","ConstantsHelper_22",SYSTEM_TYPE);
    }

    public static String getOrgRange(){
        return ResManager.loadKDString("组织范围","ConstantsHelper_23",SYSTEM_TYPE);
    }

    /**
     * The loaded text has one %s placeholder in front of the suffix, filled by String.format; with
     * dimTypeName "Dept" the result is "Dept" followed by the loaded suffix, and a null argument
     * is rendered as the four letters "null".
     */
    public static String getOrgUser(String dimTypeName){
        return String.format(ResManager.loadKDString("%s用户","ConstantsHelper_24",SYSTEM_TYPE),dimTypeName);
    }

    /**
     * Same shape as getOrgUser but with key ConstantsHelper_25, so the caller's dimension type
     * name again lands at the start of the loaded text.
     */
    public static String getDimUsrGrp(String dimTypeName){
        return String.format(ResManager.loadKDString("%s用户组","ConstantsHelper_25",SYSTEM_TYPE),dimTypeName);
    }

    public static String getUser(){
        return ResManager.loadKDString("用户","ConstantsHelper_26",SYSTEM_TYPE);
    }

    public static String getOrg(){
        return ResManager.loadKDString("组织","ConstantsHelper_27",SYSTEM_TYPE);
    }

    public static String getCopyCommonRole(){
        return ResManager.loadKDString("复制已分配通用角色","ConstantsHelper_28",SYSTEM_TYPE);
    }

    public static String getCopyBusiRole(){
        return ResManager.loadKDString("复制已分配业务角色","ConstantsHelper_29",SYSTEM_TYPE);
    }

    public static String getCopyForbidPerm(){
        return ResManager.loadKDString("复制禁用权限","ConstantsHelper_30",SYSTEM_TYPE);
    }

    public static String getCopyDirectPerm(){
        return ResManager.loadKDString("复制直接授权权限","ConstantsHelper_31",SYSTEM_TYPE);
    }

    public static String getBusiUnitRange(){
        return ResManager.loadKDString("业务单元管辖范围","ConstantsHelper_32",SYSTEM_TYPE);
    }

    public static String getGoverOrgRange(){
        return ResManager.loadKDString("行政组织管辖范围","ConstantsHelper_33",SYSTEM_TYPE);
    }

    public static String getGoverOrgRangeAddUser(){
        return ResManager.loadKDString("行政组织管辖范围外用户","ConstantsHelper_34",SYSTEM_TYPE);
    }

    public static String getAppRange(){
        return ResManager.loadKDString("应用管辖范围","ConstantsHelper_35",SYSTEM_TYPE);
    }

    public static String getForbidView(){
        return ResManager.loadKDString("禁止查看","ConstantsHelper_36",SYSTEM_TYPE);
    }

    public static String getForbidEdit(){
        return ResManager.loadKDString("禁止编辑","ConstantsHelper_37",SYSTEM_TYPE);
    }

    public static String getDirector(){
        return ResManager.loadKDString("指定主管","ConstantsHelper_38",SYSTEM_TYPE);
    }

    public static String getExUsr(){
        return ResManager.loadKDString("例外用户","ConstantsHelper_39",SYSTEM_TYPE);
    }

    public static String getExUsrGrp(){
        return ResManager.loadKDString("例外用户组","ConstantsHelper_40",SYSTEM_TYPE);
    }

    public static String getExRole(){
        return ResManager.loadKDString("例外通用角色","ConstantsHelper_41",SYSTEM_TYPE);
    }

    public static String getSave(){
        return ResManager.loadKDString("保存","ConstantsHelper_42",SYSTEM_TYPE);
    }

    public static String getSaveAndAdd(){
        return ResManager.loadKDString("保存并新增","ConstantsHelper_43",SYSTEM_TYPE);
    }

    public static String getClearPerm(){
        return ResManager.loadKDString("清除权限","ConstantsHelper_44",SYSTEM_TYPE);
    }

    public static String getFz(){
        return ResManager.loadKDString("分组","ConstantsHelper_45",SYSTEM_TYPE);
    }

    public static String getPartOk(){
        // Returns a full sentence rather than a short label, so callers can show it as a message
        // on its own without adding text around it.
        return ResManager.loadKDString("本次操作部分失败，为了确保操作期望结果，可再次执行本操作或联系管理员。","ConstantsHelper_46",SYSTEM_TYPE);
    }

    public static String getSyncByGroup(){
        return ResManager.loadKDString("手动同步","ConstantsHelper_47",SYSTEM_TYPE);
    }

    public static String getUserGroupUserRelate(){
        return ResManager.loadKDString("用户组-用户关系","ConstantsHelper_48",SYSTEM_TYPE);
    }

    public static String getUserGroupBusiRoleRelate(){
        return ResManager.loadKDString("用户组-业务角色关系","ConstantsHelper_49",SYSTEM_TYPE);
    }

    public static String getNameIsEmpty(){
        return ResManager.loadKDString("（名称为空）","ConstantsHelper_50",SYSTEM_TYPE);
    }

    /**
     * Converts a stored control-mode code into a label by reusing getForbidView and getForbidEdit,
     * so those texts stay defined in one place.
     */
    public static String getControlModelDesc(String controlMode){

        // This guard runs before the switch; a switch on a null String would throw
        // NullPointerException.
        if (StringUtils.isEmpty(controlMode))
            return "";

        // Starts empty because the switch has no default branch: any code other than "10" or "20",
        // for example "30", leaves txt unchanged and the method returns "".
        String txt = "";
        // "10": forbid view, "20": forbid edit
        switch (controlMode){
            case "10":
                txt = getForbidView();
                break;
            case "20":
                txt = getForbidEdit();
                break;
        }
        return txt;
    }

    /**
     * Unlike getOrgUser, the name is passed to loadKDString as an extra argument instead of being
     * applied with String.format, so filling the %s placeholder depends on how loadKDString treats
     * that trailing argument.
     */
    public static String getSaveBeforeSwitchTab(String ctrlTypeName){

        return ResManager.loadKDString("请先保存“%s”页签下的数据再切换页签。","ConstantsHelper_51",SYSTEM_TYPE,ctrlTypeName);
    }

    public static String getConfigureAuthDataRange(){

        return ResManager.loadKDString("请配置“授权数据范围”。","ConstantsHelper_52",SYSTEM_TYPE);
    }

    public static String getPermFormDesc(){

        return ResManager.loadKDString("权限表单","ConstantsHelper_53",SYSTEM_TYPE);
    }

    public static String getWeiDesc(){
        return ResManager.loadKDString("为","ConstantsHelper_54",SYSTEM_TYPE);
    }

    /**
     * Both positional placeholders %1$s and %2$s receive the same ctrlTypeName, so with "Org" the
     * name appears twice in the confirmation text; passing it twice keeps the format call explicit
     * about which argument fills each position.
     */
    public static String getPleaseConfigDim(String ctrlTypeName){
        //没有配置“%1$s”信息，会造成分配了该业务角色的用户没有“%2$s”维度权限，确认保存吗？
        return String.format(ResManager.loadKDString("没有配置“%1$s”信息，会造成分配了该业务角色的用户没有“%2$s”维度权限，确认保存吗？","ConstantsHelper_55",SYSTEM_TYPE), ctrlTypeName,ctrlTypeName);
    }

    public static String getKeepSave(){
        return ResManager.loadKDString("仍然保存","ConstantsHelper_56",SYSTEM_TYPE);
    }

    /**
     * Shown before a password reset, so callers are expected to ask the user to confirm using this
     * text before acting.
     */
    public static String getResetPsswConfirmMsg(){
        return ResManager.loadKDString("用户重置密码是恢复为出厂密码。确认执行？","ConstantsHelper_57",SYSTEM_TYPE);
    }

    public static String getAllDesc(){
        return ResManager.loadKDString("全部","ConstantsHelper_58",SYSTEM_TYPE);
    }

    public static String getAllreadyAssignDesc(){
        return ResManager.loadKDString("已分配","ConstantsHelper_59",SYSTEM_TYPE);
    }

    /**
     * Builds a node with an empty string and "-1" as its first two constructor arguments, while
     * the label and the isParent flag come straight from the caller; each call returns a new
     * TreeNode, so callers can change the node they get without affecting later calls.
     */
    public static TreeNode getTreeRootNode(boolean isParent,String text){
        return new TreeNode("","-1",text,isParent);
    }
}
