package mp.billing;

public final class DerConstructedSequence
        extends TaggedSequence
{
	/**
	 * The tag number and elements go straight to TaggedSequence.
	 */
	public DerConstructedSequence(int tagNo, AsnVector vec)
	{
		super(tagNo, vec);
	}
}
