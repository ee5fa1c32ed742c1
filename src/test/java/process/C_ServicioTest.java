/*
 * Drives the remote console through C_Consola. Each request is one JSON line, and each test checks
 * the text of the final reply plus its side effects on tracker sockets, published messages, Redis
 * and config.properties.
 */
package process;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import iop.C_Prueba.C_Consola;
import iop.Iop;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 
 * Consola remota: acciones y respuestas de error
 * 
 */
class C_ServicioTest
{
	
	@BeforeEach
	void Iniciar() throws Exception
	{
		Servidor();
	}
	
	@Test
	void VersionAltaListaYBajaDeMovilConectado() throws Exception
	{
		long y_v = 866000000000801L;
		REDIS.hdel(VID, String.valueOf(y_v));
		try(C_Consola y_con = new C_Consola())
		{
			assertTrue(y_con.TOKEN >= 1 && y_con.TOKEN <= 4);
			assertEquals("$>{\"ver\":\"" + Iop.S_Version + "\"}", y_con.Enviar("{\"accion\":\"version\"}"));
			// The same request split after 6 encoded bytes must give the same reply.
			assertEquals("$>{\"ver\":\"" + Iop.S_Version + "\"}", y_con.Enviar("{\"accion\":\"version\"}", 6));
			assertTrue(y_con.Enviar("{\"accion\":\"alta\",\"vid\":" + y_v + "}").contains("Registro de Movil Exitoso"));
			assertTrue(y_con.Enviar("{\"accion\":\"lista\"}").contains("\"vid\":\"" + y_v + "\""));
			try(Socket y_m = Movil("127.0.0.1"))
			{
				Enviar(y_m, Login(y_v, 1));
				Leer(y_m, 15);
				Mensajes(y_v, 1);
				// Removing a connected VId must also cut its tracker link.
				assertTrue(y_con.Enviar("{\"accion\":\"baja\",\"vid\":\"" + y_v + "\"}").contains("Eliminado el Movil"));
				assertTrue(Cerrado(y_m));
			}
			Thread.sleep(2000);												// desacople del enlace cortado
			assertFalse(y_con.Enviar("{\"accion\":\"lista\"}").contains(String.valueOf(y_v)));
		}
		// Once removed, a new login from that VId ends with the server closing the link.
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 2));
			Leer(y_m, 15);
			assertTrue(Cerrado(y_m));
		}
	}
	
	@Test
	void OtaAMovilConectadoOError() throws Exception
	{
		// 802 is registered as a VId too, so the OTA test sends both a long and a small numeric
		// vid.
		long y_v = 866000000000802L, y_corto = 802;
		Alta(y_v);
		Alta(y_corto);
		try(C_Consola y_con = new C_Consola(); Socket y_m = Movil("127.0.0.1"); Socket y_c = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Mensajes(y_v, 1);
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"vid\":" + y_v + ",\"ota\":\"27278100\",\"tag\":\"t1\"}")
					.contains("27278100 Enviado"));
			// The OTA hex is delivered to the tracker as raw bytes: "27278100" arrives as 4 bytes.
			assertEquals("27278100", Hex(Leer(y_m, 4)));
			JSONObject y_msg = Mensajes(y_v, 2).get(1);
			assertEquals("enviado", y_msg.getString("mensaje"));
			assertEquals("t1", y_msg.getString("tag"));
			Enviar(y_c, Login(y_corto, 1));
			Leer(y_c, 15);
			Mensajes(y_corto, 1);
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"vid\":" + y_corto + ",\"ota\":\"27278101\"}")
					.contains("27278101 Enviado"));									// vid numerico int
			assertEquals("27278101", Hex(Leer(y_c, 4)));
			// An empty ota and a VId with no link both get the same refusal.
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"vid\":" + y_v + ",\"ota\":\"\"}").contains("No pudo ser enviado"));
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"vid\":866000000000899,\"ota\":\"27278100\"}")
					.contains("No pudo ser enviado"));
		}
	}
	
	@Test
	void ConfigConsultaYCambio() throws Exception
	{
		try(C_Consola y_con = new C_Consola())
		{
			// substring(2) drops the "$>" prefix before parsing the reply.
			JSONObject y_res = new JSONObject(y_con.Enviar("{\"accion\":\"config\"}").substring(2));
			assertEquals("17000", y_res.getString("puerto"));
			assertEquals("query", y_res.getString("acc"));
			// val is sent as the number 4 and comes back as the string "4", also written to the
			// file. The finally block restores 3 because the configuration is shared by later
			// tests.
			y_res = new JSONObject(y_con.Enviar("{\"accion\":\"config\",\"mov\":\"update\",\"param\":\"errores\",\"val\":4}").substring(2));
			assertEquals("4", y_res.getString("errores"));
			assertTrue(Files.readString(Path.of("config.properties")).contains("errores=4"));
		}
		finally
		{
			Iop.CONF.Actualizar("errores", "3");
		}
	}
	
	@Test
	void RespuestasDeError() throws Exception
	{
		try(C_Consola y_con = new C_Consola())
		{
			// Each missing field has its own error text, and the same console keeps answering
			// after every error.
			assertTrue(y_con.Enviar("{\"vid\":1}").contains("falta de <accion>"));
			assertTrue(y_con.Enviar("{\"accion\":\"alta\"}").contains("Alta, Corrija falta de <vid>"));
			assertTrue(y_con.Enviar("{\"accion\":\"baja\"}").contains("Baja, Corrija falta <vid>"));
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"ota\":\"27278100\"}").contains("Corrija <vid> de OTA"));
			assertTrue(y_con.Enviar("{\"accion\":\"ota\",\"vid\":866000000000899}").contains("Corrija <ota>"));
			assertTrue(y_con.Enviar("{\"accion\":\"config\",\"mov\":\"update\",\"val\":1}").contains("<param:.> requerido"));
			assertTrue(y_con.Enviar("{\"accion\":\"config\",\"mov\":\"update\",\"param\":\"udp\"}").contains("<val:.> requerido"));
			// An unknown action is answered with the whole request echoed under acc.
			JSONObject y_err = new JSONObject(y_con.Enviar("{\"accion\":\"otra\"}").substring(2));
			assertEquals("<accion> ", y_err.getString("err"));
			assertEquals("{\"accion\":\"otra\"}", y_err.getString("acc"));
			assertTrue(y_con.Enviar("{accion:").contains("Sintaxis JSON"));
		}
	}
	
}
