/*
 * Runs the first exchange on a newly accepted device connection. It takes a socket from a shared
 * queue, reads one login frame, acknowledges it, and passes the socket, its streams and the parsed
 * fields to the container. HandShake walks the frame byte by byte in the same way as the session
 * reader: it detects the protocol from the first byte, resyncs through ErrorTrama after a bad
 * start, and decodes the id from the hex text it builds. The parse counters are set only in the
 * constructor, so each instance parses one handshake.
 */
package protocol;

import connections.C_Contenedor;

import iop.C_Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.slf4j.Logger;

public class C_ProtocoloTOPFLY_LOGIN
{	
	private final Logger LOG = C_Logger.getLogger(C_ProtocoloTOPFLY_LOGIN.class);
	private final BlockingQueue<Socket> SOCK;
	private final C_Contenedor CONTAINER;
	private final StringBuilder TRAMA;
	private final byte[] ACK;
	/**
	 * Read timeout in milliseconds, applied to each socket through setSoTimeout.
	 */
	private final int ITTL;
	
	private List<Integer> ackCodes;
	private int proto, currentByte, checksum, len, tango, count, reason, step, sub;
	private long vid;
//-----------------------------------------------------------------------------------------------------------------------------//	
	public C_ProtocoloTOPFLY_LOGIN( BlockingQueue<Socket> sock, int ittl, C_Contenedor conte )
	{
		ACK 	  	   = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		TRAMA 		   = new StringBuilder();
		vid	= step = sub = tango = checksum = len = 0;
		// Stays -1 unless the frame type carries a reason byte; cast to a byte, -1 is sent as
		// 0xFF.
		reason 		   = -1;
		// A placeholder length, so the read loop runs until the length field at steps 4-5 sets the
		// real count.
		count 		   = 70;
		LOG.info("Run HandShake -");
		
		SOCK 			= sock;
		ITTL 			= ittl;
		CONTAINER 		= conte;
	}
//-----------------------------------------------------------------------------------------------------------------------------//
	public void getHandshake()
	{
		try
		{
			Socket soc;
			
			// take blocks until a socket is queued; an interruption is only logged, and no socket
			// is handled.
			if( (soc = SOCK.take()) != null )
			{
				try
				{
					soc.setSoTimeout(ITTL);
					// Drops the leading character, which is the '/' that InetAddress.toString puts
					// before the address when no host name is set.
					String ip = soc.getInetAddress().toString().substring(1);
					BufferedInputStream input = new BufferedInputStream(soc.getInputStream());
					BufferedOutputStream output = new BufferedOutputStream(soc.getOutputStream());
					
					// The ip is added to the handshake result before the socket and streams are
					// handed on. Any failure in the handshake lands in the catch below, which
					// closes the socket.
					if( soc.isConnected() )
						CONTAINER.setHandShake(soc, input, output, HandShake(input, output).put("ip", ip));
					else
					{
						SocketOFF( soc );
						CONTAINER.setRechazados(ip, 0l);	
					}
				}
				catch(Exception e2){ LOG.error("Error HandShake- : " + e2.getMessage()); SocketOFF(soc); }
			}
		}
		catch(InterruptedException e1 ){ LOG.error("Error Take Buffer Socket- : " + e1.getMessage()); }
	}
//-----------------------------------------------------------------------------------------------------------------------------//
	private void SocketOFF( Socket soc )
	{
		try{ if( !soc.isClosed() ) soc.close(); } catch(IOException e ){ LOG.error("socket Handshake close"); }
	}
//-----------------------------------------------------------------------------------------------------------------------------//
	private JSONObject HandShake( BufferedInputStream input, BufferedOutputStream output ) throws Exception
	{   
		if( !TRAMA.isEmpty() ) TRAMA.setLength(0);
		
		try
		{
			do
			{
				if( (currentByte = input.read()) < 0 )
					throw new Exception("HandShake Desconecion Remota");
				step++;
				
				switch( step )
				{
					// 0x25 and 0x27 select the protocol; any other byte leaves proto at -1.
					case 1: switch( currentByte )       // Validar Byte Inicio
							{
								case 0x25: proto = 0x25; break;
								case 0x27: proto = 0x27; break;
								default  : proto =   -1; break;
							}
									
							if( currentByte != proto )
								if( currentByte == 0x24 )
									return new JSONObject().put("code", ((int)(Math.random() * 10 + 1) % 4) + 1 );
								else
								{
									// When ErrorTrama succeeds, it has consumed both header bytes
									// and set proto, so step becomes 2 and the next byte is the
									// type; when it fails, it throws.
									ErrorTrama(input);
									step = 2;
								}
							break;
					case 2: if( currentByte != proto )
								throw new Exception("Header Invalidos para la trama HandShake");
							break;
					// The protocol is only certain at this point, so the ack code list and the
					// template header are set at the type byte.
					case 3: ackCodes = C_ProtocoloTOPFLY.getNeedACK(proto);
							ACK[0] = ACK[1] = (byte) proto;
							ACK[2] = (byte) (checksum = currentByte);
							TRAMA.append( proto == 0x25 ? "2525" : "2727" ).append(String.format("%02x", currentByte).toUpperCase());
							break;
					default:checksum += currentByte;                // CALCULAR CHECKSUM
							TRAMA.append(String.format("%02x", currentByte).toUpperCase());
								
							switch( sub )    // PARSEO GENERICO
							{
								case 0: if( step == 4 ) len = (currentByte << 8); else { count = (len | currentByte); sub = 1; } break;
								case 1: ACK[step - 1] = (byte)currentByte; if( step == 6 ) len = (currentByte << 8); else { tango = (len | currentByte); sub = 2; } 	break;
								// Steps 8-15 copy the id bytes. TRAMA then holds 14 characters of
								// header, type, length and tango, followed by 16 hex characters of
								// id, which are read as a decimal number: "0123456789012345" gives
								// vid 123456789012345. Hex letters in that part make parseLong
								// throw.
								case 2: ACK[step - 1] = (byte)currentByte; if( step >= 15 ) { vid = Long.parseLong(TRAMA.substring(14)); sub = 3; } 		      break;
								// Only type 0x14 waits for step 46 to keep a reason byte, whatever
								// the protocol; every other type moves to sub 4 at once.
								case 3: if( ACK[2] == 0x14 )
										{
											if( step >= 46 ) reason = currentByte;
											else break;
										}
										sub = 4;
								default:break;
							}
							break;
				}
			} while( step < count ); 
		}
		catch(SocketTimeoutException es ){ throw new Exception("Handshake Time Out"); }
		catch(IOException ioe ){ throw new Exception("HandShake Desconecion Remota"); }
		catch(Exception e ){ throw new Exception(e.getMessage()); }
		
		// The acknowledgement goes out only after the whole frame is read; a failed write throws,
		// and getHandshake then closes the socket.
		Acknowledge(output);
		checksum &= 0xff;
		// tipo is the signed byte from ACK[2] and csum is the low 8 bits of the byte sum; these
		// keys match the parameters of C_ProtocoloTOPFLY_IO.Iniciar.
		return new JSONObject().put("vid", vid).put("proto", proto).put("tipo", ACK[2]).put("tango", tango).put("csum", checksum).put("trama", TRAMA.toString());
	}
//-----------------------------------------------------------------------------------------------------------------------------//
	private void ErrorTrama( BufferedInputStream input ) throws Exception
	{ 
		LOG.info("Inicio Header con caracter extrano, Byte: " + currentByte);
		int i = 0, h = 0, p = -1; 
	
		// Scans only bytes already buffered, at most 10, looking for two equal consecutive 0x25 or
		// 0x27 bytes, and throws if it finds none.
		for( proto = -1; (input.available() > 0) && (i < 10); i++ )
		{
			if( (currentByte = input.read()) < 0 )
				throw new Exception("Validacion de Header en HandShake Interrumpido");

			if( currentByte == 0x25 ) 
				h = (p == 0x25) ? h + 1 : 1;
			else if( currentByte == 0x27 ) 
				h = (p == 0x27) ? h + 1 : 1;
			else
				h = 0;
			p = currentByte;
			
			if( h >= 2 )
			{
				proto = currentByte; 
				return;
			}
		}

		throw new Exception("Header Invalido para la trama HandShake");
	}	
//-----------------------------------------------------------------------------------------------------------------------------//
	private void Acknowledge( BufferedOutputStream output ) throws Exception
	{ 
		try
		{   
			// Same reply rule as the session reader: these two pairs get the 16-byte form, with
			// byte 4 set to 0x10 and reason at index 15.
			if( ((proto == 0x25) && (ACK[2] == 0x14)) || ((proto == 0x27) && (ACK[2] == 0x04)) )
			{
				byte[] ackBuf = new byte[16];
				
				System.arraycopy(ACK, 0, ackBuf, 0, ACK.length);
				ackBuf[4] = 0x10; ackBuf[15] = (byte)reason;
				output.write(ackBuf);
				output.flush();
				return;
			}
			
			// Other types are acknowledged only when getNeedACK lists them.
			if( !ackCodes.contains(ACK[2] & 0xff) ) return;
			output.write(ACK);
			output.flush();
		} 
		catch(IOException e ){ throw new Exception("No se pudo concretar Acknowledge en Handshake"); }
	}
//-----------------------------------------------------------------------------------------------------------------------------//
}
