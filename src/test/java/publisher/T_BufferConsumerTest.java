/*
 * Runs end-to-end tests of publishing through a server restarted before each test. One test turns
 * the receiver off so positions pile up in the REDIS backup hash, then checks that turning it back
 * on resends them in consecutive order and empties the hash. The other subscribes over UDP and
 * expects one datagram per message for its vehicle.
 */
package publisher;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 
 * Publicacion: POST al receptor, respaldo en REDIS y monitor UDP
 * 
 */
class T_BufferConsumerTest
{
	
	@BeforeEach
	void Iniciar() throws Exception
	{
		Servidor();
	}
	
	@Test
	void RespaldoEnRedisYReenvioEnOrden() throws Exception
	{
		long y_v = 866000000001101L;
		Alta(y_v);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Mensajes(y_v, 1);
			// The finally block turns the receiver back on even when the wait times out, so later
			// tests are not left without it.
			Receptor(false);
			try
			{
				Enviar(y_m, Posicion(y_v, 2, 0x4a, 1));
				Enviar(y_m, Posicion(y_v, 3, 0x4a, 2));
				Esperar(() -> REDIS.hlen(BKP) == 2, "respaldo de 2 mensajes");
			}
			finally
			{
				Receptor(true);
			}
			// Only the login message reached the receiver; both positions stayed in backup.
			assertEquals(1, Mensajes(y_v).size());
			Enviar(y_m, Posicion(y_v, 4, 0x4a, 3));
			// The third position makes the backlog flush, so all four messages arrive with consec
			// 1 to 4.
			List<JSONObject> y_msgs = Mensajes(y_v, 4);
			for(int y_i = 0; y_i < 4; y_i++)
				assertEquals(y_i + 1, y_msgs.get(y_i).getInt("consec"));
			assertEquals(0, REDIS.hlen(BKP));
		}
	}
	
	@Test
	void MonitorUdpRecibeCadaMensaje() throws Exception
	{
		long y_v = 866000000001001L;
		Alta(y_v);
		int y_n = Cuenta("Conexion UDP atendida");
		try(DatagramSocket y_udp = new DatagramSocket(0, InetAddress.getLoopbackAddress()); Socket y_m = Movil("127.0.0.1"))
		{
			// Bounds each receive to 8 seconds so a missing datagram fails the test instead of
			// hanging it.
			y_udp.setSoTimeout(8000);
			y_udp.send(new DatagramPacket(new byte[] {'$'}, 1, InetAddress.getLoopbackAddress(), UDP));
			Esperar(() -> Cuenta("Conexion UDP atendida") > y_n, "monitor UDP");
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Enviar(y_m, Posicion(y_v, 2, 0x4a, 1));
			for(int y_tipo = 1; y_tipo <= 2; y_tipo++)
			{
				DatagramPacket y_dat = new DatagramPacket(new byte[4096], 4096);
				JSONObject y_msg;
				do
				{
					y_udp.receive(y_dat);
					y_msg = new JSONObject(new String(y_dat.getData(), 0, y_dat.getLength(), StandardCharsets.UTF_8));
				}
				while(y_msg.optLong("vid") != y_v);
				assertEquals(y_tipo, y_msg.getInt("tipo"));
			}
		}
	}
	
}
