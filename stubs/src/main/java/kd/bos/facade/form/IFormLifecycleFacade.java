// Stand-in for the host platform's kd.bos.facade.form.IFormLifecycleFacade: a domain's hook into form operations;
// hasRight decides whether the operation described by the parameters may run.
package kd.bos.facade.form;

import java.util.Map;

import kd.bos.facade.FacadeResult;

public interface IFormLifecycleFacade {

    FacadeResult hasRight(Map<String, Object> parameters);
}
