package kd.bos.permission.api;

import java.io.Serializable;

/**
 * The orgs a user has permission on, for the entity's main dimension and its assist dimension.
 */
public class DimensionPermOrgResult implements Serializable {

    private static final long serialVersionUID = 5171294405893350285L;
    /**
     * Typed as the interface; serializing this object works only if the set values are
     * Serializable, as HasPermOrgResultImpl is. Either may be null.
     */
    private HasPermOrgResult mainDimension;
    private HasPermOrgResult assistDimension;

    public HasPermOrgResult getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(HasPermOrgResult mainDimension) {
        this.mainDimension = mainDimension;
    }

    public HasPermOrgResult getAssistDimension() {
        return assistDimension;
    }

    public void setAssistDimension(HasPermOrgResult assistDimension) {
        this.assistDimension = assistDimension;
    }
}
