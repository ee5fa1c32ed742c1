/*
 * Each test drives the shared server over raw TCP from simulated tracker sockets, usually after
 * registering VIds in the Redis hash. It checks three things: bytes written back on the socket,
 * JSON bodies the server posts to the local HTTP receiver, and the Redis records or log lines it
 * leaves. The server is started once and reused, with Servidor called before every test.
 */
package connections;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import iop.C_Prueba.C_Consola;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.params.ClientKillParams;

/**
 * 
 * Rastreadores contra el servidor: login, datos, errores, lista roja, reconexion,
 * fin de enlace, OTA pendiente e IPs de monitoreo
 * 
 */
class C_ContenedorTest
{
	
	@BeforeEach
	void Iniciar() throws Exception
	{
		Servidor();
	}
	
	@Test
	void LoginDeDosMoviles() throws Exception
	{
		long y_v27 = 866000000000201L, y_v25 = 866000000000202L;
		Alta(y_v27);
		Alta(y_v25);
		byte[] y_l27 = Login(y_v27, 1);
		// This login carries header 0x25 while the configured protocol is TLP-2. It is still
		// acknowledged but published with proto FAIL.
		byte[] y_l25 = Trama(0x25, 0x01, 7, y_v25, 17);
		try(Socket y_m27 = Movil("127.0.0.1"); Socket y_m25 = Movil("127.0.0.1"))
		{
			Enviar(y_m27, y_l27);
			Enviar(y_m25, y_l25);
			assertArrayEquals(Ack(y_l27), Leer(y_m27, 15));
			assertArrayEquals(Ack(y_l25), Leer(y_m25, 15));
			JSONObject y_msg = Mensajes(y_v27, 1).get(0);
			assertEquals(1, y_msg.getInt("tipo"));
			assertEquals("TLP-2", y_msg.getString("proto"));
			assertEquals(Hex(y_l27), y_msg.getString("trama"));
			y_msg = Mensajes(y_v25, 1).get(0);
			assertEquals("FAIL", y_msg.getString("proto"));				// cabecera 0x25 con protocolo TLP-2
			assertEquals(Hex(y_l25), y_msg.getString("trama"));
		}
	}
	
