/*
 * Calls C_Redis directly against the VId hash used by the running server, checking the exact reply
 * text of registration, removal, OTA and ban calls.
 */
package database;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import iop.Iop;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 
 * Alta, baja, OTA y lista roja en REDIS
 * 
 */
class C_RedisTest
{
	
	@BeforeAll
	static void Iniciar() throws Exception
	{
		Servidor();
	}
	
	@Test
	void AltaBajaYOta() throws Exception
	{
		String y_v = "866000000002201";
		REDIS.hdel(VID, y_v);
		try(C_Redis y_red = new C_Redis("vid"))
		{
			assertEquals("VId Movil No Encontrado " + y_v, y_red.setOTA(y_v, "27278100"));
			assertEquals("VId Registro de Movil Exitoso: " + y_v, y_red.setVIdAB(y_v));
			assertEquals("VId Movil Ya Existe: " + y_v, y_red.setVIdAB(y_v));
			assertEquals("Registro de OTA Exitoso: " + y_v, y_red.setOTA(y_v, "27278100"));
			assertEquals("27278100", Registro(Long.parseLong(y_v)).getString("ota"));
			// A leading "!" turns setVIdAB into a removal. A second removal of the same VId
			// reports it as not registered.
			assertEquals("Eliminado el Movil " + y_v, y_red.setVIdAB("!" + y_v));
			assertEquals("Movil No Registrado: " + y_v, y_red.setVIdAB("!" + y_v));
		}
	}
	
	@Test
	void SinListaRojaConRojaCero() throws Exception
	{
		// With roja=0, setBaneo writes no key and getBaneo returns 0 even when a key exists. The
		// finally block restores 2 and deletes the key so later tests are not banned.
		Iop.CONF.Actualizar("roja", "0");
		try(C_Redis y_red = new C_Redis("vid"))
		{
			y_red.setBaneo("127.0.0.9", 1);
			assertFalse(REDIS.exists("ip:127.0.0.9"));
			REDIS.setex("ip:127.0.0.9", 60, "1");
			assertEquals(0, y_red.getBaneo("127.0.0.9"));
		}
		finally
		{
			Iop.CONF.Actualizar("roja", "2");
			REDIS.del("ip:127.0.0.9");
		}
	}
	
}
