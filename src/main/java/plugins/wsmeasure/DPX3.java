/*
 * Reads measurement registers of a DPX3 unit through the user Modbus calls and packs them into
 * compact byte arrays. Decode methods turn those arrays into tables of raw integers, and display
 * methods turn them into formatted strings. For VIF, power, THD and energy, a read method strips
 * the two leading bytes of each response and returns an empty array on failure. THD and energy
 * reads may instead return a one-byte NA marker. Every decode and display method catches all
 * exceptions and returns an empty table, so an empty or one-byte array yields no keys. All byte
 * decoding goes through decodeInteger, which reads big-endian values and treats signed ones as
 * sign-magnitude.
 */
package plugins.wsmeasure;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Hashtable;

public class DPX3{
  
  public static Integer readBreakerState(String gateway, int unitid){
    // Only the third byte of the result is examined. Bit 0x04 set gives -1; otherwise low bits 01
    // give 0 and 10 give 1. Any other pattern, or a result that is not three bytes long, gives
    // null.
    byte[] data = user.modbusReadDiscreteInputs(gateway, unitid, 0x4000, 3);  
    if (data.length == 3){
      if (0 != (data[2] & 0x04)) return -1;
      switch(data[2] & 0x03){
          case 1: return 0;
          case 2: return 1;
      }   
    }
    return null;
  }

  // reads currents, voltages, frequency and the Ig/Id currents; missing Ig/Id are filled with NA (0x8000)
  public static byte[] readVIF(String gateway, int unitid){
    byte[] data, data1, data2, data3, data4, data5, data6;
    // Bytes 2 and 3 of naFill are 0x80 0x00. Copying from offset 2, as with a real response,
    // therefore puts the NA value 0x8000 into the Ig or Id slot. Both slots can share this array
    // because it is only read.
    byte[] naFill = new byte[4]; naFill[2] = (byte)0x80;
    data  = user.modbusReadInputRegisters(gateway, unitid, 0x5000, 3);/*20480*/
    // Only the first block decides failure. Unless it holds the two prefix bytes plus three
    // registers (8 bytes), an empty array is returned and the other reads are not used.
    if (data.length != 8 ) return new byte[0];
    data1 = user.modbusReadInputRegisters(gateway, unitid, 0x5003, 1);/*20483*/
    data2 = user.modbusReadInputRegisters(gateway, unitid, 0x500E, 3);/*20494*/
    data3 = user.modbusReadInputRegisters(gateway, unitid, 0x5011, 3);/*20497*/
    data4 = user.modbusReadInputRegisters(gateway, unitid, 0x5031, 1);/*20529*/
    data5 = user.modbusReadInputRegisters(gateway, unitid, 0x5004, 1);/*20484*/
    data6 = user.modbusReadInputRegisters(gateway, unitid, 0x5005, 1);/*20485*/
    
    if (data5.length != 4 ) data5 = naFill;
    if (data6.length != 4 ) data6 = naFill;
    // The 26-byte result holds two bytes per value in this order: I1, I2, I3, In, V1, V2, V3, U12,
    // U31, U23, F, Ig, Id. decodeVIF reads it at the same offsets.
    if (data1.length == 4 && data2.length == 8 && data3.length == 8 && data4.length == 4){
      ByteBuffer bb = ByteBuffer.allocate(26);
      bb.put(data, 2, 6);
      bb.put(data1, 2, 2);
      bb.put(data2, 2, 6);
      bb.put(data3, 2, 6);
      bb.put(data4, 2, 2);
      bb.put(data5, 2, 2);
      bb.put(data6, 2, 2);
      return bb.array();
    } else {
      // Voltages and frequency are all dropped if any one of their three reads fails. With In
      // present the result is 12 bytes, without it 10 bytes; decodeVIF and displayVIF switch on
      // these lengths.
      if (data1.length == 4){
        ByteBuffer bb = ByteBuffer.allocate(12);
        bb.put(data, 2, 6);
        bb.put(data1, 2, 2);        
        bb.put(data5, 2, 2);
        bb.put(data6, 2, 2);        
        return bb.array();      
      } else {
        ByteBuffer bb = ByteBuffer.allocate(10);
        bb.put(data, 2, 6);
        bb.put(data5, 2, 2);
        bb.put(data6, 2, 2);
        return bb.array();
      }
    }     
  }  
  
