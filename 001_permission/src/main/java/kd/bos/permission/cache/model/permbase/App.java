/*
 * Adds an app id, number, name and sequence on top of the Cloud fields it inherits. Equality and
 * hashing first defer to Cloud and then add only appId.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

public class App extends Cloud implements Serializable {

    private static final long serialVersionUID = -4527813063321785216L;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * The sequence is a primitive int that defaults to 0. It is not part of equality, so two apps
     * that differ only in order are equal.
     */
    private int appSeq;

    /**
     * Equal when the Cloud part and appId match; number, name and sequence take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the exact-class check, an App never equals an instance of a subclass, even
        // when every id matches.
        if (o == null || getClass() != o.getClass()) return false;
        // Cloud's own comparison must pass before appId is compared at all.
        if (!super.equals(o)) return false;
        App app = (App) o;
        return Objects.equals(appId, app.appId);
    }

    @Override
    public int hashCode() {
        // Combines Cloud's hash with appId, the same fields that equals compares.
        return Objects.hash(super.hashCode(), appId);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppSeq() {
        return appSeq;
    }

    public void setAppSeq(int appSeq) {
        this.appSeq = appSeq;
    }
}
