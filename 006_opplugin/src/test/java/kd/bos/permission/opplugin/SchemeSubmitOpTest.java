package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.KeyCentre;
import kd.bos.standin.Store;

/**
 * Submitting encryption schemes fetches each one's key from the key centre (the stand-in the start runs),
 * tries an encryption with its work key and stores the key; values then encrypt and decrypt by the scheme's id.
 * A key length the environment refuses is reported and nothing is stored.
 */
class SchemeSubmitOpTest {

    @Test
    void submitStoresTheSchemeKeys() throws Exception {
        Store.pool();
        // The key centre address must be set before submitting, because each scheme fetches its
        // key from there.
        System.setProperty("mc.server.url", KeyCentre.start());
        // 900 and 901 use 128-bit keys. 902 asks for a length of 100, which the environment
        // refuses.
        Store.runScript("INSERT INTO t_perm_encryptionscheme (fid, fnumber, fname, falgorithm, flength) VALUES (900, 'S01', 'Phones', 'AES/GCM/NoPadding', 128),"
                + " (901, 'S02', 'Mails', 'SM4/GCM/NoPadding', 128), (902, 'S03', 'Cards', 'AES/CBC/PKCS5Padding', 100);");
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);

        OperationResult result = OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", new Object[] {900L, 901L}, null);

        assertTrue(result.isSuccess(), result.toString());
        // Both submitted schemes now have a non-blank key.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_encryptionscheme where fid in (900, 901) and length(trim(fschemekey)) > 0",
                null, rs -> rs.next() ? rs.getInt(1) : 0));
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        // The scheme id alone selects the key: text encrypted under 901 decrypts back unchanged.
        String cipherText = service.encrypt(901L, "a@b.cn").getString("data");
        assertEquals("a@b.cn", service.decrypt(901L, cipherText).getString("data"));

        // 902 is submitted on its own, so its refusal is checked apart from 900 and 901.
        OperationResult refused = OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", new Object[] {902L}, null);

        assertFalse(refused.isSuccess());
        assertEquals("提交失败，当前环境暂不支持密钥长度为100的[AES/CBC/PKCS5Padding]加密算法。", refused.getAllErrorInfo().get(0).getMessage());
    }
}
