/*
 * Checks, inside the operation transaction, that each submitted encryption scheme can get a key
 * and that the current environment can encrypt with its algorithm and key length. For each entity,
 * getScheme builds an EncryptionScheme, and the EncryptSchemeService returns a scheme key for it.
 * A work key is then derived from the scheme ID and that key, and a sample text is test-encrypted
 * with it. Entities that pass get their scheme_key field set, and those that fail get an error
 * record on the operation result. If any entity fails, the whole operation is marked cancelled and
 * unsuccessful, and the args keep only the passing entities.
 */
package kd.bos.permission.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ExceptionUtils;

public class SchemeSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log LOG = LogFactory.getLog(SchemeSubmitOp.class);

    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // A null or empty batch has nothing to check, so the operation proceeds untouched.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        // The service is looked up once and shared by every entity in the batch.
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        //失败数据的实体
        List<DynamicObject> errorDataEntities = new ArrayList<>(dataEntities.length);
        //成功数据的实体
        List<DynamicObject> successDataEntities = new ArrayList<>(dataEntities.length);

        for (DynamicObject dataEntity : dataEntities) {
            //逐个给方案设置key
            setSchemeKey(errorDataEntities, successDataEntities, dataEntity, service);
        }

        // A single failure is enough to cancel the operation, and the args are still narrowed to
        // the entities that passed.
        if(!errorDataEntities.isEmpty()){
            //如果有错误详情，就停止提交，只保留成功的数据实体
            e.setCancelOperation(true);
            getOperationResult().setSuccess(false);
            e.setDataEntities(successDataEntities.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 构造失败详情
     *
     * @param pkId     单据id
     * @param errorMsg 自定义错误信息
     */
    private OperateErrorInfo createOperateErrorInfo(Object pkId, String errorMsg) {

        // The error has an empty title and Error level, and is tied to the entity's primary key so
        // the message shows against that record.
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pkId);
        info.setMessage(errorMsg);
        return info;
    }

    private void setSchemeKey(List<DynamicObject> errorDataEntities, List<DynamicObject> successDataEntities, DynamicObject dataEntity, EncryptSchemeService service) {
        try {

            EncryptionScheme scheme = getScheme(dataEntity);
            //获取方案key
            String schemeKey = service.getSchemeKey(scheme);

            // A blank key stops this entity with the generic "check the log" message, and no
            // encryption test is tried.
            if (StringUtils.isBlank(schemeKey)) {
                //如果方案key为空就把错误信息给出去
                setErrorMsg(errorDataEntities, dataEntity);
                return;
            }

            long schemeId = dataEntity.getLong("id");
            String length = dataEntity.getString("length");
            String algorithm = dataEntity.getString("algorithm");
            //拼工作密钥
            String workKey = service.getWorkKey(schemeId, schemeKey);
            //用工作密钥按加密算法和密钥长度试加密，检查当前环境是否支持
            JSONObject supportResult = service.encrypt(workKey, algorithm, Integer.parseInt(length),
                    ResManager.loadKDString("数据测试", "SchemeSubmitOp_0",SYSTEM_TYPE, new Object[0]));
            LOG.debug(ResManager.loadKDString("加密方案提交测试结果：", "SchemeSubmitOp_4",SYSTEM_TYPE, new Object[0]) + JSON.toJSONString(supportResult));
            // A result without a success flag yields null here; unboxing it throws, and the catch
            // turns that into a generic failure.
            boolean isSupport = supportResult.getBoolean("success");
            if (!isSupport) {
                //如果不支持给前台错误信息
                String errorMsg = String.format(ResManager.loadKDString("提交失败，当前环境暂不支持密钥长度为%1$s的[%2$s]加密算法。", "SchemeSubmitOp_1",SYSTEM_TYPE, new Object[0]), length, algorithm);
                setErrorMsg(errorDataEntities, dataEntity, errorMsg);
                return;
            }

            // The key is written only after the test passes, so failed entities never carry a
            // scheme key.
            dataEntity.set("scheme_key",schemeKey);
            //添加到成功提交的数据实体里
            successDataEntities.add(dataEntity);

        } catch (Exception ex) {
            // 发生异常会直接结束该方法
            LOG.error(ResManager.loadKDString("加密方案id失败，原因：", "SchemeSubmitOp_3",SYSTEM_TYPE, new Object[0]) + ExceptionUtils.getExceptionStackTraceMessage(ex));
            //异常了就设置为失败
            setErrorMsg(errorDataEntities, dataEntity);
        }
    }

    /**
     * 设置错误详情
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity) {

        // Used for blank keys and exceptions, where the cause is only in the log.
        String errorMsg = ResManager.loadKDString("提交失败，请检查日志。", "SchemeSubmitOp_2",SYSTEM_TYPE, new Object[0]);
        setErrorMsg(errorDataEntities, dataEntity, errorMsg);
    }

    /**
     * 根据错误信息直接设置错误详情
     */
    private void setErrorMsg(List<DynamicObject> errorDataEntities, DynamicObject dataEntity, String errorMsg) {

        OperateErrorInfo info = createOperateErrorInfo(dataEntity.getPkValue(), errorMsg);
        getOperationResult().addErrorInfo(info);
        // Recording the entity here is what makes beginOperationTransaction cancel the operation.
        errorDataEntities.add(dataEntity);
    }

    /**
     * 从实体对象转换加密方案实体对象
     */
    private EncryptionScheme getScheme(DynamicObject dataEntity) {

        EncryptionScheme scheme = new EncryptionScheme();

        scheme.setPkId(dataEntity.getLong("id"));
        scheme.setNumber(dataEntity.getString("number"));
        scheme.setName(dataEntity.getString("name"));
        scheme.setAlgorithm(dataEntity.getString("algorithm"));
        // Length is stored as text; a non-numeric value throws NumberFormatException before any
        // service call, and setSchemeKey's catch reports it as a generic failure.
        scheme.setLength(Integer.parseInt(dataEntity.getString("length")));
        scheme.setSource(dataEntity.getString("source"));
        scheme.setTrustDataKey(dataEntity.getString("trust_data_key_tag"));

        return scheme;
    }
}
