package mp.payment;

import java.io.Serializable;

/**
 * No serialVersionUID is declared. Adding or removing fields changes the computed one, and then
 * older serialized instances no longer read back.
 */
public final class Price implements Serializable {
    
    // whether the credits amount is scaled by creditsMultiplier
    public boolean convertCredits = true;
    
    // base amount 
    public String amount;
    public String code;
    public String currency;
    
    // credits amount
    public String creditsAmount;
    
    // multiplier applied to the credits amount
    public double creditsMultiplier = 1;
    
    // credits display text, contains the credits amount
    public String creditsDisplay;
    
    // credits name
    public String creditsName;
    
    public String display;
    public String keyword;
    
    public String optInKeyword;
    public String optInMtPattern;
    public String optInShortcode;
    
    // product name
    public String productName;
    public String shortcode;
    public boolean vatIncluded;
    
    public String locale;

    // failed_pattern of the confirmation profile
    public String optInText;

    public String description;

    public String operator;

    public boolean sandbox;

    /**
     * Returns creditsDisplay unchanged when conversion is off or creditsAmount is null.
     */
    public String getDisplayText() {
        
        if (convertCredits && creditsAmount != null) {
            
            // replace the credits amount in the display text with the calculated one
            String newCreditsAmount = getCalculatedCredits();
            
            if (newCreditsAmount != null) {
                // replaceFirst treats creditsAmount as a regex, and only its first occurrence is
                // replaced. For example, "100 coins" with amount "100" and multiplier 1.5 becomes
                // "150 coins".
                return creditsDisplay.replaceFirst(creditsAmount, newCreditsAmount);
            }
            
        }
        return creditsDisplay;
    }
    
    /**
     * Do some compound calculation of credits amount * multiplier, rounding down.
     */
    public String getCalculatedCredits() {
        
        if (convertCredits) {
            try {
                // Rounds down after multiplying: "7" × 1.5 = 10.5 gives "10". A null or
                // non-integer amount such as "7.5" throws here and returns the raw amount.
                // Products beyond the int range saturate at the cast.
                int newCredits = (int) Math.floor(Integer.parseInt(creditsAmount) * creditsMultiplier);
                return Integer.toString(newCredits);
            }
            catch (NumberFormatException e) {
                // fall back to the unconverted amount
            }
        }
        
        return creditsAmount;
    }
    
    
    public String productId;

    @Override
    public String toString() {
        return "Price [amount=" + amount + ", code=" + code + ", productName=" + productName + ", creditsAmount=" + creditsAmount
                + ", creditsDisplay=" + creditsDisplay + ", creditsName=" + creditsName + ", currency=" + currency + ", display=" + display + ", keyword="
                + keyword + ", optInKeyword=" + optInKeyword + ", optInMtPattern=" + optInMtPattern + ", optInShortcode=" + optInShortcode + ", shortcode=" + shortcode
                + ", vatIncluded=" + vatIncluded + "]";
    }

}
