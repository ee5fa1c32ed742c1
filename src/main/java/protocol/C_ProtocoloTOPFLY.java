/*
 * Holds the per-message-type tables for two frame families, codes 0x25 and 0x27. They record which
 * types need an acknowledgement and where each type's fields sit in the frame. Each enum
 * constant's name ends in a two-digit type code, which getNeedACK reads as hex and getHaveGNSS
 * reads as decimal; the decimal reading matches the codes C_ProtocoloJSON.setTipo produces. Both
 * methods build fresh collections under their own static lock, and any other protocol code gives
 * an empty result.
 */
package protocol;

import iop.Iop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class C_ProtocoloTOPFLY {


 //..............................................................................................//


  public  static final  int               OTA          = -1;
  public  static final  int               LINK_OUT     = -2;
  public  static final  int               TRAMA_ERROR  = -3;
  public  static final  int               DUPLICADO    = -4;
  public  static final  int               TTL_OUT      = -5;
 
 
 //..............................................................................................//
  

  public  static final  ReentrantLock    LOCK_ACK     = new ReentrantLock();
  public  static final  ReentrantLock    LOCK_GNSS    = new ReentrantLock();


 //..............................................................................................//


  enum ACKS25 {
    x25x25x01(true),
    x25x25x03(true),
    x25x25x05(true),
    x25x25x06(true),
    x25x25x07(true),
    x25x25x10(true),
    x25x25x11(false),
    x25x25x12(true),
    x25x25x13(false),
    x25x25x14(true),
    x25x25x15(true),
    x25x25x81(false);

    private final boolean e_ack;

    ACKS25(boolean _ack) {
      // This runs once, when the enum is first used. If the configuration requests
      // acknowledgements, every type counts as needing one, and later changes to that setting do
      // not alter the table.
      if(!_ack && Iop.CONF.getACK()) e_ack = true;
      else                           e_ack = _ack;
    }
  }


 //..............................................................................................//


  enum ACKS27 {
    x27x27x01(true),
    x27x27x02(false),
    x27x27x03(true),
    x27x27x04(true),
    x27x27x05(false),
    x27x27x10(true),
    x27x27x12(true),
    x27x27x17(true),
    x27x27x26(true),
    x27x27x31(false),
    x27x27x81(false);

    private final boolean e_ack;

    ACKS27(boolean _ack) {
      // Same rule as ACKS25: a configured ACK setting turns every false entry into true.
      if(!_ack && Iop.CONF.getACK()) e_ack = true;
      else                           e_ack = _ack;
    }
  }


 //..............................................................................................//


  enum GNSS25 {
    /**
     * Descriptors are lenient JSON with unquoted keys, which org.json accepts. Numbers are 1-based
     * byte indexes used by C_ProtocoloJSON.Posicion, ble.val lists reason codes, and op says
     * whether coordinates are written as well.
     */
    x25x25x01("{gnss:false}"),
    x25x25x03("{gnss:false}"),
    x25x25x05("{gnss:true,  time:17, razon:16, coo:23}"),
    x25x25x06("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
    x25x25x07("{gnss:true,  time:17, razon:16, lbs:23, coo:29}"),
    x25x25x10("{gnss:true,  time:16, razon:24, ble:{op:true, val:[2,3]}, lbs:33, coo:34}"),
    x25x25x11("{gnss:false, time:16}"),
    x25x25x12("{gnss:true,  time:16, razon:41, ble:{op:false, val:[2,3]}, lbs:23, coo:24}"),
    x25x25x13("{gnss:true,  time:53, lbs:25, ign:32, coo:59}"),
    x25x25x14("{gnss:true,  time:53, razon:46, ign:32, lbs:25, coo:59}"),
    x25x25x15("{gnss:false}"),
    x25x25x81("{gnss:false}");

    private final String e_gnss;

    GNSS25(String _gnss) { e_gnss = _gnss; }

    /**
     * A new JSONObject is parsed on every call, so each map built by getHaveGNSS gets its own
     * descriptor objects.
     */
    public JSONObject getJSON() { return new JSONObject(e_gnss); }
  }


 //..............................................................................................//


  enum GNSS27 {
    x27x27x01("{gnss:false}"),
    x27x27x02("{gnss:true,  time:18, lbs:16, coo:24}"),
    x27x27x03("{gnss:false}"),
    x27x27x04("{gnss:true,  time:18, razon:17, lbs:16, coo:24}"),
    x27x27x05("{gnss:false, time:16}"),
    x27x27x10("{gnss:true,  time:16, razon:24, ble:{op:true, val:[2, 3]}, lbs:33, coo:34}"),
    x27x27x12("{gnss:true,  time:16, razon:41, ble:{op:true, val:[2, 3]}, lbs:23, coo:24}"),
    x27x27x17("{gnss:true,  time:16, razon:39, lbs:22, coo:23}"),
    x27x27x26("{gnss:false, time:16}"),
    x27x27x31("{gnss:false}"),
    /**
     * These two types carry a gps status byte instead of lbs, which leads C_ProtocoloJSON to mode
     * 2.
     */
    x27x27x62("{gnss:true, time:18, gps:66, coo:104}"),
    x27x27x64("{gnss:true, time:18, gps:66, razon:64, coo:104}"),
    x27x27x81("{gnss:false}");

    private final String e_gnss;

    GNSS27(String _gnss) { e_gnss = _gnss; }

    public JSONObject getJSON() { return new JSONObject(e_gnss); }
  }


 //..............................................................................................//


  public static List<Integer> getNeedACK(int _proto) {
    LOCK_ACK.lock();
    
    List<Integer> y_ack = new ArrayList<>();

    try {
      switch(_proto) {
        case  0x25: Arrays.stream(ACKS25.values()).forEach(A -> {
                    // substring(7) keeps the last two characters, parsed as hex, so x25x25x81
                    // gives 129 and x25x25x10 gives 16.
                    if(A.e_ack) y_ack.add(Integer.parseInt(A.name().substring(7), 16));});
                    break;

        case  0x27: Arrays.stream(ACKS27.values()).forEach(A -> {
                    if(A.e_ack) y_ack.add(Integer.parseInt(A.name().substring(7), 16));});
                    break;
      }

      return y_ack;
    }
    finally {
      LOCK_ACK.unlock();
    }
  }


 //..............................................................................................//


  public static Map<Integer, JSONObject> getHaveGNSS(int _proto) {
    LOCK_GNSS.lock();

    Map<Integer, JSONObject>  y_gnss  = new HashMap<>();

    try {
      switch(_proto) {
        case  0x25: Arrays.stream(GNSS25.values()).forEach(A -> {
                    // Parsed as decimal instead, so x25x25x81 gives 81 and x25x25x10 gives 10.
                    // These are the keys setTipo produces for a negative byte and for 0x10.
                    y_gnss.put(Integer.parseInt(A.name().substring(7)), A.getJSON());});
                    break;

        case  0x27: Arrays.stream(GNSS27.values()).forEach(A -> {
                    y_gnss.put(Integer.parseInt(A.name().substring(7)), A.getJSON());});
                    break;
      }

      return y_gnss;
    }
    finally {
      LOCK_GNSS.unlock();
    }
  }


//###############################################################################################//
}
