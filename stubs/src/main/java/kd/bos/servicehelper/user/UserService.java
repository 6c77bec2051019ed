// Stand-in for the host platform's UserService: the user context handed to a FilterBuilder; the
// filter builder here needs nothing from it.
package kd.bos.servicehelper.user;

public class UserService {
}
