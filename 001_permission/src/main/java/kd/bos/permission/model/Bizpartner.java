/*
 * Plain serializable bean for a business partner, with an id, number, name and type.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 商务伙伴(字段名与实体 bd_bizpartner 的属性同名, 按反射复制; 因此不声明其他字段)
 */
public class Bizpartner implements Serializable {

    /**
     * This class declares no serialVersionUID, so the JVM computes one from the class shape and
     * any field change alters it.
     */
    private Long id;
    private String number;
    private String name;
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
