package mp.billing;

/**
 * Log handles read at the places where log calls were stripped.
 */
public final class Logs {
	public static final Logger i = new Logger();
	public static final Logger logger = i;
}
