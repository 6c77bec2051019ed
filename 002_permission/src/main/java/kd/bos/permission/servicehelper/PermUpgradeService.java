package kd.bos.permission.servicehelper;

/**
 * Base of the permission upgrade services: the stack text that their errors carry.
 */
public abstract class PermUpgradeService {

	/**
	 * One "class.method(file:line)" line per frame, so the thrown message carries the whole trace.
	 */
	protected String printMyStatckTrace(Exception e) {
		StringBuilder sb = new StringBuilder();
		// Only the frames are written, not the exception's class or message; every line ends with
		// a newline, the last one included.
		for (StackTraceElement ste : e.getStackTrace()) {
			sb.append(ste.getClassName()).append('.').append(ste.getMethodName());
			sb.append('(').append(ste.getFileName()).append(':').append(ste.getLineNumber()).append(")\n");
		}
		return sb.toString();
	}
}
