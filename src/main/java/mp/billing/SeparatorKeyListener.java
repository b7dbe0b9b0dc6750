/*
 * Accepts only the digits 0 to 9 and the one separator character given at construction.
 */
package mp.billing;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets a card field take digits and its separator only.
 */
public final class SeparatorKeyListener extends NumberKeyListener {
	private final char[] accepted;

	public SeparatorKeyListener(char separator) {
		accepted = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', separator };
	}

	@Override
	protected char[] getAcceptedChars() {
		return accepted;
	}

	@Override
	public int getInputType() {
		// Asks for the phone keyboard class, which offers digits and common symbols.
		return InputType.TYPE_CLASS_PHONE;
	}
}
