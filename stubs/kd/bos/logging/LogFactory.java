// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/** Logs are kept in memory: "{}" placeholders take the arguments, a Throwable is kept with its message. */
public class LogFactory {
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                log("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log("ERROR", msg, args);
            }

            private void log(String level, String msg, Object... args) {
                String text = String.valueOf(msg);
                for (Object a : args) {
                    text = a instanceof Throwable ? text + " " + a : text.replaceFirst("\\{}", Matcher.quoteReplacement(String.valueOf(a)));
                }
                LOGS.add(level + " " + name + " " + text);
            }
        };
    }
}
