// Stand-in for the host platform's kd.bos.login.LoginClientEnum: the client kinds a user signs in from; WEB is the one used.
package kd.bos.login;

public enum LoginClientEnum {
    WEB
}
