/*
 * Converts tagged values to and from a binary chunk. Bytes 0-1 hold the tag, byte 2 a type code
 * and bytes 3-6 the payload length, with the payload starting at byte 7; all multi-byte numbers
 * are little-endian. Type codes are 1 boolean, 2 byte, 3 short, 4 int, 5 long, 6 string and 7 raw
 * bytes. Each encoder builds one chunk, and readChunk reads one chunk back into a DataChunk.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MessageCodec{
  private MessageCodec(){
  }

  /**
   * Only the low length byte is set, while bytes 4-6 stay zero from array creation, so the length
   * reads back as 1.
   */
  public static byte[] encodeBool(int tag, boolean value){
    byte []msg = new byte[8];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 1;
    msg[3] = 1;
    msg[7] = (byte)(value? 1 : 0);
    return msg;
  }

  public static byte[] encodeByte(int tag, byte value){
    byte []msg = new byte[8];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 2;
    msg[3] = 1;
    msg[7] = value;
    return msg;
  }

  /**
   * Example: 0x1234 gives msg[7] = 0x34 and msg[8] = 0x12.
   */
  public static byte[] encodeShort(int tag, short value){
    byte []msg = new byte[9];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 3;
    msg[3] = 2;
    msg[7] = (byte)(value & 0x000000FF);
    msg[8] = (byte)((value & 0x0000FF00) >>> 8);
    return msg;
  }

  public static byte[] encodeInt(int tag, int value){
    byte []msg = new byte[11];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 4;
    msg[3] = 4;
    msg[7] = (byte)(value & 0x000000FF);
    msg[8] = (byte)((value & 0x0000FF00) >>> 8);
    msg[9] = (byte)((value & 0x00FF0000) >>> 16);
    msg[10] = (byte)((value & 0xFF000000) >>> 24);
    return msg;
  }

  public static byte[] encodeLong(int tag, long value){
    byte []msg = new byte[15];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 5;
    msg[3] = 8;
    msg[7] = (byte)(value & 0x00000000000000FF);
    int index = 7;
    // index is pre-incremented, so bytes 8 to 14 receive the value shifted right by 8 to 56 bits.
    for(int i = 1; i < 8; i++)
      msg[++index] = (byte)(value >>> (i * 8));
    return msg;
  }

  /**
   * The length field counts the bytes produced by DataUtil.writeUtf, not the characters. An
   * encoding failure is logged and returns null.
   */
  public static byte[] encodeString(int tag, String str){
    byte []msg = null;
    byte []buffer = null;
    try{
      buffer = DataUtil.writeUtf(str);
    }catch(IOException e){
      System.out.println("Error converting string to bytes:" + e.toString());
      e.printStackTrace();
      return null;
    }
    msg = new byte[7 + buffer.length];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 6;
    msg[3] = (byte)(buffer.length & 0x000000FF);
    msg[4] = (byte)((buffer.length & 0x0000FF00) >>> 8);
    msg[5] = (byte)((buffer.length & 0x00FF0000) >>> 16);
    msg[6] = (byte)((buffer.length & 0xFF000000) >>> 24);
    for(int i = 0; i < buffer.length; i++)
      msg[7 + i] = buffer[i];
    return msg;
  }

  public static byte[] encodeBytes(int tag, byte []buffer){
    byte []msg = null;
    msg = new byte[7 + buffer.length];
    msg[0] = (byte)tag;
    msg[1] = (byte)(tag >>> 8);
    msg[2] = 7;
    msg[3] = (byte)(buffer.length & 0x000000FF);
    msg[4] = (byte)((buffer.length & 0x0000FF00) >>> 8);
    msg[5] = (byte)((buffer.length & 0x00FF0000) >>> 16);
    msg[6] = (byte)((buffer.length & 0xFF000000) >>> 24);
    for(int i = 0; i < buffer.length; i++)
      msg[7 + i] = buffer[i];
    return msg;
  }

  /**
   * Returns null at end of stream before a chunk starts, on an unknown type code, or when any step
   * throws, including a stream that ends partway through a chunk.
   */
  public static DataChunk readChunk(InputStream in){
    byte []btmp1 = null, btmp2 = null, btmp4 = null;
    DataChunk chunk = new DataChunk();
    DataInputStream input = new DataInputStream(in); // reads each part whole, however the stream splits it
    try{
      btmp2 = new byte[2];
      // The first tag byte uses read so that a clean end of stream can be detected; every later
      // part uses readFully, which throws if the stream ends early.
      if(input.read(btmp2, 0, 1) != -1){
        input.readFully(btmp2, 1, 1);
        chunk.tag = btmp2[0] & 0x000000FF | (btmp2[1] & 0x000000FF) << 8;
      }else
        return null;
      btmp1 = new byte[1];
      input.readFully(btmp1);
      chunk.type = btmp1[0] & 0x000000FF;
      btmp4 = new byte[4];
      input.readFully(btmp4);
      chunk.length = btmp4[0] & 0x000000FF | (btmp4[1] & 0x000000FF) << 8 | (btmp4[2] & 0x000000FF) << 16 | (btmp4[3] & 0x000000FF) << 24;
      byte []rawData = new byte[chunk.length];
      // Payloads over 512 bytes are read in pieces of at most 512 bytes; a length of 1200 reads
      // 512, 512 and then 176.
      if(chunk.length > 512){
        int size = 0;
        for(int i = 0; i < chunk.length; i += size){
          if((size = chunk.length - i) > 512)
            size = 512;
          btmp2 = new byte[size];
          input.readFully(btmp2);
          System.arraycopy(btmp2, 0, rawData, i, size);
        }
      }else
        input.readFully(rawData);
      // A payload shorter than its type needs throws on indexing, and the outer catch turns that
      // into null.
      switch(chunk.type){
        case 1:
          boolean bool = rawData[0] == 1;
          chunk.data = new Boolean(bool);
          break;

        case 2:
          byte b = rawData[0];
          chunk.data = new Byte(b);
          break;

        case 3:
          short s = (short)(rawData[0] & 0x000000FF | (rawData[1] & 0x000000FF) << 8);
          chunk.data = new Short(s);
          break;

        case 4:
          int i = rawData[0] & 0x000000FF | (rawData[1] & 0x000000FF) << 8 | (rawData[2] & 0x000000FF) << 16 | (rawData[3] & 0x000000FF) << 24;
          chunk.data = new Integer(i);
          break;

        case 6:
          try{
            String str = null;
            str = DataUtil.readUtf(rawData);
            chunk.data = str;
          }catch(IOException e){
            // A string decoding failure is only logged, and the chunk is still returned with data
            // left null.
            System.out.println("Error converting array to string" + e.toString());
            e.printStackTrace();
          }
          break;

        case 5:
          long l = rawData[0] & 0x00000000000000FF;
          for(int j = 1; j < 8; j++)
            l |= (rawData[j] & 0x00000000000000FFL) << (j * 8);
          chunk.data = new Long(l);
          break;

        case 7:
          chunk.data = rawData;
          break;

        default:
          return null;

      }
    }catch (Exception e){
      System.out.println(DataUtil.formatDate(System.currentTimeMillis()) + ": getNextChunk(): " + e.toString());
      e.printStackTrace();
      return null;
    }
    return chunk;
  }

}
