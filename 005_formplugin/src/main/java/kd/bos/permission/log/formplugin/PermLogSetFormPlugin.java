/*
 * Declares public keys for a settings save button and two archive fields, a backup period and a
 * number of days to keep data. The class is marked deprecated. All of its event handlers and
 * private methods have empty bodies, so a form using it gets no behaviour from this plugin.
 */
package kd.bos.permission.log.formplugin;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class PermLogSetFormPlugin extends AbstractFormPlugin {

    /** 设置 存档 **/
    public static final String BUTTON_SETTING_SAVE = "bar_setting_save";
    /** 备份周期 **/
    public static final String ARCHIVEA_PERIOD = "archivea_period";
    /** 数据保存天数 **/
    public static final String ARCHIVEA_RETAINDAYS= "archivea_retaindays";



    public void beforeClick(BeforeClickEvent evt) {



    }

    public void click(EventObject evt) {

    }

    private void saveLogSetting() {





    }




    private void getLogSetting() {


    }

    @Override
    public void afterBindData(EventObject e) {

    }

    public void registerListener(EventObject e) {


    }
}
