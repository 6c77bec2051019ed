// Stand-in for the host platform's kd.bos.yzj.interfaces.IYzjUserService: user sync with the collaboration platform.
package kd.bos.yzj.interfaces;

import java.util.List;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjConfig getConfig();

    void addOrgAdmin(List<YzjUserModel> users);

    void deleteOrgAdmin(List<YzjUserModel> users);
}
