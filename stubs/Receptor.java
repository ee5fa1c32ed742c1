// Sustituto del servicio web que recibe los POST del publicador del IOP:
// imprime en stdout cada cuerpo recibido y responde 200. Uso: java stubs/Receptor.java <puerto>

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Receptor
{
	
	public static void main(String[] _args) throws Exception
	{
		HttpServer y_srv = HttpServer.create(new InetSocketAddress(Integer.parseInt(_args[0])), 0);
		y_srv.createContext("/", E -> {
			System.out.println(new String(E.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			E.sendResponseHeaders(200, -1);
			E.close();
		});
		y_srv.start();
	}
	
}
