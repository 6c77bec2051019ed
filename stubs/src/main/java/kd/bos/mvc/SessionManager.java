// Stand-in for the host platform's SessionManager: TODO
package kd.bos.mvc;

public class SessionManager {
}
