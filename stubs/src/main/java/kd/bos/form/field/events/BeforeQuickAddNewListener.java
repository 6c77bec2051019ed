// Stand-in for the host platform's BeforeQuickAddNewListener: told before a base-data field adds a new record.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {
    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
