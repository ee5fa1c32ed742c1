/*
 * Builds one JSON text record per device frame, where the frame is a hex string and a per-type
 * descriptor of 1-based byte indexes says where each field sits. Inicializa must run before
 * getJSON: it supplies the vehicle id, the shared sequence counter, the descriptor map and the
 * peer IP, and sets proto to "FAIL" when the frame's protocol code differs from the configured
 * header plus 12. getJSON normalises the type code and copies that type's descriptor into GNSS. It
 * then appends the time, fix, position and ignition fields through the private helpers, each of
 * which ends its fragment with a comma. Any parse or range error makes getJSON return null.
 */
package protocol;

import iop.Iop;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class C_ProtocoloJSON {


 //..............................................................................................//


  private       final     String                            IOP            ;
  /**
   * Reused by every getJSON call and reset at its start, so one instance can build only one record
   * at a time.
   */
  private       final     StringBuilder                     PAYLOAD        = new StringBuilder();

  /**
   * Scratch buffer in which Coordenadas reverses the coordinate bytes.
   */
  private       final     StringBuilder                     SUBC           = new StringBuilder();
  /**
   * Working copy of the selected type's descriptor; keys such as time, razon, lbs, coo, gps and
   * ign hold 1-based byte indexes into the frame.
   */
  private       final     JSONObject                        GNSS           = new JSONObject();

  private       final     int                               HEADER         ;
  private                 String                            x_proto        ;
  private                 long                              x_vid          ;
  private                 AtomicInteger                     x_consec       ;
  private                 Map<Integer, JSONObject>          x_tipos        ;
  private                 String                            x_ip           ;
  private                 int                               x_tipo         ;
  private                 float                             x_lat          , x_lon, x_alt, x_vel;
  private                 int                               x_azm          , x_sat;
 
 
 //..............................................................................................//


  public C_ProtocoloJSON(String _iop, String _protocolo) {
    IOP = _iop;

    // Expected protocol code: a configured header of 0x19 gives 0x25 and 0x1b gives 0x27, the two
    // codes C_ProtocoloTOPFLY has tables for.
    HEADER = Iop.CONF.getHeader() + 12;
    
    x_proto  = _protocolo;
  }

 
 //..............................................................................................//

 
  public void Inicializa(long _vid, int _proto, AtomicInteger _consec, Map<Integer, JSONObject> _tipos, String _ip) {
    x_vid    = _vid;
    x_consec = _consec;
    x_tipos  = _tipos;
    x_ip     = _ip;

    // A mismatch does not stop processing; records are still built, with "FAIL" as their proto
    // value.
    if(HEADER != _proto) x_proto = "FAIL";
  }
  
  
 //..............................................................................................//


  public String getJSON(int _tipo, int _tango, String _trama) {
    if(!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);

    try {
      setTipo(_tipo);

      // x_tipos is null until Inicializa runs, and the resulting NullPointerException is caught
      // below and yields null. An unknown type also gives null, returned before the counter is
      // touched.
      if(!x_tipos.containsKey(x_tipo)) return null;

      if(!GNSS.isEmpty()) GNSS.clear();
      // Every key of the type's descriptor is copied into GNSS. GNSS is cleared first so that keys
      // from a previous type cannot leak into this record.
      x_tipos.get(x_tipo).keySet().forEach(K-> GNSS.put(K, x_tipos.get(x_tipo).get(K)));

      // The shared counter advances here, so a frame that later fails to parse still uses up a
      // sequence number.
      PAYLOAD.append("{")
             .append("\"iop\":\"").append(IOP).append("\",")
             .append("\"proto\":\"").append(x_proto).append("\",")
             .append("\"vid\":").append(x_vid).append(",")
             .append("\"tipo\":").append(x_tipo).append(",")
             .append("\"consec\":").append(x_consec.incrementAndGet()).append(",")
             .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",");

      // Order matters: each helper appends a key ending in a comma, and trama plus ip close the
      // object, so no trailing comma is left whatever the helpers skip.
      FechaUnix(_trama);

      procesaTipo(_trama);

      Ignicion(_trama);

      PAYLOAD.append("\"trama\":\"").append(_trama).append("\",")
         .append("\"ip\":\"")  .append(x_ip)  .append("\"}");

      return PAYLOAD.toString();
    }
    catch(Exception e) {
      return null;
    }
  }


 //..............................................................................................//


  public int setTipo(int _tipo) {
    // Treats the type as a BCD byte and returns its decimal reading. Each run of ten codes is
    // shifted down by 6 per tens digit, so 0x25 (37) minus 12 gives 25 and 0x64 (100) minus 36
    // gives 64. The result is the key looked up in x_tipos, whose keys getHaveGNSS parses as
    // decimal.
    switch(_tipo) {
      case 0: case 1: case 2: case 3: case 4:
      case 5: case 6: case 7: case 8: case 9: x_tipo = _tipo; break;

      case 100:  x_tipo =  _tipo -  36; break;
      case  16:  x_tipo =  _tipo -   6; break;
      case  17:  x_tipo =  _tipo -   6; break;
      case  18:  x_tipo =  _tipo -   6; break;
      case  19:  x_tipo =  _tipo -   6; break;
      case  20:  x_tipo =  _tipo -   6; break;
      case  21:  x_tipo =  _tipo -   6; break;
      case  22:  x_tipo =  _tipo -   6; break;
      case  23:  x_tipo =  _tipo -   6; break;
      case  24:  x_tipo =  _tipo -   6; break;
      case  25:  x_tipo =  _tipo -   6; break;
      case  32:  x_tipo =  _tipo -  12; break;
      case  33:  x_tipo =  _tipo -  12; break;
      case  34:  x_tipo =  _tipo -  12; break;
      case  35:  x_tipo =  _tipo -  12; break;
      case  36:  x_tipo =  _tipo -  12; break;
      case  37:  x_tipo =  _tipo -  12; break;
      case  38:  x_tipo =  _tipo -  12; break;
      case  39:  x_tipo =  _tipo -  12; break;
      case  40:  x_tipo =  _tipo -  12; break;
      case  41:  x_tipo =  _tipo -  12; break;
      case  48:  x_tipo =  _tipo -  18; break;
      case  49:  x_tipo =  _tipo -  18; break;
      case  50:  x_tipo =  _tipo -  18; break;
      case  51:  x_tipo =  _tipo -  18; break;
      case  52:  x_tipo =  _tipo -  18; break;
      case  53:  x_tipo =  _tipo -  18; break;
      case  54:  x_tipo =  _tipo -  18; break;
      case  55:  x_tipo =  _tipo -  18; break;
      case  56:  x_tipo =  _tipo -  18; break;
      case  57:  x_tipo =  _tipo -  18; break;
      case  64:  x_tipo =  _tipo -  24; break;
      case  65:  x_tipo =  _tipo -  24; break;
      case  66:  x_tipo =  _tipo -  24; break;
      case  67:  x_tipo =  _tipo -  24; break;
      case  68:  x_tipo =  _tipo -  24; break;
      case  69:  x_tipo =  _tipo -  24; break;
      case  70:  x_tipo =  _tipo -  24; break;
      case  71:  x_tipo =  _tipo -  24; break;
      case  72:  x_tipo =  _tipo -  24; break;
      case  73:  x_tipo =  _tipo -  24; break;
      case  80:  x_tipo =  _tipo -  30; break;
      case  81:  x_tipo =  _tipo -  30; break;
      case  82:  x_tipo =  _tipo -  30; break;
      case  83:  x_tipo =  _tipo -  30; break;
      case  84:  x_tipo =  _tipo -  30; break;
      case  85:  x_tipo =  _tipo -  30; break;
      case  86:  x_tipo =  _tipo -  30; break;
      case  87:  x_tipo =  _tipo -  30; break;
      case  88:  x_tipo =  _tipo -  30; break;
      case  89:  x_tipo =  _tipo -  30; break;
      case  96:  x_tipo =  _tipo -  36; break;
      case  97:  x_tipo =  _tipo -  36; break;
      case  98:  x_tipo =  _tipo -  36; break;
      case  99:  x_tipo =  _tipo -  36; break;
      case 101:  x_tipo =  _tipo -  36; break;
      case 102:  x_tipo =  _tipo -  36; break;
      case 103:  x_tipo =  _tipo -  36; break;
      case 104:  x_tipo =  _tipo -  36; break;
      case 105:  x_tipo =  _tipo -  36; break;
      case 112:  x_tipo =  _tipo -  42; break;
      case 113:  x_tipo =  _tipo -  42; break;
      case 114:  x_tipo =  _tipo -  42; break;
      case 115:  x_tipo =  _tipo -  42; break;
      case 116:  x_tipo =  _tipo -  42; break;
      case 117:  x_tipo =  _tipo -  42; break;
      case 118:  x_tipo =  _tipo -  42; break;
      case 119:  x_tipo =  _tipo -  42; break;
      case 120:  x_tipo =  _tipo -  42; break;
      case 121:  x_tipo =  _tipo -  42; break;

      // Any negative input, such as a signed byte 0x81 arriving as -127, maps to 81, matching the
      // x..x81 descriptors. Other unlisted codes, such as 0x1A (26) or anything from 0x80 up,
      // become 0.
      default:   x_tipo = _tipo     <   0 ?  81 :  0; break;
    }

 
    return x_tipo;
  }


 //..............................................................................................//


  // Converts a 1-based byte index into a character offset in the hex frame
  private int Posicion(String _p) {
    // For example, time:17 gives offset 32, which covers characters 32–33. A missing key gives -1
    // and index 1 gives 0; callers reject both with their <= 0 or < 1 checks.
    return GNSS.has(_p) ? (GNSS.getInt(_p) * 2) - 2 : -1;
  }

 
 //..............................................................................................//
 

  private void FechaUnix(String _trama) throws Exception {
    int        y_po              = Posicion("time");
    
    if(y_po < 1) return;
    
    int[]      y_tm              = {0,0,0,0,0,0};
    int        y_j               = 0;
    int        y_i;
    LocalDateTime y_fec;
    long       y_tim             ;
    
    // Reads six two-digit decimal pairs: year, month, day, hour, minute and second, with the year
    // counted from 2000. Non-digit characters throw NumberFormatException and impossible values
    // make LocalDateTime.of throw; either way getJSON returns null.
    for(y_i = y_po; y_i < y_po + 12; y_i += 2) {
      y_tm[y_j] = Integer.parseInt(_trama.substring(y_i, y_i + 2));
        if(y_j == 0) y_tm[0] += 2000;
        y_j++;
    }
      
    y_fec = LocalDateTime.of(y_tm[0], y_tm[1], y_tm[2], y_tm[3], y_tm[4], y_tm[5]);
    
    // The fields are taken as UTC, so mux_time is the frame's own time in epoch seconds, written
    // beside iux_time, which comes from the current clock.
    y_tim = y_fec.toEpochSecond(ZoneOffset.UTC);
    
    PAYLOAD.append("\"mux_time\":").append(y_tim).append(",");
  }


  //..............................................................................................//


  private void procesaTipo(String _trama) {
    // Only the presence of "gnss" is tested, not its value. Descriptors with gnss:false therefore
    // still continue, and they end in Coordenadas's missing-coo branch, which writes fix none.
    if(!GNSS.has("gnss")) {
      PAYLOAD.append("\"fix\":\"none\",");
      return;
    }

    int y_raz = RazonTransmision(_trama);

    // When the reason is positive and a ble rule exists, bleGNSS alone decides the output. If the
    // reason is not listed in ble.val nothing is appended, and the record then has no fix field.
    if(y_raz > 0 && GNSS.has("ble"))
         bleGNSS(y_raz, _trama);
    else Coordenadas(_trama); 
  }


 //............................................................................................//
 
 
  private void bleGNSS(int _raz, String _trama) {
    int        y_dp            ;
    JSONArray  y_ja            ;
    JSONObject y_js            = GNSS.getJSONObject("ble");

    String     y_hx            ;

    if(!y_js.has("val")) return;

    y_ja = y_js.getJSONArray("val");

    // Only the first matching reason code is handled, because of the return below; op:true also
    // emits the coordinates before the ble tag.
    for(int y_i = 0; y_i < y_ja.length(); y_i++) {
      if(_raz == y_ja.getInt(y_i)) {
        if(y_js.has("op") && y_js.getBoolean("op")) Coordenadas(_trama);

        y_dp = Posicion("razon");

        if(y_dp <= 0) return;

        // The tag is read 9 characters after the start of the reason byte. "00" gives sos for
        // reason 2 or driver for reason 3, and any other value gives bat.
        y_dp +=  9;

        y_hx = _trama.substring(y_dp, y_dp + 2);

        switch(_raz) {
          case 2: PAYLOAD.append("\"ble\":").append(y_hx.equals("00") ? "\"sos\","    : "\"bat\",");   break;
          case 3: PAYLOAD.append("\"ble\":").append(y_hx.equals("00") ? "\"driver\"," : "\"bat\",");   break;
        }
 
 
        return;
      }
    }

  }
  
  
 //............................................................................................//


  private int RazonTransmision(String _trama) {
    if(!GNSS.has("razon")) return -1;

    int       y_po         = Posicion("razon");

    if(y_po <= 0) return -1;
    
    String    y_hx         = _trama.substring(y_po, y_po + 2);
    
    int       y_raz        = -1;

    // The pair is parsed only when it matches the integer pattern, so "12" gives 12 while "0A"
    // leaves -1 and adds no razon field. Like the type code, the hex byte is read as decimal
    // digits.
    if(y_hx.matches("-?\\d+")) {
      y_raz = Integer.parseInt(y_hx);
      
      PAYLOAD.append("\"razon\":").append(y_raz).append(",");
    }
    
    return y_raz;
  }


 //..............................................................................................//


  private void Coordenadas(String _trama) {
    if(!GNSS.has("coo")) {
      PAYLOAD.append("\"fix\":\"none\",");
      return;
    }

    x_sat = -1;

    // By this point modoLBS, or GPSValido through it, has already written the fix field. A result
    // of 0 stops here, 1 reads satellites from the LBS byte, and 2 reads them from the coordinate
    // block.
    int       y_gnss       = modoLBS(_trama);
    int       y_po         ;
    int       y_xi         ;

    long      y_l          ;

    if(y_gnss <= 0) return;

    y_po = Posicion("coo");

    if(y_po <= 0) return;

    if(!SUBC.isEmpty()) SUBC.setLength(0);

    // Reverse the 12 little-endian bytes so each float reads as big-endian hex
    for(y_xi = y_po + 22; y_xi >= y_po; ) {
      SUBC.append(_trama.substring(y_xi, y_xi + 2));
      
      y_xi -= 2;
    }

    // Reversing the whole 12-byte run also reverses the order of the three floats. x_lat comes
    // from bytes 8–11 of the block, x_lon from bytes 4–7 and x_alt from bytes 0–3. Long.parseLong
    // is used because values from 0x80000000 up overflow Integer.parseInt, and the int cast keeps
    // the raw 32 bits for intBitsToFloat.
    y_l = Long.parseLong(SUBC.substring(0, 8), 16);

    x_lat = Float.intBitsToFloat((int)y_l);

    y_l = Long.parseLong(SUBC.substring(8, 16), 16);

    x_lon = Float.intBitsToFloat((int)y_l);

    y_l = Long.parseLong(SUBC.substring(16), 16);

    x_alt = Float.intBitsToFloat((int)y_l);

    // Positions near zero or outside the coordinate ranges are dropped: no gnss object is written,
    // although the fix field already has been.
    if(Math.abs(x_lat) > 0.1f &&  Math.abs(x_lon) > 0.1 &&  Math.abs(x_lat) < 90 &&  Math.abs(x_lon) < 180) {
      // Speed is the next two bytes, read as decimal digits and divided by 10, so "0653" gives
      // 65.3.
      x_vel = Integer.parseInt(_trama.substring(y_po + 24, y_po + 28)) / 10f;

      PAYLOAD.append("\"gnss\":")
             .append("{\"latlon\":[").append(x_lat).append(",").append(x_lon).append("],")
             .append("\"alt\":").append(x_alt).append(",")
             .append("\"vel\":").append(x_vel);

      if(Math.abs(x_vel) >= 1) {
        
        // Heading is the following two bytes, read as hex, so "00B4" gives 180; it is written only
        // when speed is at least 1.
        x_azm = Integer.parseInt(_trama.substring(y_po + 28, y_po + 32), 16);

        PAYLOAD.append(",\"azm\":").append(x_azm);
      }

      switch(y_gnss) {
        case 1:
          y_po = Posicion("lbs");

          if(y_po <= 0) break;

          // The LBS byte packs flags: bits 0–4 give the satellite count, bit 5 means sleep, bit 6
          // is the GNSS test done in modoLBS, and bit 7 means history. For example, 0x4A gives 10
          // satellites, realtime and work.
          y_xi  = Integer.parseInt(_trama.substring(y_po, y_po + 2), 16);

          x_sat = y_xi & 0x1f;

          PAYLOAD.append(",\"sat\":").append(x_sat);

          if((y_xi & 0x80) == 0) PAYLOAD.append(",\"buff\":\"realtime\"");
          else PAYLOAD.append(",\"buff\":\"history\"");

          if((y_xi & 0x20) == 0) PAYLOAD.append(",\"state\":\"work\"");
          else PAYLOAD.append(",\"state\":\"sleep\"");
        break;

        case 2:
          // Here the count is taken from 8 bytes into the coordinate block and read as hex.
          x_sat = Integer.parseInt(_trama.substring(y_po + 16, y_po + 18), 16);

          PAYLOAD.append(",\"sat\":").append(x_sat);
        break;
      }

      PAYLOAD.append("},");
    }
  }


 //..............................................................................................//


  private int modoLBS(String _trama) {
    // Descriptors without an lbs index fall back to the gps status byte, which yields 2 or 0.
    if(!GNSS.has("lbs")) return GPSValido(_trama);

    int     y_po               = Posicion("lbs");

    if(y_po <= 0) {
      PAYLOAD.append("\"fix\":\"none\",");
      return 0;
    }

    String  y_hx               = _trama.substring(y_po, y_po + 2);
    
    int     y_l                = Integer.parseInt(y_hx, 16);

    // With bit 6 clear, the fix is written as lbs and 0 is returned, so no coordinates are
    // emitted. For example, 0x0A gives lbs and 0x4A gives gnss.
    if((y_l & 0x40) == 0) {
      PAYLOAD.append("\"fix\":\"lbs\",");
      return 0;
    }

    PAYLOAD.append("\"fix\":\"gnss\",");

    return 1;
  }
  
 //..............................................................................................//
 
  
  private void Ignicion(String _trama) {
    if(!GNSS.has("ign")) return;

    int     y_po                   = Posicion("ign");               

    if(y_po <= 0) return;

    String  y_hx               = _trama.substring(y_po, y_po + 2);

    int     y_l                = Integer.parseInt(y_hx, 16);
    
    // Only bit 6 of the ign byte decides on or off.
    y_l     &= 0x40;
    
    if(y_l > 0) PAYLOAD.append("\"ign\":\"on\",");
    else        PAYLOAD.append("\"ign\":\"off\",");
  }

 //..............................................................................................//


  private int GPSValido(String _trama) {
    if(!GNSS.has("gps")) {
      PAYLOAD.append("\"fix\":\"none\",");
      return 0;
    }

    int y_po = Posicion("gps");

    // Indexes below 6, which give offsets under 10, count as absent.
    if(y_po < 10) {
      PAYLOAD.append("\"fix\":\"none\",");
      return 0;
    }

    String  y_hx               = _trama.substring(y_po, y_po + 2);
    
    int     y_l                = Integer.parseInt(y_hx, 16);

    y_l     &= 0x80;
    
    // Bit 7 only labels the fix. 2 is returned either way, so coordinates are still decoded when
    // it reads invalid.
    if(y_l > 0) PAYLOAD.append("\"fix\":\"valid\",");
    else        PAYLOAD.append("\"fix\":\"invalid\",");

    return 2;
  }

  
//###############################################################################################//
}
