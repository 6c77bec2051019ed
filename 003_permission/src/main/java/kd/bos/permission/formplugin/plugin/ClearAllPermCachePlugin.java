/*
 * Lets a user clear the permission caches from a form, but only a super user or an admin user.
 * preOpenForm runs the shared permission-form check and then cancels opening for anyone who has
 * neither role. A click writes an operation-log entry, calls four CacheMrg clear methods in turn,
 * and shows a success notice for 2500 ms.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 清除全部权限缓存
 */
public class ClearAllPermCachePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

	private static Log log = LogFactory.getLog(ClearAllPermCachePlugin.class);

	// 记录操作日志的event
	private static final String PERM_CLEARALLCACHE = "perm_clearallcache";

	@Override
	public void initialize() {
		super.initialize();
		// click does not check which control fired it, so every click listener on this plugin
		// triggers the clearing; only buttonap is registered.
		this.addClickListeners("buttonap");
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);

		try {
			// 增加操作日志
			PermFormCommonUtil.addLog(
					ResManager.loadKDString(
							"通过[ClearAllPermCachePlugin]清除权限缓存",
							"ClearAllPermCachePlugin_3",
							"bos-permission-formplugin"),
					ResManager.loadKDString(
							"通过[ClearAllPermCachePlugin]清除权限缓存",
							"ClearAllPermCachePlugin_3",
							"bos-permission-formplugin"), PERM_CLEARALLCACHE);

			// The log entry is written before clearing, so a failure while clearing still leaves a
			// record of the attempt.
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			CacheMrg.clearAllLocalCache();
			CacheMrg.clearType4EditingPermUserId();// 清除授权标示
			this.getView()
					.showSuccessNotification(
							ResManager.loadKDString("权限缓存已清理！",
									"ClearAllPermCachePlugin_1",
									"bos-permission-formplugin"),2500);

		} catch (Exception e) {
			// Any exception is only logged; the user then sees neither the success notice nor an
			// error.
			log.error("ClearAllPermCachePlugin.click error", e);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		preOpenPermForm(e);
		
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// The nested checks cancel opening only when both fail, so either role is enough.
		if (!PermissionServiceHelper.isSuperUser(userId)) {
			if (!PermissionServiceHelper.isAdminUser(userId)) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
						"ClearAllPermCachePlugin_2",
						"bos-permission-formplugin"));
			}
		}
	}
}
