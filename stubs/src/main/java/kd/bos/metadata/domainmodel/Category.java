// Stand-in for the host platform's domain model Category: a group of element types.
package kd.bos.metadata.domainmodel;

import java.util.List;

public class Category {

    private final List<ElementType> elementTypes;

    public Category(List<ElementType> elementTypes) {
        this.elementTypes = elementTypes;
    }

    public List<ElementType> getElementTypes() { return elementTypes; }
}
