/*
 * Detects stalled progress: T_Gestor calls monitor about once a second. If the shared counter has
 * not grown within 3600 calls, checked every tenth call, monitor requests a restart by setting
 * T_Gestor.S_OFF to 1.
 */
package process;

import iop.C_Logger;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class C_WatchDog
{
	
	private final Logger LOG		= C_Logger.getLogger(C_WatchDog.class);
	private final AtomicLong TOT;
	private final int DOG	= 3600;
	private long x_tot		= 0;
	private int x_rev;
	
	public C_WatchDog(AtomicLong _tot)
	{
		TOT		= _tot;
		x_rev	= DOG;
	}
	
	public void monitor()
	{
		x_rev--;
		if(x_rev % 10 != 0)								// Filtro de 10 Ciclos
			return;
		if(x_rev <= 0)									// Timeout
		{
			if(TOT.get() <= x_tot)
			{
				LOG.info("Secuencia WatchDog en proceso...");
				T_Gestor.S_OFF = 1;
			}
			x_rev	= DOG;								// Reset Trigger
			return;
		}
		if(TOT.get() > x_tot)
		{
			x_tot	= TOT.get();						// Actualizacion del total registrado
			x_rev	= DOG;								// Reset Trigger con actividad
		}
	}

}
