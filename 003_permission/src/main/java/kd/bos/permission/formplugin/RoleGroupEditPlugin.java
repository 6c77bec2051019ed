/*
 * Form plugin for editing a role group in a tree whose longnumber field holds the dot-joined path
 * of group numbers. A new group takes the focused node of the calling page's tree as its parent.
 * The parent picker hides groups whose longnumber begins with the current group's path. Saving is
 * blocked if the chosen parent lies under the current group. After a save, longnumber is rebuilt
 * from the parent's path. Before the form opens, access is checked, and a special-user flag on the
 * caller or the form skips the user check.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色分组编辑插件
 *
 */
public class RoleGroupEditPlugin extends AbstractFormPlugin
{
  public static final String FIELD_PARENT = "parent";
  public static final String FIELD_LONGNUMBER = "longnumber";
  public static final String ENTITY_ROLEGROUP = "perm_rolegroup";

  
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    
    FormShowParameter formShowParameter = getView().getFormShowParameter();
    
    String parentPageId = formShowParameter.getParentPageId();
    
    // The parent page is fetched without plugins only to read its tree state; when the form is
    // opened from elsewhere there is no parent view and parent stays empty.
    IFormView parentFormView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
    if (parentFormView != null) {
      TreeView tv = (TreeView)parentFormView.getControl("treeview");
      if (tv == null) {
        return;
      }
      // The focused node id is written straight into the parent basedata field, so the tree's node
      // ids must be role group ids.
      String focusNodeId = (String)tv.getTreeState().getFocusNodeId();
      
      getModel().setValue("parent", focusNodeId);
    }
  }
  
  public void afterBindData(EventObject e)
  {
    String curLongNum = (String)getModel().getValue("longnumber");
    if (StringUtils.isNotEmpty(curLongNum)) {
      ParentBasedataEdit parentEdit = (ParentBasedataEdit)getControl("parent");
      // The prefix filter drops the group itself and its descendants from the parent picker, e.g.
      // current "01.02" hides "01.02" and "01.02.03". New groups have no longnumber yet and get no
      // filter.
      parentEdit.setQFilter(new QFilter("longnumber", "not like", curLongNum + "%"));
    }
    // Setting up the filter must not mark the form as edited.
    getModel().setDataChanged(false);
  }
  
  public void beforeDoOperation(BeforeDoOperationEventArgs args)
  {
    FormOperate source = (FormOperate)args.getSource();
    String operateKey = source.getOperateKey();
    if (operateKey.equals("save")) {
      String curLongNum = (String)getModel().getValue("longnumber");
      
      DynamicObject parent = (DynamicObject)getModel().getValue("parent");
      if (parent != null && StringUtils.isNotEmpty(curLongNum)) {
        String parentLongNum = parent.getString("longnumber");
        // Appending "." to both sides compares whole path segments: current "A.B" with parent
        // "A.B.C" gives "A.B.C." starting with "A.B.", so the save is cancelled. Parent "A.BX"
        // gives "A.BX.", which does not match, so it is allowed. Choosing the group itself
        // ("A.B.") is also caught.
        if (parentLongNum != null && (parentLongNum + ".").startsWith(curLongNum + ".")) {
          args.setCancel(true);
          getView().showErrorNotification(ResManager.loadKDString("上级角色分组不能是当前分组的下级。", "RoleGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
      }
    }
  }
  
  public void afterDoOperation(AfterDoOperationEventArgs e)
  {
    super.afterDoOperation(e);
    String objectId = e.getOperateKey();
    if (objectId.equals("save"))
    {
      List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
      if ((pkIds != null) && (pkIds.size() > 0)) {
        // Only the first saved id is handled, since the form saves one group at a time.
        String pkId = (String)pkIds.get(0);
        DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkId, "perm_rolegroup", "parent,number,longnumber");
        
        DynamicObject parentObj = dObj.getDynamicObject("parent");
        String number = dObj.getString("number");
        if (parentObj != null) {
          String parentId = parentObj.getString("id");
          if (StringUtils.isNotEmpty(parentId))
          {
            // The parent's longnumber is read fresh from the database rather than from the loaded
            // reference, e.g. parent "01" with number "02" gives "01.02".
            DynamicObject qParentObj = QueryServiceHelper.queryOne("perm_rolegroup", "longnumber", new QFilter[] { new QFilter("id", "=", parentId) });
            String parentLongNum = qParentObj.getString("longnumber");
            String newLongNum = parentLongNum + "." + number;
            dObj.set("longnumber", newLongNum);
            try (TXHandle h = TX.required()) {
              try {
                SaveServiceHelper.save(new DynamicObject[] { dObj });
              } catch (Exception e2) {
                // A failed second save is rolled back inside this transaction and not rethrown, so
                // the first save's success stands and longnumber keeps its previous value.
                h.markRollback();
              }
            }
          }
        }
        else {
          // A root group's path is just its own number.
          dObj.set("longnumber", number);
          try (TXHandle h = TX.required()) {
            try {
              SaveServiceHelper.save(new DynamicObject[] { dObj });
            } catch (Exception e2) {
              h.markRollback();
            }
          }
        }
      }
    }
  }
  
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
  	FormShowParameter formShowParameter = e.getFormShowParameter();
  	//发布菜单的父页面
    String parentPageId = formShowParameter.getParentPageId();
    IFormView parentFormView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
    if(null!=parentFormView){
    	// The special-user flag is read from the parent page's show parameters, so a form opened
    	// from an already checked menu page skips every check below.
    	String parentShowFormSpecial=(String) parentFormView.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    	//如果为发布菜单且已经校验通过，则不再校验
    	if( "true".equals(parentShowFormSpecial)){
    		return;
    	}
    }
  	
  	
	//注册跳转表单属性
	String showFormSpecial=(String) formShowParameter.getCustomParam("FormShowParam_ShowForSpecialUser");
	if( "true".equals(showFormSpecial)){
		return;
	}
	// A caller-supplied message takes precedence and cancels opening with that text before any
	// user check.
	String unableShowInfo = (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
	
	if (StringUtils.isNotEmpty(unableShowInfo)) {
		e.setCancel(true);
		e.setCancelMessage(unableShowInfo);
		
		return;
	  }
	  
	Long userId = Long.valueOf(RequestContext.get().getUserId());
	//如果用户不是全功能用户
	if ((!PermissionServiceHelper.isSuperUser(userId))) {
		//如果用户是管理员，允许使用
		if(PermissionServiceHelper.isAdminUser(userId))
			return;
		
		e.setCancel(true);
		e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "RoleGroupEditPlugin_1", "bos-permission-formplugin", new Object[0]));
		return;
	  }
  }
}
