/*
 * Represents a cloud and app pair carrying a data-change marker from DataChangeType. Identity is
 * the cloud id plus the app id.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 云与应用对象
 */
public class App extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 2381537428094610231L;

    private String cloudId;

    private String cloudName;

    private String appId;

    private String appName;

    /**
     * Equal when cloud and app ids match; names are display labels only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so an App is never equal to an instance of a subclass,
        // even with the same ids.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        App app = (App) o;
        return Objects.equals(cloudId, app.cloudId) && Objects.equals(appId, app.appId);
    }

    @Override
    public int hashCode() {
        // Hashes only the two fields equals compares, keeping hash sets and maps consistent with
        // equality.
        return Objects.hash(cloudId, appId);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
