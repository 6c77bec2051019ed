/*
 * Signs, encrypts and decrypts data with encryption schemes kept in T_PERM_ENCRYPTIONSCHEME, using
 * work keys fetched from a remote management service over HTTP and from ZooKeeper. A signature
 * call looks up the scheme, gets the account public key, and recovers a missing schemeKey from the
 * service, then writes it to the database and to the cache. It then decrypts the schemeKey into a
 * work key id and looks that id up in a JSON key map taken from the cache, a JVM property or
 * ZooKeeper. The resulting work key is appended to the data and hashed with SHA-256. Schemes,
 * public keys, work keys and the key map are kept in per-account local memory caches. Bulk
 * encryption splits a list across at most ten asynchronous tasks on a shared pool and waits for
 * all of them.
 */
package kd.bos.permission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.PublicKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.crypto.AlgorithmDesc;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.task.scheme.DataProcessingTask;
import kd.bos.permission.task.scheme.TaskContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * Stateless static helper; its only shared state is the thread pool and the local caches it
 * reaches through getLocalMemoryCache.
 */
public class SchemeUtil {
    private static final Log LOG = LogFactory.getLog(SchemeUtil.class);
    private static final int DEF_THREAD_COUNT = 10;
    private static final int MAX_THREAD_COUNT = 1000;
    /**
     * Shared by every dataProcessing call on the list overload; created with DEF_THREAD_COUNT and
     * MAX_THREAD_COUNT as its sizing arguments.
     */
    private static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("EncryptionSchemeDataProcessingPool", DEF_THREAD_COUNT, MAX_THREAD_COUNT);

    /**
     * Each CACHE_* value is used both as a cache type prefix and, for the key map and public key,
     * as the entry key inside that cache.
     */
    private static final String CACHE_KMS_KEY = "kms_key";
    private static final String CACHE_PUBLIC_KEY = "public_key";
    private static final String CACHE_WORK_KEY = "work_key";

    private static final String CACHE_ENCRYPTION_SCHEME = "encryptionScheme";

