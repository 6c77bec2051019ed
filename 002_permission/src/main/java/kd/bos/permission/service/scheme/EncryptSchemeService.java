/*
 * Defines the encryption-scheme contract: key retrieval and bulk processing are left to
 * implementations, while single-string encrypt/decrypt and scheme loading are default methods
 * built on them. The string variants first resolve the scheme through getEncryptionScheme, then
 * build a work key from its stored scheme key, and finally hand the work to
 * SchemeUtil.dataProcessing. The encrypt flag is true for encryption and false for decryption. Any
 * exception raised while resolving becomes an error JSONObject instead of propagating.
 */
package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;

public interface EncryptSchemeService {

    String getPublicKey();

    String getSchemeKey(EncryptionScheme scheme);

    String getWorkKey(long schemeId, String schemeKey);

    SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt);

    /**
     * Errors such as an unknown scheme id or a key failure come back as an error JSON with the
     * exception message. SchemeUtil.error fills that JSON.
     */
    default JSONObject decrypt(long schemeId, String bizData) {
        try {
            EncryptionScheme scheme = getEncryptionScheme(schemeId);
            String algorithm = scheme.getAlgorithm();
            int length = scheme.getLength();
            String workKey = getWorkKey(schemeId, scheme.getSchemeKey());
            return decrypt(workKey, algorithm, length, bizData);
        } catch (Exception ex) {
            JSONObject result = new JSONObject();
            SchemeUtil.error(result, ex.getMessage());
            return result;
        }
    }

    /**
     * Uses the given key material directly, with no scheme lookup and no exception handling. The
     * false flag selects decryption.
     */
    default JSONObject decrypt(String workKey, String algorithm, int length, String bizData) {
        return SchemeUtil.dataProcessing(workKey, algorithm, length, bizData, false);
    }

    /**
     * Follows the same resolve-then-process path and error handling as decrypt(long, String).
     */
    default JSONObject encrypt(long schemeId, String bizData) {
        try {
            EncryptionScheme scheme = getEncryptionScheme(schemeId);
            String algorithm = scheme.getAlgorithm();
            int length = scheme.getLength();
            String workKey = getWorkKey(schemeId, scheme.getSchemeKey());
            return encrypt(workKey, algorithm, length, bizData);
        } catch (Exception ex) {
            JSONObject result = new JSONObject();
            SchemeUtil.error(result, ex.getMessage());
            return result;
        }
    }

    /**
     * The true flag selects encryption. This path also skips the scheme lookup.
     */
    default JSONObject encrypt(String workKey, String algorithm, int length, String bizData) {
        return SchemeUtil.dataProcessing(workKey, algorithm, length, bizData, true);
    }

    /**
     * 获取加密方案
     */
    default EncryptionScheme getEncryptionScheme(long schemeId) {
        EncryptionScheme scheme = SchemeUtil.getEncryptionScheme(schemeId);
        // An id with no scheme fails fast, with the id named in the message.
        if (scheme == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到加密方案\"%s\"", "EncryptSchemeService_0", "bos-mservice-permission"), schemeId));
        }
        String schemeKey = scheme.getSchemeKey();
        // A scheme without a stored key gets one fetched, persisted and cached; the returned
        // scheme object carries the new key too.
        if (StringUtils.isBlank(schemeKey)) {
            schemeKey = getSchemeKey(scheme);
            // getSchemeKey signals failure with a blank string, so a blank here is turned into an
            // exception.
            if (StringUtils.isBlank(schemeKey)) {
                throw new RuntimeException(ResManager.loadKDString("加密方案获取SchemeKey失败，详情请查看日志。", "EncryptSchemeService_1", "bos-mservice-permission"));
            }
            // Store first, then cache, then update the object, so the key in the database, the
            // cache and the returned scheme all match.
            SchemeUtil.updateSchemeKey(schemeId, schemeKey);
            SchemeUtil.updateSchemeCache(String.valueOf(schemeId), scheme.getNumber(), schemeKey);
            scheme.setSchemeKey(schemeKey);
        }
        return scheme;
    }
}
