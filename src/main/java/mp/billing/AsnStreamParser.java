/*
 * Reads BER or DER encoded ASN.1 from a byte stream, one object per readObject call, and returns
 * null at the end of the stream. Primitive objects come back as BouncyCastle types; constructed
 * ones come back as lazy parser objects over a nested AsnStreamParser, reading either a
 * DefiniteStream (a known byte count) or an IndefiniteStream (ended by 00 00). All of these read
 * the same underlying stream, so each must be loaded or fully read before the next readObject
 * call; readObjects does this by loading each object at once.
 */
package mp.billing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1ApplicationSpecificParser;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1TaggedObjectParser;
import org.bouncycastle.asn1.BERApplicationSpecific;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERExternal;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.asn1.InMemoryRepresentable;

/**
 * This object can be used to pull objects from an InputStream by reading DER
 * encoded objects. This is a stream class that understands ASN.1 BER encoding
 * and will return DERObject's on the out-bound.
 */
public final class AsnStreamParser
{
	private final InputStream input;
	/**
	 * Upper bound for long-form lengths; the byte-array constructor sets it to the array length,
	 * and parsers nested in a DefiniteStream use its remaining count.
	 */
	private final int limit;

	public AsnStreamParser(byte[] encoding)
	{
		// Example: a 294-byte input gives limit 294, so any long-form length of 294 or more is
		// rejected.
		this(new ByteArrayInputStream(encoding), encoding.length);
	}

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
	 * Implicit tagging keeps the raw content bytes as an octet string under the tag, which needs a
	 * DefiniteStream input. Explicit tagging reads all inner objects: exactly one becomes the
	 * explicitly tagged object, while zero or several are wrapped in a sequence under an implicit
	 * tag. BER types are used over an IndefiniteStream, DER types otherwise.
	 */
	final DERObject createTagged(boolean explicit, int tagValue) throws IOException
	{
		if (!explicit)
		{
			return new DERTaggedObject(false, tagValue, new DEROctetString(((DefiniteStream)input).toByteArray()));
		}

		ASN1EncodableVector v = readObjects();

		if (input instanceof IndefiniteStream)
		{
			if (v.size() == 1)
			{
				return new BERTaggedObject(true, tagValue, v.get(0));
			}

			return new BERTaggedObject(false, tagValue, new BERSequence(v));
		}

		if (v.size() == 1)
		{
			return new DERTaggedObject(true, tagValue, v.get(0));
		}

		return new DERTaggedObject(false, tagValue, new DERSequence(v));
	}

