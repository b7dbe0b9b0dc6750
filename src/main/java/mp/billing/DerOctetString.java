/*
 * Final DEROctetString subclass, constructible only inside this package, that forwards the raw
 * content bytes.
 */
package mp.billing;

import org.bouncycastle.asn1.DEROctetString;

public final class DerOctetString
        extends DEROctetString
{
	DerOctetString(byte[] contents)
	{
		super(contents);
	}
}
