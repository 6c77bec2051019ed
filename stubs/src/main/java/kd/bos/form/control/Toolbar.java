// Stand-in for the host platform's Toolbar: keeps its item-click listeners; itemClick fires them as a click on the item would.
package kd.bos.form.control;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) { listeners.add(listener); }

    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        fire(ItemClickListener.class, l -> l.beforeItemClick(before));
        if (!before.isCancel()) {
            fire(ItemClickListener.class, l -> l.itemClick(new ItemClickEvent(this, itemKey, operationKey)));
        }
    }
}
