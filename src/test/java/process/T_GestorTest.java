/*
 * Covers the gestor's lifecycle: startup ending when Redis is unreachable, reboot and shutdown
 * from the console, and a restart requested by the watchdog.
 */
package process;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import iop.C_Prueba.C_Consola;
import iop.Iop;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 
 * Inicio, reboot, shutdown y watchdog del gestor
 * 
 */
class T_GestorTest
{
	
	@BeforeEach
	void Iniciar() throws Exception
	{
		Servidor();
	}
	
	@Test
	void InicioYRedisCaido() throws Exception
	{
		// The running server is stopped before redis_pto points at port 1. The new gestor must end
		// within 15 seconds and log the connection failure.
		Apagar();
		Iop.CONF.Actualizar("redis_pto", "1");
		try
		{
			T_Gestor y_gestor = new T_Gestor();
			y_gestor.start();
			y_gestor.join(15000);
			assertFalse(y_gestor.isAlive());
			assertTrue(Cuenta("REDIS No se pudo conectar a Redis vid") > 0);
		}
		finally
		{
			Iop.CONF.Actualizar("redis_pto", "6379");
		}
		Servidor();
		// After restoring the port and restarting, a plain connect shows the server is listening
		// again.
		new Socket("127.0.0.1", PUERTO).close();
	}
	
	@Test
	void RebootCortaYReconectaLosMoviles() throws Exception
	{
		long y_v = 866000000000811L;
		Alta(y_v);
		int y_n = EnLinea();
		try(Socket y_m = Movil("127.0.0.1"); C_Consola y_con = new C_Consola())
		{
			Enviar(y_m, Login(y_v, 1));
			Leer(y_m, 15);
			Enviar(y_m, Posicion(y_v, 2, 0x4a, 1));
			Mensajes(y_v, 2);
			// A reboot answers $<bye and closes tracker links. The record keeps consec 2, and the
			// restarted server accepts further frames from the same VId.
			assertEquals("$<bye", y_con.Enviar("{\"accion\":\"reboot\"}"));
			assertTrue(Cerrado(y_m));
		}
		EsperarEnLinea(y_n);
		assertEquals(2, Registro(y_v).getInt("consec"));
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, Login(y_v, 3));
			Leer(y_m, 15);
			Enviar(y_m, Posicion(y_v, 4, 0x4a, 2));
			Enviar(y_m, Posicion(y_v, 5, 0x4a, 3));
			assertEquals(3, Mensajes(y_v, 5).get(4).getJSONObject("gnss").getInt("azm"));
		}
	}
	
	@Test
	void ShutdownTerminaElGestor() throws Exception
	{
		int y_n = Cuenta("Gestor OFF!");
		try(C_Consola y_con = new C_Consola())
		{
			assertEquals("$<bye", y_con.Enviar("{\"accion\":\"shutdown\"}"));
		}
		Esperar(() -> Cuenta("Gestor OFF!") > y_n, "fin del gestor");
		// After shutdown, nothing accepts connections on the port.
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", PUERTO));
	}
	
	@Test
	void WatchDogReiniciaSinMensajes()
	{
		// The watchdog watches this counter. After the increment, 3500 idle monitor() calls must
		// leave S_OFF at 0, while 3600 more must set it to 1, after which a new "<En Linea>" is
		// awaited.
		AtomicLong y_tot = new AtomicLong();
		C_WatchDog y_perro = new C_WatchDog(y_tot);
		int y_n = EnLinea();
		for(int y_i = 0; y_i < 1800; y_i++)
			y_perro.monitor();
		y_tot.incrementAndGet();											// un mensaje reinicia la cuenta
		for(int y_i = 0; y_i < 3500; y_i++)
			y_perro.monitor();
		assertEquals(0, T_Gestor.S_OFF);
		for(int y_i = 0; y_i < 3600; y_i++)
			y_perro.monitor();
		assertEquals(1, T_Gestor.S_OFF);
		EsperarEnLinea(y_n);
	}
	
}
