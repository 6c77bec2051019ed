/*
 * Form tool that exports permission data for generic roles as a downloadable SQL script.
 * preOpenForm decides who may open it, and afterCreateNewData fills the control type choices and
 * defaults. Each of the two registered buttons runs check() to resolve the entered role numbers
 * and packs the form's options into one parameter map. That map goes to
 * PermDataMigrationUtils.generateComRolesSql, and the buttons differ only in the isPreset flag and
 * the file name. The script text is saved to the temp file cache, and the view opens its URL to
 * download it.
 */
package kd.bos.permission.formplugin.plugin.gensql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * description:权限相关的导出工具插件
 */
public class PermExpToolsPlugin extends AbstractFormPlugin implements ClickListener {

    private static final Log log = LogFactory.getLog(PermExpToolsPlugin.class);
    private static final String systemType = "bos-permission-formplugin";
    private static final String ROLENUMBERS = "rolenumbers";
    private static final String INCLUDE_FIELD = "include_field";
    private static final String INCLUDE_DR = "include_dr";
    private static final String INCLUDE_DIMUSER = "include_dimuser";
    private static final String INCLUDE_DIMUG = "include_dimug";
    private static final String CONTROLTYPE = "controltype";
    private static final String BTN_GEN_COMROLE = "gen_comrole";
    private static final String BTN_GEN_PRECOMROLE = "gen_precomrole";

    /**
     * Without this registration click() would never be called for the two generate buttons.
     */
    public void initialize() {
        this.addClickListeners(new String[]{BTN_GEN_COMROLE, BTN_GEN_PRECOMROLE});
    }

    public void afterCreateNewData(EventObject e) {
        // The combo is filled first, so the "ALL" default set below matches the first item it
        // adds.
        this.initControlType();
        IDataModel dataModel = this.getModel();
        // The include flags default to "0", which click() turns into false.
        dataModel.setValue(INCLUDE_FIELD, "0");
        dataModel.setValue(INCLUDE_DR, "0");
        dataModel.setValue(INCLUDE_DIMUSER, "0");
        dataModel.setValue(INCLUDE_DIMUG, "0");
        dataModel.setValue(CONTROLTYPE, "ALL");
    }

