// Stand-in for the host platform's kd.bos.bec.model.KDBizEvent: a business event delivered by the event centre.
package kd.bos.bec.model;

public class KDBizEvent {
}
