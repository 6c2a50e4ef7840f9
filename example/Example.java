import org.slf4j.LoggerFactory;

/**
 * Logs each argument through the appender: on com.tibco.cle.log, or at ERROR on com.tibco.cle.error when it starts with error:
 */
public class Example {
    public static void main(String[] args) {
        for (String arg : args) {
            if (arg.startsWith("error:")) {
                LoggerFactory.getLogger("com.tibco.cle.error").error(arg.substring(6));
            } else {
                LoggerFactory.getLogger("com.tibco.cle.log").info(arg);
            }
        }
    }
}
