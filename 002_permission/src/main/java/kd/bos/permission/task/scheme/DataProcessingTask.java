/*
 * Encrypts or decrypts, in place, a slice of a shared list of privacy data models. A TaskContext
 * supplies the algorithm, work key, length and direction at construction, setCipher supplies the
 * Cipher, and process then walks the slice, passing each value with those settings to
 * MultiEncrypters. Encryption writes the encrypted string back to the model. Decryption reads that
 * string, decrypts it and converts the text to a Java type chosen from the model's JDBC field type
 * before storing it as the value.
 */
package kd.bos.permission.task.scheme;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.beanutils.ConvertUtils;

public class DataProcessingTask {

    private static final Log LOG = LogFactory.getLog(DataProcessingTask.class);

    /**
     * Copied from the TaskContext and passed unchanged to every MultiEncrypters call; isEncrypt
     * picks one direction for the whole slice.
     */
    String algorithm;
    String workKey;
    int length;
    boolean isEncrypt;

    List<PrivacyDataModel> data;
    /**
     * Half-open index range into data, with start inclusive and end exclusive, so start 0 and end
     * 3 touch indexes 0, 1 and 2.
     */
    int start;
    int end;

    /**
     * The constructor does not set this; it comes only from setCipher and is passed as-is to every
     * encrypt and decrypt call, so setCipher belongs before process.
     */
    private Cipher cipher;

    public DataProcessingTask(TaskContext context, List<PrivacyDataModel> data, int start, int end) {
        // 任务参数
        this.algorithm = context.getAlgorithm();
        this.workKey = context.getWorkKey();
        this.length = context.getLength();
        this.isEncrypt = context.isEncrypt();

        // 数据范围
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public void process() {
        // A failing encrypt or decrypt throws out of this loop, leaving earlier elements of the
        // range already updated and later ones untouched.
        for (int i = start; i < end; i++) {
            PrivacyDataModel datum = data.get(i);
            Object bizId = datum.getBizId();
            if (isEncrypt) {
                // A null value stays null; any other value is encrypted as its string form.
                Object rawValue = datum.getValue();
                String value = rawValue == null ? null : encrypt(cipher, bizId, String.valueOf(rawValue));
                datum.setEncryptValue(value);
            } else {
                // A null encrypted value stays null, and convert returns null for it, so the
                // model's value becomes null.
                String encryptValue = datum.getEncryptValue();
                String value = encryptValue == null ? null : decrypt(cipher, bizId, encryptValue);
                int fieldType = datum.getFieldType();
                Object convertValue = convert(value, fieldType);
                datum.setValue(convertValue);
            }
        }
    }

    /**
     * 加密
     */
    private String encrypt(Cipher cipher, Object bizId, String bizData) {
        try {
            return MultiEncrypters.encrypt(cipher, algorithm, workKey, length, bizData);
        } catch (Exception ex) {
            LOG.error(String.format(
                ResManager.loadKDString("DataProcessingTask【bizId：%1$s， bizData ：%2$s】加密失败", "DataProcessingTask_2", "bos-mservice-permission", new Object[0]), bizId, bizData), ex);
            throw new RuntimeException(String.format(ResManager.loadKDString("bizId【%s】加密失败。", "DataProcessingTask_0", "bos-mservice-permission", new Object[0]), bizId), ex);
        }
    }

    /**
     * 解密
     */
    private String decrypt(Cipher cipher, Object bizId, String bizData) {
        try {
            return MultiEncrypters.decrypt(cipher, algorithm, workKey, length, bizData);
        } catch (Exception ex) {
            LOG.error(String.format(
                ResManager.loadKDString("DataProcessingTask【bizId：%1$s， bizData ：%2$s】解密失败", "DataProcessingTask_3", "bos-mservice-permission", new Object[0]), bizId, bizData), ex);
            throw new RuntimeException(String.format(ResManager.loadKDString("bizId【%s】解密失败。", "DataProcessingTask_1", "bos-mservice-permission", new Object[0]), bizId), ex);
        }
    }

    /**
     * Maps a JDBC type code to a target class and converts the decrypted text with
     * commons-beanutils ConvertUtils; null input returns null, and unlisted codes fall back to
     * String. For example, Types.DECIMAL with "12.50" gives a BigDecimal.
     */
    private Object convert(String value, int fieldType) {
        if (value == null) {
            return null;
        }

        Class<?> clazz;

        switch (fieldType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            clazz = String.class;
            break;
        case Types.SQLXML:
            clazz = String.class;
            break;
        case Types.NUMERIC:
        case Types.DECIMAL:
            clazz = BigDecimal.class;
            break;
        case Types.BIT:
            clazz = boolean.class;
            break;
        case Types.TINYINT:
            clazz = byte.class;
            break;
        case Types.SMALLINT:
            clazz = short.class;
            break;
        case Types.INTEGER:
            clazz = Integer.class;
            break;
        case Types.BIGINT:
            clazz = Long.class;
            break;
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            clazz = Double.class;
            break;
        // CLOB holds text, so it converts to String; the binary types convert to byte[].
        case Types.CLOB:
            clazz = String.class;
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            clazz = byte[].class;
            break;
        case Types.DATE:
            clazz = Date.class;
            break;
        case Types.TIME:
            clazz = Time.class;
            break;
        case Types.TIMESTAMP:
            clazz = Timestamp.class;
            break;
        default: // 默认用字符串
            clazz = String.class;
        }

        // Date, Time and Timestamp values are held as epoch milliseconds: the text is parsed as a
        // Long, wrapped in a Timestamp, then converted to the target class, so "1000" becomes an
        // instant one second after the epoch.
        if (Date.class.isAssignableFrom(clazz)) {
            Long ts = (Long) ConvertUtils.convert(value, Long.class);
            Timestamp timestamp = new Timestamp(ts);
            return ConvertUtils.convert(timestamp, clazz);
        } else {
            return ConvertUtils.convert(value, clazz);
        }

    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

}
