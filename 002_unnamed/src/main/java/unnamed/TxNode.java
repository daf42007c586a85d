/*
 * Serializes a tree node to a compact byte form and back; the node holds signed integer values,
 * node or raw byte children, UTF-8 messages and one binary blob. A header byte carries the plain
 * value count in its top five bits and flags for children, messages and binary in its low three.
 * Every value, including the counts for those three sections, gets a 3-bit entry (byte size minus
 * one) packed into valueBytes, while its little-endian bytes go into maskBytes. decode keeps only
 * the plain values, so encode can append the section counts again from the node's contents. The
 * static helpers share one scratch array, and the methods that read it are synchronized on the
 * class.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class TxNode
{
	
	/**
	 * The top five bits count the plain values, so at most 31 fit; decode clears the low three
	 * flag bits and encode sets them again from the contents.
	 */
	private byte header = 0;
	/**
	 * Packed 3-bit size entries, one per plain value, lowest bits first; an entry may cross a byte
	 * boundary.
	 */
	private byte[] valueBytes;
	/**
	 * Concatenated value bytes, in the same order as the entries in valueBytes.
	 */
	private byte[] maskBytes;
	private Vector children = null;
	private Vector messages = null;
	public byte[] binary = null;
	//if true all children are TxNodes
	//if false all children are binary stream
	private boolean nodeChildren = true;
	//we mark the encoded length of this node when we decode it for future use by the decoder
	private int encodedLength = 0;

	/**
	 * Writes a 3-bit size entry for a new value of valueToAdd bytes and returns the new header and
	 * the size-mask array. The entry lands after the plain values plus valueIndex earlier section
	 * entries; -1 and 0 both place it right after the plain values, but only -1 counts it in the
	 * header. Example: two one-byte plain values end at bit 6, and since an entry starting past
	 * bit 5 spills into the next byte, a one-byte mask grows to two.
	 */
	private synchronized static byte[][] updateHeader( int valueToAdd,
		int valueIndex, byte header, byte[] valueBytes )
	{
		int origSize = (0xFF & header) >> 3;
		if( valueIndex > 0 )
			origSize += valueIndex;
		scanHeader( origSize-1, valueBytes, 0,
			valueBytes==null ? 0 : valueBytes.length, scratch );
		int pos = scratch[1];
		int bitPos = scratch[2];
		// With no entries yet, the first entry at bit 0 needs a one-byte array.
		if(valueBytes == null || valueBytes.length == 0)
			valueBytes = new byte[1];
		int newValLen = pos;
		if(bitPos > 5)
			//expand to the next byte
			newValLen++;
		if(newValLen >= valueBytes.length)
		{
			byte[] newVals = new byte[valueBytes.length+1];
			System.arraycopy( valueBytes, 0, newVals, 0, valueBytes.length );
			newVals[valueBytes.length]=0;	//append extra 0 byte
			valueBytes = newVals;
		}
		// Reads 16 bits because the 3-bit field may straddle two bytes; the high byte is written
		// back only when it does.
		int s1 = (valueBytes[pos] & 0xFF);
		int s2 = 0;
		if((pos + 1) < valueBytes.length)
			s2 = (valueBytes[pos+1] & 0xFF);
		int val = ( s1 | ( s2 << 8 ) );		//read existing
		int newVal = setBits(val, valueToAdd-1, bitPos);	//set
		valueBytes[pos] = (byte)(newVal & 0xFF);
		if(newValLen == pos + 1 )
			valueBytes[pos+1] = (byte)(newVal >> 8);
		if( valueIndex == -1 )
			//a plain value: count it in the header
			header = (byte)( (  (byte)( (++origSize) << 3) ) | ( ( byte )(0x07 & header) ) );
		byte[][] ret = new byte[2][];
		ret[0] = new byte[]{header};
		ret[1] = valueBytes;
		return ret;
	}
	/**
	 * Rebuilds a node from sourceStream starting at pos and records the bytes consumed in
	 * encodedLength, which a parent uses to step to the next sibling. A null or empty stream
	 * yields an empty node.
	 */
	public synchronized static TxNode decode(byte[] sourceStream, int pos)
	{
		if(sourceStream == null || sourceStream.length == 0)
			return new TxNode();

		int origPos = pos;
		TxNode master = new TxNode();
		byte header = sourceStream[pos++];
		master.header = (byte)(header & ~7);
		int countValues = 0; 
		int valIndex = countValues = (0xFF & header) >> 3;
		if((header&1) > 0 ) countValues++;
		if((header&2) > 0 ) countValues++;
		if((header&4) > 0 ) countValues++;
		if(countValues > 0)
		{
			// Each entry is 3 bits, rounded up to whole bytes: 3 entries take 9 bits, so 2 mask
			// bytes.
			int mSize = countValues * 3;
			int lastMaskSize = (mSize)/8;
			if(mSize % 8 > 0)
				lastMaskSize++;
			int mPos = pos;
			pos += lastMaskSize;
			// The sum of all entry sizes is the length of the value-data block after the mask; the
			// sections begin after that block.
			scanHeader(countValues-1, sourceStream, mPos, lastMaskSize, scratch);
			int vSize = scratch[0];
			int vPos = pos;
			pos += vSize;
			// Section counts follow the plain values in the order children, messages, binary, so
			// valIndex steps up from the plain count.
			if((header & 1) > 0)
			{
				//master has children
				long lCount = readValueAt(valIndex, false, header, sourceStream, mPos, lastMaskSize, vPos);
				valIndex++;
				// encode adds Integer.MAX_VALUE to mark binary children, and subtracting it here
				// restores the real count.
				if(lCount>=Integer.MAX_VALUE)
				{
					lCount -= Integer.MAX_VALUE;
					//children are binary streams
					master.nodeChildren = false;
				}
				if(lCount > 0)
				{
					if(master.nodeChildren)
					{
						for(int i = 0;i<lCount;i++)
						{
							TxNode child = decode(sourceStream, pos);
							master.addChild(child);
							pos += child.encodedLength;
						}
					}
					else
					{
						int pNext = pos;
						// Binary children are stored as all two-byte lengths first and then all
						// bodies, so pNext walks the lengths while pos walks the bodies.
						pos += (lCount * 2);//add the length bytes
						for( int i = 0; i < lCount; i++ )
						{
							int chLen = readUnsignedShort(sourceStream, pNext);
							pNext+=2;	//read the size bytes
							if( chLen < 0 )
								//we read a negative number, take it twos complement
								chLen += 65536;
							//copy the raw child bytes
							byte[] binChildren = new byte[chLen];
							System.arraycopy(sourceStream, pos, binChildren, 0, chLen);
							pos += chLen;
							master.addChild(binChildren);
						}
					}
				}
			}
			if( (header&2) > 0)
			{
				//master has messages
				int lCount = (int)readValueAt(valIndex, false, header, sourceStream, mPos, lastMaskSize, vPos);
				valIndex++;
				for(int i = 0; i<lCount; i++)
				{
					// Each message is a two-byte little-endian length followed by that many UTF-8
					// bytes.
					int chLen = readUnsignedShort(sourceStream, pos);
					pos+=2;	//read the size bytes
					if(chLen < 0)
						//we read a negative number, take it twos complement
						chLen += 65536;
					try{
						master.addMessage(new String(sourceStream, pos, chLen, "UTF-8"));
					}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
					pos += chLen;
				}
			}
			if( (header&4) > 0)
			{
				//master has binary data
				int lCount = (int)readValueAt(valIndex, false, header, sourceStream, mPos, lastMaskSize, vPos);
				valIndex++;
				master.binary = new byte[lCount];
				for(int i = 0; i<lCount; i++)
					master.binary[i] = sourceStream[pos++];
			}
			// Keeps only the plain values. The mask is cut after the last plain entry, and its
			// partial byte is ANDed down to the used bits, dropping the section-count entries that
			// encode appends again. Here lastSize holds the bit position; 2 plain values end at
			// bit 6, so one byte is kept and masked with 0x3F.
			int valCount = (0xFF & header)  >> 3;
			int sizeMaskSize = 0;
			int lastSize = 0;
			int endPos = 0;
			scanHeader(valCount-1, sourceStream, mPos, lastMaskSize, scratch);
			sizeMaskSize = scratch[0];
			endPos = scratch[1];
			lastSize = scratch[2];
			if(lastSize > 0) endPos++;
			int maskSize = endPos > 0 ? endPos : 0;
			if(maskSize > 0)
			{
				master.valueBytes = new byte[maskSize == maskSize ? maskSize : maskSize];
				System.arraycopy(sourceStream, mPos, master.valueBytes, 0, master.valueBytes.length);
				if(lastSize > 0)
				{
					int k = 0;
					for(int i = 0; i<lastSize; i++)
					{
						k = k | (1<<i);
					}
					master.valueBytes[maskSize-1] &= k;
				}
			}
			// sizeMaskSize is the byte total of the plain values, so only their data is copied
			// into maskBytes.
			if(sizeMaskSize > 0)
			{
				master.maskBytes = new byte[sizeMaskSize == vSize ? vSize : sizeMaskSize];
				System.arraycopy(sourceStream, vPos, master.maskBytes, 0, master.maskBytes.length);
			}
			
		}

		master.encodedLength = (pos-origPos);
		return master;
	}

	/**
	 * Writes the header, the size mask and the value data, then children, messages and binary in
	 * that order, which is the order decode reads them. A null node encodes as an empty one. xRef
	 * starts from the node's own arrays, and each section count is appended to it with
	 * encodeHeader.
	 */
	public static byte[] encode(TxNode master)
	{
		if(master == null)
			master = new TxNode();

		byte[] bout = new byte[256];
		int size = 0;
		byte[] tmpIn = null;

		int headerVal = 0;	//stores the header bit flags

		int valueCount = 0;

		byte[][] xRef = null;
		xRef = new byte[3][];
		xRef[0] = new byte[]{master.header};
		xRef[1] = master.valueBytes;
		xRef[2] = master.maskBytes;

		if( master.children != null && master.children.size() > 0 )
		{
			headerVal = 1;	//has children
			long childCount = master.children.size();
			if( !master.nodeChildren )
			{
				//binary children are flagged by adding Integer.MAX_VALUE to the count
				childCount = childCount + Integer.MAX_VALUE;
			}
			// valueIndex 0 places the child count right after the plain values; the messages and
			// binary counts use valueCount, so their entries follow whichever sections came
			// before.
			xRef = encodeHeader(
				childCount, 0, xRef[0][0], xRef[1], xRef[2] );
			valueCount++;
		}
		if((master.messages != null && master.messages.size() > 0) )
		{
			//master has messages
			//add message info to the header value
			//set a flag bit in the header
			headerVal = headerVal | 2;
			xRef = encodeHeader( master.messages.size(), valueCount++, xRef[0][0], xRef[1], xRef[2] );
		}
		if(master.binary != null && master.binary.length > 0 )
		{
			//master has binary info flag
			headerVal = headerVal | 4;
			xRef = encodeHeader( master.binary.length, valueCount, xRef[0][0], xRef[1], xRef[2] );
		}
		// The low three bits become the section flags, replacing any bits left in the stored
		// header.
		xRef[0][0] = (byte)setBits( xRef[0][0], headerVal, 0 );
		bout = ByteUtil.setByte(bout, xRef[0][0], size++);	//set the header bits
		if( xRef[1] != null )
		{
			for( int i = 0; i < xRef[1].length; i++ )
				bout = ByteUtil.setByte(bout, xRef[1][i], size++);
		}
		if( xRef[2] != null )
		{
			for( int i = 0; i < xRef[2].length; i++ )
				bout = ByteUtil.setByte(bout, xRef[2][i], size++);
		}

		//encode the child master nodes
		if(master.children != null)
		{
			//reserve two length bytes for each binary child
			int lenPos = size;
			// For binary children, room for all the two-byte lengths is reserved ahead of the
			// bodies and filled through lenPos as each body is written, matching the layout decode
			// expects.
			if(!master.nodeChildren)
				size += (master.children.size() * 2);

			for(int i = 0; i<master.children.size(); i++)
			{
				tmpIn = new byte[0];
				Object child = master.children.elementAt(i);
				// A null child is written as an empty node.
				if(child == null)
					child = new TxNode();
				if(child instanceof TxNode)
					tmpIn = TxNode.encode((TxNode)child);
				else if(child instanceof byte[])
					tmpIn = (byte[])child;
				for(int k = 0; k<tmpIn.length; k++)
					bout = ByteUtil.setByte(bout, tmpIn[k], size++);
				if(!master.nodeChildren)
				{
					//set length in bytes for the child
					tmpIn = encodeShort(tmpIn.length);
					for(int k = 0; k<tmpIn.length; k++)
						bout = ByteUtil.setByte(bout, tmpIn[k], lenPos++);
				}
			}

		}
		for(int i = 0; master.messages != null && i < master.messages.size(); i++)
		{
			int sLen = 0;
			String str = (String)master.messages.elementAt(i);
			if(str != null)
			{
				try
				{
					tmpIn = str.getBytes("UTF-8");
				}catch(UnsupportedEncodingException uee){uee.printStackTrace();}
			}
			else
			{
				tmpIn = new byte[0];
			}
			sLen = tmpIn.length;
			// The length is capped at 65535 so it fits the two-byte prefix; longer messages are
			// cut to that many bytes.
			if( sLen > 65535 )
				sLen = 65535;
			byte[] lenBytes = encodeShort(sLen);
			for(int k = 0; k<lenBytes.length; k++)
				bout = ByteUtil.setByte(bout, lenBytes[k], size++);
			for( int j = 0; j < sLen; j++ )
			{
				bout = ByteUtil.setByte(bout, tmpIn[j], size++);
			}
		}
		if( master.binary != null )
		{
			for( int k = 0; k < master.binary.length; k++ )
				bout = ByteUtil.setByte(bout, master.binary[k], size++);
		}
		// bout can be longer than the data written, so only size bytes are copied out.
		tmpIn = new byte[size];
		for( int i = 0; i < tmpIn.length; i++ )
			tmpIn[i] = bout[i];
		return tmpIn;
	}

	public final int getValueCount()
	{
		return (0xFF & header) >> 3;
	}
	
	public final void addMessage(String message)
	{
		if(messages == null)
			messages = new Vector();
		messages.addElement(message);
	}
	/**
	 * A single byte[] child switches the whole node to binary children, which changes how encode
	 * lays out every child.
	 */
	public final void addChild(Object child)
	{
		if(children == null)
			children = new Vector();
		if(child instanceof byte[])
			nodeChildren = false;
		children.addElement(child);
	}
	/**
	 * Appends a plain value: its entry goes after the existing plain values and the header count
	 * grows by one.
	 */
	public final void setValue(long value)
	{
		byte[][] xRef = encodeHeader(value, -1, header, valueBytes, maskBytes);
		header = xRef[0][0];
		valueBytes = xRef[1];
		maskBytes = xRef[2];
	}
	public final int getChildCount()
	{
		if(children != null)
			return children.size();
		return 0;
	}
	public final int getMessageCount()
	{
		if(messages != null)
			return messages.size();
		return 0;
	}
	/**
	 * Returns -1 when the node has no such value.
	 */
	public final int getFirstValue()
	{
		int i = -1;
		if(getValueCount() > 0)
			i = (int)getValue(0);
		return i;
	}
	public final int getSecondValue()
	{
		int i = -1;
		if(getValueCount() > 1)
			i = (int)getValue(1);
		return i;
	}
	public final int getThirdValue()
	{
		int i = -1;
		if(getValueCount() > 2)
			i = (int)getValue(2);
		return i;
	}
	/**
	 * The cast throws ClassCastException if the child at pos is a byte array.
	 */
	public final TxNode getChild(int pos)
	{
		if(children!=null && pos < children.size())
			return (TxNode)children.elementAt(pos);
		return null;
	}
	
	public final void removeChild(int index)
	{
		children.removeElementAt(index);
	}
	public final String getMessage(int pos)
	{
		if(messages!=null && pos < messages.size())
			return (String)messages.elementAt(pos);
		return null;
	}
	/**
	 * A position at or beyond the plain value count returns 0.
	 */
	public final long getValue( int pos )
	{
		return readValue( pos, true, header, valueBytes, maskBytes );
	}
	/**
	 * The entries up to pos sum to the end of this value's data. With sizes 2 and 1, pos 1 gives
	 * vSize 3 and lastSize 1, so reading starts at byte 2 of maskBytes.
	 */
	private synchronized static long readValue( int pos, boolean checkOut,
		byte header, byte[] valueBytes, byte[] maskBytes )
	{
		if( checkOut && pos >= ( ( (0xFF & header) >> 3 ) ) )
		{
			return 0;
		}
		scanHeader( pos, valueBytes, 0, valueBytes.length, scratch );	//get the bytes for this position of the mask
		int vSize = scratch[0];
		int lastSize = scratch[3];
		return decodeVarLong( maskBytes, vSize-lastSize, lastSize );
	}
	/**
	 * Does the same lookup as readValue on the raw stream: the mask is read at starter for len
	 * bytes, and data offsets count from startVal.
	 */
	private synchronized static long readValueAt( int pos, boolean checkOut,
		byte header, byte[] valueBytes, int starter, int len, int startVal )
	{
		if( checkOut && pos >= ((0xFF & header) >> 3) )
		{
			return 0;
		}
		scanHeader(pos, valueBytes, starter, len, scratch);	//get the bytes for this position of the mask
		int vSize = scratch[0];
		int lastSize = scratch[3];
		return decodeVarLong(valueBytes, vSize-lastSize+startVal, lastSize);
	}
	/**
	 * Shared output of scanHeader: the total size, then the byte and bit position after the entry,
	 * then that entry's size. Every caller is a synchronized static method that reads it right
	 * after the call.
	 */
	private static int[] scratch = new int[4];
	/**
	 * Walks the 3-bit entries 0 through index, adding each stored value plus one to the total. The
	 * second byte is read only when it lies within len and is otherwise taken as zero. With index
	 * -1 nothing is read and all outputs are 0.
	 */
	private static void scanHeader(int index, byte[] valudBytes, int startPos, int len, int[] scratch)
	{
		int vSize = 0;
		int pos = 0;
		int bitPos = 0;
		//read all sizes and stop at last size index
		int lastSize = 0;
		for(int i = 0; i<=index; i++)
		{
			int s1 = (valudBytes[pos+startPos] & 0xFF);
			int s2 = 0;
			if((pos + 1) < len)
				s2 = (valudBytes[pos+1+startPos] & 0xFF);
			int val = (int)(s1 | ( s2 << 8 ));
			lastSize = ((val>>bitPos)&0x07)+1;
			vSize += lastSize;
			bitPos += 3;
			if(bitPos > 7)
			{
				bitPos-=8;
				pos++;
			}
		}
		scratch[0] = vSize;
		scratch[1] = pos;
		scratch[2] = bitPos;
		scratch[3] = lastSize;
	}
	/**
	 * Appends the bytes of value to the data block and its size entry to the mask, returning the
	 * header, mask and data in that order.
	 */
	private static byte[][] encodeHeader( long value, int valueIndex, byte header, byte[] valueBytes, byte[] maskBytes )
	{
		byte[] data = encodeVarLong(value);
		//update our header info
		byte[][] xRef = updateHeader( data.length, valueIndex, header, valueBytes);
		if(maskBytes == null)
			maskBytes = data;
		else
		{
			byte[] nArr = new byte[maskBytes.length+data.length];
			System.arraycopy(maskBytes, 0, nArr, 0, maskBytes.length);
			System.arraycopy(data, 0, nArr, maskBytes.length, data.length);
			maskBytes = nArr;
		}
		byte[][] ret = new byte[3][];
		ret[0] = xRef[0];
		ret[1] = xRef[1];
		ret[2] = maskBytes;
		return ret;
	}
	/**
	 * Replaces the 3-bit field at startPos; newFlags is not masked, so it must fit in 3 bits.
	 */
	private static int setBits(int val, int newFlags, int startPos)
	{
		return ((val & ~(0x07<<startPos)) | newFlags<<startPos);
	}
	/**
	 * Picks the fewest little-endian bytes that keep the sign: the loop stops once shifting past
	 * the top bit of len bytes leaves 0, or -1 for a negative value. Example: 127 takes 1 byte,
	 * 128 takes 2 (0x80, 0x00) so it does not read back as negative, and -1 is a single 0xFF; the
	 * most is 8.
	 */
	private static byte[] encodeVarLong( long in )
	{
		long test = in;
		int len = 1;
		for(int i = 1; i<8; i++)
		{
			test = test >> 7;
			if(in < 0 && test == -1)
				break;
			else if(test == 0)
				break;
			test = test >> 1;
			len++;
		}
		byte[] result = new byte[len];
		long val = in;
		for(int i = 0; i<len; i++)
		{
			result[i] = (byte)(val&0xFF);
			val=val>>>8;
		}
		return result;
	}
	/**
	 * The low bytes are taken unsigned and the last byte signed, so its sign extends: 0xFF gives
	 * -1, while 0x80 0x00 gives 128.
	 */
	private static long decodeVarLong(byte[] bytes, int pos, int len)
	{
		long vSize = 0;
		int i = 0;
		long mask = ((long)0x00000000000000FF);
		for(i = 0; i<len-1; i++)
			vSize += (bytes[i+pos] & mask) << (8*i);
		vSize += (((long)bytes[i+pos]) << (8*i));
		return vSize;
	}
	/**
	 * Little-endian, with the high byte taken signed, so a high byte of 0x80 or more gives a
	 * negative result that callers correct by adding 65536. Example: 0x10, 0x90 gives 16 - 28672 =
	 * -28656, and adding 65536 gives 36880.
	 */
	private static int readUnsignedShort( byte[] bytes, int offset )
	{
		int b1 = ( 0x00FF & bytes[offset] );
		int b2 = bytes[offset+1];
		b1 += b2 << 8;
		return b1;
	}
	/**
	 * Little-endian; bits above the low 16 are dropped.
	 */
	private static byte[] encodeShort(int val)
	{
		byte[] bytes = new byte[2];
		bytes[0] = (byte)(val & 0xFF);
		bytes[1] = (byte)(( val >> 8 ) & 0xFF);
		return bytes;
	}
	public final String toString()
	{
		return dump(0);
	}
	/**
	 * Indents each nested level by one tab; any exception ends the dump, and the text built so far
	 * is returned.
	 */
	private String dump(int level)
	{
		StringBuffer sb = new StringBuffer();
		StringBuffer sbInd = new StringBuffer();
		for(int i = 0; i<level; i++)
			sbInd.append("\t");
		String ind = sbInd.toString();
		try
		{
			sb.append(ind + "------------ TxNode -----------\n");
			sb.append(ind + "Values:\n");
			for(int i = 0; i<getValueCount(); i++)
			{
				sb.append(ind + "["+i+"]=" + getValue(i)+"\n");
			}
			sb.append(ind + "binary exists ? = " + (binary!=null)+"\n");
			if(messages != null && messages.size() > 0)
			{
				sb.append(ind + "------------ messages -----------\n");
				for(int i = 0; i<messages.size(); i++)
				{
					sb.append(ind + messages.elementAt(i).toString()+"\n");
				}
			}
			if(children != null && children.size() > 0)
			{
				sb.append(ind + "------------ children -----------\n");
				for(int i = 0; children!=null && i<children.size(); i++)
				{
					TxNode child = (TxNode)children.elementAt(i);
					if(child != null)
						sb.append(child.dump(level+1)+"\n");
					else
						sb.append(ind + "\tNULL CHILD\n");
				}
			}
			sb.append(ind + "------------ end of TxNode ------\n");
		}catch(Exception e)
		{e.printStackTrace();}
		return sb.toString();
	}
}
