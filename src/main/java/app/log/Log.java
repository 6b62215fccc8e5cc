/*
 * Static logging facade that fans each call out to every Logger in the current loggers array. Each
 * public static method hands its arguments to one private delegate, and the delegate loops over
 * loggers and calls the same method on each entry. loggers starts as an empty array, so calls do
 * nothing until code in this package assigns a new array.
 */
package app.log;

/**
 * Logging framework facade.
 */
public final class Log {

    /**
     * One shared zero-length array, so the empty state costs no allocation.
     */
    private static final Logger[] emptyLoggers = new Logger[0];
    private static final Logger delegate;
    /**
     * Volatile and package-private. Replacing the whole array publishes a new set of loggers to
     * later calls from any thread without locking the loop below.
     */
    static volatile Logger[] loggers;

    static {
        loggers = emptyLoggers;
        delegate = new Logger() {
            @Override
            public void info(String message, Object... args) {
                // The for-each reads loggers once, so a reassignment during the loop takes effect
                // only on the next call.
                for (Logger logger : loggers) {
                    logger.info(message, args);
                }
            }

            @Override
            public void info(Throwable throwable) {
                for (Logger l : loggers) {
                    l.info(throwable);
                }
            }

            @Override
            public void warn(String message, Object... args) {
                for (Logger l : loggers) {
                    l.warn(message, args);
                }
            }

            @Override
            public void warn(Throwable throwable) {
                for (Logger l : loggers) {
                    l.warn(throwable);
                }
            }

            @Override
            public void debug(String message, Object... args) {
                for (Logger l : loggers) {
                    l.debug(message, args);
                }
            }

            @Override
            public void error(String message, Object... args) {
                for (Logger l : loggers) {
                    l.error(message, args);
                }
            }
        };
    }

    public static void info(String message, Object... args) {
        delegate.info(message, args);
    }

    public static void info(Throwable t) {
        delegate.info(t);
    }

    public static void warn(String message, Object... args) {
        delegate.warn(message, args);
    }

    public static void warn(Throwable t) {
        delegate.warn(t);
    }

    public static void debug(String message, Object... args) {
        delegate.debug(message, args);
    }

    public static void error(String message, Object... args) {
        delegate.error(message, args);

    }

    /** Receives the messages that the facade forwards. */
    public static abstract class Logger {

        public abstract void info(String message, Object... args);

        public abstract void info(Throwable t);

        public abstract void warn(String message, Object... args);

        public abstract void warn(Throwable t);

        public abstract void debug(String message, Object... args);

        public abstract void error(String message, Object... args);
    }
}
