// Stand-in for the host platform's kd.sdk.module.Module: marker interface of an SDK module class.
package kd.sdk.module;

public interface Module {
}
