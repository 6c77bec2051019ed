/*
 * Adds no behaviour of its own; all permission logic comes from AbstractPermissionServiceImpl.
 */
package kd.bos.permission.service;

public class PermissionServiceDefaultImpl extends AbstractPermissionServiceImpl {

	public PermissionServiceDefaultImpl(){
		super();
	}
}
