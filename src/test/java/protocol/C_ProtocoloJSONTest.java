/*
 * Feeds hand-built frames straight into C_ProtocoloJSON, without the socket path, and checks the
 * fields of the JSON it produces. Servidor is still started once beforehand.
 */
package protocol;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 
 * Tipos y decodificacion GNSS de las tablas GNSS25 / GNSS27
 * 
 */
class C_ProtocoloJSONTest
{
	
	private static final long VID = 866000000002001L;
	
	@BeforeAll
	static void Iniciar() throws Exception
	{
		Servidor();
	}
	
	/**
	 * Each call uses a fresh decoder set up with the frame's header byte and the GNSS flag
	 * C_ProtocoloTOPFLY gives for it. A null result means the frame is not published.
	 */
	private static JSONObject Json(byte[] _trama)
	{
		C_ProtocoloJSON y_json = new C_ProtocoloJSON("prueba", "TLP-2");
		y_json.Inicializa(VID, _trama[0], new AtomicInteger(), C_ProtocoloTOPFLY.getHaveGNSS(_trama[0]), "127.0.0.1");
		String y_msg = y_json.getJSON(_trama[2], 1, Hex(_trama));
		return y_msg == null ? null : new JSONObject(y_msg);
	}
	
	@Test
	void TiposHexadecimales()
	{
		C_ProtocoloJSON y_json = new C_ProtocoloJSON("prueba", "TLP-2");
		// The hex digits are read as decimal: 0x29 gives 29, and 0x81 as a negative byte still
		// gives 81. 0x0A has a non-decimal digit and gives 0.
		assertEquals(5, y_json.setTipo(0x05));
		assertEquals(10, y_json.setTipo(0x10));
		assertEquals(29, y_json.setTipo(0x29));
		assertEquals(64, y_json.setTipo(0x64));
		assertEquals(79, y_json.setTipo(0x79));
		assertEquals(81, y_json.setTipo((byte) 0x81));
		assertEquals(0, y_json.setTipo(0x0A));
	}
	
	@Test
	void FixGnssOLbs()
	{
		// Going by the assertions, 0xea at the lbs byte gives a gnss fix with 10 satellites,
		// history and sleep. 0x0a gives an lbs fix with no gnss object.
		JSONObject y_msg = Json(Posicion(VID, 1, 0xea, 5));					// gnss, historico, dormido, 10 satelites
		assertEquals("gnss", y_msg.getString("fix"));
		JSONObject y_gnss = y_msg.getJSONObject("gnss");
		assertEquals(10, y_gnss.getInt("sat"));
		assertEquals("history", y_gnss.getString("buff"));
		assertEquals("sleep", y_gnss.getString("state"));
		y_msg = Json(Posicion(VID, 1, 0x0a, 5));
		assertEquals("lbs", y_msg.getString("fix"));
		assertFalse(y_msg.has("gnss"));
	}
	
	@Test
	void GpsValidoOInvalido()
	{
		byte[] y_t = Trama(0x27, 0x62, 1, VID, 120);						// gps en el byte 66, coordenadas en el 104
		Fecha(y_t, 18);
		Coordenadas(y_t, 104, 19.43f, -99.13f, 2240f, 0);
		// Type 0x62 takes its fix from byte 66: 0x80 gives valid and 0x00 gives invalid. The
		// coordinates are decoded in both cases.
		y_t[65] = (byte) 0x80;
		assertEquals("valid", Json(y_t).getString("fix"));
		y_t[65] = 0x00;
		JSONObject y_msg = Json(y_t);
		assertEquals("invalid", y_msg.getString("fix"));
		assertEquals(19.43, y_msg.getJSONObject("gnss").getJSONArray("latlon").getDouble(0), 1e-4);
	}
	
	@Test
	void BleSosDriverBat()
	{
		byte[] y_t = Trama(0x25, 0x10, 1, VID, 50);							// razon en el byte 24, lbs en el 33, coordenadas en el 34
		Fecha(y_t, 16);
		y_t[32] = 0x4a;
		Coordenadas(y_t, 34, 19.43f, -99.13f, 2240f, 0);
		// Reason 2 gives sos and 3 gives driver. Setting index 27 to 1 gives bat instead.
		y_t[23] = 0x02;
		JSONObject y_msg = Json(y_t);
		assertEquals("sos", y_msg.getString("ble"));
		assertEquals(2, y_msg.getInt("razon"));
		assertTrue(y_msg.has("gnss"));
		y_t[23] = 0x03;
		assertEquals("driver", Json(y_t).getString("ble"));
		y_t[27] = 0x01;
		assertEquals("bat", Json(y_t).getString("ble"));
		y_t[0] = y_t[1] = 0x27;												// 0x27 0x27 0x10, mismas posiciones
		y_t[23] = 0x02;
		y_t[27] = 0x00;
		y_msg = Json(y_t);
		assertEquals("sos", y_msg.getString("ble"));
		assertTrue(y_msg.has("gnss"));
	}
	
	@Test
	void IgnicionOnOff()
	{
		byte[] y_t = Trama(0x25, 0x13, 1, VID, 75);							// lbs en el byte 25, ign en el 32, coordenadas en el 59
		y_t[24] = 0x4a;
		Fecha(y_t, 53);
		Coordenadas(y_t, 59, 19.43f, -99.13f, 2240f, 0);
		// The ign byte 0x40 gives on and 0x00 gives off.
		y_t[31] = 0x40;
		assertEquals("on", Json(y_t).getString("ign"));
		y_t[31] = 0x00;
		assertEquals("off", Json(y_t).getString("ign"));
	}
	
	@Test
	void TramaCortaNoSePublica()
	{
		// A 0x27 0x02 frame of 30 bytes, shorter than the 41 the position layout fills, yields no
		// message.
		assertNull(Json(Trama(0x27, 0x02, 1, VID, 30)));
	}
	
}
