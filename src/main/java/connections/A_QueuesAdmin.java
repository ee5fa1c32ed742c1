/*
 * Builds JSON text records and offers them to a queue passed in by the subclass through the
 * constructor. Subclasses fill z_vid, z_ip, z_consec and TRAMA, and then call one of the enqueue
 * methods. The three record builders reuse one PAYLOAD builder and clear it first, so each offer
 * holds only its own record. Every record carries the configured name and protocol, which are read
 * once at construction. When the queue refuses an offer, the method throws an Exception instead of
 * dropping the record.
 */
package connections;

import iop.Iop;

import java.time.Instant;
import java.util.AbstractQueue;
import java.util.concurrent.atomic.AtomicInteger;

import protocol.C_ProtocoloTOPFLY;

public abstract class A_QueuesAdmin {
    /**
     * Shared output queue; offer returning false means it has no room, and every method here turns
     * that into an exception.
     */
    private final AbstractQueue<String> BUFFER; //Application Colas Normales
    
    /**
     * Read from Iop.CONF in the constructor, so configuration must be loaded before any subclass
     * is created.
     */
    private final String IOP;
    private final String PROTO;
    
    /**
     * PAYLOAD is cleared and rebuilt by each builder method; TRAMA holds the raw frame text that
     * EncolarError copies into its "payload" field.
     */
    protected final StringBuilder PAYLOAD= new StringBuilder();
    protected final StringBuilder TRAMA= new StringBuilder();
    
    /**
     * Incremented once per duplicate or error record, so each gets the next number: starting at 0,
     * the first such record carries consec 1.
     */
    protected AtomicInteger z_consec= new AtomicInteger();
    protected long z_vid;
    protected String z_ip;
    
    public A_QueuesAdmin(AbstractQueue<String> _buffer) {
        BUFFER=_buffer;
        IOP=Iop.CONF.getNombre();
        PROTO=Iop.CONF.getProtocolo();
    }
    
    /**
     * A null input is not queued; an error record built from TRAMA is queued instead and the
     * result is false.
     */
    protected boolean Encolar(String _json) throws Exception{
        if (_json == null) {
            EncolarError();
            return false;
        }
        if(!BUFFER.offer(_json)) throw new Exception("\"Saturacion de Buffer\"");
        return true;
    }
    
    protected void EncolarOta(String _ota, String _tag) throws Exception{
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        
        PAYLOAD.append("{")
                .append("\"iop\":\"").append(IOP).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid).append(",")
                .append("\"tipo\":").append(C_ProtocoloTOPFLY.OTA).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"ota\":\"").append(_ota).append("\",")
                .append("\"tag\":\"").append(_tag).append("\",")
                .append("\"mensaje\":\"enviado\",")
                .append("\"ip\":\"").append(z_ip).append("\"")
                .append("}");
        if(!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }
    
    /**
     * Records a duplicate frame with the caller's tipo and tango values and the next consecutive
     * number.
     */
    protected void EncolarDuplicado(int _tipo, int _tan) throws Exception{
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        
        PAYLOAD.append("{")
                .append("\"iop\":\"").append(IOP).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid). append(",")
                .append("\"tipo\":").append(_tipo).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"tango\":").append(_tan).append(",")
                .append("\"mensaje\":\"duplicado\",")
                .append("\"ip\":\"").append(z_ip).append("\"")
                .append("}");
        if(!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }
    
    /**
     * Records the current TRAMA text with tipo -9 and the next consecutive number.
     */
    protected void EncolarError() throws Exception{
        if (!PAYLOAD.isEmpty()) PAYLOAD.setLength(0);
        
        PAYLOAD.append("{")
                .append("\"iop\":\"").append(IOP).append("\",")
                .append("\"proto\":\"").append(PROTO).append("\",")
                .append("\"vid\":").append(z_vid). append(",")
                .append("\"tipo\":").append(-9).append(",")
                .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                .append("\"consec\":").append(z_consec.incrementAndGet()).append(",")
                .append("\"payload\":\"").append(TRAMA.toString()).append("\",")
                .append("\"ip\":\"").append(z_ip).append("\"")
                .append("}");
        if(!BUFFER.offer(PAYLOAD.toString())) throw new Exception("\"Saturacion de Buffer\"");
    }
    
}
