/*
 * Reads and acknowledges framed binary messages on an open device stream, using the device id,
 * protocol byte, type, tango and checksum given by its caller. Iniciar encodes the id into the
 * shared ACK template and then calls Reactivar, which binds the streams and runs the duplicate
 * test. One of these two must run before getTramas, because getTramas reads through the bound
 * input. Each getTramas call rebuilds the frame as uppercase hex, checks the echoed id bytes
 * against the template, and sends an acknowledgement when one is required. It then compares
 * checksum plus tango with the key held in csumPrevio to flag repeats, and setEnviaOTA writes
 * hex-encoded commands to the same output.
 */
package protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class C_ProtocoloTOPFLY_IO
{
	/**
	 * Reply template: bytes 0-1 get the protocol byte, byte 2 the frame type, bytes 5-6 the tango
	 * bytes copied from each frame and bytes 7-14 the encoded id; Acknowledge sends it as is or
	 * widened to 16 bytes.
	 */
	private final byte[] ACK = new byte[]{ 0x00, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private BufferedInputStream input;
	private BufferedOutputStream output;
	private List<Integer> ackCodes;
	/**
	 * Holds the last checksum/tango key seen; a caller may share it so repeats are caught across
	 * calls, and null turns the duplicate test off.
	 */
	private AtomicInteger csumPrevio;
	private int proto, currentByte, checksum, status, step, sub, len, tango, count, reason;
//--------------------------------------------------------------------------------------------------------------------------------//	
	public int Iniciar( long vid, int proto, BufferedInputStream input, BufferedOutputStream output, int tipo, int tango, int csum, AtomicInteger csumPrevio )
	{
		// The protocol byte is stored here, but ErrorTrama may later replace it when it resyncs on
		// the other header.
		ackCodes = C_ProtocoloTOPFLY.getNeedACK(this.proto = proto);
		ACK[0] = ACK[1] = (byte) proto;
		ACK[2] = (byte) tipo;
		count = 0;
		this.csumPrevio = csumPrevio;
		
		try
		{
			// Example for the loop: vid 123456789012345 gives "00000000000000123456789012345",
			// whose last 16 characters "0123456789012345" fill ACK[7..14] with
			// 0x01,0x23,0x45,0x67,0x89,0x01,0x23,0x45, so each decimal digit becomes one nibble.
			String cIMEI = "00000000000000" + vid;
			// Last 16 hex digits of the id, two per byte, into ACK[7..14]
			for( int i = 14, j = cIMEI.length(); i >= 7; i--, j -= 2 )
				ACK[i] = (byte) Integer.parseInt(cIMEI.substring(j - 2, j), 16);
		}
		catch( NumberFormatException nf ){ return C_ProtocoloTOPFLY.TRAMA_ERROR; }
		
		return Reactivar(input, output, tipo, tango, csum);
	}
//--------------------------------------------------------------------------------------------------------------------------------//
	public int Reactivar( BufferedInputStream input, BufferedOutputStream output, int tipo, int tango, int csum )
	{
		this.input = input;
		this.output = output;
		this.checksum = csum;
		this.tango = tango;
		ACK[2] = (byte) tipo;
		
		// Returns DUPLICADO when the stored checksum and tango match the shared key, otherwise the
		// current count (zero right after Iniciar).
		return setTestDuplicacion() ? C_ProtocoloTOPFLY.DUPLICADO : count;
	}
//--------------------------------------------------------------------------------------------------------------------------------//
	private boolean setTestDuplicacion()
	{
		// The key is the checksum in the upper bits and tango's low 16 bits: checksum 0x3A with
		// tango 0x0102 gives 0x3A0102. A mismatch stores the new key, so only the immediately
		// previous frame counts as a repeat.
		checksum <<= 16;
		checksum |= tango & 0xFFFF;
		
		if( csumPrevio == null )
			return false;
		
		if( csumPrevio.get() == checksum )
			return true;				// TRAMAS DUPLICADAS
		
		csumPrevio.set(checksum);
		return false;
	}
//--------------------------------------------------------------------------------------------------------------------------------//
	public void Cerrar() throws Exception
	{
		// Once these streams are closed, a later getTramas read throws IOException and returns
		// LINK_OUT.
		input.close();
		output.close();
	}
//--------------------------------------------------------------------------------------------------------------------------------//
	public int getTango()
	{
		return (tango);
	}
//--------------------------------------------------------------------------------------------------------------------------------//
	public int getTipo()
	{
		// ACK[2] is a byte, so a type above 0x7F comes back negative: 0x84 returns -124.
		return (ACK[2]);
	}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	public int getTramas( StringBuilder trama )
	{   
		// Per-frame counters are reset, and count starts at 10 so the loop keeps reading until the
		// length field at steps 4-5 replaces it with the frame's total byte count.
		checksum = len = count = 0;
		step = sub = 0;
	
		if( !trama.isEmpty() ) trama.setLength(0);
		
		try
		{   
			count = 10;
			
			do
			{
				// End of stream means the peer closed. Otherwise read blocks until a byte arrives
				// or the socket timeout fires, which surfaces as TTL_OUT below.
				if( (currentByte = input.read()) < 0 )	return (C_ProtocoloTOPFLY.LINK_OUT);
				step++;
				
				switch( step )
				{
					// A wrong first byte starts a resync. When it succeeds, ErrorTrama has already
					// consumed both header bytes, so step jumps to 2 and the next byte is handled
					// as the type.
					case 1: if( currentByte != proto ) if( (status = ErrorTrama()) < 0 ) return (status); else step = 2; 	break;
					case 2: if( currentByte != proto )
							{
								trama.append(String.format("%02x", proto)).append(String.format("%02x", currentByte).toUpperCase());
								return (C_ProtocoloTOPFLY.TRAMA_ERROR);
							}
							break;
					case 3: trama.append( proto == 0x25 ? "2525" : "2727" ).append(String.format("%02x", currentByte).toUpperCase());
							// The type byte both seeds the checksum and is stored in ACK[2], where
							// it decides the acknowledgement.
							ACK[2] = (byte) (checksum = currentByte);
							break;
					default:checksum += currentByte;							// CALCULAR CHECKSUM
							trama.append(String.format("%02x", currentByte).toUpperCase());
								
							switch( sub )				// PARSEO GENERICO
							{
								// Steps 4-5 hold a big-endian length: 0x00,0x2E sets count to 46,
								// and the loop stops after byte 46.
								case 0: if( step == 4 ) len = (currentByte << 8); else { count = (len | currentByte); sub = 1; } break;
								// Steps 6-7 are copied into ACK[5..6] so the reply echoes them,
								// and are combined big-endian into tango.
								case 1: ACK[step - 1] = (byte)currentByte; if( step == 6 ) len = (currentByte << 8); else { tango = (len | currentByte); sub = 2; } 	break;
								// Steps 8-15 must equal the id bytes that Iniciar encoded, so a
								// frame carrying another id is rejected.
								case 2: if( ACK[step -1] != (byte)currentByte ) return (C_ProtocoloTOPFLY.TRAMA_ERROR); if( step >= 15 ) sub = 3; 																				break;
								// For the two protocol/type pairs that get the 16-byte reply, one
								// later byte (step 46 or step 17) is kept as reason. All other
								// frames move straight to sub 4 and only feed the checksum.
								case 3: if( proto == 0x25 )
									    {
											if( ACK[2] == 0x14 )
											{
												if( step >= 46 ) reason = currentByte; else break;
											}
									    }
										else if( (proto == 0x27) && (ACK[2] == 0x04) )
										{
											if( step >= 17 ) reason = currentByte; else break;
										}
										sub = 4;
								case 4: break;
							}
							break;
				}
			} while( step < count );

		    // The acknowledgement is sent before the duplicate test, so a repeated frame is still
		    // acknowledged.
		    Acknowledge();
		}	
		catch(SocketTimeoutException es )	{ return (C_ProtocoloTOPFLY.TTL_OUT); }
		catch(IOException ioe )				{ return (C_ProtocoloTOPFLY.LINK_OUT); }
		catch(NumberFormatException nf )	{ return (C_ProtocoloTOPFLY.TRAMA_ERROR); }
		
		// Only the low 8 bits of the byte sum are kept before the duplicate key is built.
		checksum &= 0xff;
		if( setTestDuplicacion() ) return (C_ProtocoloTOPFLY.DUPLICADO);
		return (count);
	}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	private int ErrorTrama()
	{ 
		// p is the previous byte and h counts consecutive equal header bytes; two 0x25 or two 0x27
		// bytes in a row complete the resync.
		int i = 0, h = 0, p = -1; 
	
		try
		{
			// Only bytes already buffered are scanned, at most 10, so this does not block; proto
			// stays -1 if no pair is found.
			for( proto = -1; (input.available() > 0) && (i < 10); i++ )
			{
				if( (currentByte = input.read()) < 0 )
					return (C_ProtocoloTOPFLY.LINK_OUT);
				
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
					return (0);
				}
			}
		}
		catch(IOException e1){ return (C_ProtocoloTOPFLY.LINK_OUT); }

		return (C_ProtocoloTOPFLY.TRAMA_ERROR);
	}	
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	private void Acknowledge() throws IOException
	{   
		// These pairs get a 16-byte reply: the template with byte 4 set to 0x10 and reason at
		// index 15.
		if( ((proto == 0x25) && (ACK[2] == 0x14)) || ((proto == 0x27) && (ACK[2] == 0x04)) )
		{
			byte[] ackBuf = new byte[16];
			
			System.arraycopy(ACK, 0, ackBuf, 0, ACK.length);
			ackBuf[4] = 0x10;
			ackBuf[15] = (byte)reason;
			setACK(ackBuf);
			return;
		}
		
		// Other types are acknowledged only when they appear in the codes that getNeedACK returned
		// for this protocol.
		if( !ackCodes.contains(ACK[2] & 0xff) ) return;
		setACK(ACK);
	}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	private synchronized void setACK( byte[] ack ) throws IOException
	{   
		// setACK and setOTA both lock this instance, so an acknowledgement and an OTA write do not
		// interleave on the output.
		output.write( ack );
		output.flush();
	}	
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	public boolean setEnviaOTA( String ota )
	{
		// An empty command counts as success, and nothing is written.
		if( ota.isEmpty() ) return (true);
		
		// Two hex characters make one byte, high nibble first: "A1FF" becomes 0xA1,0xFF. With an
		// odd length, the last character is parsed but never written.
		int l = ota.length()/2, n = 0;
		byte[] bytes = new byte[l];
		 
        int high = 0, low = 0;
        boolean half = false, ok = true;

        // A non-hex character or a failed write makes the method return false. Nothing is sent in
        // the first case, because writing only happens after the loop.
        try
        {
			for( char c : ota.toCharArray() )
			{
				if( ok )
				{  
					high = Integer.parseInt(String.valueOf(c), 16) << 4;
					ok = false;
				}
				else
				{
					low = Integer.parseInt(String.valueOf(c), 16);
					half = true;
					ok = true;
				}
				
				if( half )
				{
					bytes[n++] = (byte)(high | low);
					half = false;
				}
			}   
			
			setOTA(bytes);
		}
		catch(Exception e ){ return (false); }

		return (true);
	}	
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
	private synchronized void setOTA( byte[] bytes ) throws Exception
	{   
		output.write(bytes);
		output.flush();
	}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------//
}
