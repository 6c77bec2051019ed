// Stand-in for the host platform's PropertyChangedArgs: TODO
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
