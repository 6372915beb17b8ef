// Stand-in for the host platform, written from the callers.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Gives loggers that write to the console (errors to stderr). */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return new Log() {
			public void info(String message, Object... args) { write("INFO", message, args); }
			public void warn(String message, Object... args) { write("WARN", message, args); }
			public void error(String message, Object... args) { write("ERROR", message, args); }
			public void debug(String message, Object... args) { write("DEBUG", message, args); }

			private void write(String level, String message, Object[] args) {
				if ("DEBUG".equals(level) && !Boolean.getBoolean("kd.log.debug")) {
					return;
				}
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
				String line = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + name + " - " + sb;
				// Log lines go to standard error, so results printed on standard output stay readable.
				if ("ERROR".equals(level)) {
					System.err.println(line);
					if (error != null) {
						error.printStackTrace();
					}
				} else if (!Boolean.getBoolean("kd.log.quiet")) {
					System.err.println(line);
				}
			}
		};
	}
}
