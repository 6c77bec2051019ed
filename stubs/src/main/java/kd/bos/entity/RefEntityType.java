// Stand-in for the host platform's RefEntityType: the type of a referenced entity as seen from a reference.
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }
}
