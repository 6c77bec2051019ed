package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.standin.FormRunner;

/** The entity map form opens only in the licence modes that allow it; the refusing licence keeps it closed. */
class EntityMapPluginTest {

    @Test
    void staysClosedWithoutTheLicenceMode() {
        // No licence mode is set up, so the open is cancelled with the maintenance message.
        String out = FormRunner.run(new String[] {EntityMapPlugin.class.getName(), "formId=perm_entitymap"});
        assertTrue(out.contains("open cancelled: 当前表单暂不开放维护。"), out);
    }
}
