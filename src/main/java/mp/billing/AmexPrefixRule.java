/*
 * Prefix rule that matches digit strings starting with 34 or 37 only when they are longer than two
 * characters, so "34" fails but "341" matches.
 */
package mp.billing;

final class AmexPrefixRule extends CardRules.PrefixRule {
    AmexPrefixRule(int[] groups) {
        super(groups);
    }

    @Override
    public final boolean matches(String digits) {
        return digits.length() > 2 && (digits.startsWith("34") || digits.startsWith("37"));
    }
}
