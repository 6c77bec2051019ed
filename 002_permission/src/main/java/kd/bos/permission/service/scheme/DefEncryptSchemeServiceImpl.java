/*
 * Runs encryption and decryption for privacy data that is grouped by encryption scheme id, taking
 * the public key, scheme key and work key from SchemeUtil. dataProcessing gives each scheme's
 * group its own task on a static pool that every instance shares. Inside each task,
 * getEncryptionScheme (from the interface) may fetch and store a missing scheme key before the
 * work key is built. The caller blocks until every task has finished, and only then is the one
 * shared result object returned.
 */
package kd.bos.permission.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.threads.ThreadPools;

public class DefEncryptSchemeServiceImpl implements EncryptSchemeService {
    private static final Log LOG = LogFactory.getLog(DefEncryptSchemeServiceImpl.class);
    /**
     * Static, so every instance of this service submits to the same pool.
     */
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("DefEncryptSchemeServicePool", 1, 1000);

    @Override
    public String getPublicKey() {
        return SchemeUtil.getPublicKey();
    }

    @Override
    public String getSchemeKey(EncryptionScheme scheme) {
        // A fresh public key is fetched on every call and passed to SchemeUtil together with the
        // scheme.
        String publicKey = getPublicKey();
        JSONObject schemeKeyResult = SchemeUtil.getSchemeKey(scheme, publicKey);
        boolean isSuccess = schemeKeyResult.getBoolean("success");
        // A failed lookup or a blank key both return an empty string rather than throwing.
        // getEncryptionScheme treats the blank as a failure and raises the error itself.
        if (!isSuccess) {
            String description = schemeKeyResult.getString("description");
            LOG.error(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：", "DefEncryptSchemeServiceImpl_5", "bos-mservice-permission", new Object[0]) + description);
            return "";
        }
        String schemeKey = schemeKeyResult.getString("data");
        if (StringUtils.isBlank(schemeKey)) {
            LOG.error(ResManager.loadKDString("加密方案获取SchemeKey失败， 原因：SchemeKey为空。", "DefEncryptSchemeServiceImpl_6", "bos-mservice-permission", new Object[0]));
            return "";
        }
        return schemeKey;
    }

    @Override
    public String getWorkKey(long schemeId, String schemeKey) {
        String publicKey = getPublicKey();
        return SchemeUtil.getWorkKey(schemeId, publicKey, schemeKey);
    }

    @Override
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean isEncrypt) {
        SchemeDataProcessingResult result = new SchemeDataProcessingResult();
        // A null or empty map counts as success, and the same null or empty map is passed back
        // through SchemeUtil.success.
        if (bizData == null || bizData.isEmpty()) {
            SchemeUtil.success(result, ResManager.loadKDString("数据集为空", "DefEncryptSchemeServiceImpl_0", "bos-mservice-permission", new Object[0]), bizData);
            return result;
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>(bizData.size());
        for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
            // The map key must be a numeric scheme id. A key such as "12a" throws
            // NumberFormatException here, on the caller's thread, before later entries are
            // submitted.
            long schemeId = Long.parseLong(entry.getKey());
            // Each task resolves its own scheme and work key, so a missing or keyless scheme fails
            // only that task's future.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
                EncryptionScheme scheme = getEncryptionScheme(schemeId);
                String algorithm = scheme.getAlgorithm();
                int length = scheme.getLength();
                String workKey = getWorkKey(schemeId, scheme.getSchemeKey());
                List<PrivacyDataModel> data = entry.getValue();
                SchemeUtil.dataProcessing(workKey, algorithm, length, data, isEncrypt);
            }, EXECUTOR_SERVICE);
            futures.add(future);
        }
        String tag = isEncrypt ? ResManager.loadKDString("加密", "DefEncryptSchemeServiceImpl_1", "bos-mservice-permission", new Object[0]) : ResManager.loadKDString("解密", "DefEncryptSchemeServiceImpl_2", "bos-mservice-permission", new Object[0]);
        // allOf completes exceptionally if any one task throws, even when the other tasks succeed.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // The callback writes the outcome into result: an error message on any failure, otherwise
        // success carrying bizData.
        allFutures.whenComplete((res, ex) -> {
            if (ex != null) {
                LOG.error("EncryptionSchemeDataProcessing error", ex);
                SchemeUtil.error(result, String.format(ResManager.loadKDString("%s失败，详情请查看日志", "DefEncryptSchemeServiceImpl_3", "bos-mservice-permission", new Object[0]), tag));
            } else {
                SchemeUtil.success(result, tag + ResManager.loadKDString("成功", "DefEncryptSchemeServiceImpl_4", "bos-mservice-permission", new Object[0]), bizData);
            }
        }).exceptionally(e -> null).join();
        return result;
    }
}
