// Stand-in for the host platform's JoinProperty: TODO
package kd.bos.entity.list;

public class JoinProperty {
}
