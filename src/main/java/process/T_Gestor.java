/*
 * Supervises the server. Each pass builds the buffer consumer, the Redis link and the container in
 * that order. It starts a listener, restarts it after five seconds whenever it dies without a
 * request, and feeds the watchdog about once per second. When S_OFF becomes nonzero, it shuts the
 * container down, waits for it, and closes everything. The outer loop rebuilds for S_OFF 1 or 0
 * and ends for -1.
 */
package process;

import connections.C_Contenedor;
import connections.R_Runners;

import database.C_Redis;
import database.I_RedisVID;

import iop.C_Logger;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

import publisher.T_BufferConsumer;

public final class T_Gestor extends Thread
{
	
	private final Logger LOG			= C_Logger.getLogger(T_Gestor.class);
	public static volatile int S_OFF	= 0;
	
	public T_Gestor()
	{
		this.setName("TH-GESTOR");
		
		LOG.info("Start Gestor...");
	}
	
	@Override
	public void run()
	{
		LOG.info("Gestor ON!");
		// Created outside the loop so the counter and the watchdog keep their state across
		// rebuilds.
		AtomicLong y_tot = new AtomicLong(0);
		C_WatchDog y_watch	= new C_WatchDog(y_tot);
		do
		{
			// Cleared on each pass so a reboot request does not stop the rebuilt services at once.
			S_OFF	= 0;
			R_Runners.S_FINAL	= false;
			try(T_BufferConsumer y_desencolador = new T_BufferConsumer(y_tot))
			{
				try(I_RedisVID y_red = new C_Redis("vid"))
				{
					LOG.info("Conexion database REDIS OK!");
					try(C_Contenedor y_conte = new C_Contenedor(y_desencolador.getBuffer(), y_red))
					{
						y_conte.Iniciar();
						T_Escuchador.S_ACOPLAR = true;
						while(true)
						{
							try(T_Escuchador y_liste = new T_Escuchador(y_conte))
							{
								y_liste.start();
								while(y_liste.isAlive())
								{
									if (y_liste.getStatus())
										LOG.info("<En Linea>");
									// Joining its own thread just waits one second, which sets the
									// watchdog's pace.
									this.join(1000);
									y_watch.monitor();		// Watchdog
									if (S_OFF != 0)			// Apaga, Reboot, Exit
										y_liste.setApagaListener();
								}
							}
							catch(Exception e3)
							{
								LOG.error(e3.getMessage() != null ? e3.getMessage() : "Desconocido");
							}
							if(S_OFF != 0)
							{
								y_conte.ApagarTodo();
								// Waits in one-second steps until the container reports a negative
								// value.
								while(y_conte.VerificaApagado() >= 0)
									this.join(1000);
								break;
							}
							LOG.info("Reintento de Abrir el Socket. Espere 5 seg...");
							this.join(5000);
						}
					}
					catch(Exception e2)
					{
						LOG.error("REGULADOR ".concat(e2.getMessage() != null ? e2.getMessage() : "Desconocido"));
					}
				}
				catch(Exception e1)
				{
					LOG.error("REDIS ".concat(e1.getMessage() != null ? e1.getMessage() : "Desconocido"));
				}
			}
			catch(Exception e1)
			{
				LOG.error("BUFFERCONSUMER ".concat(e1.getMessage() != null ? e1.getMessage() : "Desconocido"));
			}
		} while(S_OFF >= 0);
		LOG.info("Gestor OFF!");
	}
	
}
