/*
 * Wraps raw bytes or a vector of elements as an application-class tagged ASN.1 object.
 */
package mp.billing;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An application-class object (BouncyCastle's DERApplicationSpecific), its contents kept as read.
 */
public class TaggedSequence extends DERApplicationSpecific
{
	public TaggedSequence(boolean constructed, int tagNo, byte[] contents) throws IOException
	{
		// Constructed contents are parsed as an encoded object, which throws IOException if
		// malformed; primitive contents are kept as an octet string.
		super(constructed, tagNo, constructed ? ASN1Object.fromByteArray(contents) : new DEROctetString(contents));
	}

	public TaggedSequence(int tagNo, ASN1EncodableVector vec)
	{
		super(tagNo, vec);
	}
}