  //return hash table of unscaled int values
  public static Hashtable<String, Integer> decodeVIF(byte[] data){
    // A length other than 26, 12 or 10 matches no case and gives an empty table. Values are raw
    // unsigned 16-bit numbers, so the 0x8000 NA fill in Ig or Id comes out as 32768.
    Hashtable<String, Integer> values = new Hashtable<String, Integer>(); 
    try {
      switch (data.length){
        case 26:
          values.put("I1",  toInteger(data, 0));
          values.put("I2",  toInteger(data, 2));
          values.put("I3",  toInteger(data, 4));
          values.put("In",  toInteger(data, 6));
          values.put("V1",  toInteger(data, 8));
          values.put("V2",  toInteger(data, 10));
          values.put("V3",  toInteger(data, 12));
          values.put("U12", toInteger(data, 14));
          values.put("U31", toInteger(data, 16));
          values.put("U23", toInteger(data, 18));
          values.put("F",   toInteger(data, 20));
          values.put("Ig",  toInteger(data, 22));
          values.put("Id",  toInteger(data, 24));         
          break;
        case 12:
          values.put("I1",  toInteger(data, 0));
          values.put("I2",  toInteger(data, 2));
          values.put("I3",  toInteger(data, 4));
          values.put("In",  toInteger(data, 6));
          values.put("Ig",  toInteger(data, 8));
          values.put("Id",  toInteger(data, 10));    
          break;
        case 10:
          values.put("I1",  toInteger(data, 0));
          values.put("I2",  toInteger(data, 2));
          values.put("I3",  toInteger(data, 4));
          values.put("Ig",  toInteger(data, 6));
          values.put("Id",  toInteger(data, 8));    
          break;
        }
    }catch (Exception ex){
      return new Hashtable<String, Integer>();
    }
    return values;
  }
  
  //return hash table of values as String, NA as empty string
  public static Hashtable<String, String> displayVIF(byte[] data){
    Hashtable<String, String> values = new Hashtable<String, String>(); 
    try{
      switch (data.length){
        case 26:
          values.put("I1",  toIntegerString(data, 0, 4, 0, false));
          values.put("I2",  toIntegerString(data, 2, 4, 0, false));
          values.put("I3",  toIntegerString(data, 4, 4, 0, false));
          values.put("In",  toIntegerString(data, 6, 4, 0, false));
          values.put("V1",  toIntegerString(data, 8 , 4, 0, false));
          values.put("V2",  toIntegerString(data, 10, 4, 0, false));
          values.put("V3",  toIntegerString(data, 12, 4, 0, false));
          values.put("U12", toIntegerString(data, 14, 4, 0, false));
          values.put("U31", toIntegerString(data, 16, 4, 0, false));
          values.put("U23", toIntegerString(data, 18, 4, 0, false));
          // F is shown with two decimals, so raw 5000 becomes "50.0". Ig and Id are decoded
          // signed, and their NA slots become empty strings.
          values.put("F",   toIntegerString(data, 20, 4, 2, false));
          values.put("Ig",  toIntegerString(data, 22, 4, 0, true));
          values.put("Id",  toIntegerString(data, 24, 4, 0, true));         
          break;
        case 12:          
          values.put("I1",  toIntegerString(data, 0, 4, 0, false));
          values.put("I2",  toIntegerString(data, 2, 4, 0, false));
          values.put("I3",  toIntegerString(data, 4, 4, 0, false));
          values.put("In",  toIntegerString(data, 6, 4, 0, false));
          values.put("Ig",  toIntegerString(data, 8, 4, 0, true));
          values.put("Id",  toIntegerString(data, 10, 4, 0, true));    
          break;
        case 10:          
          values.put("I1",  toIntegerString(data, 0, 4, 0, false));
          values.put("I2",  toIntegerString(data, 2, 4, 0, false));
          values.put("I3",  toIntegerString(data, 4, 4, 0, false));
          values.put("Ig",  toIntegerString(data, 6, 4, 0, true));
          values.put("Id",  toIntegerString(data, 8, 4, 0, true));    
          break;
        }     
    } catch (Exception ex){
      return new Hashtable<String, String>();
    }
    return values;
  }     

