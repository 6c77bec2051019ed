/*
 * Implements the entity lifecycle facade interface with no members beyond a class-level logger
 * field.
 */
package kd.bos.permission.domainsplit.entity;

import kd.bos.facade.entity.IEntityLifecycleFacade;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PermEntityFacadeImpl implements IEntityLifecycleFacade {
	private static Log log  = LogFactory.getLog(PermEntityFacadeImpl.class);

}
