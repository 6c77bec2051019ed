package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

/**
 * O2: submitting an encryption scheme fetches its key from the key centre (a local server here,
 * holding the RSA private key), tries an encryption with the work key and stores the key.
 */
class SchemeSubmitOpTest {

    @Test
    void submitStoresTheSchemeKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        String dataKeyId = Base64.getEncoder().encodeToString(rsa.doFinal("wk1".getBytes(StandardCharsets.UTF_8)));
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        HttpServer mc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        reply(mc, "/api/upgradeLogin.do", "{\"data\":{\"access_token\":\"t1\"}}");
        reply(mc, "/kapi/app/mc/generatePublicKey", "{\"success\":true,\"errorcode\":\"100\",\"data\":{\"publicKey\":\"" + publicKey + "\"}}");
        reply(mc, "/kapi/app/mc/generateDataKey", "{\"success\":true,\"errorcode\":\"100\",\"data\":{\"dataKeyId\":\"" + dataKeyId + "\"}}");
        mc.start();
        System.setProperty("mc.server.url", "http://localhost:" + mc.getAddress().getPort());
        System.setProperty("kms.key", "{\"wk1\":\"work-key-1\"}");
        try {
            Store.pool();
            Store.runScript("INSERT INTO t_perm_encryptionscheme (fid, fnumber, fname, falgorithm, flength) VALUES (900, 'S01', 'Phones', 'AES/GCM/NoPadding', 128);");
            RequestContext rc = new RequestContext();
            rc.setUserId("100");
            RequestContext.set(rc);

            OperationResult result = OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", new Object[] {900L}, null);

            assertTrue(result.isSuccess(), result.toString());
            assertEquals(dataKeyId, Store.query("select fschemekey from t_perm_encryptionscheme where fid = 900", null,
                    rs -> rs.next() ? rs.getString(1) : null));
        } finally {
            mc.stop(0);
        }
    }

    private static void reply(HttpServer server, String path, String body) {
        server.createContext(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
    }
}
