// Stand-in for the host platform's PropertyChangedArgs: a field changed in the model (model.setValue), with its changes.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;
    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) { this.property = property; this.changeSet = changeSet; }
    public IDataEntityProperty getProperty() { return property; }
    public ChangeData[] getChangeSet() { return changeSet; }
}
