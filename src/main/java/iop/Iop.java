package iop;

import process.T_Gestor;

/**
 * 
 * Servidor IOP: inicio del programa
 * 
 */
public final class Iop
{
	
	public static final String S_Version	= "1.0";
	public static volatile int S_PROTO		= -1;								// Protocolo asignado por C_Protocolo (< 0 invalido)
	public static final C_Config CONF		= new C_Config("config.properties");
	
	public static void main(String[] _args) throws InterruptedException
	{
		T_Gestor y_gestor = new T_Gestor();
		y_gestor.start();
		y_gestor.join();
		System.exit(0);
	}
	
}
