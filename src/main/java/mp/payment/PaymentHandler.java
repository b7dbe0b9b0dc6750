package mp.payment;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

import mp.billing.PaymentException;

/**
 * Interface for handlers that process a payment of a service.
 * 
 */
public interface PaymentHandler {

	public Bundle getExtras();

	public String getName(); 

	public void setRule(SmsRule s);
	
	/**
	 * Failures are reported by throwing PaymentException.
	 */
	public void process(final ServiceInfo service, final Message message, 
			final Map attributes, 
			Listener.Callback callback) throws PaymentException;

	/**
	 * A rule with a value, a label, an enabled flag and a pattern.
	 * 
	 */
	public final static class SmsRule implements Serializable {

		public Pattern pattern;
		public boolean enabled;
		public String label;
		public String value;

		/**
		 * Label comes before value, the reverse of the field order. Arguments are stored as given,
		 * without null checks.
		 */
		public SmsRule(final String label, final String value, final boolean enabled, 
				final Pattern pattern) {
			this.value = value;
			this.label = label;
			this.enabled = enabled;
			this.pattern = pattern;
		}

	}

}
