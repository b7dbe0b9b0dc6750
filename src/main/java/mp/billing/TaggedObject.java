/*
 * Abstract ASN.1 tagged value built on the Bouncy Castle base classes, holding a tag number, a
 * wrapped encodable and a constructed flag. Equality checks tag, flag and the DER forms of the
 * wrapped values; the hash mixes the tag with the value's hash. Subclasses supply the encoding.
 */
package mp.billing;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Choice;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;

public abstract class TaggedObject extends ASN1Object implements ASN1TaggedObjectParser
{
	boolean constructed = true;
	DEREncodable value = null;
	int tag;

	public TaggedObject(int tagNo, DEREncodable obj)
	{
		this.constructed = true;
		this.tag = tagNo;
		this.value = obj;
	}

	public TaggedObject(boolean constructed, int tagNo, DEREncodable obj)
	{
		// A CHOICE value forces the constructed form, since ASN.1 does not allow implicit tagging
		// of a choice, so the flag passed in is ignored then.
		if (obj instanceof ASN1Choice)
		{
			this.constructed = true;
		}
		else
		{
			this.constructed = constructed;
		}

		this.tag = tagNo;
		this.value = obj;
	}

	@Override
	public final DERObject getLoadedObject()
	{
		return getDERObject();
	}

	final boolean asn1Equals(DERObject o)
	{
		if (!(o instanceof TaggedObject))
		{
			return false;
		}

		TaggedObject other = (TaggedObject)o;

		if (tag != other.tag)
		{
			return false;
		}

		if (this.constructed != other.constructed)
		{
			return false;
		}

		if (value == null)
		{
			if (other.value != null)
			{
				return false;
			}
		}
		else
		{
			// Values are compared through getDERObject, so wrappers holding different objects with
			// equal DER forms still match.
			if (other.value == null || !value.getDERObject().equals(other.value.getDERObject()))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int code = tag;

		if (value != null)
		{
			code ^= value.hashCode();
		}

		return code;
	}

	abstract void encode(DEROutputStream out) throws IOException;

	@Override
	public String toString()
	{
		return "[" + tag + "]" + value;
	}
}
