package mp.billing;

import java.io.IOException;
import java.io.InputStream;

/**
 * This object can be used to pull objects from an InputStream by reading DER
 * encoded objects. This is a stream class that understands ASN.1 BER encoding
 * and will return DERObject's on the out-bound.
 */
final class AsnStreamParser
{
	/**
	 * Every parser made from this one reads from the same stream. The limit is passed to each
	 * length read and to each nested parser.
	 */
	private final InputStream input;
	private final int limit;

	public AsnStreamParser(InputStream input) 
	{
		this(input, BerUtil.findLimit(input));
	}

	public AsnStreamParser(InputStream input, int limit) 
	{
		this.input = input;
		this.limit = limit;
	}

	/**
	 * For implicit tagging the input must be a DefiniteStream, or the cast fails. For explicit
	 * tagging a single inner object is wrapped directly, and several are wrapped as one set or
	 * sequence with the flag false.
	 */
	final AsnElement createTagged(boolean explicit, int tagValue) throws IOException
	{
		if (!explicit)
		{
			return new ImplicitTagged(false, tagValue, new OctetStream(((DefiniteStream)input).toByteArray()));
		}

		AsnVector v = readObjects();

		// Indefinite-length input groups several objects into a set, while definite-length input
		// groups them into a sequence.
		if (input instanceof IndefiniteStream)
		{
			if (v.elements.size() == 1)
			{
				return new Service2(true, tagValue, v.get(0));
			}

			return new Service2(false, tagValue, SetEncoder.fromVector(v));
		}

		if (v.elements.size() == 1)
		{
			return new ImplicitTagged(true, tagValue, v.get(0));
		}

		return new ImplicitTagged(false, tagValue, SequenceEncoder.fromVector(v));
	}

	/**
	 * Reads one tag byte, then the tag number and the length. Returns null at end of stream.
	 */
	public final PaymentResult readObject() throws IOException
	{
		int tag = input.read();

		// EOF
		if (tag == -1)
		{
			return null;
		}

		// The indefinite stream's end-of-contents flag is cleared each time a tag byte has been
		// read.
		if ((input instanceof IndefiniteStream))
		{
			((IndefiniteStream)input).setEofOn00(false);
		}

		int tagNo = BerUtil.readTagNumber(input, tag);

		// Bit 0x20 marks a constructed encoding, 0x40 the application class and 0x80 the
		// context-specific class. For example, 0x30 is constructed tag 16 (SEQUENCE).
		boolean isConstructed = ((tag & 0x20) != 0);

		int length = BerUtil.readLength(input, limit);

		// A negative length means the indefinite form, which only constructed encodings may use.
		if (length < 0) // indefinite length method
		{
			if (!isConstructed) 
			{
				throw new IOException("indefinite length primitive encoding encountered");
			}

			IndefiniteStream indIn = new IndefiniteStream(input, limit);
			SmsSender sp = new AsnStreamParser(indIn, limit);

			// The class bits are tested before the tag number, so any tag byte with 0x40 set takes
			// the application path, including 0xC0.
			if ((tag & 0x40) != 0)
			{
				return new ApplicationTagged(tagNo, sp);
			}

			if ((tag & 0x80) != 0)
			{
				return new ConstructedTagged(true, tagNo, sp);
			}

			// In the indefinite form only tags 4, 16, 17 and 8 are accepted, and any other tag
			// throws.
			switch (tagNo)
			{
			case 4: // OCTET STRING
				return new OctetStringObject(sp);
			case 16: // SEQUENCE
				return new SequenceObject(sp);
			case 17: // SET
				return new SetObject(sp);
			case 8:
				return new EnumObject(sp);
			default: 
				throw new AsnException("unknown BER object encountered: 0x" + Integer.toHexString(tagNo));
			}
		}
		else
		{
			DefiniteStream defIn = new DefiniteStream(input, length);

			if ((tag & 0x40) != 0)
			{
				// Application-class contents are kept as raw bytes and are not parsed.
				return new TaggedSequence(isConstructed, tagNo, defIn.toByteArray());
			}

			if ((tag & 0x80) != 0)
			{
				return new ConstructedTagged(isConstructed, tagNo, new AsnStreamParser(defIn));
			}

			// Some primitive objects can be constructed but... sigh...
			if (isConstructed)
			{
				// In the definite form an unknown constructed tag is kept as raw bytes instead of
				// throwing.
				switch (tagNo)
				{
				case 4: // OCTET STRING
					return new OctetStringObject(new AsnStreamParser(defIn));
				case 16: // SEQUENCE
					return new SequenceParser(new AsnStreamParser(defIn));
				case 17: // SET
					return new SetParser(new AsnStreamParser(defIn));
				case 8:
					return new EnumObject(new AsnStreamParser(defIn));

				default: // unknown tag so recover what we can
					return new UnknownTagged(true, tagNo, defIn.toByteArray());
				}
			}

			// ordinary primitive object
			if (tagNo == 4)
			{
				// A primitive OCTET STRING is given the stream itself rather than a byte array.
				return new DefiniteOctetString(defIn);
			}

			try
			{
				// decode what we can...
				return BerUtil.createPrimitive(tagNo, defIn.toByteArray());
			}
			catch (IllegalArgumentException e)
			{
				throw new AsnException("corrupted stream detected", e);
			}
		}
	}

	/**
	 * read a set of objects.
	 */
	final AsnVector readObjects() throws IOException
	{
		// Reads until readObject returns null, so empty input gives an empty vector. Convertible
		// objects are stored in their DER form.
		AsnVector v = new AsnVector();

		for (PaymentResult o = readObject(); o != null; o = readObject())
		{
			if (o instanceof ConvertibleObject)
			{
				v.add(((ConvertibleObject)o).toDerObject());
			}
			else
			{
				v.add(o.toPrimitive());
			}
		}

		return v;
	}
}
