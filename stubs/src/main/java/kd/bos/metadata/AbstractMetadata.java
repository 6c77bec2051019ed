// Stand-in for the host platform's AbstractMetadata: base of design-time metadata objects.
package kd.bos.metadata;

public abstract class AbstractMetadata {

    private String id;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
