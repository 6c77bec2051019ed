/*
 * Serializable request that bundles a FieldControlRules object, a DynamicObjectCollection and
 * three strings, mainOrg, dimension and dataDimensionField, with plain accessors and no logic.
 * Because these fields are not transient, Java serialization of the request succeeds only if the
 * two object values can themselves be serialized.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.FieldControlRules;

/**
 * FieldControlRules 转换成 FieldControlRule 的请求
 */
public class FieldControlRules2RuleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private FieldControlRules fieldControlRules;
    /**
     * doc is held by reference and not copied, so changes made to the collection after setDoc are
     * visible here.
     */
    private DynamicObjectCollection doc;
    private String mainOrg;
    private String dimension;
    private String dataDimensionField;

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public DynamicObjectCollection getDoc() {
        return doc;
    }

    public void setDoc(DynamicObjectCollection doc) {
        this.doc = doc;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}
