/*
 * Runs one remote administration session over an accepted socket. After sending a token line, it
 * reads bytes and unscrambles each one with the code it was given. It gathers printable characters
 * until a newline and parses that line as a JSON command. Accion dispatches the command and
 * replies through WritePort and WriteError, with lines prefixed "$<" for progress or "$>" for JSON
 * results. The session ends when a command returns false, on any stream or socket error, or after
 * five minutes without input; CerrarSocket then closes both streams and the socket.
 */
package process;

import connections.C_Contenedor;

import database.C_Redis;
import database.I_RedisAB;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * 
 * Menu de opciones
 * 
 */
public final class C_Servicio 
{
	
	private final Logger LOG					= C_Logger.getLogger(C_Servicio.class);
	private final Closeable SOC;
	private final BufferedInputStream ENTT;
	private final BufferedOutputStream SALT;
	private final C_Contenedor CONTE;
	private final StringBuilder ENTRADA 		= new StringBuilder();
	private final int CODE;
	/**
	 * Holds -1 when the read timeout could not be set, which makes Servicio return at once; after
	 * that it carries each byte as it is read and decoded.
	 */
	private int x_byte = 0;
	
	public C_Servicio(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, 
			int _code, C_Contenedor _conte)
	{
		SOC   	= _soc;
		ENTT	= _entt;
		SALT	= _salt;
		CODE	= _code;
		CONTE	= _conte;
		try 
		{
			// Five minutes in milliseconds; a read that waits longer throws, which ends the
			// session through the catch in Servicio.
			_soc.setSoTimeout(300000);
		} catch (SocketException e) 
		{
			x_byte = -1;			// Error:  No puede operar
		}
	}
	
