package kd.bos.permission.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds a text with its resource id and system type, resolved in the current language on
 * loadKDString.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // The text is looked up on every call, not stored, so it follows the language in effect at
        // call time.
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
