package mp.billing;

import java.io.IOException;

/**
 * Wraps a value under a tag number. Tag, constructed flag and value all take part in equality.
 */
public abstract class TaggedObject extends AsnBase implements AsnConvertible
{
	boolean constructed = true;
	PaymentResult value = null;
	int tag;

	public TaggedObject(int tagNo, PaymentResult obj)
	{
		this.constructed = true;
		this.tag = tagNo;
		this.value = obj;
	}

	public TaggedObject(boolean constructed, int tagNo, PaymentResult obj)
	{
		// A choice value always forces constructed to true.
		if (obj instanceof AsnChoice)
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
	public final AsnElement toDerObject()
	{
		return toPrimitive();
	}

	@Override
	final boolean asn1Equals(AsnElement o)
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
			if (!value.toPrimitive().equals(other.value.toPrimitive()))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Constructed is left out, so objects that are unequal only in that flag share a hash.
	 */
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

	@Override
	abstract void encode(AsnOutput out) throws IOException;

	@Override
	public String toString()
	{
		return "[" + tag + "]" + value;
	}
}
