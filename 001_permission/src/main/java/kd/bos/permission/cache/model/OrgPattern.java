/*
 * Read-only organisation pattern. All four strings are fixed in the constructor. There is no
 * equals override, so two instances with the same id still differ in sets and maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An organisation pattern (bos_org_pattern): id, number, pattern type and name.
 */
public class OrgPattern implements Serializable {

    private static final long serialVersionUID = 4470581960240317651L;
    private String id;
    private String number;
    /**
     * The pattern type is kept as a string and is not checked against any list of values.
     */
    private String patternType;
    private String name;

    public OrgPattern(String id, String number, String patternType, String name) {
        this.id = id;
        this.number = number;
        this.patternType = patternType;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getPatternType() {
        return patternType;
    }

    public String getName() {
        return name;
    }
}