	public final DEREncodable readObject() throws IOException
	{
		// In the identifier byte, bit 0x20 marks constructed, 0x40 application class and 0x80
		// context-specific class; the low five bits hold the tag number, or 0x1f for the long
		// form.
		int tag = input.read();

		// EOF
		if (tag == -1)
		{
			// readObjects and the octet-string joiner stop their loops on this null.
			return null;
		}

		// Turns off the enclosing indefinite stream's 00 00 end check before the tag number and
		// length are read, so zero bytes there come through as data.
		if ((input instanceof IndefiniteStream))
		{
			((IndefiniteStream)input).setEofOn00(false);
		}

		int tagNo = BerUtil.readTagNumber(input, tag);

		boolean isConstructed = ((tag & 0x20) != 0);

		int length = BerUtil.readLength(input, limit);

		// Indefinite length is only allowed for constructed encodings, so a primitive one is
		// rejected.
		if (length < 0) // indefinite length method
		{
			if (!isConstructed) 
			{
				throw new IOException("indefinite length primitive encoding encountered");
			}

			// The nested parser reads until the 00 00 marker instead of counting bytes, and keeps
			// this parser's limit.
			IndefiniteStream indIn = new IndefiniteStream(input, limit);
			AsnStreamParser sp = new AsnStreamParser(indIn, limit);

			if ((tag & 0x40) != 0)
			{
				return new ApplicationTagged(tagNo, sp);
			}

			if ((tag & 0x80) != 0)
			{
				return new ConstructedTagged(true, tagNo, sp);
			}

			// Universal tags accepted in indefinite form are 4 (octet string), 16 (sequence), 17
			// (set) and 8 (external); any other throws AsnException.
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
			// Bounds the contents to length bytes, so nested reads cannot run into the next
			// object.
			DefiniteStream defIn = new DefiniteStream(input, length);

			if ((tag & 0x40) != 0)
			{
				return new TaggedSequence(isConstructed, tagNo, defIn.toByteArray());
			}

			if ((tag & 0x80) != 0)
			{
				// The constructed flag later decides whether the contents are read as nested
				// objects (explicit) or kept as raw bytes (implicit).
				return new ConstructedTagged(isConstructed, tagNo, new AsnStreamParser(defIn));
			}

			// Some primitive objects can be constructed but... sigh...
			if (isConstructed)
			{
				// The same universal tags as in the indefinite branch, but sequences and sets load
				// as DER types instead of BER.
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
					return new DERUnknownTag(true, tagNo, defIn.toByteArray());
				}
			}

			// ordinary primitive object
			if (tagNo == 4)
			{
				// A primitive octet string stays lazy, so its bytes can be read through
				// getOctetStream straight from the stream.
				return new DefiniteOctetString(defIn);
			}

			// Other primitives are re-encoded and parsed by BouncyCastle; its
			// IllegalArgumentException on bad contents becomes an AsnException.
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
	final ASN1EncodableVector readObjects() throws IOException
	{
		// Reads until readObject returns null and loads each lazy parser before the next read,
		// because they all share this stream; the vector keeps the encoded order.
		ASN1EncodableVector v = new ASN1EncodableVector();

		for (DEREncodable o = readObject(); o != null; o = readObject())
		{
			if (o instanceof InMemoryRepresentable)
			{
				v.add(((InMemoryRepresentable)o).getLoadedObject());
			}
			else
			{
				v.add(o.getDERObject());
			}
		}

		return v;
	}

	/*
	 * The helpers below stand in for BouncyCastle's own (1.46), whose constructors are package-private
	 * there: each reads the same sub-stream through this parser and loads into the public BC types.
	 */

	/** ASN1Exception: a malformed stream. */
	static final class AsnException extends IOException
	{
		AsnException(String message)
		{
			super(message);
		}

		AsnException(String message, Throwable cause)
		{
			super(message);
			initCause(cause);
		}
	}

	/** ASN1InputStream's tag, length and primitive helpers, and StreamUtil.findLimit. */
	static final class BerUtil
	{
		/**
		 * Giving a nested stream its remaining byte count as the limit stops an inner length from
		 * claiming more than the outer object holds; any other stream gets Integer.MAX_VALUE.
		 */
		static int findLimit(InputStream in)
		{
			if (in instanceof DefiniteStream)
			{
				return ((DefiniteStream) in).remaining;
			}
			return Integer.MAX_VALUE;
		}

		static int readTagNumber(InputStream in, int tag) throws IOException
		{
			int tagNo = tag & 0x1f;
			// In the long form, base-128 bytes follow, with the high bit set on all but the last:
			// 0x81 0x01 gives (1 << 7) | 1 = 129.
			if (tagNo == 0x1f)
			{
				tagNo = 0;
				int b = in.read();
				while (b >= 0 && (b & 0x80) != 0)
				{
					tagNo = (tagNo | (b & 0x7f)) << 7;
					b = in.read();
				}
				if (b < 0)
				{
					throw new EOFException("EOF found inside tag value.");
				}
				tagNo |= b & 0x7f;
			}
			return tagNo;
		}

		/** The length, or -1 for the indefinite form. */
		static int readLength(InputStream in, int limit) throws IOException
		{
			int length = in.read();
			if (length < 0)
			{
				throw new EOFException("EOF found when length expected");
			}
			// A length byte of exactly 0x80 is the indefinite form, reported as -1.
			if (length == 0x80)
			{
				return -1;
			}
			// In the long form, the low seven bits count the length bytes that follow, big-endian,
			// so 0x82 0x01 0x2C gives 300. At most four are allowed, and a value that overflows to
			// negative or reaches the limit is rejected.
			if (length > 127)
			{
				int size = length & 0x7f;
				if (size > 4)
				{
					throw new IOException("DER length more than 4 bytes: " + size);
				}
				length = 0;
				for (int i = 0; i < size; i++)
				{
					int next = in.read();
					if (next < 0)
					{
						throw new EOFException("EOF found reading length");
					}
					length = (length << 8) + next;
				}
				if (length < 0 || length >= limit)
				{
					throw new IOException("corrupted stream - out of bounds length found");
				}
			}
			return length;
		}

		static DERObject createPrimitive(int tagNo, byte[] contents) throws IOException
		{
			// Rebuilds a DER encoding for BouncyCastle to parse. The tag number is written as the
			// identifier byte, which matches a primitive universal tag below 31; the length
			// follows in short form below 128, otherwise as 0x84 and four big-endian bytes.
			// Example: 300 content bytes give the length bytes 84 00 00 01 2C.
			ByteArrayOutputStream der = new ByteArrayOutputStream();
			der.write(tagNo);
			if (contents.length < 128)
			{
				der.write(contents.length);
			}
			else
			{
				der.write(0x84);
				for (int shift = 24; shift >= 0; shift -= 8)
				{
					der.write(contents.length >> shift);
				}
			}
			der.write(contents, 0, contents.length);
			return ASN1Object.fromByteArray(der.toByteArray());
		}
	}

	/** DefiniteLengthInputStream: the contents of one definite-length object. */
	static final class DefiniteStream extends InputStream
	{
		private final InputStream in;
		int remaining;

		DefiniteStream(InputStream in, int length)
		{
			this.in = in;
			this.remaining = length;
		}

		@Override
		public int read() throws IOException
		{
			// Reporting end of stream at the declared end is how a nested parser's readObject
			// comes to return null.
			if (remaining == 0)
			{
				return -1;
			}
			int b = in.read();
			if (b < 0)
			{
				throw new EOFException("DEF length " + remaining + " object truncated");
			}
			remaining--;
			return b;
		}

		byte[] toByteArray() throws IOException
		{
			// Reads everything left, so afterwards remaining is 0 and the stream is spent.
			byte[] bytes = new byte[remaining];
			for (int i = 0; i < bytes.length; i++)
			{
				bytes[i] = (byte) read();
			}
			return bytes;
		}
	}

	/** IndefiniteLengthInputStream: the contents of an indefinite-length object, up to its 00 00. */
	static final class IndefiniteStream extends InputStream
	{
		private final InputStream in;
		private boolean eofOn00 = true;
		/**
		 * A byte read ahead while checking for 00 00 and returned by the next read; -1 when
		 * nothing is held.
		 */
		private int pending = -1;

		IndefiniteStream(InputStream in, int limit)
		{
			this.in = in;
		}

		void setEofOn00(boolean eofOn00)
		{
			this.eofOn00 = eofOn00;
		}

		@Override
		public int read() throws IOException
		{
			// Example with the check on: 00 05 returns 00 and keeps 05 for the next read, while 00
			// 00 returns -1 and ends the contents.
			int b = pending >= 0 ? pending : in.read();
			pending = -1;
			if (b == 0 && eofOn00)
			{
				int next = in.read();
				if (next == 0)
				{
					return -1;
				}
				pending = next;
			}
			return b;
		}
	}

	/** A constructed object read from its own sub-stream: BC's BER/DER sequence, set and other parsers. */
	abstract static class Constructed implements ASN1SequenceParser, ASN1SetParser, ASN1ApplicationSpecificParser
	{
		/**
		 * The sub-stream this object's contents are read from; getLoadedObject reads it to the
		 * end, and it does not rewind.
		 */
		final AsnStreamParser parser;

		Constructed(AsnStreamParser parser)
		{
			this.parser = parser;
		}

		public DEREncodable readObject() throws IOException
		{
			return parser.readObject();
		}

		public DERObject getDERObject()
		{
			try
			{
				return getLoadedObject();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	static final class SequenceObject extends Constructed
	{
		SequenceObject(AsnStreamParser parser)
		{
			super(parser);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new BERSequence(parser.readObjects());
		}
	}

	static final class SequenceParser extends Constructed
	{
		SequenceParser(AsnStreamParser parser)
		{
			super(parser);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new DERSequence(parser.readObjects());
		}
	}

	static final class SetObject extends Constructed
	{
		SetObject(AsnStreamParser parser)
		{
			super(parser);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new BERSet(parser.readObjects());
		}
	}

	static final class SetParser extends Constructed
	{
		SetParser(AsnStreamParser parser)
		{
			super(parser);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new DERSet(parser.readObjects());
		}
	}

	/** DERExternalParser (universal tag 8, EXTERNAL). */
	static final class EnumObject extends Constructed
	{
		EnumObject(AsnStreamParser parser)
		{
			super(parser);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new DERExternal(parser.readObjects());
		}
	}

	static final class ApplicationTagged extends Constructed
	{
		private final int tag;

		ApplicationTagged(int tag, AsnStreamParser parser)
		{
			super(parser);
			this.tag = tag;
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new BERApplicationSpecific(tag, parser.readObjects());
		}
	}

	/** BEROctetStringParser: a constructed octet string, its parts joined. */
	static final class OctetStringObject extends Constructed implements ASN1OctetStringParser
	{
		OctetStringObject(AsnStreamParser parser)
		{
			super(parser);
		}

		private byte[] octets() throws IOException
		{
			ByteArrayOutputStream octets = new ByteArrayOutputStream();
			// Each part may be a lazy octet-string parser, which is loaded first, or an octet
			// string already built; any other type fails the cast. The bytes are appended in
			// order, so parts of 3 and 2 bytes give 5.
			for (DEREncodable part = parser.readObject(); part != null; part = parser.readObject())
			{
				byte[] bytes = part instanceof ASN1OctetStringParser && part instanceof InMemoryRepresentable
						? ((ASN1OctetString) ((InMemoryRepresentable) part).getLoadedObject()).getOctets()
						: ((ASN1OctetString) part.getDERObject()).getOctets();
				octets.write(bytes, 0, bytes.length);
			}
			return octets.toByteArray();
		}

		public InputStream getOctetStream()
		{
			try
			{
				return new ByteArrayInputStream(octets());
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new BERConstructedOctetString(octets());
		}
	}

	/** DEROctetStringParser: a primitive octet string. */
	static final class DefiniteOctetString implements ASN1OctetStringParser
	{
		private final DefiniteStream stream;

		DefiniteOctetString(DefiniteStream stream)
		{
			this.stream = stream;
		}

		public InputStream getOctetStream()
		{
			// Hands out the DefiniteStream itself, so bytes read from it are no longer there for
			// getLoadedObject.
			return stream;
		}

		public DERObject getLoadedObject() throws IOException
		{
			return new DEROctetString(stream.toByteArray());
		}

		public DERObject getDERObject()
		{
			try
			{
				return getLoadedObject();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/** BERTaggedObjectParser: a context-specific tagged object. */
	static final class ConstructedTagged implements ASN1TaggedObjectParser
	{
		/**
		 * Taken from the 0x20 bit of the tag byte; getLoadedObject passes it to createTagged as
		 * the explicit flag.
		 */
		private final boolean constructed;
		private final int tag;
		private final AsnStreamParser parser;

		ConstructedTagged(boolean constructed, int tag, AsnStreamParser parser)
		{
			this.constructed = constructed;
			this.tag = tag;
			this.parser = parser;
		}

		public int getTagNo()
		{
			return tag;
		}

		public DEREncodable getObjectParser(int tag, boolean explicit) throws IOException
		{
			// Explicit returns the next inner object; implicit returns the raw contents under the
			// given tag, which needs a definite-length stream.
			return explicit ? parser.readObject() : parser.createTagged(false, tag);
		}

		public DERObject getLoadedObject() throws IOException
		{
			return parser.createTagged(constructed, tag);
		}

		public DERObject getDERObject()
		{
			try
			{
				return getLoadedObject();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
