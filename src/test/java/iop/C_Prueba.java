package iop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONObject;

import process.T_Gestor;

import redis.clients.jedis.Jedis;

/**
 * 
 * Servidor IOP de prueba (config.properties en target/prueba), receptor HTTP propio,
 * tramas Topfly y cliente de consola
 * 
 */
public final class C_Prueba
{
	
	public static final int PUERTO				= 17000;
	public static final int UDP					= 17001;
	public static final String VID				= "server:prueba:vid";
	public static final String BKP				= "server:prueba:bkp";
	/**
	 * Holds bodies posted to the receiver in arrival order. Copy-on-write lets the receiver thread
	 * add while test threads stream the list.
	 */
	public static final List<String> MENSAJES	= new CopyOnWriteArrayList<>();
	public static final Jedis REDIS				= new Jedis("127.0.0.1", 6379);
	/**
	 * A synchronized buffer, because server threads append through stderr while tests read it
	 * through Cuenta.
	 */
	private static final StringBuffer LOG		= new StringBuffer();
	private static HttpServer x_receptor;
	private static T_Gestor x_gestor;
	
	static
	{
		try
		{
			// This is the file Iop.CONF reads. publicador points at the receiver started below,
			// and monitor lists the address used by the monitor test.
			Files.writeString(Path.of("config.properties"), """
					nombre=prueba
					protocolo=TLP-2
					puerto=17000
					udp=17001
					TTL=5
					ITTL=3
					roja=2
					monitor=127.0.0.2
					errores=3
					ack=false
					redis=127.0.0.1
					redis_pto=6379
					publicador=http://127.0.0.1:18080/
					""");
			PrintStream y_err = System.err;
			// Every chunk written to stderr goes both to the original stream and into LOG.
			System.setErr(new PrintStream(new OutputStream()
			{
				@Override
				public void write(int _b)
				{
					// Single bytes are routed through the array overload so both paths are teed.
					write(new byte[] {(byte) _b}, 0, 1);
				}
				
				@Override
				public void write(byte[] _b, int _off, int _len)
				{
					y_err.write(_b, _off, _len);
					LOG.append(new String(_b, _off, _len, StandardCharsets.UTF_8));
				}
			}, true));
			REDIS.del(VID, BKP, "ip:127.0.0.1");
			Receptor(true);
		}
		catch(IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public static synchronized void Servidor() throws Exception
	{
		REDIS.del("ip:127.0.0.1");
		// A live gestor is reused; a new one starts only when there is none or the previous one
		// has ended.
		if(x_gestor != null && x_gestor.isAlive())
			return;
		// The count is taken before starting, so the wait below needs one more "<En Linea>" than
		// this.
		int y_n = EnLinea();
		x_gestor = new T_Gestor();
		x_gestor.start();
		EsperarEnLinea(y_n);
	}
	
	public static void Apagar() throws InterruptedException
	{
		// -1 in S_OFF requests a stop, and the join waits at most 30 seconds.
		T_Gestor.S_OFF = -1;
		if(x_gestor != null)
			x_gestor.join(30000);
	}
	
	public static int Cuenta(String _texto)
	{
		// A limit of -1 keeps trailing empty pieces, so pieces minus one equals occurrences:
		// "a<X>b<X>" splits into 3 pieces, giving 2. Pattern.quote makes the text literal.
		return LOG.toString().split(Pattern.quote(_texto), -1).length - 1;
	}
	
	public static int EnLinea()
	{
		return Cuenta("<En Linea>");
	}
	
	public static void EsperarEnLinea(int _previo)
	{
		Esperar(() -> EnLinea() > _previo, "servidor en linea");
	}
	
	public static void Receptor(boolean _arriba) throws IOException
	{
		if(!_arriba)
		{
			x_receptor.stop(0);
			return;
		}
		x_receptor = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		x_receptor.createContext("/", E -> {
			MENSAJES.add(new String(E.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			E.sendResponseHeaders(200, -1);
			E.close();
		});
		x_receptor.start();
	}
	
	public static void Esperar(BooleanSupplier _cond, String _que)
	{
		long y_fin = System.currentTimeMillis() + 15000;
		while(!_cond.getAsBoolean())
		{
			// Fails the test with "Sin " plus the description once 15 seconds pass, polling every
			// 50 ms until then.
			assertTrue(System.currentTimeMillis() < y_fin, "Sin " + _que);
			try
			{
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}
	
	public static List<JSONObject> Mensajes(long _vid)
	{
		// Every stored body is parsed again on each call. Bodies without a vid give 0 from optLong
		// and are filtered out.
		return MENSAJES.stream().map(JSONObject::new).filter(M -> M.optLong("vid") == _vid).toList();
	}
	
	public static List<JSONObject> Mensajes(long _vid, int _n)
	{
		// Waits for at least _n messages, but returns all of them, which may be more.
		Esperar(() -> Mensajes(_vid).size() >= _n, _n + " mensajes de " + _vid);
		return Mensajes(_vid);
	}
	
	public static void Alta(long _vid)
	{
		REDIS.hset(VID, String.valueOf(_vid), "{\"csum\":0,\"consec\":0}");
	}
	
	public static JSONObject Registro(long _vid)
	{
		String y_reg = REDIS.hget(VID, String.valueOf(_vid));
		return y_reg == null ? null : new JSONObject(y_reg);
	}
	
	//............................... Rastreadores ...............................//
	
	public static Socket Movil(String _ip) throws IOException
	{
		Socket y_soc = new Socket();
		y_soc.bind(new InetSocketAddress(InetAddress.getByName(_ip), 0));
		y_soc.connect(new InetSocketAddress("127.0.0.1", PUERTO));
		// The 3-second read timeout keeps Leer and Cerrado from blocking forever.
		y_soc.setSoTimeout(3000);
		return y_soc;
	}
	
	public static void Enviar(Socket _soc, byte[] _trama) throws IOException
	{
		_soc.getOutputStream().write(_trama);
		_soc.getOutputStream().flush();
	}
	
	/** Envia la trama en dos segmentos TCP: los primeros _corte bytes y, tras una pausa, el resto */
	public static void Enviar(Socket _soc, byte[] _trama, int _corte) throws Exception
	{
		Enviar(_soc, Arrays.copyOf(_trama, _corte));
		Thread.sleep(300);
		Enviar(_soc, Arrays.copyOfRange(_trama, _corte, _trama.length));
	}
	
	public static byte[] Leer(Socket _soc, int _n) throws IOException
	{
		// Blocks until _n bytes arrive. It returns fewer if the stream ends first and throws on
		// timeout.
		return _soc.getInputStream().readNBytes(_n);
	}
	
	public static boolean Cerrado(Socket _soc) throws IOException
	{
		try
		{
			// A read of -1 means the peer closed. A timeout counts as open and a socket error as
			// closed.
			return _soc.getInputStream().read() < 0;
		}
		catch(SocketTimeoutException e)
		{
			return false;
		}
		catch(SocketException e)
		{
			return true;
		}
	}
	
	public static byte[] Trama(int _h, int _tipo, int _serial, long _vid, int _largo)
	{
		// Layout: header byte twice, type, 2-byte big-endian length equal to _largo, 2-byte
		// serial, then the VId padded to 16 decimal digits and packed two per byte into 8 bytes.
		// The rest stays zero. For example, 866000000000201 becomes 08 66 00 00 00 00 02 01.
		ByteBuffer y_b = ByteBuffer.allocate(_largo).put((byte) _h).put((byte) _h).put((byte) _tipo)
				.putShort((short) _largo).putShort((short) _serial)
				.put(HexFormat.of().parseHex(String.format("%016d", _vid)));
		return y_b.array();
	}
	
	public static byte[] Login(long _vid, int _serial)
	{
		return Trama(0x27, 0x01, _serial, _vid, 17);
	}
	
	public static byte[] Ack(byte[] _trama)
	{
		byte[] y_ack = new byte[15];
		System.arraycopy(_trama, 0, y_ack, 0, 15);
		// The ack is the 15-byte head of the frame with its length field rewritten to 15.
		y_ack[3] = 0x00;
		y_ack[4] = 0x0f;
		return y_ack;
	}
	
	/** 0x27 0x02: lbs en el byte 16, fecha en el 18, coordenadas en el 24 */
	public static byte[] Posicion(long _vid, int _serial, int _lbs, int _azm)
	{
		byte[] y_t = Trama(0x27, 0x02, _serial, _vid, 41);
		// Positions in these helpers' comments are 1-based, hence index 15 here and _pos - 1 in
		// Fecha and Coordenadas.
		y_t[15] = (byte) _lbs;
		Fecha(y_t, 18);
		Coordenadas(y_t, 24, 19.43f, -99.13f, 2240f, _azm);
		return y_t;
	}
	
	public static void Fecha(byte[] _t, int _pos)
	{
		// Copies six fixed bytes to the given 1-based position.
		System.arraycopy(HexFormat.of().parseHex("261210153000"), 0, _t, _pos - 1, 6);
	}
	
	/** altitud, longitud, latitud (float little-endian), velocidad 45.2 en BCD y azimut */
	public static void Coordenadas(byte[] _t, int _pos, float _lat, float _lon, float _alt, int _azm)
	{
		// Writes 16 bytes in all: three little-endian floats, then the two bytes 0x04 0x52 and a
		// big-endian 2-byte azimuth.
		ByteBuffer.wrap(_t, _pos - 1, 16).order(ByteOrder.LITTLE_ENDIAN).putFloat(_alt).putFloat(_lon).putFloat(_lat)
				.order(ByteOrder.BIG_ENDIAN).put((byte) 0x04).put((byte) 0x52).putShort((short) _azm);
	}
	
	public static String Hex(byte[] _t)
	{
		return HexFormat.of().withUpperCase().formatHex(_t);
	}
	
	//............................... Consola ...............................//
	
	public static final class C_Consola implements AutoCloseable
	{
		private final Socket SOC;
		private final BufferedReader ENTT;
		public final int TOKEN;
		
		public C_Consola() throws IOException
		{
			SOC		= Movil("127.0.0.1");
			// Sends '$' and reads the first reply line as the token, keeping only its digits.
			SOC.getOutputStream().write('$');
			ENTT	= new BufferedReader(new InputStreamReader(SOC.getInputStream(), StandardCharsets.UTF_8));
			String y_tok = ENTT.readLine();
			TOKEN	= Integer.parseInt(y_tok.replaceAll("\\D", ""));
		}
		
		public String Enviar(String _linea) throws Exception
		{
			return Enviar(_linea, 0);
		}
		
		/** Envia una linea rotada TOKEN bits a la izquierda (en dos segmentos si _corte > 0);
		 *  devuelve la respuesta final ($> o $<bye) */
		public String Enviar(String _linea, int _corte) throws Exception
		{
			byte[] y_b = (_linea + "\n").getBytes(StandardCharsets.UTF_8);
			for(int y_i = 0; y_i < y_b.length; y_i++)
				y_b[y_i] = (byte) (((y_b[y_i] & 0xff) << TOKEN | (y_b[y_i] & 0xff) >>> (8 - TOKEN)) & 0xff);
			if(_corte > 0)
				C_Prueba.Enviar(SOC, y_b, _corte);
			else
				SOC.getOutputStream().write(y_b);
			String y_res;
			// Intermediate lines are skipped until a final reply arrives or the stream ends, in
			// which case null is returned.
			do
				y_res = ENTT.readLine();
			while(y_res != null && !y_res.startsWith("$>") && !y_res.equals("$<bye"));
			return y_res;
		}
		
		@Override
		public void close() throws IOException
		{
			SOC.close();
		}
	}
	
}
