/*
 * Immutable, serializable holder of the settings a DataProcessingTask copies at construction: the
 * algorithm name, work key, length and whether the task encrypts or decrypts. The constructor is
 * the only place that sets these four final fields.
 */
package kd.bos.permission.task.scheme;

import java.io.Serializable;

/**
 * 算法任务上下文环境。
 *
 */
public class TaskContext implements Serializable {

    private static final long serialVersionUID = 5161257448757144745L;

    private final String algorithm;
    private final String workKey;
    private final int length;
    private final boolean isEncrypt;

    public TaskContext(String algorithm, String workKey, int length, boolean isEncrypt) {
        super();
        this.algorithm = algorithm;
        this.workKey = workKey;
        this.length = length;
        this.isEncrypt = isEncrypt;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getWorkKey() {
        return workKey;
    }

    public int getLength() {
        return length;
    }

    public boolean isEncrypt() {
        return isEncrypt;
    }

}
