/*
 * Tests the TOPFLY frame reader directly on in-memory streams: duplicate rejection, foreign IMEI,
 * resynchronisation and the acks it writes. A live login handshake is tested against the server
 * started once for the class, and so is protocol-name resolution in C_Protocolo.
 */
package protocol;

import static iop.C_Prueba.*;
import static org.junit.jupiter.api.Assertions.*;

import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 
 * Lectura de tramas (C_ProtocoloTOPFLY_IO), handshake (C_ProtocoloTOPFLY_LOGIN) y C_Protocolo
 * 
 */
class C_ProtocoloTOPFLYTest
{
	
	private static final long VID = 866000000002101L;
	private final C_ProtocoloTOPFLY_IO IO		= new C_ProtocoloTOPFLY_IO();
	private final ByteArrayOutputStream SALIDA	= new ByteArrayOutputStream();
	private final StringBuilder TRAMA			= new StringBuilder();
	
	@BeforeAll
	static void Iniciar() throws Exception
	{
		Servidor();
	}
	
	/**
	 * Joins all frames into one input stream, so consecutive getTramas calls read them in the
	 * order given; whatever IO writes ends up in SALIDA.
	 */
	private void Entrada(int _h, byte[]... _tramas)
	{
		ByteArrayOutputStream y_ent = new ByteArrayOutputStream();
		for(byte[] y_t : _tramas)
			y_ent.writeBytes(y_t);
		IO.Iniciar(VID, _h, new BufferedInputStream(new ByteArrayInputStream(y_ent.toByteArray())),
				new BufferedOutputStream(SALIDA), 0x01, 1, 0x10, new AtomicInteger());
	}
	
	@Test
	void DuplicadaPorChecksumYSerial()
	{
		byte[] y_a = Posicion(VID, 2, 0x4a, 5);
		byte[] y_b = Posicion(VID, 3, 0x4a, 4);								// mismo checksum, otro serial
		// The repeat of y_a has the same checksum and serial and gets -4; y_b differs only in
		// serial and is accepted as a new frame.
		Entrada(0x27, y_a, y_a, y_b);
		assertEquals(41, IO.getTramas(TRAMA));
		assertEquals(-4, IO.getTramas(TRAMA));
		assertEquals(41, IO.getTramas(TRAMA));
		// TRAMA must hold only y_b's hex after the third call, not the earlier frames appended.
		assertEquals(Hex(y_b), TRAMA.toString());
	}
	
	@Test
	void ImeiAjenoYResincronizacion()
	{
		byte[] y_pos = Posicion(VID, 3, 0x4a, 5);
		// The frame for VID + 1 gets -3; the stray 0x00 byte is skipped, y_pos is found, and then
		// the exhausted stream returns -2.
		Entrada(0x27, Trama(0x27, 0x03, 2, VID + 1, 15), new byte[] {0x00}, y_pos);
		assertEquals(-3, IO.getTramas(TRAMA));
		assertEquals(41, IO.getTramas(TRAMA));
		assertEquals(Hex(y_pos), TRAMA.toString());
		assertEquals(-2, IO.getTramas(TRAMA));
	}
	
	@Test
	void AckDe16BytesConRazon()
	{
		byte[] y_25 = Trama(0x25, 0x14, 2, VID, 60);						// razon en el byte 46
		y_25[45] = 0x07;
		byte[] y_27 = Trama(0x27, 0x04, 3, VID, 41);						// razon en el byte 17
		y_27[16] = 0x09;
		for(byte[] y_t : new byte[][] {y_25, y_27})
		{
			// SALIDA is shared across iterations, so it is cleared to compare only this frame's
			// ack.
			SALIDA.reset();
			Entrada(y_t[0], y_t);
			IO.getTramas(TRAMA);
			// The expected ack is the usual 15-byte ack grown to 16 bytes, with byte 4 set to 0x10
			// and the frame's reason byte copied into the last position.
			byte[] y_ack = Arrays.copyOf(Ack(y_t), 16);
			y_ack[4] = 0x10;
			y_ack[15] = y_t == y_25 ? y_25[45] : y_27[16];
			assertArrayEquals(y_ack, SALIDA.toByteArray());
		}
	}
	
	@Test
	void HandshakeConByteExtranoOCabeceraInvalida() throws Exception
	{
		long y_v = 866000000002102L;
		Alta(y_v);
		byte[] y_login = Login(y_v, 1);
		try(Socket y_m = Movil("127.0.0.1"))
		{
			// A lone 0x00 before the login must not stop the handshake; the full 15-byte ack still
			// arrives.
			Enviar(y_m, new byte[] {0x00});
			Enviar(y_m, y_login);
			assertArrayEquals(Ack(y_login), Leer(y_m, 15));
		}
		// With the header byte changed to 0x25, the server is expected to close the connection
		// without acking.
		y_login[1] = 0x25;
		try(Socket y_m = Movil("127.0.0.1"))
		{
			Enviar(y_m, y_login);
			assertTrue(Cerrado(y_m));
		}
	}
	
	@Test
	void NombresYCabecerasDeProtocolo()
	{
		try
		{
			// Names resolve from abbreviations, a misspelling, lowercase and padded input.
			assertEquals("PIONEER", new C_Protocolo("pi").getProtocolo());
			assertEquals(0x19, new C_Protocolo("PIONNER").getHeader());
			assertEquals("TLP-2", new C_Protocolo("tlp2").getProtocolo());
			assertEquals(0x1b, new C_Protocolo("TLP-2").getHeader());
			assertEquals("KNIGHT", new C_Protocolo(" kn ").getProtocolo());
			Iop.S_PROTO = -1;
			assertEquals("PROTOCOLO INVALIDO", new C_Protocolo("otro").getProtocolo());
			assertEquals(0x00, new C_Protocolo(null).getHeader());
		}
		finally
		{
			// Runs even if an assertion fails, building a C_Protocolo from the configured name so
			// other tests see the configured protocol again.
			new C_Protocolo(Iop.CONF.getProtocolo());
		}
	}
	
}
