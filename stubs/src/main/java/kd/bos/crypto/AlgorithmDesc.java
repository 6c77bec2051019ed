// Stand-in for the host platform's kd.bos.crypto.AlgorithmDesc: a cipher transformation and the key lengths (bits) it supports.
package kd.bos.crypto;

import java.util.List;

public class AlgorithmDesc {

    private final String transformation;
    private final List<Integer> support;

    AlgorithmDesc(String transformation, List<Integer> support) {
        this.transformation = transformation;
        this.support = support;
    }

    public String getTransformation() {
        return transformation;
    }

    public List<Integer> getSupport() {
        return support;
    }
}
