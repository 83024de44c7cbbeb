// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logs through java.util.logging; "{}" placeholders take the arguments, a last Throwable is logged with them. */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            @Override
            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                String text = String.valueOf(msg);
                Throwable thrown = null;
                for (Object a : args) {
                    if (a instanceof Throwable) {
                        thrown = (Throwable) a;
                    } else {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
                    }
                }
                logger.log(level, text, thrown);
            }
        };
    }
}
