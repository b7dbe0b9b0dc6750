package mp.billing;

/**
 * Type of the log handles in Logs. The log calls themselves were stripped from this build, so the
 * handle carries no behaviour.
 */
public final class Logger {
}