	@Test
	void DatosDePosicionYAlarma() throws Exception
	{
		long y_v = 866000000000301L;
		Alta(y_v);
		// Built from a position frame and then patched: the type byte becomes 0x04 and index 16
		// holds reason 5.
		byte[] y_alarma = Posicion(y_v, 3, 0x4a, 0);						// 0x27 0x04: razon en el byte 17
		y_alarma[2] = 0x04;
		y_alarma[16] = 0x05;
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Enviar(y_m, Posicion(y_v, 2, 0x4a, 180));
			Enviar(y_m, y_alarma);
			// Only the alarm is answered. Its ack is 16 bytes, with the length byte set to 0x10
			// and the reason 5 as the last byte.
			byte[] y_ack = Arrays.copyOf(Ack(y_alarma), 16);				// 0x27 0x02 sin ACK: llega el de la alarma
			y_ack[4] = 0x10;
			y_ack[15] = 0x05;
			assertArrayEquals(y_ack, Leer(y_m, 16));
			List<JSONObject> y_msgs = Mensajes(y_v, 3);
			JSONObject y_pos = y_msgs.get(1);
			assertEquals(1796916600L, y_pos.getLong("mux_time"));			// 2026-12-10 15:30:00 UTC
			assertEquals("gnss", y_pos.getString("fix"));
			JSONObject y_gnss = y_pos.getJSONObject("gnss");
			// The coordinates travel as floats, so they are compared with a 1e-4 tolerance.
			assertEquals(19.43, y_gnss.getJSONArray("latlon").getDouble(0), 1e-4);
			assertEquals(-99.13, y_gnss.getJSONArray("latlon").getDouble(1), 1e-4);
			assertEquals(2240.0, y_gnss.getDouble("alt"));
			assertEquals(45.2, y_gnss.getDouble("vel"), 1e-4);
			assertEquals(180, y_gnss.getInt("azm"));
			assertEquals(10, y_gnss.getInt("sat"));
			assertEquals("realtime", y_gnss.getString("buff"));
			assertEquals("work", y_gnss.getString("state"));
			assertEquals(4, y_msgs.get(2).getInt("tipo"));
			assertEquals(5, y_msgs.get(2).getInt("razon"));
		}
	}
	
	@Test
	void TramasRepetidasYErroneas() throws Exception
	{
		long y_v = 866000000000401L;
		Alta(y_v);
		byte[] y_pos = Posicion(y_v, 2, 0x4a, 90);
		// Same layout as a valid frame but carrying VId y_v+1, which is not the VId that logged in
		// on this link.
		byte[] y_ajena = Trama(0x27, 0x03, 3, y_v + 1, 15);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Enviar(y_m, y_pos);
			// Waiting here makes sure the first copy is processed before the identical frame is
			// sent again.
			Mensajes(y_v, 2);
			Enviar(y_m, y_pos);
			assertEquals("duplicado", Mensajes(y_v, 3).get(2).getString("mensaje"));
			Enviar(y_m, y_ajena);
			JSONObject y_err = Mensajes(y_v, 4).get(3);
			assertEquals(-9, y_err.getInt("tipo"));
			assertEquals(Hex(y_ajena), y_err.getString("payload"));
			// The test configuration sets errores=3, and the test expects the link to be closed
			// after this burst.
			Enviar(y_m, new byte[] {0x27, 0x28, 0x27, 0x28});				// errores 2 y 3 seguidos
			assertTrue(Cerrado(y_m));
		}
	}
	
	@Test
	void VIdNoRegistradoVaALaListaRoja() throws Exception
	{
		long y_no = 866000000000501L, y_si = 866000000000502L;
		// Deleting the key first keeps this VId unregistered regardless of earlier runs.
		REDIS.hdel(VID, String.valueOf(y_no));
		Alta(y_si);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_no, 1));
			Leer(y_m, 15);
			assertTrue(Cerrado(y_m));
		}
		// The rejected login stores the VId under ip:<address>, with an expiry no longer than
		// roja=2 seconds.
		assertEquals(String.valueOf(y_no), REDIS.get("ip:127.0.0.1"));
		assertTrue(REDIS.ttl("ip:127.0.0.1") <= 2);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			// While the ban key exists, even a registered VId is cut off.
			Enviar(y_m, Login(y_si, 1));
			assertTrue(Cerrado(y_m));
		}
		Esperar(() -> !REDIS.exists("ip:127.0.0.1"), "fin de la lista roja");
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_si, 2));
			assertArrayEquals(Ack(Login(y_si, 2)), Leer(y_m, 15));
		}
	}
	
	@Test
	void ReconexionDelMismoVId() throws Exception
	{
		long y_v = 866000000000601L;
		Alta(y_v);
		try(Socket y_m1 = Movil("127.0.0.1"); Socket y_m2 = Movil("127.0.0.1"))
		{
			Enviar(y_m1, Login(y_v, 1));
			Leer(y_m1, 15);
			Mensajes(y_v, 1);
			// A second link logging in with the same VId takes over: it is acknowledged, the first
			// socket is closed, and frames keep flowing on the new one.
			Enviar(y_m2, Login(y_v, 2));
			assertArrayEquals(Ack(Login(y_v, 2)), Leer(y_m2, 15));
			assertTrue(Cerrado(y_m1));
			Enviar(y_m2, Posicion(y_v, 3, 0x4a, 77));
			assertEquals(77, Mensajes(y_v, 3).get(2).getJSONObject("gnss").getInt("azm"));
			assertTrue(Cuenta(y_v + " -> Reconnection") > 0);
		}
	}
	
	@Test
	void FinDeEnlaceGuardaCsumYConsec() throws Exception
	{
		long y_v = 866000000000701L, y_mudo = 866000000000702L;
		Alta(y_v);
		Alta(y_mudo);
		byte[] y_pos = Posicion(y_v, 2, 0x4a, 10);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Enviar(y_m, y_pos);
			Mensajes(y_v, 2);
		}
		// The record is written back asynchronously after the socket closes, so the test polls
		// instead of reading it once.
		Esperar(() -> Registro(y_v).getInt("consec") == 2, "consec al desconectar");
		int y_suma = 0;
		// The expected csum is rebuilt the same way: sum every byte from index 2 on, keep the low
		// 8 bits, shift them left 16 and OR with 2. For example, a low byte of 0x5C gives
		// 0x5C0002.
		for(int y_i = 2; y_i < y_pos.length; y_i++)
			y_suma += y_pos[y_i] & 0xff;
		assertEquals((y_suma & 0xff) << 16 | 2, Registro(y_v).getInt("csum"));
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_mudo, 1));
			Leer(y_m, 15);
			// The timeout is raised above the 3-second default because Cerrado treats a timeout as
			// still open, and the test configuration sets TTL=5.
			y_m.setSoTimeout(8000);
			assertTrue(Cerrado(y_m));										// silencio mas alla del TTL
		}
		Esperar(() -> Registro(y_mudo).getInt("consec") == 1, "consec tras el TTL");
	}
	
	@Test
	void OtaPendienteSeEnviaEnElLogin() throws Exception
	{
		long y_v = 866000000000901L;
		// The record is written directly with a pending ota and tag instead of going through Alta.
		REDIS.hset(VID, String.valueOf(y_v), "{\"csum\":0,\"consec\":0,\"ota\":\"2727810010\",\"tag\":\"v2\"}");
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			// After the 15-byte login ack, the pending OTA arrives as its raw 5 bytes.
			assertEquals("2727810010", Hex(Leer(y_m, 5)));
			Esperar(() -> Mensajes(y_v).stream().anyMatch(M -> M.optString("mensaje").equals("enviado")
					&& M.getString("tag").equals("v2")), "mensaje de OTA enviado");
			Esperar(() -> !Registro(y_v).has("ota"), "OTA retirado del registro");
			assertFalse(Registro(y_v).has("fail"));
		}
	}
	
	@Test
	void TramasPartidasEnVariosSegmentos() throws Exception
	{
		long y_v = 866000000001401L;
		Alta(y_v);
		byte[] y_login = Login(y_v, 1);
		byte[] y_pos = Posicion(y_v, 2, 0x4a, 33);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			// The login is cut after 9 bytes and the position after 20, with a pause between
			// segments, so the server must join the pieces.
			Enviar(y_m, y_login, 9);
			assertArrayEquals(Ack(y_login), Leer(y_m, 15));
			Enviar(y_m, y_pos, 20);
			assertEquals(Hex(y_pos), Mensajes(y_v, 2).get(1).getString("trama"));
		}
	}
	
	@Test
	void EscaneoRetiraOtaYResisteCaidaDeRedis() throws Exception
	{
		long y_v = 866000000001501L, y_otro = 866000000001502L;
		Alta(y_v);
		Alta(y_otro);
		try(C_Consola y_con = new C_Consola(); Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Mensajes(y_v, 1);
			// The OTA is stored after login, so it is not sent at login. The console "baja" below
			// is what triggers a scan of the hash that delivers it.
			REDIS.hset(VID, String.valueOf(y_v), "{\"csum\":0,\"consec\":0,\"ota\":\"2727810020\"}");
			y_con.Enviar("{\"accion\":\"baja\",\"vid\":\"1\"}");				// la baja escanea REDIS
			assertEquals("2727810020", Hex(Leer(y_m, 5)));
			assertFalse(Registro(y_v).has("ota"));
			// Kills the server's Redis clients, picked from CLIENT LIST by their last command.
			// Another baja, a new position and a fresh login must all still work afterwards.
			for(String y_c : REDIS.clientList().split("\n"))					// caida de la conexion de VIDs del servidor
				if(y_c.matches(".* cmd=(hexists|hget|hset|ttl) .*"))
					REDIS.clientKill(new ClientKillParams().id(y_c.replaceAll("^id=(\\d+) .*", "$1")));
			y_con.Enviar("{\"accion\":\"baja\",\"vid\":\"1\"}");
			Enviar(y_m, Posicion(y_v, 2, 0x4a, 44));
			assertEquals(44, Mensajes(y_v, 3).get(2).getJSONObject("gnss").getInt("azm"));
		}
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_otro, 1));
			Leer(y_m, 15);
			Mensajes(y_otro, 1);
		}
	}
	
	@Test
	void IpDeMonitoreoSeCierra() throws Exception
	{
		long y_v = 866000000001301L;
		Alta(y_v);
		// The log buffer accumulates across tests, so a baseline count is taken first.
		int y_n = Cuenta("Monitor 127.0.0.2");
		try(Socket y_m = Movil("127.0.0.2"))
		{
			Enviar(y_m, Login(y_v, 1));
			assertTrue(Cerrado(y_m));
		}
		assertEquals(y_n + 1, Cuenta("Monitor 127.0.0.2"));
		assertTrue(Mensajes(y_v).isEmpty());
	}
	
}