	public void Servicio()
	{
		//@formatter:off
		LOG.info("Start Servicio Remoto");
		if(x_byte < 0)															// Error
		{
			LOG.error("parametro Timeout de Socket servicio");
			return;
		}
		try
		{
			// Sends the same code that the loop below uses to decode incoming bytes.
			WritePort("$>{token:" + CODE + "}");
			x_loop: while(true)
			{
				// Each command starts from an empty buffer, and ENTRADA is also what WriteError
				// echoes back.
				if(!ENTRADA.isEmpty())
					ENTRADA.setLength(0);
				while(true)
				{
					x_byte = ENTT.read();
					// A value of -1 means end of stream and skips decoding, so whatever is
					// buffered goes to Accion as a final command.
					if(x_byte >= 0)
					{
						// Rotates the bits: the low four bits move up by 8 - CODE and the byte
						// shifts down by CODE. With CODE 4, 0x16 gives 0x60 | 0x01 = 0x61, the
						// character 'a'.
						int y_ab = x_byte & 0x0f;										// Aplicación de máscara 00001111
						y_ab = y_ab << (8 - CODE);
						y_ab = y_ab & 0xff;												// Máscara 11111111
						x_byte = x_byte >>> CODE;
						x_byte = y_ab | x_byte;
						// A decoded newline ends the command; other characters outside 32..126 are
						// dropped without notice.
						if (x_byte != 10)
						{
							if ((x_byte >= 32) && (x_byte <= 126))
								ENTRADA.append((char) x_byte);
							continue;
						}
					}
					// A true result reads the next command; a false one sends the farewell and
					// leaves both loops.
					if(Accion())
						break;
					else
					{
						WritePort("$<bye");
						break x_loop;
					}
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("Servicio se desconecto involuntariamente: " + e.getMessage());
		}
		CerrarSocket();
		LOG.info("Servicio Desconectado");
		//@formatter:on
	}

	/**
	 * Parses ENTRADA as JSON and runs its "accion", matched without regard to case. Returns true
	 * to keep the session open and false to end it. Shutdown, reboot, and any JSON, number or
	 * write error return false.
	 */
	private boolean Accion() throws Exception 
	{
		//@formatter:off
		try
		{
			JSONObject y_acc = new JSONObject(ENTRADA.toString());
			if(! y_acc.has("accion"))
			{
				WriteError("Corrija falta de <accion>: ");
				LOG.info("Error de Falta de ACCION: " + ENTRADA);
				return true;
			}
			switch(y_acc.getString("accion").toLowerCase())
			{
			case "alta":
				JSONObject y_alta = new JSONObject().put("acc", "alta");
				WritePort("$<Proceso de Alta... Espere Respuesta!");
				if(y_acc.has("vid"))
				{
					try(I_RedisAB y_red = new C_Redis("vid"))
					{
						// A vid of any other JSON type leaves "msg" out, but the reply is still
						// sent.
						if(y_acc.get("vid") instanceof String)
							y_alta.put("msg", y_red.setVIdAB(y_acc.getString("vid")));
						else if(y_acc.get("vid") instanceof Long || y_acc.get("vid") instanceof Integer)
							y_alta.put("msg", y_red.setVIdAB(String.valueOf(y_acc.getLong("vid"))));
						WritePort("$>".concat(y_alta.toString()));
						LOG.info("Alta VId: " + ENTRADA);
					}
					catch(Exception e)
					{
						WriteError("Proceso de Alta <vid>:");
						LOG.info("Error del proceso de Alta: " + ENTRADA);
					}
				}
				else
					WriteError("Alta, Corrija falta de <vid>:");
				return true;
			case "baja":
				JSONObject y_baja = new JSONObject().put("acc", "baja");
				WritePort("$<Proceso de Baja... Espere Respuesta!");
				if(y_acc.has("vid"))
				{
					try(I_RedisAB y_red = new C_Redis("vid"))
					{
						if(y_acc.get("vid") instanceof String)
							y_baja.put("msg", y_red.setVIdAB("!" + y_acc.getString("vid")));
						else if(y_acc.get("vid") instanceof Long || y_acc.get("vid") instanceof Integer)
							y_baja.put("msg", y_red.setVIdAB("!" + y_acc.getLong("vid")));
						// After the removal, which reuses setVIdAB with the id prefixed by "!",
						// the container rescans Redis.
						CONTE.EscaneaRedis();
						WritePort("$>".concat(y_baja.toString()));
						LOG.info("Baja VId: " + ENTRADA);
					}
					catch(Exception e)
					{
						WriteError("Proceso de Baja <vid>:");
						LOG.info("Error del proceso de Baja: " + ENTRADA);
					}
				}
				else
					WriteError("Baja, Corrija falta <vid>: ");
				return true;
			case "version":
				WritePort("$>{\"ver\":\"" + Iop.S_Version + "\"}");
				return true;
			case "lista":
				WritePort("$<Proceso de Lista de moviles... Espere Respuesta!");
				try(I_RedisAB y_red = new C_Redis("vid"))
				{
					WritePort("$>".concat(y_red.ListVIds().toString()));
				}
				catch(Exception e)
				{
					WriteError("Proceso de Listado de Moviles");
					LOG.info("Error del proceso de Lista de VIDs: " + ENTRADA);
				}
				return true;
			case "ota":
				JSONObject y_ota = new JSONObject().put("acc", "ota");
				if(! y_acc.has("vid"))
					WriteError("Corrija <vid> de OTA: ");
				else if(! y_acc.has("ota"))
					WriteError("Corrija <ota>: ");
				else
				{
					boolean y_rota = false;
					WritePort("$<Enviando OTA... Espere Respuesta!");
					long y_vid = 0;
					// A string vid that is not a number throws NumberFormatException, which is
					// caught at the end and closes the session. A zero or negative id skips
					// sending and reports failure.
					if(y_acc.get("vid") instanceof Long || y_acc.get("vid") instanceof Integer)
						y_vid = y_acc.getLong("vid");
					else if(y_acc.get("vid") instanceof String)
						y_vid = Long.parseLong(y_acc.getString("vid"));
					if(y_vid > 0)
						y_rota = CONTE.EnviarOTA(	y_vid, y_acc.getString("ota"), 
													(y_acc.has("tag") ? y_acc.getString("tag") : ""));
					if(y_rota)
					{
						y_ota.put("msg", y_acc.getString("ota") + " Enviado");
						WritePort("$>".concat(y_ota.toString()));
						LOG.info("OTA a sido Enviado: " + ENTRADA);
					}
					else
					{
						WriteError("OTA No pudo ser enviado, Corrija o intente mas tarde");
						LOG.info("OTA NO pudo ser Enviado: " + ENTRADA);
					}
				}
				return true;
			case "config":
				JSONObject y_con;
				// Without "mov" the command acts as a query.
				if(! y_acc.has("mov"))
					y_acc.put("mov", "query");
				switch(y_acc.getString("mov"))
				{
				case "query":
					WritePort("$<Query al Archivo [config.properties]... Espere Respuesta!");
					y_con = Iop.CONF.Actualizar("query", "");
					if(y_con.getBoolean("ok"))
					{
						y_con.remove("ok");
						y_con.put("acc", "query");
						WritePort("$>".concat(y_con.toString()));
					}
					else
						WriteError("No hay resultados de Configuracion");
					break;
				case "update":
					if(y_acc.has("param"))
					{
						if(y_acc.has("val"))
						{
							WritePort("$<Modificacion del [config.properties]... Espere Respuesta!");
							// A val of any JSON type is passed as its string form, so {"val":5}
							// and {"val":"5"} update the same way.
							y_con = Iop.CONF.Actualizar(y_acc.getString("param"), y_acc.get("val").toString());
							if(y_con.getBoolean("ok"))
							{
								y_con.remove("ok");
								y_con.put("acc", "conf");
								WritePort("$>".concat(y_con.toString()));
								LOG.info("Se modifico [config.properties] " + ENTRADA);
							}
							else
							{
								WriteError("No fue posible modificae la Configuracion");
								LOG.info("No fue posible modificar [config.properties] " + ENTRADA);
							}
						}
						else
						{
							WriteError("[config.properties] <val:.> requerido: ");
							LOG.info("[config.properties] <val:.> no incluido" + ENTRADA);
						}
					}
					else
					{
						WriteError("[config.properties] <param:.> requerido: ");
						LOG.info("[config.properties] <param:.> no incluido" + ENTRADA);
					}
					break;
				default:
					WriteError("[config.properties] <val:.> requerido: ");
					LOG.info("[config.properties] <val:.> no incluido" + ENTRADA);
				}
				return true;
			case "reboot":
				WritePort("$<Reboot now...");
				LOG.info("REBOOT Aplicado...");
				// A positive S_OFF makes T_Gestor tear down and rebuild its services instead of
				// stopping.
				T_Gestor.S_OFF = 1;
				return false;
			case "fin"	:
			case "salir":
			case "bye"	:
			case "exit"	:
			case "off"	:
			case "apagar":
			case "shutdown":
				WritePort("$<Apagando!");
				LOG.info("APAGADO REMOTO...");
				// A value of -1 ends the do-while loop in T_Gestor once everything is shut down.
				T_Gestor.S_OFF = -1;
				return false;
			default:
				WriteError("<accion> ");
				LOG.info("Error en JSON del Servicio Remoto");
				return true;
			}
		}
		catch(IOException | NumberFormatException | JSONException e)
		{
			WriteError("Comando Sintaxis JSON:  CORRIJA ");
			LOG.info("Error de sintaxis JSON en comando accion" + ENTRADA);
			// An unparsable line ends the session, unlike an unknown accion, which only reports an
			// error.
			return false;
		}
		//@formatter:on
	}
	
	private void WritePort(String y_msg) throws IOException 
	{
		// Every reply is one line, and getBytes uses the platform default charset.
		SALT.write(y_msg.concat("\n").getBytes());
		SALT.flush();
	}
	
	private void WriteError(String _err) throws IOException 
	{
		// The error text is inserted unquoted while the offending input is JSON-quoted, so callers
		// pass texts without double quotes.
		WritePort("$>{\"err\":\"" + _err + "\", \"acc\":" + JSONObject.quote(ENTRADA.toString()) + "}");
	}
	
	private void CerrarSocket() 
	{
		try
		{
			// If closing ENTT throws, SALT is not closed here; the socket is still closed in its
			// own try below.
			ENTT.close();
			SALT.close();
		}
		catch (IOException e1)
		{
			LOG.error("Confusion en el cierre de Stream del SERVICIO...");
		}
		try
		{
			SOC.close();
		}
		catch (IOException e)
		{
			LOG.error("Confusion en el cierre de Socket del SERVICIO...");
		}
	}

}
