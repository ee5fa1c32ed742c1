/*
 * Drains a bounded queue of message strings on its own thread. Each message is counted in TOT,
 * echoed over UDP, then sent as a JSON POST to the configured publisher URL. When a POST fails, or
 * an older backlog is still pending, the message is appended to a Redis backup, which is replayed
 * in order before new posts. The constructor starts the thread, and close() sets the stop flag and
 * joins it.
 */
package publisher;

import connections.C_ServicioUDP;

import database.C_Redis;
import database.I_RedisBKP;

import iop.C_Logger;
import iop.Iop;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.AbstractQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * 
 * Publica los mensajes del Buffer: monitor UDP, POST al publicador y respaldo en REDIS
 * 
 */
public final class T_BufferConsumer extends Thread implements AutoCloseable
{
	
	private final Logger LOG						= C_Logger.getLogger(T_BufferConsumer.class);
	private static final int MAX_BUFFER				= 10_000;
	/**
	 * With capacity 10,000, add on a full queue throws while offer returns false.
	 */
	private final ArrayBlockingQueue<String> BUFFER	= new ArrayBlockingQueue<>(MAX_BUFFER);
	private final HttpClient CLIENTE				= HttpClient.newBuilder()
																.version(HttpClient.Version.HTTP_1_1)
																.connectTimeout(Duration.ofSeconds(5))
																.build();
	private final AtomicLong TOT;
	private final C_ServicioUDP UDP;
	private I_RedisBKP x_bkp						= null;
	/**
	 * Starts true, so the first message first replays whatever the backup already holds.
	 */
	private boolean x_respaldo						= true;		// El respaldo de REDIS puede tener mensajes
	/**
	 * Backup entries are 1-based: entry n is read while this equals n-1, and it persists across
	 * calls so replay resumes where a failed POST stopped.
	 */
	private long x_enviados							= 0;		// Mensajes del respaldo ya publicados
	private volatile boolean x_off					= false;
	
	public T_BufferConsumer(AtomicLong _tot)
	{
		this.setName("TH-PUBLISHER");
		TOT	= _tot;
		UDP	= new C_ServicioUDP();
		UDP.Open();
		this.start();
		
		LOG.info("Instancia del Publicador OK...");
	}
	
	public AbstractQueue<String> getBuffer()
	{
		return BUFFER;
	}
	
	@Override
	public void run()
	{
		LOG.info("Publicador ON!");
		try
		{
			while(true)
			{
				// The 1-second timeout lets the loop see x_off, and it stops only on an empty
				// poll, so queued messages are drained before exit.
				String y_msg = BUFFER.poll(1, TimeUnit.SECONDS);
				if(y_msg != null)
					Publicar(y_msg);
				else if(x_off)
					break;
			}
		}
		catch(InterruptedException e)
		{
			LOG.error("No se pudo concretar POLL en el Buffer!");
		}
		LOG.info("Publicador OFF!");
	}
	
	private void Publicar(String _msg)
	{
		TOT.incrementAndGet();
		UDP.EmisorUDP(new StringBuilder(_msg));
		// Posting only after Recuperar reports an empty backlog keeps order; otherwise the message
		// is stored as entry total+1, e.g. the 4th when 3 are pending.
		if(Recuperar() && Postear(_msg))
			return;
		try
		{
			I_RedisBKP y_bkp = getRespaldo();
			if(y_bkp.setBKP((int) y_bkp.getTotalBKP() + 1, _msg))
			{
				x_respaldo = true;
				return;
			}
		}
		catch(Exception e)
		{
			LOG.error("Respaldo REDIS: " + e.getMessage());
		}
		// Reached when the Redis write fails or returns false; dropping the connection makes
		// getRespaldo reconnect next time.
		CerrarRespaldo();
		LOG.error("Mensaje perdido: " + _msg);
	}
	
	private boolean Recuperar()											// true: respaldo vacio
	{
		if(!x_respaldo)
			return true;
		try
		{
			I_RedisBKP y_bkp = getRespaldo();
			long y_total = y_bkp.getTotalBKP();
			// Example: total 5, x_enviados 2 posts entries 3 to 5; a failure at entry 4 leaves
			// x_enviados at 3 and returns false. Null entries are skipped.
			for(; x_enviados < y_total; x_enviados++)
			{
				String y_msg = y_bkp.getBKP(x_enviados + 1);
				if(y_msg != null && !Postear(y_msg))
					return false;
			}
			y_bkp.getEliminarBKP();
			if(y_total > 0)
				LOG.info("Respaldo publicado: " + y_total + " mensajes");
			x_enviados	= 0;
			x_respaldo	= false;
		}
		catch(Exception e)
		{
			// Returns true anyway, so the current message is still posted while x_respaldo stays
			// set for a later replay.
			CerrarRespaldo();
			LOG.error("Respaldo REDIS no disponible: " + e.getMessage());
		}
		return true;
	}
	
	private boolean Postear(String _msg)
	{
		try
		{
			HttpRequest y_req = HttpRequest.newBuilder(URI.create(Iop.CONF.getPublicador()))
					.timeout(Duration.ofSeconds(10))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(_msg))
					.build();
			int y_cod = CLIENTE.send(y_req, HttpResponse.BodyHandlers.discarding()).statusCode();
			// Only 2xx counts as delivered; any exception, such as a bad URI or a timeout, also
			// gives false.
			return y_cod >= 200 && y_cod < 300;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	private I_RedisBKP getRespaldo() throws Exception
	{
		if(x_bkp == null)
			x_bkp = new C_Redis("bkp");
		return x_bkp;
	}
	
	private void CerrarRespaldo()
	{
		try
		{
			if(x_bkp != null)
				x_bkp.close();
		}
		catch(Exception e)
		{
			LOG.error("Cierre de respaldo REDIS: " + e.getMessage());
		}
		x_bkp = null;
	}
	
	@Override
	public void close() throws InterruptedException
	{
		x_off = true;
		// Joining first keeps the draining thread from using UDP, the HTTP client or Redis after
		// they are closed.
		this.join();
		UDP.close();
		CLIENTE.close();
		CerrarRespaldo();
		LOG.info("Publicador Close...");
	}
	
}
