/*
 * Lists the US states as code/label pairs. They are built lazily from one packed "CODE:LABEL,..."
 * string on the first call to all(), and that array is shared after that.
 */
package mp.billing;

/**
 * A state (US) a card holder can live in: label shown in the list, code sent as
 * card_holder_state.
 */
public final class CardState {
	private static final String STATES = "AL:ALABAMA,AK:ALASKA,AZ:ARIZONA,AR:ARKANSAS,CA:CALIFORNIA,CO:COLORADO,"
			+ "CT:CONNECTICUT,DE:DELAWARE,DC:DISTRICT OF COLUMBIA,FL:FLORIDA,GA:GEORGIA,HI:HAWAII,ID:IDAHO,"
			+ "IL:ILLINOIS,IN:INDIANA,IA:IOWA,KS:KANSAS,KY:KENTUCKY,LA:LOUISIANA,ME:MAINE,MD:MARYLAND,"
			+ "MA:MASSACHUSETTS,MI:MICHIGAN,MN:MINNESOTA,MS:MISSISSIPPI,MO:MISSOURI,MT:MONTANA,NE:NEBRASKA,"
			+ "NV:NEVADA,NH:NEW HAMPSHIRE,NJ:NEW JERSEY,NM:NEW MEXICO,NY:NEW YORK,NC:NORTH CAROLINA,"
			+ "ND:NORTH DAKOTA,OH:OHIO,OK:OKLAHOMA,OR:OREGON,PA:PENNSYLVANIA,RI:RHODE ISLAND,"
			+ "SC:SOUTH CAROLINA,SD:SOUTH DAKOTA,TN:TENNESSEE,TX:TEXAS,UT:UTAH,VT:VERMONT,VA:VIRGINIA,"
			+ "WA:WASHINGTON,WV:WEST VIRGINIA,WI:WISCONSIN,WY:WYOMING";
	private static CardState[] all;
	public final String code;
	public final String label;

	private CardState(String code, String label) {
		this.code = code;
		this.label = label;
	}

	/**
	 * Synchronized so two first callers cannot both build the array, and every call returns the
	 * same array instance. An entry such as "DC:DISTRICT OF COLUMBIA" gives code "DC" and label
	 * "DISTRICT OF COLUMBIA", so a label must not contain ',' or ':'.
	 */
	public static synchronized CardState[] all() {
		if (all == null) {
			String[] entries = STATES.split(",");
			all = new CardState[entries.length];
			for (int i = 0; i < entries.length; i++) {
				String[] parts = entries[i].split(":");
				all[i] = new CardState(parts[0], parts[1]);
			}
		}
		return all;
	}
}
