/*
 * Holds what is needed to save a mapping from a source business object to a target one: an app id
 * and an entity number on each side, plus a description, all stored as given.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 业务对象映射保存信息
 */
public class SaveEntityMapInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The src and tar fields form two parallel pairs of app id and entity number; each field is
     * null until its setter runs, and nothing here checks that a pair is complete.
     */
    private String srcAppId;
    private String srcEntityNum;
    private String tarAppId;
    private String tarEntityNum;
    private String description;

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }

    public void setSrcEntityNum(String srcEntityNum) {
        this.srcEntityNum = srcEntityNum;
    }

    public String getTarAppId() {
        return tarAppId;
    }

    public void setTarAppId(String tarAppId) {
        this.tarAppId = tarAppId;
    }

    public String getTarEntityNum() {
        return tarEntityNum;
    }

    public void setTarEntityNum(String tarEntityNum) {
        this.tarEntityNum = tarEntityNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
