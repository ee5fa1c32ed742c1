/*
 * Hands out an SLF4J logger named after the given class.
 */
package iop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class C_Logger
{
	
	public static Logger getLogger(Class<?> _clase)
	{
		return LoggerFactory.getLogger(_clase);
	}
	
}
