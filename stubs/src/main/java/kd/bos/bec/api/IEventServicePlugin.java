// Stand-in for the host platform's kd.bos.bec.api.IEventServicePlugin: a subscriber that handles business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
