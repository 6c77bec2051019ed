/*
 * Controls who may open certain permission-management forms and, before each operation, who may
 * run operations on them. It cancels the request when the current user lacks the required
 * standing. preOpenForm runs its checks in a fixed order. First comes a list reserved for the user
 * whose id is 10, then forms open to full-function users or super administrators, then an early
 * exit for super users, then a fixed deny list, and last a per-form permission check resolved
 * through the nested enum. beforeDoOperation repeats only the super-user exit and that last check.
 * Each enum constant either carries a fixed allow or deny result with its message, or names the
 * entity and permission item to check.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.bouncycastle.util.Strings;

public class UrlCheckPermPlugin extends AbstractFormPlugin {
	
	
    /**
     * The reserved list and the super-admin list are checked before the super-user exit, so being
     * a super user alone does not open a form in the reserved list. Each matched rule returns at
     * once, so a form found in one list is never tested against the later rules.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long currUserId = RequestContext.get().getCurrUserId();
        Object source = e.getSource();
        
        if (source instanceof ListShowParameter) {
        	List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
        	String billFormId = ((ListShowParameter) source).getBillFormId();
        	if (onlyCosmicHasPermList.contains(billFormId)) {
        		// Only this exact user id passes; every other user, super users included, is
        		// refused.
        		if (currUserId == 10L) {
        			return ;
        		}else {
        			e.setCancel(true);
        			e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.noPermMes);
        			return ;
        		}
        	}
        	
        	List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
        	if (superUserOrSuperAdminHasPermList.contains(billFormId)) {
        		// 判断当前用户是否是全功能用户 或 超级管理员
        		boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        		boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
        		// Either standing is enough; the open is cancelled only when the user is neither.
        		if (!superUser && !superAdminUser) {
        			e.setCancel(true);
        			e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.noPermMes);
        			return ;
        		}
        		return ;
        	}
		}
        
        // A ListShowParameter whose bill form id matched nothing above still enters this block if
        // it is also a BaseShowParameter, and here its form id rather than its bill form id is
        // compared.
        if (source instanceof BaseShowParameter) {
        	List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
        	BaseShowParameter baseShowParameter = (BaseShowParameter) source;
        	String formId = baseShowParameter.getFormId();
        	if (onlyCosmicHasPermList.contains(formId)) {
        		if (currUserId == 10L) {
        			return ;
        		}else {
        			e.setCancel(true);
        			e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.noPermMes);
        			return ;
        		}
        	}
        	
        	List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
        	if (superUserOrSuperAdminHasPermList.contains(formId)) {
        		// 判断当前用户是否是全功能用户 或 超级管理员
        		boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
        		boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
        		if (!superUser && !superAdminUser) {
        			e.setCancel(true);
        			e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.noPermMes);
        			return ;
        		}
        		return ;
        	}
		}
        
        // Everything below applies only to users who are not super users.
        if(PermCommonUtil.isSuperUser(currUserId)){
            return;
        }
        
        if (source instanceof ListShowParameter) {
        	ListShowParameter listShowParameter = (ListShowParameter) source;
        	// Lists opened in lookup mode skip both the deny list and the per-form check.
        	if (listShowParameter.isLookUp()) {
				return ;
			}
        	
        	List<String> noPermList = getNoPermList();
        	String billFormId = ((ListShowParameter) source).getBillFormId();
        	if (noPermList.contains(billFormId)) {
        		e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
        	}
		}
        
        if (source instanceof BaseShowParameter) {
        	BaseShowParameter baseShowParameter = (BaseShowParameter) source;
        	List<String> noPermList = getNoPermList();
        	String formId = baseShowParameter.getFormId();
        	if (noPermList.contains(formId)) {
        		e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
        	}
		}
        
        // Runs the same deny-list test for FormShowParameter sources, so a listed form is refused
        // whichever show-parameter type it arrives in.
        if (source instanceof FormShowParameter) {
        	FormShowParameter formShowParameter = (FormShowParameter) source;
        	
        	List<String> noPermList = getNoPermList();
        	String formId = formShowParameter.getFormId();
        	if (noPermList.contains(formId)) {
        		e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
        	}
		}
        
        // A list whose bill form id names an enum constant is checked against that constant's
        // permission item. For example, "perm_roleperm" becomes PERM_ROLEPERM, so the user must
        // hold that item on "perm_role". Any other source resolves to HASPERM and passes.
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(e.getSource());
        if (!urlCheckPermEnum.checkPerm(currUserId)){
            e.setCancel(true);
            e.setCancelMessage(urlCheckPermEnum.noPermMessage());
            return;
        }
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long currUserId = RequestContext.get().getCurrUserId();
        if(PermCommonUtil.isSuperUser(currUserId)){
            return;
        }
        // Uses the show parameter of the view that is already open, so an operation is refused on
        // the same terms as opening the list; the refusal is shown as an error notification
        // instead of a cancel message.
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(getView().getFormShowParameter());
        if (!urlCheckPermEnum.checkPerm(currUserId)){
            args.setCancel(true);
            getView().showErrorNotification(urlCheckPermEnum.noPermMessage());
            return;
        }
    }
    
    
    /**
     * Ids that only the user with id 10 may open.
     */
    private static List<String> getOnlyCosmicHasPermList(){
    	List<String> list = new ArrayList<>();
    	list.add("perm_useradmintags"); // 用户标签
    	return list;
    }
    
    /**
     * Ids open only to full-function users or super administrators.
     */
    private static List<String> getSuperUserOrSuperAdminHasPermList(){
    	List<String> list = new ArrayList<>();
    	list.add("permlog_busitype"); // 权限变更记录业务类型
    	return list;
    }
    
    
    /**
     * Ids refused to every user who is not a super user, except when a list is opened as a lookup.
     */
    private static List<String> getNoPermList(){
    	List<String> list = new ArrayList<>();
    	
    	// 用户组类型
    	list.add("bos_usergrouptype");
    	
    	list.add("perm_admin");
    	list.add("perm_bizobjapp");
    	list.add("perm_disfunperm");
    	list.add("perm_disfunperm_multype");
    	list.add("perm_userfieldperm");
    	
    	list.add("perm_rolegroup");
    	list.add("perm_fieldperm");
    	
    	return list;
    }
    
    /**
     * Constants built from a boolean and a message are fixed outcomes whose entity is null.
     * Constants built from an entity number and a permission item id have hasPerm false and build
     * their message on demand. Constant names double as upper-cased bill form ids.
     */
    private enum UrlCheckPermEnum{
        HASPERM(true, ""),
        NOPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户，无权访问。","UrlCheckPermPlugin_0","bos-permission-formplugin").loadKDString()),
        ONLYCOSMICHASPERM(false, new MultiLangEnumBridge("当前用户不是cosmic，无权访问。","UrlCheckPermPlugin_1","bos-permission-formplugin").loadKDString()),
        SUPERUSERORSUPERADMINHASPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户或超级管理员，无权访问。","UrlCheckPermPlugin_2","bos-permission-formplugin").loadKDString()),
        PERM_USERROLE("perm_role", "80513208000000ac"),
        PERM_USERROLE_MULTYPE("perm_role", "80513208000000ac"),
        PERM_ROLEPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEDATAPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEFIELDPERM("perm_role", "4715a0df000000ac"),
        BOS_USERGROUP("bos_usrgrp", "47150e89000000ac"),
        PERM_USERBIZROLE("perm_busirole", "47150e89000000ac");

        private final boolean hasPerm;
        private final String noPermMes;
        private final String entNum;
        private final String permItemId;

        UrlCheckPermEnum(boolean hasPerm, String noPermMes) {
            this.hasPerm = hasPerm;
            this.noPermMes = noPermMes;
            this.entNum = null;
            this.permItemId = null;
        }

        UrlCheckPermEnum(String entNum, String permItemId) {
            this.hasPerm = false;
            this.noPermMes = null;
            this.entNum = entNum;
            this.permItemId = permItemId;
        }

        /**
         * Fixed outcomes return their stored flag; the others ask the permission service about the
         * entity number and item under a fixed id.
         */
        private boolean checkPerm(long userId) {
            if (null == entNum) {
                return hasPerm;
            }
            return PermissionServiceHelper.checkPermission(userId, "83bfebc8000037ac", entNum, permItemId);
        }

        private String noPermMessage() {
            if (null == entNum) {
                return noPermMes;
            }
            return getNoPermMes(entNum, permItemId);
        }

        /**
         * If the entity metadata or the permission item is not found, that part of the message is
         * left empty instead of failing.
         */
        static String getNoPermMes(String entNum, String permItemId) {
            String entName = "";
            String permItemName = "";
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            if (null != dataEntityType) {
                entName = dataEntityType.getDisplayName().getLocaleValue();
            }
            DynamicObject permItem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
            if (null != permItem) {
            	permItemName = permItem.getString("name");
			}
            String mes = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin"), entName, permItemName);
            return mes;
        }

        /**
         * valueOf throws for any bill form id that names no constant. That exception, like any
         * other here, turns into HASPERM, so unknown lists are allowed.
         */
        static UrlCheckPermEnum returnEnumType(Object source){
            try {
            	if (source instanceof ListShowParameter) {
					ListShowParameter listShowParameter = (ListShowParameter) source;
					return valueOf(Strings.toUpperCase(listShowParameter.getBillFormId()));
				}
            	
                return HASPERM;
            }catch (Exception e){
                return HASPERM;
            }
        }
    }
}
