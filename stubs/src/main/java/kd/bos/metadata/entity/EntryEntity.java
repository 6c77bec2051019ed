// Stand-in for the host platform's EntryEntity: an entry (child rows) entity in metadata.
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {
}