    /**
     * 初始化控件类型下拉框
     */
    private void initControlType() {
        ORM orm = ORM.create();
        // No filter is applied, so every control type is listed, sorted by number descending.
        DynamicObjectCollection cols = orm.query("perm_ctrltype", "id,number,name", (QFilter[]) null, "number desc");
        List<ComboItem> comboItems = new ArrayList();
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("全部", "PermExpToolsPlugin_0", "bos-permission-formplugin", new Object[0])), "ALL"));
        // With no control types the combo holds only the "ALL" item; otherwise each type follows
        // it, labelled by name with its number as the value.
        if (cols != null && !cols.isEmpty()) {
            for (Object col : cols) {
                DynamicObject dobj = (DynamicObject) col;

                String number = dobj.getString("number");
                String name = dobj.getString("name");
                comboItems.add(new ComboItem(new LocaleString(name), number));
            }
        }

        ComboEdit ctrlTypeCombo = (ComboEdit) this.getControl(CONTROLTYPE);
        ctrlTypeCombo.setComboItems(comboItems);
    }

    /**
     * 非系统管理员没权使用此功能
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // A FormShowParam_ShowForSpecialUser value of "true" skips all the checks below.
        if ("true".equals(showFormSpecial)) {
            return;
        }

        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // Any non-empty unable-info parameter cancels opening and shows that text as the message.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        Long userId = RequestContext.get().getCurrUserId();
        // Opening continues only for a super user or an admin user.
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "PermExpToolsPlugin_1", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }

    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        // check() shows its own error notification and returns null on failure, so nothing is
        // exported then.
        Map<Object, DynamicObject> roleMap = check();
        if (null == roleMap) {
            return;
        }
        IDataModel dataModel = this.getModel();

        String include_field = ((String) dataModel.getValue(INCLUDE_FIELD)).trim();
        String include_dr = ((String) dataModel.getValue(INCLUDE_DR)).trim();
        String include_dimuser = ((String) dataModel.getValue(INCLUDE_DIMUSER)).trim();
        String include_dimug = ((String) dataModel.getValue(INCLUDE_DIMUG)).trim();
        String controltype = ((String) dataModel.getValue(CONTROLTYPE)).trim();
        MulBasedataDynamicObjectCollection busiobjects = (MulBasedataDynamicObjectCollection) dataModel.getValue("busiobjects");

        // Form numbers come from fbasedataid_id of each selected business object, and role ids are
        // the cache keys turned into strings.
        Set<String> formNumSet = (Set) busiobjects.stream().map(x -> x.getString("fbasedataid_id")).collect(Collectors.toSet());
        Set<String> roleIds = (Set) roleMap.keySet().stream().map(x -> String.valueOf(x)).collect(Collectors.toSet());

        Map<String, Object> paraMap = new HashMap(3);
        paraMap.put("roleIds", roleIds);
        paraMap.put("formNumSet", formNumSet);
        // A flag counts as true unless it is empty or "0"; for example "1" gives true and "0"
        // gives false.
        paraMap.put("include_field", !StringUtils.isEmpty(include_field) && !"0".equals(include_field));
        paraMap.put("include_dr", !StringUtils.isEmpty(include_dr) && !"0".equals(include_dr));
        paraMap.put("include_dimuser", !StringUtils.isEmpty(include_dimuser) && !"0".equals(include_dimuser));
        paraMap.put("include_dimug", !StringUtils.isEmpty(include_dimug) && !"0".equals(include_dimug));
        paraMap.put("controltype", controltype);

        // Only the two registered button keys reach an export: gen_comrole sends isPreset "0" and
        // gen_precomrole sends "1".
        switch (control.getKey()) {
            case BTN_GEN_COMROLE:
                paraMap.put("isPreset", "0");
                genComoleScript(paraMap);
                break;
            case BTN_GEN_PRECOMROLE:
                paraMap.put("isPreset", "1");
                genPreComoleScript(paraMap);
                break;
            default:
                break;
        }
    }

    private Map<Object, DynamicObject> check() {
        IDataModel dataModel = this.getModel();
        IFormView view = this.getView();
        // Role numbers are comma separated, for example "r1,r2"; the parts are used as split, so
        // spaces after a comma stay in the number.
        String rolenumbers = ((String) dataModel.getValue(ROLENUMBERS)).trim();
        if (StringUtils.isEmpty(rolenumbers)) {
            view.showErrorNotification(ResManager.loadKDString("角色编码不能为空。", "PermExpToolsPlugin_2", systemType, new Object[0]));
            return null;
        }

        // Numbers that match no role are dropped without notice; the error below appears only when
        // none match.
        Map<Object, DynamicObject> roleMap = BusinessDataServiceHelper.loadFromCache("perm_role", "id", new QFilter[]{new QFilter("number", "in", rolenumbers.split(","))});
        if (CollectionUtils.isEmpty(roleMap)) {
            view.showErrorNotification(ResManager.loadKDString("角色不存在。", "PermExpToolsPlugin_3", systemType, new Object[0]));
            return null;
        }

        return roleMap;
    }

    /**
     * Uses the same generator as genComoleScript; the isPreset value set in click() is what makes
     * the output differ.
     */
    private void genPreComoleScript(Map<String, Object> paraMap) {
        StringBuilder sql = PermDataMigrationUtils.generateComRolesSql(paraMap);

        // The file name is the localized label plus a 14-digit timestamp from yyyyMMddHHmmss, with
        // a .sql suffix.
        String sqlFileName = String.format("%s_%s.sql", ResManager.loadKDString("权限导出-预置通用角色脚本", "PermExpToolsPlugin_4", systemType, new Object[0]),
                (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()));
        // The script is encoded as UTF-8, and the stream is closed after export; any failure is
        // rethrown as a download-failed KDException.
        try (InputStream ins = new ByteArrayInputStream(sql.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(ins, sqlFileName);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
        }
    }

    private void genComoleScript(Map<String, Object> paraMap) {
        StringBuilder sql = PermDataMigrationUtils.generateComRolesSql(paraMap);

        // The label differs from the preset export so that the two downloads get distinct names.
        String sqlFileName = String.format("%s_%s.sql", ResManager.loadKDString("权限导出-通用角色常规脚本", "PermExpToolsPlugin_5", systemType, new Object[0]),
                (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date()));
        try (InputStream ins = new ByteArrayInputStream(sql.toString().getBytes(StandardCharsets.UTF_8))) {
            exportFile(ins, sqlFileName);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{String.format("KSQLExpPlugin error:%s.", e.getMessage())});
        }
    }

    /**
     * 生成文件
     */
    private void exportFile(InputStream ins, String sqlFileName) {
        // The file is stored in the common temp file cache, and openUrl then sends the browser to
        // its URL to download it.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
        this.getView().openUrl(url);
    }
}