  // reads P, Q and PF; with inverted the signs of P and Q are flipped
  public static byte[] readPower(String gateway, int unitid, boolean inverted){       
    ByteBuffer bb = ByteBuffer.allocate(6);
    try{
      // Two registers from 0x502A give P, then Q. Any exception while reading, negating or copying
      // returns an empty array, for example a response too short for the puts.
      byte[] data = user.modbusReadInputRegisters(gateway, unitid, 0x502A, 2);
      if (inverted){
        // i = 2 and 4 are the P and Q registers after the two-byte prefix. Each negation is
        // written back in place as sign-magnitude, big-endian, the way decodePower reads it.
        for (int i=2; i<6; i+=2){
          int negated = -decodeInteger(data, i, 2, true).intValue(); /*short*/
          // Example: P raw 0x00 0x64 (100) negates to -100 and is stored as 0x80 0x64, while raw
          // 0x80 0x64 (-100) becomes 0x00 0x64.
          data[i] = (byte)((Math.abs(negated) >>> 8) | (negated < 0 ? 0x80 : 0));
          data[i + 1] = (byte)(Math.abs(negated));
        }      
      }
      // The result is 6 bytes: P, Q, then PF from the single register at 0x502F, which is never
      // inverted.
      bb.put(data, 2, 4);
      data = user.modbusReadInputRegisters(gateway, unitid, 0x502F, 1);
      bb.put(data, 2, 2);
      return bb.array();
    } catch (Exception ex){    
      return new byte[0];
    }
  }
  
  public static Hashtable<String, Integer> decodePower(byte[] data){
    Hashtable<String, Integer> values = new Hashtable<String, Integer>();
    try{
      // All three values are sign-magnitude; for example 0x80 0x5F decodes to -95. A field that
      // cannot be decoded throws and leaves the whole table empty.
      values.put("P",  toIntegerSigned(data, 0));
      values.put("Q",  toIntegerSigned(data, 2));
      values.put("PF", toIntegerSigned(data, 4));
    } catch (Exception ex){
      return new Hashtable<String, Integer>();
    }
    return values;
  }
  
  public static Hashtable<String, String> displayPower(byte[] data){
    Hashtable<String, String> values = new Hashtable<String, String>(); 
    try{
      Hashtable<String, Integer> decoded = decodePower(data);
      // Values are capped at four digits and PF gets two decimals, so PF raw -95 gives "-0.95" and
      // raw 100 gives "1.0". An empty decoded table makes get return null, and the caught
      // exception leaves this table empty too.
      values.put("P",  toLongString(decoded.get("P").intValue() , 4, 0, true));
      values.put("Q",  toLongString(decoded.get("Q").intValue() , 4, 0, true));
      values.put("PF", toLongString(decoded.get("PF").intValue(),  4, 2, true));
    } catch (Exception ex){
      return new Hashtable<String, String>();
    }
    return values;    
  }
  
  public static byte[] readTHD(String gateway, int unitid){
    ByteBuffer bb = ByteBuffer.allocate(20);
    byte[] NA = new byte[]{(byte)0x84, };
    try{
    byte[] data = user.modbusReadInputRegisters(gateway, unitid, 0x5020, 10);    
    // A first byte of 0x84 returns the one-byte NA array instead of values. Otherwise ten
    // registers give 20 bytes in the order decodeTHD reads them.
    if (data[0] == (byte)0x84) return NA;
    return bb.put(data, 2, 20).array();    
    } catch (Exception ex) { return new byte[0]; }
  }
  
