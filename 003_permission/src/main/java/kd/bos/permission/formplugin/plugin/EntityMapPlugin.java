/*
 * Lets the form open only when the license service reports mode type 2 or 4; in any other mode the
 * open is cancelled with a localized "not open for maintenance" message.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

public class EntityMapPlugin extends AbstractFormPlugin {
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        boolean isGalaxyMode = modelType == 2 || modelType == 4;
		if (!isGalaxyMode) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前表单暂不开放维护。", "EntityMapPlugin_0", "bos-permission-formplugin", new Object[0]));
		}
	}
}
