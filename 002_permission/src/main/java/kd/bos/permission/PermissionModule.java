/*
 * Declares the permission SDK module through its annotation, naming the three packages it
 * includes.
 */
package kd.bos.permission;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(name = "kd.bos.permission", desc = "权限", includePackages = {
        "kd.bos.permission",
        "kd.bos.sec.user",
        "kd.bos.servicehelper.permission"
})
public class PermissionModule implements Module {
}
