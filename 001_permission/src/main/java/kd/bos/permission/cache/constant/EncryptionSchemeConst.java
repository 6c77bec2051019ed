package kd.bos.permission.cache.constant;

/**
 * @desc 加密方案
 */
public class EncryptionSchemeConst
{
    
    /**
     * 实体标识
     */
    public static final String KEY_FORM_SCHEME = "perm_encryptionscheme";
    
    /**
     * 主键
     */
    public static final String KEY_ID = "id";
    
    /**
     * 加密算法
     */
    public static final String KEY_ALGORITHM = "algorithm";
    
    /**
     * 长度
     */
    public static final String KEY_LENGTH = "length";
    
    /**
     * 类型标识
     */
    public static final String KEY_NUMBER = "number";
    
    /**
     * 加密方案名称
     */
    public static final String KEY_NAME = "name";
    
    /**
     * 启用状态
     */
    public static final String KEY_ENABLE = "enable";
    
    /**
     * 系统预设，编辑后的数据为否
     */
    public static final String KEY_IS_SYSTEM_SET = "is_system";
    
    /**
     * 加密方案秘钥
     */
    public static final String KEY_SCHEME_KEY = "scheme_key";
    
    /**
     * 来源
     */
    public static final String KEY_SOURCE = "source";
    
    /**
     * 可信度根
     */
    public static final String KEY_TRUST_KEY = "trust_key";
    
    /**
     * 可信数据密钥
     */
    public static final String KEY_TRUST_DATA_KEY = "trust_data_key";
    
    /**
     * 可信数据密钥标记
     */
    public static final String KEY_TRUST_DATA_KEY_TAG = "trust_data_key_tag";
    
    /**
     * 访问令牌
     */
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    
    /**
     * KMS密钥
     */
    public static final String PARAM_KMS_KEY = "kms.key";
    
    /**
     * 错误码
     */
    public static final String PARAM_ERROR_CODE = "errorcode";
    
    /**
     * 数据
     */
    public static final String PARAM_DATA = "data";
    
    /**
     * 描述
     */
    public static final String PARAM_DESCRIPTION = "description";
    
    /**
     * 是否成功
     */
    public static final String PARAM_IS_SUCCESS = "success";
    
    /**
     * 加密方案-服务名
     */
    public static final String API_SERVICE_NAME = "EncryptSchemeService";
}
