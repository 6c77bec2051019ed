/*
 * Normalises a phone number into international form and checks it through the i18n telephone
 * verification service. prepare builds the formatted number and the stored form from checkObj, and
 * check reads the formatted number that prepare sets, so prepare comes first.
 */
package kd.bos.permission.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.i18n.api.model.TelephoneVerifyResult;
import kd.bos.i18n.mservice.I18nServiceHelper;

/**
 * 手机号数据校验 严格校验
 */
public class PhoneI18nValidator extends BaseDataValidator {

    private String format;
    private String store;

    public PhoneI18nValidator(String checkObj, boolean blankAble) {
        super(checkObj, ResManager.loadKDString("“手机”", "PhoneI18nValidator_0", "bos-mservice-permission", new Object[0]), blankAble);
    }

    /**
     * 处理传入数据
     */
    @Override
    public void prepare() {
        formatPhone();
    }

    /**
     * 格式化
     */
    private void formatPhone() {
        // Examples: "13800000000" has no plus or dash, so it becomes "+86-13800000000" and is
        // stored as "13800000000"; "852-12345678" becomes "+852-12345678" and is stored as
        // "852-12345678"; a number with a leading plus has every plus sign removed before one is
        // put back in front.
        String phone = this.checkObj;
        if (phone.startsWith("+")) {
            phone = phone.replace("+", "");
            phone = "+" + phone;
        } else if (phone.contains("-")) {
            phone = "+" + phone;
        } else {
            phone = "+86-" + phone;
        }
        this.format = phone;
        // 区分首拨
        if (phone.startsWith("+86-")) {
            // For +86 numbers only the part between the first and second dash is stored, so
            // "+86-138-0000" stores "138".
            this.store = phone.split("-")[1];
        } else {
            this.store = phone.substring(1);
        }
    }

    @Override
    public void check() {
        List<String> phoneList = Collections.singletonList(this.format);
        validatePhone(phoneList);
    }

    /**
     * 进行校验
     */
    private void validatePhone(List<String> phoneList) {
        List<TelephoneVerifyResult> resultList = I18nServiceHelper.batchVerifyTelephoneNumber(phoneList);
        for (TelephoneVerifyResult item : resultList) {
            if (!item.isParseSuccess()) {
                throw new KDBizException(item.getParseErrorMsg());
            }
            // A failed verification throws only when the result carries a non-blank message; an
            // empty result map or one without a message lets the number pass.
            if (!item.isVerifySuccess()) {
                Map<String, String> result = item.getVerifyResult();
                String message = CollectionUtils.isEmpty(result) ? "" : result.get("message");
                if (StringUtils.isNotBlank(message)) {
                    throw new KDBizException(message);
                }
            }
        }

    }

    public String getStore() {
        return store;
    }

}
