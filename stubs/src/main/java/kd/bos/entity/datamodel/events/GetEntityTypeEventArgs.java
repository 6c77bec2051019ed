// Stand-in for the host platform's GetEntityTypeEventArgs: TODO
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
