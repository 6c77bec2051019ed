// Stand-in for the host platform's EntryType: the row type of an entry (child table).
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
