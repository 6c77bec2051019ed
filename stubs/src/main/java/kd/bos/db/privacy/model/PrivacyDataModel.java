// Stand-in for the host platform's PrivacyDataModel: one stored value to encrypt or decrypt.
package kd.bos.db.privacy.model;

public class PrivacyDataModel {
    private Object bizId;
    private Object value;
    private String encryptValue;
    private int fieldType;

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
