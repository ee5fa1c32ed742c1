/*
 * Runs C_Config against a file in a JUnit temporary directory, covering a query, an update
 * persisted to disk, and a failed write.
 */
package iop;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 
 * Consulta y cambio de config.properties
 * 
 */
class C_ConfigTest
{
	
	@Test
	void ActualizarConsultaGuardaOFalla(@TempDir Path _dir) throws Exception
	{
		Path y_arch = _dir.resolve("config.properties");
		Files.writeString(y_arch, "puerto=1\nudp=2\n");
		C_Config y_conf = new C_Config(y_arch.toString());
		JSONObject y_res = y_conf.Actualizar("query", "");
		assertEquals(Set.of("ok", "puerto", "udp"), y_res.keySet());
		assertEquals("2", y_res.getString("udp"));
		y_res = y_conf.Actualizar("udp", "5");
		assertTrue(y_res.getBoolean("ok"));
		assertEquals("5", y_res.getString("udp"));
		assertEquals(5, y_conf.getUDP());
		// A fresh instance reading the same file shows that the update reached disk, not just
		// memory.
		assertEquals(5, new C_Config(y_arch.toString()).getUDP());
		Files.delete(y_arch);
		// Replacing the file with a directory makes opening the writer fail, so Actualizar must
		// return ok:false.
		Files.createDirectory(y_arch);
		assertFalse(y_conf.Actualizar("udp", "6").getBoolean("ok"));
	}
	
}
