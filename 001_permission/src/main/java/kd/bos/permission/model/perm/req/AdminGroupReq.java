/*
 * Carries the fields for adding or changing an admin group: id, number, name, description, parent
 * id and domain id. domainGroup classifies the request from the domain value alone.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 管理员组新增/修改请求
 */
public class AdminGroupReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String description;
    private Long parent;
    private Long domain;

    /**
     * A group that belongs to a business domain (domain set and not 0).
     */
    public boolean domainGroup() {
        // Null and 0 both mean no domain: domain 0 gives false and domain 5 gives true. The != 0L
        // comparison unboxes the Long, which is why the null check has to come first.
        return domain != null && domain != 0L;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Long getDomain() {
        return domain;
    }

    public void setDomain(Long domain) {
        this.domain = domain;
    }
}
