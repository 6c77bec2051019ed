/*
 * Configures the admin-operation log detail page on top of PermLogPlugin. It supplies the pairing
 * of model fields with show-parameter keys and picks the bill lists the page uses. When the logged
 * event only adds or deletes an administrator, it hides the permission-difference tabs instead.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;

/**
 * description: 管理员操作日志详情层页面
 * @see:kd.bos.permission.log.formplugin
 */

public class PermLogAdminPlugin extends PermLogPlugin{

    @Override
    public Map<String, String> getFieldAndKey() {
        // Keys are model field names and values are custom-parameter names, e.g. field eventid
        // pairs with parameter number and operationtime with operTime.
        Map<String, String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid", "number");
        modelNameAndCustomParam.put("eventtype", "type");
        modelNameAndCustomParam.put("adminnumber", "itemNumber");
        modelNameAndCustomParam.put("admingroup", "itemName");
        modelNameAndCustomParam.put("operationtime", "operTime");
        return modelNameAndCustomParam;
    }

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        // Add and delete events leave the five difference lists out, so the returned list holds
        // only users; in every other case users is appended last, after the five.
        String busiType = (String) this.getView().getFormShowParameter().getCustomParam("typeNum");
        // 如果是管理员新增或删除 则隐藏功能权限、业务单元权限、授权组织权限、扩大影响用户、应用权限概览等页签
        if ("admin_add".equals(busiType) || "admin_del".equals(busiType)){
            this.getView().setVisible(false, new String[]{"diff_functionction", "diff_busiunit", "diff_admorg", "extra_affect_users", "diff_app"});
        }else{
            billLists.add(this.getControl("function"));
            billLists.add(this.getControl("busiunit"));
            billLists.add(this.getControl("admorg"));
            billLists.add(this.getControl("extrausers"));
            billLists.add(this.getControl("app"));
        }
        billLists.add(this.getControl("users"));
        return billLists;
    }
}
