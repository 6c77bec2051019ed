// Stand-in for the host platform's PagerClickListener: told when a grid page changes.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent evt);
}
