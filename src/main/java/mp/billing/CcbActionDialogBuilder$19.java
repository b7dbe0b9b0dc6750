package mp.billing;

final class CcbActionDialogBuilder$19 extends CardRules.PrefixRule {
    CcbActionDialogBuilder$19(int[] iArr) {
        super(iArr);
    }

    @Override
    public final boolean matches(String str) {
        return str.length() > 2 && (str.startsWith("34") || str.startsWith("37"));
    }
}