  public static Hashtable<String, Integer> decodeTHD(byte[] data){
    Hashtable<String, Integer> values = new Hashtable<String, Integer>(); 
    try{
      // Raw register values are multiplied by 10, so raw 25 is stored as 250. A one-byte NA array
      // fails at index 2, and the table comes back empty.
      values.put("THDI1", toInteger( data,   0*2) * 10);
      values.put("THDI2", toInteger( data,   1*2) * 10);
      values.put("THDI3", toInteger( data,   2*2) * 10);
      values.put("THDIn", toInteger( data,   3*2) * 10);
      values.put("THDV1", toInteger( data,   4*2) * 10);
      values.put("THDV2", toInteger( data,   5*2) * 10);
      values.put("THDV3", toInteger( data,   6*2) * 10);
      values.put("THDU12",toInteger( data,   7*2) * 10);
      values.put("THDU31",toInteger( data,   8*2) * 10);
      values.put("THDU23",toInteger( data,   9*2) * 10);
    } catch (Exception ex){
      return new Hashtable<String, Integer>();
    }
    return values;     
  }
  
  public static Hashtable<String, String> displayTHD(byte[] data){
    Hashtable<String, String> values = new Hashtable<String, String>(); 
    try{
      // Values are shown signed with up to three digits, no decimals and no factor of 10. Raw 25
      // gives "25" and raw 1000 gives "###".
      values.put("THDI1", toIntegerString(data,  0*2, 3, 0, true));
      values.put("THDI2", toIntegerString(data,  1*2, 3, 0, true));
      values.put("THDI3", toIntegerString(data,  2*2, 3, 0, true));
      values.put("THDIn", toIntegerString(data,  3*2, 3, 0, true));
      values.put("THDV1", toIntegerString(data,  4*2, 3, 0, true));
      values.put("THDV2", toIntegerString(data,  5*2, 3, 0, true));
      values.put("THDV3", toIntegerString(data,  6*2, 3, 0, true));
      values.put("THDU12",toIntegerString(data,  7*2, 3, 0, true));
      values.put("THDU31",toIntegerString(data,  8*2, 3, 0, true));
      values.put("THDU23",toIntegerString(data,  9*2, 3, 0, true));
    } catch (Exception ex){
      return new Hashtable<String, String>();
    }
    return values;     
  }  
  
  public static boolean checkTHD(byte[] data) {
    try{
      // Only U12, U31 and U23 at offsets 14, 16 and 18 are tested. The result is true as soon as
      // one of them reaches 80 raw; for example 85 at offset 16 gives true. Any exception while
      // decoding returns false.
      if (toInteger(data, 7*2) < 80 && toInteger(data, 8*2) < 80 && toInteger(data, 9*2) < 80) return false;
    } catch (Exception ex){
      return false;
    }
    return true;
  }
  
