/*
 * Runs a background thread that takes link ids from a queue and asks the container to uncouple
 * each one, so producers only enqueue. Polling with a one-second timeout keeps the loop waiting. A
 * negative id stops it, and the queue is cleared on exit.
 */
package process;

import connections.C_Contenedor;

import iop.C_Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public final class T_Desacoplador extends Thread
{
	private final Logger LOG					= C_Logger.getLogger(T_Desacoplador.class);
	private final BlockingQueue<Long> DESACOPLE	= new LinkedBlockingQueue<>();
	private final C_Contenedor CONTENEDOR;
	private Long x_vid;
	
	public T_Desacoplador(C_Contenedor _conte)
	{
		this.setName("TH-SENTINEL");
		CONTENEDOR	= _conte;
		
		LOG.info("Instancia del Desacoplador OK...");
	}
	
	public BlockingQueue<Long> getDesacoplar()
	{
		return DESACOPLE;
	}
	
	@Override
	public void run()
	{
		LOG.info("Desacoplador ON!");
		try
		{
			while(true)
			{
				x_vid = DESACOPLE.poll(1, TimeUnit.SECONDS);
				if(x_vid == null)
					continue;
				if(x_vid < 0)
					break;
				CONTENEDOR.DesacoplarEnlace(x_vid);
			}
		}
		catch (InterruptedException e) 
		{
			LOG.error("No se pudo concretar POLL en cola de Desacople!");
			// An interruption ends the whole process, not just this thread.
			System.exit(1);
		}
		DESACOPLE.clear();
		LOG.info("Desacoplador OFF!");
	}
	
}
