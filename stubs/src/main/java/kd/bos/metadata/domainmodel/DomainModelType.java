// Stand-in for the host platform's DomainModelType: the element types a form model offers; here
// every model offers the field kinds the metadata stand-in knows (see MetadataDao).
package kd.bos.metadata.domainmodel;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.commonfield.Field;

public class DomainModelType {

    private static final DomainModelType FIELDS = new DomainModelType(Collections.singletonList(new Category(List.of(
            new ElementType(Field.class.getName(), new LocaleString("字段")),
            new ElementType(BasedataField.class.getName(), new LocaleString("基础资料")),
            new ElementType(BasedataPropField.class.getName(), new LocaleString("基础资料属性"))))));

    private final List<Category> categories;

    private DomainModelType(List<Category> categories) {
        this.categories = categories;
    }

    public static DomainModelType getDomainModelType(String modelType) {
        return FIELDS;
    }

    public List<Category> getCategories() { return categories; }
}