    /**
     * Response errorcode that postMc requires, together with success=true, before it treats a
     * service reply as successful.
     */
    private static final String CODE_SUCCESS = "100";
    /**
     * Resource group name passed to every ResManager.loadKDString call in this class.
     */
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * True only if a row with this id exists and has enable set to "1"; it reads through the
     * business-data cache, not straight from the database.
     */
    public static boolean checkSchemeEnable(long schemeId){
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("enable", "=", "1");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme",
                "id", filter.toArray());
        return scheme != null;
    }

    /**
     * Idempotent by number: an existing scheme's id is returned unchanged even if its algorithm,
     * length or name differ from the arguments.
     */
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length){
        // 先查询是否已存在
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        // The lambda returns 0 when no row matches, so 0 is the "not found" sentinel tested below.
        long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            long id = 0;
            if (rh.next()){
                id = rh.getLong("FID");
            }
            return id;
        });
        if (schemeId != 0){
            // 存在直接返回
            return schemeId;
        }
        // 不存在则直接插入
        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        // A fresh id comes from the id generator for this table; the check above and this insert
        // are not in one transaction, so concurrent callers with the same number can both reach
        // this point.
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);
        // Parameters follow the column list: enable "1", creator id 1, the current time, and the
        // system flag "1".
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    /**
     * Fills the JSON result shape {success, description, data} used by every JSON-returning method
     * here; on error data is an empty string.
     */
    public static void error(JSONObject result, String message){
        result.put("success", false);
        result.put("description", message);
        result.put("data", "");
    }

    public static void success(JSONObject result, String message, Object data){
        result.put("success", true);
        result.put("description", message);
        result.put("data", data);
    }

    /**
     * Same contract as the JSON overload, but on a typed result whose data is set to null.
     */
    public static void error(SchemeDataProcessingResult result, String message){
        result.setSuccess(false);
        result.setDescription(message);
        result.setData(null);
    }

    public static void success(SchemeDataProcessingResult result, String message, Map<String, List<PrivacyDataModel>> data){
        result.setSuccess(true);
        result.setDescription(message);
        result.setData(data);
    }

    /**
     * Returns only enabled schemes and leaves out the LICENCE-SIGNATURE scheme, which the
     * tenant/account signature methods read directly from the account database.
     */
    public static List<DynamicObject> getSchemes(){
        QFilter filter = new QFilter("enable", "=", "1");
        // 签名方案不查询
        filter.and("number", "!=", "LICENCE-SIGNATURE");
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme",
                "id, number, name", filter.toArray());
        return new ArrayList<>(data.values());
    }

    /**
     * Maps each algorithm transformation to its supported list; if two descriptors share a
     * transformation, the later one overwrites the earlier.
     */
    public static Map<String, List<Integer>> getSupportAlgorithms(){
        Map<String, List<Integer>> supports = new HashMap<>(0);
        List<AlgorithmDesc> algorithms = MultiEncrypters.getAllAlgorithm();
        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }

    /**
     * 获取方案详细信息，优先从缓存中获取
     */
    public static EncryptionScheme getEncryptionScheme(long schemeId){
        // Cache entries for this map are keyed by the id as a string, so 42 is stored under "42".
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        String strSchemeId = String.valueOf(schemeId);
        if (cache.contains(strSchemeId)){
            return (EncryptionScheme)cache.get(strSchemeId);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme where fid = ? ";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeById", DBRoute.base, sql, new Object[] {schemeId})) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            // flength is stored as text; a value that is not an integer makes parseInt throw
            // NumberFormatException, and nothing is cached.
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            // A miss that finds no row caches nothing, so each lookup for an unknown id queries
            // the database again.
            cache.put(strSchemeId, scheme);
            return scheme;
        }
    }

    /**
     * 获取方案详细信息，优先从缓存中获取
     */
    public static EncryptionScheme getEncryptionScheme(String schemeNumber){
        // Shares the cache with the id overload, but entries here are keyed by scheme number, so
        // one scheme can sit in the cache under two keys.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        if (cache.contains(schemeNumber)){
            return (EncryptionScheme)cache.get(schemeNumber);
        }
        String sql = " select fid, fnumber, fname, falgorithm, flength, fschemekey from t_perm_encryptionscheme where fnumber = ?";
        try (DataSet data = DB.queryDataSet("getEncryptionSchemeByNumber", DBRoute.base, sql, new Object[] {schemeNumber})) {
            if (data == null || data.isEmpty()) {
                return null;
            }
            Row row = data.next();
            EncryptionScheme scheme = new EncryptionScheme();
            scheme.setPkId(row.getLong("fid"));
            scheme.setNumber(row.getString("fnumber"));
            scheme.setName(row.getString("fname"));
            scheme.setAlgorithm(row.getString("falgorithm"));
            scheme.setLength(Integer.parseInt(row.getString("flength")));
            scheme.setSchemeKey(row.getString("fschemekey"));
            cache.put(schemeNumber, scheme);
            return scheme;
        }
    }

    /**
     * 更新方案缓存，在矫正schemeKey时同步更新
     */
    public static void updateSchemeCache(String schemeId, String schemeNumber, String schemeKey){
        // Updates both cached copies, by id and by number, so neither copy keeps a stale
        // schemeKey; keys not in the cache are skipped, not loaded.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_ENCRYPTION_SCHEME);
        if (cache.contains(schemeId)){
            EncryptionScheme scheme = (EncryptionScheme)cache.get(schemeId);
            // The object taken from the cache is changed in place and then put back under the same
            // key.
            scheme.setSchemeKey(schemeKey);
            cache.put(schemeId, scheme);
        }
        if (cache.contains(schemeNumber)){
            EncryptionScheme scheme = (EncryptionScheme)cache.get(schemeNumber);
            scheme.setSchemeKey(schemeKey);
            cache.put(schemeNumber, scheme);
        }
    }

    /**
     * 数据加密或解密
     *
     * @param workKey             工作密钥
     * @param algorithm           算法
     * @param length              密钥长度
     * @param bizData             数据
     * @param isEncrypt           是否加密
     * @return 结果
     */
    public static JSONObject dataProcessing(String workKey, String algorithm, int length, String bizData, boolean isEncrypt){
        JSONObject result = new JSONObject();
        try {
            // A blank work key is reported in the result, not thrown, so the caller must check
            // success.
            if (StringUtils.isBlank(workKey)){
                error(result, ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
                return result;
            }
            String data;
            String message;
            if (isEncrypt){
                // MultiEncrypters does the work; for example, isEncrypt=true with algorithm, key
                // and length from a scheme returns the ciphertext string as data.
                data = MultiEncrypters.encrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("加密成功", "SchemeUtil_1", KEY_SYSTEM_TYPE, new Object[0]);
            }
            else {
                data = MultiEncrypters.decrypt(algorithm, workKey, length, bizData);
                message = ResManager.loadKDString("解密成功", "SchemeUtil_2", KEY_SYSTEM_TYPE, new Object[0]);
            }
            success(result, message, data);
        } catch (Exception ex){
            String title = isEncrypt ? "Encrypt error" : "Decrypt error";
            LOG.error(title, ex);
            error(result, ex.getMessage());
        }
        return result;
    }

    /**
     * 数据加密或解密
     *
     * @param workKey   工作密钥
     * @param algorithm 算法
     * @param length    密钥长度
     * @param bizData   数据
     * @param isEncrypt 是否加密
     */
    public static void dataProcessing(String workKey, String algorithm, int length, List<PrivacyDataModel> bizData, boolean isEncrypt){
        // Unlike the string overload, this one throws on a blank work key because there is no
        // result object to report into.
        if (StringUtils.isBlank(workKey)){
            throw new RuntimeException(ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
        }
        String tag = isEncrypt ? ResManager.loadKDString("加密", "SchemeUtil_3", KEY_SYSTEM_TYPE, new Object[0]) : ResManager.loadKDString("解密", "SchemeUtil_4", KEY_SYSTEM_TYPE, new Object[0]);
        // All tasks share this one context carrying algorithm, key, length and direction.
        TaskContext context = new TaskContext(algorithm, workKey, length, isEncrypt);
        int dataCount = bizData.size();
        // 每个线程处理的数据量，限制为10个线程
        int threadCount = 10;
        // Splits the list into chunks of dataCount/10+1. For 25 items the size is 3, giving ranges
        // 0-3 up to 21-24 and a ninth range 24-25 that sets isEnd, so 9 tasks run. For 100 items
        // the size is 11, and the tenth range 99-110 is cut to 100. For an empty list the size is
        // 1 and the first range is cut to 0-0, so one empty task runs.
        int threadSize = dataCount / threadCount + 1;
        // 将list转换成线程安全的
        List<PrivacyDataModel> data = Collections.synchronizedList(bizData);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        boolean isEnd = false;
        for (int i = 0; i < threadCount; i++) {
            if (isEnd){
                break;
            }
            int start = threadSize * i;
            int end = threadSize * (i + 1);
            // 最后一个线程不一定够用，因此要判断是否结束
            if (end == 0 || end >= dataCount){
                end = dataCount;
                isEnd = true;
            }
            DataProcessingTask task = new DataProcessingTask(context, data, start, end);
            // Each task is given the cipher returned for the context's algorithm before it is
            // scheduled.
            task.setCipher(MultiEncrypters.getCipher(context.getAlgorithm()));
            // 开多线程处理加解密
            CompletableFuture<Void> future = CompletableFuture.runAsync(task::process, EXECUTOR_SERVICE);
            futures.add(future);
        }
        // Completes when every task has finished and completes exceptionally if any task failed.
        CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // Logs the failure; join then blocks the caller until all tasks end and rethrows any
        // failure as an unchecked exception, so the method returns normally only when every chunk
        // succeeded.
        allFutures.whenComplete((res, ex) -> {
            if (ex != null){
                LOG.error("EncryptionSchemeDataProcessing error", ex);
                throw new RuntimeException(String.format(ResManager.loadKDString("%s失败，详情请查看日志", "SchemeUtil_5", KEY_SYSTEM_TYPE, new Object[0]), tag));
            }
        }).join();
    }

    /**
     * 数据签名：数据+&key=方案key
     *
     * @param data     待签名数据
     * @param schemeId 方案id
     * @return 结果
     */
    public static JSONObject generateSignature(String data, long schemeId){
        // Lookup may return null; the private overload turns that into an error result, not an
        // exception.
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme);
    }

    /**
     * 数据签名：数据+&key=方案key
     *
     * @param data           待签名数据
     * @param schemeNumber   方案编码
     * @return 结果
     */
    public static JSONObject generateSignature(String data, String schemeNumber){
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * 该方法不会读取缓存
     */
    public static JSONObject generateSignature(String data, String tenantId, String accountId){
        // 获取当前账套的公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        //1.1 验证公钥有效性
        if(StringUtils.isBlank(publicK)){
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取公钥失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE, new Object[0])});
        }
        //1.2 验证方案key有效性
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)){
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE, new Object[0])});
        }
        try {
            // Chain: the public key decrypts the schemeKey into a work key id, that id is looked
            // up in the ZooKeeper key map, and the entry is decrypted into the work key.
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk();
            // The key map is read from ZooKeeper each time, with no cache; if the id is missing,
            // workKey is empty and the signature is still computed over data + "&key=".
            String workKey = getWorkKey(property, workKeyId, publicKey);

            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        }catch (Exception ex){
            LOG.error(ResManager.loadKDString("获取工作密钥失败", "SchemeUtil_27", KEY_SYSTEM_TYPE, new Object[0]), ex);
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取工作密钥失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE, new Object[0])});
        }
    }

    public static JSONObject generateSignature(Map<String, String> data, long schemeId){
        EncryptionScheme scheme = getEncryptionScheme(schemeId);
        return generateSignature(data, scheme);
    }

    /**
     *  按key分组分别签名，返回<key, sign>
     */
    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber){
        EncryptionScheme scheme = getEncryptionScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * Same key chain as the string overload for an explicit tenant and account; only the signing
     * step differs.
     */
    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId){
        // 获取当前账套的公钥
        String publicK = getPublicKeyFromMC(tenantId, accountId);
        //1.1 验证公钥有效性
        if(StringUtils.isBlank(publicK)){
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取公钥失败。", "SchemeUtil_6", KEY_SYSTEM_TYPE, new Object[0])});
        }
        //1.2 验证方案key有效性
        String schemeKey = getCorrectSchemeKey(accountId, tenantId);
        if (StringUtils.isBlank(schemeKey)){
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取FSchemeKey失败。", "SchemeUtil_7", KEY_SYSTEM_TYPE, new Object[0])});
        }
        try {
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            String property = getPropertyFromZk();
            String workKey = getWorkKey(property, workKeyId, publicKey);

            JSONObject result = new JSONObject();
            generateSignature(data, result, workKey);
            return result;
        }catch (Exception ex){
            LOG.error(ResManager.loadKDString("获取工作密钥失败", "SchemeUtil_27", KEY_SYSTEM_TYPE, new Object[0]), ex);
            throw new KDException(BosErrorCode.findPropertyFailed, new Object[] {ResManager.loadKDString("获取工作密钥失败。", "SchemeUtil_8", KEY_SYSTEM_TYPE, new Object[0])});
        }
    }

    /**
     * 矫正schemeKey，当schemeKey不存在或为空时触发
     */
    public static void updateSchemeKey(long schemeId, String schemeKey){
        // Runs in its own new transaction so the update commits or rolls back apart from any
        // transaction the caller is in.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String sql = "update t_perm_encryptionscheme set fschemekey = ? where fid = ?;";
                DB.execute(DBRoute.base, sql, new Object[] {schemeKey, schemeId});
            } catch (Exception ex) {
                // Failure is rolled back and logged only; the caller is not told, and the cache
                // may still be updated with the new key afterwards.
                handle.markRollback();
                String msg = String.format(ResManager.loadKDString("更新加密方案【%1$s】schemeKey失败，原因：%2$s", "SchemeUtil_9", KEY_SYSTEM_TYPE, new Object[0]), schemeId, ExceptionUtils.getExceptionStackTraceMessage(ex));
                LOG.error(msg);
            }
        }
    }

    /**
     * 获取当前数据中心的公钥，如果有缓存则直接读取缓存，如果未获取到则尝试从数据中心获取，并放入缓存
     */
    public static String getPublicKey(){
        // Cached under the key "public_key" inside a per-account cache, so accounts do not share
        // public keys.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        // 先尝试从缓存获取
        if (cache.contains(CACHE_PUBLIC_KEY)){
            String publicKey = String.valueOf((Object) cache.get(CACHE_PUBLIC_KEY));
            if (StringUtils.isNotBlank(publicKey)){
                return publicKey;
            }
        }
        // 缓存没有则尝试从数据中心获取
        RequestContext context = RequestContext.get();
        String publicKey = getPublicKeyFromMC(context.getTenantId(), context.getAccountId());
        if (StringUtils.isNotBlank(publicKey)){
            cache.put(CACHE_PUBLIC_KEY, publicKey);
            return publicKey;
        }
        // An empty string, not null, means no public key; callers test it with isBlank.
        return "";
    }

    /**
     * 从数据中心获取公钥
     */
    public static String getPublicKeyFromMC(String tenantId, String accountId){
        JSONObject params = createPostParams(tenantId, accountId);
        // A new access token is requested for every call; if that fails, the token is an empty
        // string and the post is still attempted.
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generatePublicKey";
        JSONObject result = postMc(suffix, params, accessToken);
        // 请求失败时结果中可能没有success
        boolean isSuccess = Boolean.TRUE.equals(result.getBoolean("success"));
        if (isSuccess){
            JSONObject data = result.getJSONObject("data");
            if (data != null){
                return data.getString("publicKey");
            }
        }
        return "";
    }

    /**
     * 获取方案key，需要先通过公钥加密方案id
     */
    public static JSONObject getSchemeKey(EncryptionScheme scheme, String publicKey){
        JSONObject result = new JSONObject();
        try {
            // A blank key is thrown here so the catch below turns it into the same generic error
            // result as other failures.
            if (StringUtils.isBlank(publicKey)) {
                // 公钥为空
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE, new Object[0])), new Object[0]);
            }
            // 对方案id加密
            String schemeId = String.valueOf(scheme.getPkId());
            // The scheme id is RSA-encrypted with the account public key before it is sent to the
            // service.
            String encryptSchemeId = RSAEncrypterUtil.encrypt(schemeId, RSAEncrypterUtil.getPublicKey(publicKey));
            JSONObject info = getSchemeKey(encryptSchemeId, scheme);
            boolean isSuccess = info.getBoolean("success");
            if (isSuccess){
                JSONObject data = info.getJSONObject("data");
                // On success only the dataKeyId string from the response data is kept as this
                // result's data; it becomes the scheme's new schemeKey.
                success(result, "", data.getString("dataKeyId"));
            }
            else {
                // Passes the service's own description through so the caller sees why the key
                // request failed.
                error(result, info.getString("description"));
            }
        } catch (Exception ex) {
            LOG.error(ResManager.loadKDString("获取工作密钥加密id失败，原因：", "SchemeUtil_19", KEY_SYSTEM_TYPE, new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(ex));
            error(result, ResManager.loadKDString("获取工作密钥id失败，请检查日志", "SchemeUtil_11", KEY_SYSTEM_TYPE, new Object[0]));
        }
        return result;
    }


    /**
     * 获取正确的方案key
     */
    public static String getCorrectSchemeKey(String accountId, String tenantId){
        String schemeKey = "";
        // Resolves the account for these ids and opens a direct JDBC connection to its database
        // rather than using the DB routing used elsewhere.
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(account);
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = MCDBUtil.getConnection(account, dataBaseProperties);
            // Fixed to the LICENCE-SIGNATURE scheme; if no row exists the method returns an empty
            // string.
            String sql = "select fschemekey from t_perm_encryptionscheme where fnumber = 'LICENCE-SIGNATURE';";
            statement = conn.prepareStatement(sql);
            rs = statement.executeQuery();
            if (rs.next()){
                schemeKey = rs.getString("fschemekey");
            }
        }
        catch (Exception ex){
            LOG.error(ex);
            // Any failure, including connection errors, is logged and rethrown as a KDException
            // with an SQL connection error code.
            throw new KDException(ex, BosErrorCode.sQLConnection, new Object[]{ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + ex.getMessage()});
        }
        finally {
            // Closes the result set, statement and connection whether or not the query succeeded.
            SQLUtils.cleanup(rs, statement, conn);
        }
        return schemeKey;
    }

    /**
     * 获取工作密钥
     *
     * @param schemeId  方案id
     * @param publicK   当前账套公钥
     * @param schemeKey 方案Key
     * @return 结果
     */
    public static String getWorkKey(long schemeId, String publicK, String schemeKey){
        // Cache entries are per scheme: for scheme id 42 the key is "work_key_42".
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        String cacheKey = CACHE_WORK_KEY + '_' + schemeId;
        // 先尝试从缓存获取
        if (cache.contains(cacheKey)){
            String workKey = String.valueOf((Object) cache.get(cacheKey));
            if (StringUtils.isNotBlank(workKey)){
                return workKey;
            }
        }
        // Any failure below is caught and logged, and the method returns an empty string rather
        // than throwing.
        try {
            if (StringUtils.isBlank(publicK)) {
                // 公钥为空
                throw new KDException(new ErrorCode("0", ResManager.loadKDString("公钥为空", "SchemeUtil_10", KEY_SYSTEM_TYPE, new Object[0])), new Object[0]);
            }
            // 将公钥转换为Key对象
            PublicKey publicKey = RSAEncrypterUtil.getPublicKey(publicK);
            // The key map JSON is cached once per account under "kms_key" and reused for every
            // scheme.
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            // 解密出工作密钥id（用来提取工作密钥）
            String workKeyId = RSAEncrypterUtil.decrypt(schemeKey, publicKey);
            // 根据工作密钥id提取工作密钥，有缓存则直接按缓存计算
            if (kmsCache.contains(CACHE_KMS_KEY)){
                String property = String.valueOf((Object) kmsCache.get(CACHE_KMS_KEY));
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)){
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            // 尝试读取JVM参数
            String property = System.getProperty("kms.key");
            if (property != null){
                kmsCache.put(CACHE_KMS_KEY, property);
                String workKey = getWorkKey(property, workKeyId, publicKey);
                if (StringUtils.isNotBlank(workKey)){
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }
            // 仍未取到则从ZK中获取kms.properties文件
            property = getPropertyFromZk();
            kmsCache.put(CACHE_KMS_KEY, property);
            String workKey = getWorkKey(property, workKeyId, publicKey);
            if (StringUtils.isNotBlank(workKey)){
                cache.put(cacheKey, workKey);
            }
            return workKey;
        }
        catch (Exception ex){
            LOG.error(ResManager.loadKDString("获取工作密钥失败，原因：", "SchemeUtil_20", KEY_SYSTEM_TYPE, new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(ex));
        }
        return "";
    }

    /**
     * Creates or reuses a local memory cache in the perm_encryptionscheme region whose type is the
     * prefix plus the current account id, with a timeout of 24*3600 = 86400 and at most 500 items.
     */
    private static LocalMemoryCache getLocalMemoryCache(String typePrefix){
        String type = getType(typePrefix);
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(24 * 3600);
        config.setMaxItemSize(500);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme", type, config);
    }

    /**
     * The property is a JSON object mapping work key ids to keys, such as {"id1": "<key>"}; a
     * missing id or a blank value gives an empty string.
     */
    private static String getWorkKey(String property, String workKeyId, PublicKey publicKey){
        String workKey = "";
        JSONObject data = JSON.parseObject(property);
        if (data != null && data.containsKey(workKeyId)){
            String key = data.getString(workKeyId);
            if (StringUtils.isNotBlank(key)){
                try {
                    // The stored value is first treated as RSA-encrypted with the public key.
                    workKey = RSAEncrypterUtil.decrypt(key, publicKey);
                }
                catch (Exception ex){
                    // 尝试解密失败则返回原值
                    workKey = key;
                }
            }
        }
        return workKey;
    }

    /**
     * Uses the current request's tenant and account, so it needs a request context.
     */
    private static JSONObject createPostParams(){
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        String tenantId = ctx.getTenantId();
        return createPostParams(tenantId, accountId);
    }

    /**
     * The service expects the account id under the name dcId.
     */
    private static JSONObject createPostParams(String tenantId, String accountId){
        JSONObject params = new JSONObject();
        params.put("dcId", accountId);
        params.put("tenantId", tenantId);
        return params;
    }

    /**
     * 签名主流程，即为：数据+&key=工作密钥，进行SHA256签名
     */
    private static JSONObject generateSignature(String data, EncryptionScheme scheme){
        // A null string is an error, but an empty string is still signed.
        JSONObject result = new JSONObject();
        if (data == null){
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE, new Object[0]));
            return result;
        }
        // signatureValidate writes its own error into result when it returns a blank key, so this
        // method only has to return.
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)){
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    /**
     * 签名主流程，按key分组，对group=key&value=数据&key=工作密钥进行SHA256签名
     */
    private static JSONObject generateSignature(Map<String, String> data, EncryptionScheme scheme){
        // Rejects both null and empty maps, since an empty map would produce an empty signature
        // map.
        JSONObject result = new JSONObject();
        if (data == null || data.isEmpty()){
            error(result, ResManager.loadKDString("请提供正确的数据", "SchemeUtil_12", KEY_SYSTEM_TYPE, new Object[0]));
            return result;
        }
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)){
            return result;
        }
        generateSignature(data, result, workKey);
        return result;
    }

    private static void generateSignature(String data, JSONObject result, String workKey){
        // Hashes data + "&key=" + workKey; for data "abc" and work key "k" the input is
        // "abc&key=k".
        String sign = SHAUtils.getSHA256StrJava(data + "&key=" + workKey);
        if (StringUtils.isNotBlank(sign)) {
            success(result, ResManager.loadKDString("签名成功", "SchemeUtil_13", KEY_SYSTEM_TYPE, new Object[0]), sign);
        } else {
            error(result, ResManager.loadKDString("签名失败", "SchemeUtil_14", KEY_SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Signs each entry as "group=" + key + "&value=" + value + "&key=" + workKey; for key "name",
     * value "x" and work key "k" the input is "group=name&value=x&key=k".
     */
    private static void generateSignature(Map<String, String> data, JSONObject result, String workKey){
        Map<String, String> info = new HashMap<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null value gets an empty signature instead of being hashed as the text "null".
            if (value == null){
                info.put(key, "");
                continue;
            }
            // 对数据按每种key分类后单独签名
            String sign = SHAUtils.getSHA256StrJava("group=" + key + "&value=" + value + "&key=" + workKey);
            info.put(key, sign);
        }
        // Always reports success, even when some entries were null and got empty signatures.
        success(result, ResManager.loadKDString("签名完成", "SchemeUtil_15", KEY_SYSTEM_TYPE, new Object[0]), info);
    }

    /**
     * 从ZK中获取kms.properties文件
     *
     * @return 返回的格式为：{"key1": "workKey1", "key2": "workKey2"}
     */
    private static String getPropertyFromZk(){
        // The node path is the root path for configUrl, then the cluster name, then
        // /config/common/prop/kms.properties.
        String url = SystemProperties.getWithEnv("configUrl");
        String path = ZKFactory.getZkRootPath(url)+ Instance.getClusterName() + "/config/common/prop/kms.properties";
        String zkData = ZKUtils.getZkData(url, path);
        // Drops any text before the first "{" so the rest parses as JSON; data with no "{" makes
        // substring throw.
        return zkData.substring(zkData.indexOf("{"));
    }

    /**
     * 从数据中心中获取方案Key
     *
     * @param encryptSchemeId 加密后的id
     * @param scheme          方案信息
     * @return 结果
     */
    private static JSONObject getSchemeKey(String encryptSchemeId, EncryptionScheme scheme) {
        // Sends the encrypted id as schemaId and the scheme length as keySize, together with the
        // current tenant and account.
        JSONObject params = createPostParams();
        params.put("schemaId", encryptSchemeId);
        params.put("keySize", scheme.getLength());
        String source = scheme.getSource();
        // Any source other than "0", including null, marks the request as trusted and adds the
        // scheme's trust data key.
        if (!StringUtils.equals(source, "0")){
            // 非默认方案，需传递信任标识和用户Key
            params.put("isTrust", true);
            params.put("trustDataKey", scheme.getTrustDataKey());
        }
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generateDataKey";
        return postMc(suffix, params, accessToken);
    }

    /**
     * 主要用于缓存key的拼接
     */
    private static String getType(String typePrefix){
        // Needs an account id from the cache key helper; without one every cache access in this
        // class throws.
        String accountId = CacheKeyUtil.getAcctId();
        if (StringUtils.isBlank(accountId)){
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "SchemeUtil_18", KEY_SYSTEM_TYPE, new Object[0]));
        }
        // For prefix "work_key" and account "A1" the type is "work_key_result_A1".
        return typePrefix + "_result_" + accountId;
    }

    /**
     * Posts JSON to the mc.server.url host plus the suffix and reduces the reply to the {success,
     * description, data} shape; a blank reply leaves the result empty with no success key.
     */
    private static JSONObject postMc(String suffix, JSONObject params, String accessToken){
        JSONObject result = new JSONObject();
        try {
            String host = System.getProperty("mc.server.url");
            String url = host + suffix;
            LOG.debug(ResManager.loadKDString("加密方案请求url：", "SchemeUtil_22", KEY_SYSTEM_TYPE, new Object[0]) + url);
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-type", "application/json;charset=UTF-8");
            // The same token is sent under both access_token and accessToken.
            header.put("access_token", accessToken);
            header.put("api", "true");
            header.put("accessToken", accessToken);
            String param = JSON.toJSONString(params);
            // 参数中可能含有用户Key，只记录参数名
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s参数：%2$s", "SchemeUtil_23", KEY_SYSTEM_TYPE, new Object[0]), suffix, params.keySet()));
            String response = HttpClientUtils.postjson(url, header, param);
            LOG.debug(String.format(ResManager.loadKDString("加密方案请求%1$s返参：%2$s", "SchemeUtil_24", KEY_SYSTEM_TYPE, new Object[0]), suffix, response));
            if (StringUtils.isNotBlank(response)) {
                JSONObject returnResult = JSON.parseObject(response);
                if (returnResult != null) {
                    boolean isSuccess = returnResult.getBoolean("success");
                    String errorCode = returnResult.getString("errorcode");
                    // Success needs both success=true and errorcode "100"; otherwise the service
                    // description is returned as the error.
                    if (isSuccess && StringUtils.equals(errorCode, CODE_SUCCESS)) {
                        JSONObject data = returnResult.getJSONObject("data");
                        success(result, "", data);
                    } else {
                        String description = returnResult.getString("description");
                        error(result, description);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error(String.format(ResManager.loadKDString("加密方案请求%1$s失败，原因：%2$s", "SchemeUtil_21", KEY_SYSTEM_TYPE, new Object[0]), suffix, e.getMessage()));
        }
        return result;
    }

    /**
     * 判断是否进行签名，当方案和公钥都存在的情况下才会实际参与签名操作
     */
    private static String signatureValidate(EncryptionScheme scheme, JSONObject result){
        // Returns the work key, or writes an error into result and returns "" at the first missing
        // piece: scheme, public key, schemeKey or work key.
        if (scheme == null) {
            // 方案不存在，返回错误提示
            error(result, ResManager.loadKDString("未找到对应的加密方案", "SchemeUtil_16", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        //1.1 获取当前数据中心的公钥
        String publicKey = getPublicKey();
        if (StringUtils.isBlank(publicKey)) {
            // 公钥为空，返回错误提示
            error(result, ResManager.loadKDString("获取公钥失败，请检查日志", "SchemeUtil_17", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        //1.2 验证方案key有效性，不存在则从数据中心重新获取
        long schemeId = scheme.getPkId();
        String schemeKey = scheme.getSchemeKey();
        // A scheme with no schemeKey gets one from the service, which is then written to the table
        // and to both cache entries before use.
        if (StringUtils.isBlank(schemeKey)){
            // 当schemeKey为空的情况，从数据中心再刷新一下数据
            JSONObject info = getSchemeKey(scheme, publicKey);
            boolean isSuccess = info.getBoolean("success");
            if (!isSuccess){
                error(result, info.getString("description"));
                return "";
            }
            schemeKey = info.getString("data");
            // 将新的schemeKey更新到数据库并更新缓存中的schemeKey
            updateSchemeKey(schemeId, schemeKey);
            updateSchemeCache(String.valueOf(schemeId), scheme.getNumber(), schemeKey);
        }
        //1.3 获取工作密钥，此处返回的Key是个普通字符串
        String workKey = getWorkKey(schemeId, publicKey, schemeKey);
        if (StringUtils.isBlank(workKey)) {
            // 工作密钥为空，返回错误提示
            error(result, ResManager.loadKDString("获取工作密钥失败，请检查日志", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
            return "";
        }
        return workKey;
    }

    /**
     * Requests a token with empty account and tenant ids; any failure, including a reply without
     * data, is logged and gives an empty token.
     */
    private static String getMcAccessToken(){
        JSONObject params = new JSONObject();
        params.put("accountId", "");
        params.put("tenantId", "");
        String host = System.getProperty("mc.server.url");
        String suffix = "/api/upgradeLogin.do";
        try {
            LOG.debug(ResManager.loadKDString("请求token的url：", "SchemeUtil_26", KEY_SYSTEM_TYPE, new Object[0]) + host + suffix);
            String data = HttpClientUtils.postjson(host + suffix, null, JSON.toJSONString(params));
            JSONObject jsonData = JSON.parseObject(data);
            return jsonData.getJSONObject("data").getString("access_token");
        }
        catch (Exception ex){
            LOG.error(ResManager.loadKDString("获取token失败，原因：", "SchemeUtil_25", KEY_SYSTEM_TYPE, new Object[0]) + ex.getMessage());
        }
        return "";
    }

    /**
     * Reads thread_size from the perm_encryptionscheme bill parameter, with 5000 as the lower
     * bound; on any error it uses 5000.
     */
    private static int getThreadSize(){
        int threadSize;
        try {
            DynamicObject param = ParameterReader.getBillParameter("perm_encryptionscheme");
            threadSize = Math.max(param.getInt("thread_size"), 5000);
        }
        catch (Exception ex){
            LOG.error("SchemeUtil.getThreadSize error", ex);
            threadSize = 5000;
        }
        return threadSize;
    }
}
