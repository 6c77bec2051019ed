/*
 * Serializable request carrying a set of entity numbers and a String-to-String map,
 * extAppOrgnlAppMap, both stored by reference and reached through plain accessors. The class
 * itself neither reads the map nor looks anything up.
 */
package kd.bos.permission.model.perm.req.form;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 按表单编码查询应用id的请求
 */
public class GetAppIdByFormNumReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> entityNumSet;
    private Map<String, String> extAppOrgnlAppMap;

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public void setEntityNumSet(Set<String> entityNumSet) {
        this.entityNumSet = entityNumSet;
    }

    public Map<String, String> getExtAppOrgnlAppMap() {
        return extAppOrgnlAppMap;
    }

    public void setExtAppOrgnlAppMap(Map<String, String> extAppOrgnlAppMap) {
        this.extAppOrgnlAppMap = extAppOrgnlAppMap;
    }
}
