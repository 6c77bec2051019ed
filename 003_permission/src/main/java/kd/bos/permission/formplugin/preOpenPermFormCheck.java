/*
 * Cancels opening a form and shows the text of its formShowParm_show_unableInfo parameter, unless
 * FormShowParam_ShowForSpecialUser is the string "true".
 */
package kd.bos.permission.formplugin;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.util.StringUtils;

public interface preOpenPermFormCheck {
    default void preOpenPermForm(PreOpenFormEventArgs e) {
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        // The special-user flag wins over any unable message, so such a form always passes this
        // check.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        // 如果不为空，则认为无法打开表单
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
    }
}
