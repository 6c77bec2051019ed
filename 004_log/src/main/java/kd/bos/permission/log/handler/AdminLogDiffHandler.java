/*
 * Records the affected users from the after snapshot of an admin save, and keeps the log entry
 * only if saveInfluenceUser reports any; otherwise the entry is deleted.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.log.model.LogAdminSave;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class AdminLogDiffHandler implements PermLogDiffHandler {
    private static Log log = LogFactory.getLog(AdminLogDiffHandler.class);
    @Override
    public void genLogDiff(Long fid, String preImage, String afterImage) {
        try {
            LogAdminSave after = new ObjectMapper().readValue(afterImage, LogAdminSave.class);
            // The boolean from the interface's default saveInfluenceUser decides the outcome:
            // false deletes the entry and skips the status, while true marks it "success".
            boolean existsDiff = this.saveInfluenceUser(fid, after.getAffectUserList());
            if (!existsDiff) {
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }
            GenDiffService.updateHasGenDiff(fid, "success");
        } catch (Exception e) {
            log.error("AdminLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * No-op: precomputed diff content is not used.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {

    }
}
