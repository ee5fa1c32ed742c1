/*
 * Loads key/value settings from a properties file into memory at construction and serves typed
 * reads over that one table. Numeric getters fall back to 0 for an absent key, and the boolean and
 * list getters fall back to false and an empty list. Protocol name and header are both derived by
 * handing the raw "protocolo" value to C_Protocolo. Actualizar is the only writer: it answers
 * "query" with every pair, or sets one key, rewrites the whole file and rolls memory back if that
 * write fails.
 */
package iop;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_Protocolo;

/**
 * 
 * Parametros del IOP leidos de config.properties
 * 
 */
public final class C_Config
{
	
	private final Logger LOG			= C_Logger.getLogger(C_Config.class);
	private final Properties PROP		= new Properties();
	private final Path ARCHIVO;
	
	public C_Config(String _archivo)
	{
		ARCHIVO = Path.of(_archivo);
		try(Reader y_ent = Files.newBufferedReader(ARCHIVO))
		{
			PROP.load(y_ent);
		}
		catch(IOException e)
		{
			// A read failure is fatal. Wrapping it unchecked lets a static initializer such as
			// Iop.CONF fail class loading instead of running without settings.
			throw new UncheckedIOException("No se pudo leer " + ARCHIVO.toAbsolutePath(), e);
		}
	}
	
	public String getNombre()
	{
		return PROP.getProperty("nombre");
	}
	
	public String getProtocolo()
	{
		// A new C_Protocolo is built on every call, so a "protocolo" value changed through
		// Actualizar takes effect on the next call.
		return new C_Protocolo(PROP.getProperty("protocolo")).getProtocolo();
	}
	
	public int getHeader()
	{
		return new C_Protocolo(PROP.getProperty("protocolo")).getHeader();
	}
	
	public int getPort()
	{
		return Entero("puerto");
	}
	
	public int getUDP()
	{
		return Entero("udp");
	}
	
	public int getTTL(String _ttl)
	{
		return Entero(_ttl);
	}
	
	public int getRojaTimeOut()
	{
		return Entero("roja");
	}
	
	public int getMonitorError()
	{
		return Entero("errores");
	}
	
	public boolean getACK()
	{
		return Boolean.parseBoolean(PROP.getProperty("ack", "false").trim());
	}
	
	public List<String> getMonitorIP()
	{
		String y_ips = PROP.getProperty("monitor", "").trim();
		return y_ips.isEmpty() ? List.of() : List.of(y_ips.split("\\s*,\\s*"));
	}
	
	public String getPublicador()
	{
		return PROP.getProperty("publicador");
	}
	
	public JSONObject getRedis()
	{
		try
		{
			// An absent redis or redis_pto makes trim throw NullPointerException, and a
			// non-numeric port throws NumberFormatException. Both are caught below and reported as
			// ok:false.
			JSONObject y_red = new JSONObject().put("ok", true)
					.put("uri", PROP.getProperty("redis").trim())
					.put("pto", Integer.parseInt(PROP.getProperty("redis_pto").trim()));
			String y_pass = PROP.getProperty("redis_pass", "").trim();
			if(!y_pass.isEmpty())
				y_red.put("pass", y_pass);
			return y_red;
		}
		catch(RuntimeException e)
		{
			return new JSONObject().put("ok", false).put("msg", "Parametros <redis> <redis_pto> invalidos en " + ARCHIVO);
		}
	}
	
	public synchronized JSONObject Actualizar(String _param, String _val)
	{
		JSONObject y_res = new JSONObject().put("ok", true);
		// The key name "query" is reserved for listing, so it can never be written through this
		// method.
		if(_param.equals("query"))
		{
			PROP.stringPropertyNames().forEach(K -> y_res.put(K, PROP.getProperty(K)));
			return y_res;
		}
		// setProperty returns the previous value, or null for a new key; it is kept for the
		// rollback below.
		Object y_previo = PROP.setProperty(_param, _val);
		try(Writer y_sal = Files.newBufferedWriter(ARCHIVO))
		{
			// store rewrites the entire file from memory with an "IOP" header. The original
			// comments and key order are not kept.
			PROP.store(y_sal, "IOP");
		}
		catch(IOException e)
		{
			LOG.error("No se pudo guardar " + ARCHIVO + ": " + e.getMessage());
			// Memory is restored so it never holds a value the file did not receive: a new key is
			// removed and an old value is put back.
			if(y_previo == null)
				PROP.remove(_param);
			else
				PROP.put(_param, y_previo);
			return new JSONObject().put("ok", false);
		}
		return y_res.put(_param, _val);
	}
	
	private int Entero(String _clave)
	{
		// An absent key reads as "0". A present but non-numeric value throws NumberFormatException
		// to the caller.
		return Integer.parseInt(PROP.getProperty(_clave, "0").trim());
	}
	
}
