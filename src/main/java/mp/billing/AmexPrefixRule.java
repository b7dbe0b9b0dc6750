package mp.billing;

final class AmexPrefixRule extends CardRules.PrefixRule {
    AmexPrefixRule(int[] iArr) {
        super(iArr);
    }

    @Override
    public final boolean matches(String str) {
        return str.length() > 2 && (str.startsWith("34") || str.startsWith("37"));
    }
}
