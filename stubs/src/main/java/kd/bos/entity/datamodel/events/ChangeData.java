// Stand-in for the host platform's ChangeData: TODO
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
