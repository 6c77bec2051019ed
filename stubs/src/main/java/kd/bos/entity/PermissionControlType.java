// Stand-in for the host platform's PermissionControlType: an entity's permission control settings
// (dimension, dimension fields, apps it is published to, flags), read from metadata JSON.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class PermissionControlType {

    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private List<String> publishApps = new ArrayList<>();
    private boolean controlFunction = true;
    private boolean forbidDataPerm;
    private boolean anonymousUserControl;

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String field) { this.dataDimensionField = field; }
    public String getDataAssistDimensionField() { return dataAssistDimensionField; }
    public void setDataAssistDimensionField(String field) { this.dataAssistDimensionField = field; }
    public List<String> getPublishApps() { return publishApps; }
    public void setPublishApps(List<String> publishApps) { this.publishApps = publishApps == null ? new ArrayList<>() : publishApps; }
    public boolean isControlFunction() { return controlFunction; }
    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }
    public boolean isForbidDataPerm() { return forbidDataPerm; }
    public void setForbidDataPerm(boolean forbidDataPerm) { this.forbidDataPerm = forbidDataPerm; }
    public boolean isAnonymousUserControl() { return anonymousUserControl; }
    public void setAnonymousUserControl(boolean anonymousUserControl) { this.anonymousUserControl = anonymousUserControl; }

    /** True when nothing is set: no dimension, no dimension fields, no published apps. */
    public boolean isEmptyObject() {
        return isBlank(dimension) && isBlank(dataDimensionField) && isBlank(dataAssistDimensionField) && publishApps.isEmpty();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
