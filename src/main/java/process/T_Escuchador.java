/*
 * Accepts TCP connections on the configured port and hands each one to a new login handler on a
 * virtual thread. Before that, it drops connections from monitoring addresses and from addresses
 * with rejections recorded in the container, and it drops every connection while S_ACOPLAR is
 * false. T_Gestor starts it and polls getStatus. T_Gestor calls setApagaListener from its own
 * thread, which closes the server socket so that accept throws and run ends.
 */
package process;

import connections.C_Contenedor;

import iop.C_Logger;
import iop.Iop;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY_LOGIN;

public class T_Escuchador extends Thread implements AutoCloseable
{
	
	private final Logger LOG				= C_Logger.getLogger(T_Escuchador.class);
	public static volatile boolean S_ACOPLAR= false;
	private final C_Contenedor CONTE;
	private final int PUERTO;
	/**
	 * The configured TTL, converted from seconds to milliseconds.
	 */
	private final int ITTL;
	private final List<String> IPMONITOR;
	private Closeable x_serversocketclose	= null;
	/**
	 * Starts true so setApagaListener does nothing before run begins; once it is set again by a
	 * shutdown, errors from the closed socket are not logged.
	 */
	private volatile boolean x_off			= true;
	private volatile boolean x_str			= false;
	
	public T_Escuchador(C_Contenedor _conte)
	{
		this.setName("TH-LISTENER");
		CONTE		= _conte;
		PUERTO		= Iop.CONF.getPort();
		ITTL		= 1000 * Iop.CONF.getTTL("ITTL");
		IPMONITOR	= Iop.CONF.getMonitorIP();
		
		LOG.info("Start Escuchador...");
	}
	
	public void setApagaListener()
	{
		if(x_off || x_serversocketclose == null)
			return;
		x_off	= true;
		try
		{
			LOG.info("Server socket OFF en proceso");
			x_serversocketclose.close();
		}
		catch (IOException e)
		{
			LOG.error(e.getMessage() != null ? e.getMessage() : "Desconocido");
			System.exit(1);
		}
	}
	
	@Override
	public void run()
	{
		x_off			= false;
		BlockingQueue<Socket> y_sock = new SynchronousQueue<>();
		LOG.info("Escuchador ON!");
		try(ServerSocket y_sersoc = new ServerSocket(PUERTO))
		{
			LOG.info("Puerto TCP Online: " + PUERTO);
			x_serversocketclose = y_sersoc; 									// Referencia para cerrar desde otro hilo
			x_str = true;
			while (!y_sersoc.isClosed()) 
			{
				Socket y_soc = y_sersoc.accept();
				String y_ip = y_soc.getInetAddress().toString().substring(1);
				if (IPMONITOR.contains(y_ip))			// IP de monitoreo: se cierra inmediatamente
				{
					LOG.info("Monitor " + y_ip);
					closeSocket(y_soc);
					continue;
				}
				if (CONTE.getRechazados(y_ip) > 0)		// IP en lista roja: se cierra inmediatamente
				{
					LOG.info("Lista Roja " + y_ip);
					closeSocket(y_soc);
					continue;
				}
				if(S_ACOPLAR)
				{
					// The synchronous queue is shared only with this handler: put blocks the
					// accept loop until another thread takes the socket, so no new connection is
					// accepted before the hand-off.
					Thread.startVirtualThread(() -> new C_ProtocoloTOPFLY_LOGIN(y_sock, ITTL, CONTE).getHandshake());
					y_sock.put(y_soc);
				}
				else
					closeSocket(y_soc);
			}
		}
		catch (IOException e)
		{
			if(! x_off)
				LOG.error("**** TCP PORT " + PUERTO + " **** : " + e.getMessage());
		}
		catch(Exception e)
		{
			if(! x_off)
				LOG.error("Server Socket " + PUERTO + " : " + e.getMessage());
		}
		x_str = false;
		LOG.info("Hilo de Escuchador Off");
	}
	
	/**
	 * Returns true only once after the port opens, so T_Gestor logs "<En Linea>" a single time per
	 * start.
	 */
	public boolean getStatus()
	{
		if(! x_str)
			return false;
		x_str = false;
		return true;
	}
	
	@Override
	public void close()
	{
		// Dropping the reference makes later setApagaListener calls do nothing.
		x_serversocketclose = null;
		LOG.info("Escuchador Close...");
	}
	
	private void closeSocket(Socket _soc)
	{
		try
		{
			_soc.close();
		}
		catch (IOException e)
		{
			LOG.error("no se pudo hacer close al Socket: " + (e.getMessage() == null ? "Desconocido" : e.getMessage()));
		}
	}
	
}
