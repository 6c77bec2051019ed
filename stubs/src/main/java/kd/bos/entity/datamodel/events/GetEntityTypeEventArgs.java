// Stand-in for the host platform's GetEntityTypeEventArgs: the entity type a list uses; a plug-in may give another.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

public class GetEntityTypeEventArgs {
    private MainEntityType originalEntityType;
    private MainEntityType newEntityType;
    public GetEntityTypeEventArgs(MainEntityType originalEntityType) { this.originalEntityType = originalEntityType; }
    public MainEntityType getOriginalEntityType() { return originalEntityType; }
    public MainEntityType getNewEntityType() { return newEntityType; }
    public void setNewEntityType(MainEntityType newEntityType) { this.newEntityType = newEntityType; }
}
