package mp.billing;

import java.io.IOException;

/**
 * A failed step of a payment, with the server's or the SDK's error code. Negative codes come from
 * the SDK itself, positive ones from the payment server. Retryable is false when the same input
 * will fail again (for example a broken offline service file).
 */
public class PaymentException extends IOException {
	public final int code;
	public final int errorCode;
	public final boolean retryable;
	private final boolean fromSdk;

	public PaymentException(boolean fromSdk, int code, String message) {
		// Retryable unless the caller says otherwise.
		this(fromSdk, code, message, true);
	}

	public PaymentException(boolean fromSdk, int code, String message, boolean retryable) {
		super(message);
		this.fromSdk = fromSdk;
		this.code = code;
		// Always equal to code.
		this.errorCode = code;
		this.retryable = retryable;
	}

	public String getDetails() {
		return "code " + code + ": " + getMessage();
	}
}
