/*
 * Checks EncryptSchemeService, looked up by name from ServiceFactory, and
 * SchemeUtil.dataProcessing. Both encrypt with a fixed key, AES and key size 128, then decrypt
 * back. Setup loads no rows; it only opens the Store pool and sets an empty RequestContext, and
 * scheme 77 is expected not to exist.
 */
package kd.bos.permission.service.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.standin.Store;

/** The registered EncryptSchemeService and the scheme data-processing tasks. */
class EncryptSchemeServiceTest {
    /**
     * The same key is used to encrypt and decrypt; every round trip below depends on that.
     */
    private static final String WORK_KEY = "0123456789abcdef";
    /**
     * Looked up by its registered name and cast, so a different registration fails here with a
     * ClassCastException.
     */
    private final EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");

    @BeforeAll
    static void data() {
        Store.pool();
        RequestContext.set(new RequestContext());
    }

    @Test
    void encryptedTextDecryptsBack() {
        // Key, algorithm and key size go along with the plain text; the answer is a JSON object
        // holding success and data.
        JSONObject encrypted = service.encrypt(WORK_KEY, "AES", 128, "hello");
        assertTrue(encrypted.getBoolean("success"));
        // The cipher text must differ from the input and must decrypt back to it.
        assertNotEquals("hello", encrypted.getString("data"));
        assertEquals("hello", service.decrypt(WORK_KEY, "AES", 128, encrypted.getString("data")).getString("data"));
    }

    @Test
    void unknownSchemeOrBlankKeyFails() {
        // Scheme 77 has no row, so the call fails with a description that names the id.
        JSONObject unknown = service.encrypt(77L, "hello");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("未找到加密方案\"77\"", unknown.getString("description"));
        // An empty work key fails as well.
        assertFalse(service.encrypt("", "AES", 128, "hello").getBoolean("success"));
    }

    @Test
    void tasksEncryptAndRestoreEveryRow() {
        List<PrivacyDataModel> rows = new ArrayList<>();
        // Twenty-five rows, each with a distinct value, so any mix-up between rows would show.
        for (int i = 0; i < 25; i++) {
            PrivacyDataModel row = new PrivacyDataModel();
            row.setBizId(i);
            row.setValue("phone" + i);
            row.setFieldType(Types.VARCHAR);
            rows.add(row);
        }
        SchemeUtil.dataProcessing(WORK_KEY, "AES", 128, rows, true);
        // Plain values are wiped before decrypting, so the check proves they are rebuilt from what
        // encryption stored.
        rows.forEach(r -> r.setValue(null));
        SchemeUtil.dataProcessing(WORK_KEY, "AES", 128, rows, false);
        for (int i = 0; i < 25; i++) {
            assertEquals("phone" + i, rows.get(i).getValue());
        }
    }

    @Test
    void emptyValueStaysEmpty() {
        PrivacyDataModel row = new PrivacyDataModel();
        row.setBizId(1);
        row.setFieldType(Types.VARCHAR);
        List<PrivacyDataModel> rows = new ArrayList<>(List.of(row));
        SchemeUtil.dataProcessing(WORK_KEY, "AES", 128, rows, true);
        // A row without a value gets no encrypted value, and decrypting it leaves the value null.
        assertNull(row.getEncryptValue());
        SchemeUtil.dataProcessing(WORK_KEY, "AES", 128, rows, false);
        assertNull(row.getValue());
    }

    @Test
    void batchWithAnUnknownSchemeReportsTheFailure() {
        // A batch keyed by unknown scheme 77 reports failure even though its row list is empty.
        assertFalse(service.dataProcessing(Map.of("77", new ArrayList<>()), true).isSuccess());
    }
}
