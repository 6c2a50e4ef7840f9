import ch.qos.logback.classic.LoggerContext;
import org.slf4j.LoggerFactory;

/**
 * Logs each argument on com.tibco.cle.log and an error on com.tibco.cle.error, then stops Logback
 */
public class Example {
    /**
     * each argument becomes one info line; the error line is logged even with no arguments.
     */
    public static void main(String[] args) {
        for (String arg : args) {
            LoggerFactory.getLogger("com.tibco.cle.log").info(arg);
        }
        LoggerFactory.getLogger("com.tibco.cle.error").error("disk-full");
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }
}
