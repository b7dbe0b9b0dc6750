/*
 * Final TaggedSequence subclass whose constructor just forwards the tag number and element vector.
 */
package mp.billing;

import org.bouncycastle.asn1.ASN1EncodableVector;

public final class DerConstructedSequence
        extends TaggedSequence
{
	public DerConstructedSequence(int tagNo, ASN1EncodableVector vec)
	{
		super(tagNo, vec);
	}
}
