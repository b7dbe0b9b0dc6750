package mp.billing;

/**
 * The cities offered for a card holder's state. No city lists are bundled, so a state has none
 * and the city is typed in.
 */
public final class ProvinceInfo {
	public String[] cities;

	/**
	 * A known state code gives an object whose cities is null. An unknown or null code gives null.
	 */
	public static ProvinceInfo forName(String stateCode) {
		for (CardState state : CardState.all()) {
			if (state.code.equals(stateCode)) {
				return new ProvinceInfo();
			}
		}
		return null;
	}
}
