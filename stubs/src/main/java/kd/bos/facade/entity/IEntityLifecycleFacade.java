// Stand-in for the host platform's kd.bos.facade.entity.IEntityLifecycleFacade: a domain's hook into entity
// life cycles; the project's implementation adds nothing, so no member is declared.
package kd.bos.facade.entity;

public interface IEntityLifecycleFacade {
}
