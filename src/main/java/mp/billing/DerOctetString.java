package mp.billing;

public final class DerOctetString
        extends ByteStringBase
{
	/**
	 * Package-private, so only code in mp.billing creates one.
	 */
	DerOctetString(byte[] contents)
	{
		super(contents);
	}
}
