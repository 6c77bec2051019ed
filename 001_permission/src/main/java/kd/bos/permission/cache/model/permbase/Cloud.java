/*
 * Serializable value for one cloud entry whose identity rests solely on cloudId. Equality covers
 * no other field, so two objects with the same cloudId and different number, name or sequence are
 * treated as the same element in a HashSet or as a HashMap key.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

public class Cloud implements Serializable {
    private static final long serialVersionUID = 836076805118434559L;
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int cloudSeq;

    /**
     * Two Clouds whose cloudId is null compare equal, because Objects.equals treats two nulls as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Cloud cloud = (Cloud) o;
        return Objects.equals(cloudId, cloud.cloudId);
    }

    @Override
    public int hashCode() {
        // Hashes only cloudId, matching equals, so equal clouds share a hash code.
        return Objects.hash(cloudId);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public int getCloudSeq() {
        return cloudSeq;
    }

    public void setCloudSeq(int cloudSeq) {
        this.cloudSeq = cloudSeq;
    }
}
