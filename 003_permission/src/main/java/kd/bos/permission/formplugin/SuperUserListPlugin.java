/*
 * List plugin for super users that refuses to open the list when the caller passes an unable-info
 * message or when PermCommonUtil returns a validation message; filtering and setup are left to the
 * base tree-list plugin.
 */
package kd.bos.permission.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * 全功能用户列表插件
 * 
 * 
 *
 */
public class SuperUserListPlugin extends AbstractTreeListPlugin
{
	private static final Log logger = LogFactory.getLog(SuperUserListPlugin.class);

  public void initialize()
  {
    super.initialize();
  }

  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);
  }

  public void preOpenForm(PreOpenFormEventArgs e)
  {
    super.preOpenForm(e);
    FormShowParameter fsp = e.getFormShowParameter();
    String unableShowInfo = (String)fsp.getCustomParam("formShowParm_show_unableInfo");
    // The caller's message is checked first and, if present, is shown instead of the page
    // validation result.
    if (StringUtils.isNotEmpty(unableShowInfo)) {
      e.setCancel(true);
      e.setCancelMessage(unableShowInfo);
      return;
    }
    
    String mes=PermCommonUtil.validateOpenSuperUserPage();
  	if(!StringUtils.isEmpty(mes)) {
  		e.setCancel(true);
  		e.setCancelMessage(mes);
  	}
  }
  
}
