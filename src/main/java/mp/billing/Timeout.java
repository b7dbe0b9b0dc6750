package mp.billing;

/**
 * The wait of a payment for its result. The waiting thread sleeps on the shared lock for the
 * delay; cancel() ends the wait at once (the result has arrived or the payment was stopped).
 */
public final class Timeout {
	/**
	 * The lock is static, so every Timeout shares it: notifyAll wakes all waiting payments, and
	 * each must recheck its own flags.
	 */
	public static final Object lock = new Object();
	public long startTime;
	public long delay;
	public boolean expired;
	public boolean armed;

	public Timeout(long delay) {
		this.delay = delay;
		this.armed = true;
	}

	public void cancel() {
		synchronized (lock) {
			expired = true;
			armed = false;
			lock.notifyAll();
		}
	}
}
