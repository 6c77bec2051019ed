/*
 * Holds one encryption scheme: its id, number, name, algorithm, key length, key and the related
 * source and data-key strings. The setters store values without checks, and the class runs no
 * encryption logic itself.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An encryption scheme (t_perm_encryptionscheme): algorithm, key length and key.
 */
public class EncryptionScheme implements Serializable {

    private static final long serialVersionUID = 2948104958716325403L;
    /**
     * This is a primitive long, so the id reads 0 until it is set, not null.
     */
    private long pkId;
    private String number;
    private String name;
    private String algorithm;
    /**
     * The key length defaults to 0. Nothing here checks it against the algorithm or against
     * schemeKey.
     */
    private int length;
    /**
     * The key is a plain, non-transient field, so it is written along with everything else when
     * the object is serialized.
     */
    private String schemeKey;
    private String source;
    /**
     * Stored and returned as given, with no link to schemeKey checked here.
     */
    private String trustDataKey;

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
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

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }
}