  public static byte[] readEnergyPos(String gateway, int unitid, boolean inverted){
    ByteBuffer bb = ByteBuffer.allocate(8);
    byte[] NA = new byte[]{(byte)0x84, };
    try{
      // inverted swaps the register pairs with readEnergyNeg. Each pair is two registers, giving 8
      // bytes: Ea from 0x5034 or 0x5036, then Er from 0x503A or 0x503C.
      byte[] data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5036 : 0x5034, 2);
      if (data[0] == (byte)0x84) return NA;  
      bb.put(data, 2, 4);        
      data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503C : 0x503A, 2);
      if (data[0] == (byte)0x84) return NA;
      bb.put(data, 2, 4);
      return bb.array();
    } catch (Exception ex) { return new byte[0]; }
  } 

  public static Hashtable<String, Long> decodeEnergyPos(byte[] data){
    Hashtable<String, Long> values = new Hashtable<String, Long>(); 
    try{
      // The int is widened to long before the multiplication, so the factor 1000 cannot overflow
      // int; raw 1234 becomes 1234000.
      values.put("Ea",  (long)toLong(data, 0*2) * 1000); // kWh to Wh
      values.put("Er",  (long)toLong(data, 2*2) * 1000); // kvarh to varh
    } catch (Exception ex){
      return new Hashtable<String, Long>();
    }
    return values;
  } 
  
  public static Hashtable<String, String> displayEnergyPos(byte[] data){
    Hashtable<String, String> values = new Hashtable<String, String>(); 
    try{
      Hashtable<String, Long> decoded = decodeEnergyPos(data);
      // If decodeEnergyPos returned an empty table, get yields null. The unboxing exception is
      // caught, and this table comes back empty too.
      values.put("Ea", Long.toString(decoded.get("Ea")));
      values.put("Er", Long.toString(decoded.get("Er")));
    } catch (Exception ex){
      return new Hashtable<String, String>();
    }
    return values;
  }  

  public static byte[] readEnergyNeg(String gateway, int unitid, boolean inverted){
    ByteBuffer bb = ByteBuffer.allocate(8);
    byte[] NA = new byte[]{(byte)0x84, };
    try{
      // Same as readEnergyPos with the pairs the other way round. Passing the same inverted flag
      // to both reads each pair exactly once.
      byte[] data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x5034 : 0x5036, 2);
      if (data[0] == (byte)0x84) return NA;  
      bb.put(data, 2, 4);        
      data = user.modbusReadInputRegisters(gateway, unitid, inverted ? 0x503A : 0x503C, 2);
      if (data[0] == (byte)0x84) return NA;
      bb.put(data, 2, 4);
      return bb.array();
    } catch (Exception ex) { return new byte[0]; }
  }
  
  public static Hashtable<String, Long> decodeEnergyNeg(byte[] data){
    Hashtable<String, Long> values = new Hashtable<String, Long>(); 
    try{
      // Same layout as decodeEnergyPos, but under the keys Ea- and Er-, so its keys never clash
      // with the positive table.
      values.put("Ea-",  (long)toLong(data, 0*2) * 1000); // kWh to Wh
      values.put("Er-",  (long)toLong(data, 2*2) * 1000); // kvarh to varh
    } catch (Exception ex){
      return new Hashtable<String, Long>();
    }
    return values;
  }  
  
  public static Hashtable<String, String> displayEnergyNeg(byte[] data){
    Hashtable<String, String> values = new Hashtable<String, String>(); 
    try{
      Hashtable<String, Long> decoded = decodeEnergyNeg(data);
      // An empty decoded table makes get return null, and the caught exception leaves this table
      // empty as well.
      values.put("Ea-", Long.toString(decoded.get("Ea-")));
      values.put("Er-", Long.toString(decoded.get("Er-")));
    } catch (Exception ex){
      return new Hashtable<String, String>();
    }
    return values;
  }  
  
  private static int toLong(byte[] data, int index){
    return decodeInteger(data, index, 4, false).intValue();
  }
  
  /**
   * Unsigned 16-bit read from 0 to 65535. A null from decodeInteger surfaces here as a
   * NullPointerException for the caller to catch.
   */
  public static int toInteger(byte[] data, int index){
    return decodeInteger(data, index, 2, false).intValue();
  }
  
  private static int toIntegerSigned(byte[] data, int index){
    return decodeInteger(data, index, 2, true).intValue();
  }  
  
  public static String toLongString(byte[] data, int index, boolean signed){
    // Four-byte value as a decimal string with no scaling. With signed, the top bit is the sign,
    // so 0x80 0x00 0x00 0x01 gives "-1".
    long val = decodeInteger(data, index, 4, signed).longValue();
    return Long.toString(val);
  }  
  
  //convert a value to String with a decimal point (like '0.142')
  private static String toLongString(int val, int digits, int decimals, boolean signed){
    if (signed && val == 0x80000000) return "-";
    // A value with more than digits plus decimals integer digits becomes "###"; with digits 4 and
    // decimals 0, 12345 fails and 9999 passes. Zero passes this test because log10(0) is negative
    // infinity, which casts to Integer.MIN_VALUE.
    if ((int)Math.log10(Math.abs(val)) >= digits + decimals) return "###";
    if (val == 0) return "0";
    String s;
    if (val > 0){
      // The string is truncated, not rounded. A positive string longer than digits+1 characters is
      // cut to digits+1, or to digits when that would leave a trailing point. With digits 4 and
      // decimals 2, raw 12345 gives "123.45", cut to "123.4".
      s = Double.toString(val/Math.pow(10, decimals));
      if (s.length() > digits + 1){
        if (s.charAt(digits) == '.') return s.substring(0, digits);
        else return s.substring(0, digits + 1);
      }
      return s;
    }else{
      s = Double.toString(val/Math.pow(10, decimals));
      // Negative strings get one extra character for the minus sign, so with digits 4 raw -1234
      // gives "-1234.0", cut to "-1234".
      if (s.length() > digits + 2){
        if (s.charAt(digits+1) == '.') return s.substring(0, digits+1);
        else return s.substring(0, digits + 2);
      }
      return s;
    }
  }
  //return scaled short as a String
  public static String toIntegerString(byte[] data, int index, int scale) {
    // The NA value 0x8000 gives an empty string. Otherwise the result is the unsigned value times
    // scale, so raw 25 with scale 10 gives "250".
    if (data[index] == (byte)0x80 && data[index + 1] == (byte)0x00) return "";  //NA (0x8000)
    return Integer.toString(decodeInteger(data, index, 2, false).intValue() * scale);    
  }  
  //convert a 16-bit value to String with a decimal point (like '0.142')
  private static String toIntegerString(byte[] data, int index, int digits, int decimals, boolean signed){
    // Decoding works on a copy, so the NA test below still sees the original 0x80 even after a
    // signed decode has cleared it. Formatting then follows the int toLongString; for example
    // digits 4 and raw 1234 give "1234.0", cut to "1234".
    int val = decodeInteger(data, index, 2, signed).intValue();
    if (data[index] == (byte)0x80 && data[index + 1] == (byte)0x00) return "";  //NA (0x8000)
    if ((int)Math.log10(Math.abs(val)) >= digits + decimals) return "###";
    if (val == 0) return "0";
    String s;
    if (val > 0){
      s = Double.toString(val/Math.pow(10, decimals));
      if (s.length() > digits + 1){
        if (s.charAt(digits) == '.') return s.substring(0, digits);
        else return s.substring(0, digits + 1);
      }
      return s;
    }else{
      s = Double.toString(val/Math.pow(10, decimals));
      if (s.length() > digits + 2){
        if (s.charAt(digits+1) == '.') return s.substring(0, digits+1);
        else return s.substring(0, digits + 2);
      }
      return s;
    }
  }   
  
  //big-endian decoder; signed values use the top bit as sign (sign-magnitude)
  private static BigInteger decodeInteger(byte[] data, int index, int length, boolean signed){    
    try{
      // When index and length are both 0, the array itself is used, and a signed decode with the
      // top bit set would change it in place. In every other case a copy is used, padded with
      // zeros when index + length runs past the end. An index past the end throws and returns
      // null.
      byte[] bytes = (index == 0 && length == 0) ? data : Arrays.copyOfRange(data, index, index + length);
      if (signed) {
        if ((bytes[0] & 0x80) != 0){
          bytes[0] &= 0x7F;
          // Example: the bytes 0x80 0x64 give -100 when signed and 32868 when unsigned.
          return new BigInteger(-1, bytes);
        }else {
          // With the top bit clear, two's complement and sign-magnitude give the same value.
          return new BigInteger(bytes);
        }
      }else {
        return new BigInteger(1, bytes);
      }
    } catch (Exception ex){
      return null;
    }
  }
  
}
