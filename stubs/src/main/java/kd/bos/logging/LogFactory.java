// Stand-in for the host platform, written from the callers.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Gives loggers that write to standard error, so results printed on standard output stay readable. */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return new Log() {
			public void info(String message, Object... args) { write("INFO", message, args); }
			public void error(String message, Object... args) { write("ERROR", message, args); }

			private void write(String level, String message, Object[] args) {
				StringBuilder sb = new StringBuilder(String.valueOf(message));
				Throwable error = null;
				for (Object arg : args) {
					int at = sb.indexOf("{}");
					if (at >= 0) {
						sb.replace(at, at + 2, String.valueOf(arg));
					} else if (arg instanceof Throwable) {
						error = (Throwable) arg;
					}
				}
				System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + name + " - " + sb);
				if (error != null) {
					error.printStackTrace();
				}
			}
		};
	}
}
