/*
 * Reformats a card field after each edit. It strips every non-digit, splits the digits into the
 * groups of the first PrefixRule whose matches accepts them, joins the groups with the separator,
 * and replaces the text only when the result differs. The no-argument form uses '/' with one 2+2
 * rule, so "1225" becomes "12/25".
 */
package mp.billing;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a card field while it is typed: card numbers in digit groups (the first matching
 * PrefixRule decides the groups), or, with no rules, an expiry date as MM/YY.
 */
public class CardRules implements TextWatcher {
	private final char separator;
	private final PrefixRule[] rules;
	/**
	 * Set while afterTextChanged replaces the text, because that replace fires this watcher again;
	 * the nested call sees the flag and returns at once.
	 */
	private boolean editing;

	public CardRules() {
		this('/', new PrefixRule[] { new PrefixRule(new int[] { 2, 2 }) });
	}

	public CardRules(char separator, PrefixRule[] rules) {
		this.separator = separator;
		this.rules = rules;
	}

	public static class PrefixRule {
		/**
		 * Digits past the last group are dropped, so the default 2+2 rule turns "12255" into
		 * "12/25".
		 */
		final int[] groups;

		public PrefixRule(int[] groups) {
			this.groups = groups;
		}

		public PrefixRule(int groupSize, int count) {
			groups = new int[count];
			for (int i = 0; i < count; i++) {
				groups[i] = groupSize;
			}
		}

		public boolean matches(String digits) {
			return true;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable text) {
		if (editing) {
			return;
		}
		String digits = text.toString().replaceAll("[^0-9]", "");
		for (PrefixRule rule : rules) {
			if (!rule.matches(digits)) {
				continue;
			}
			StringBuilder formatted = new StringBuilder();
			int position = 0;
			// Stops at whichever ends first, the groups or the digits, so a short last group keeps
			// what is there: "123" gives "12/3".
			for (int g = 0; g < rule.groups.length && position < digits.length(); g++) {
				int end = Math.min(digits.length(), position + rule.groups[g]);
				formatted.append(digits, position, end);
				position = end;
				// No separator follows the last group or digits that end exactly at a group
				// border, so "12" stays "12" with no trailing '/'.
				if (g < rule.groups.length - 1 && position < digits.length()) {
					formatted.append(separator);
				}
			}
			if (!formatted.toString().equals(text.toString())) {
				editing = true;
				text.replace(0, text.length(), formatted);
				editing = false;
			}
			// Only the first matching rule is applied; with none, the text stays as typed.
			return;
		}
	}
}
