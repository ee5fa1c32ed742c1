/*
 * Ties one vehicle to a single R_Runners link and keeps the vehicle's checksum and consecutive
 * counters across links. Acoplar first offers the new connection to the current runner through
 * Reconexion. Otherwise it takes a parked runner from the shared stack, or creates one while the
 * shared counter allows it, and starts it with Proceder and the same counter objects. Desacoplar
 * returns the runner to the stack so another vehicle can reuse it. OTA requests go through the
 * runner, or are queued as "No Enviado" when there is none.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.Socket;
import java.time.Instant;
import java.util.AbstractQueue;
import java.util.Optional;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

import protocol.C_ProtocoloTOPFLY;

/*
    Solo administra un solo movil, haciendo enlace a un recurso determinado.
*/
public class C_Movil {
    private final Logger LOG= C_Logger.getLogger(C_Movil.class);
   
    private final AbstractQueue<String> BUFFER; //Application Colas Normales
    /**
     * Passed by reference to each runner through Proceder, so values set there are what the
     * container reads back on detach.
     */
    private final AtomicInteger CSUMPREVIO= new AtomicInteger(0);
    private final AtomicInteger CONSEC= new AtomicInteger(0);
    private final AtomicInteger RUNNABLES; //Runnables disponibles para crear.
    
    private final Stack<R_Runners> STACKHILOS; //Pila para ejecuciones paralelas no existenciales.
    private final BlockingQueue<Long> DESACOPLAR; //Shared Contenedor de Eventos.
    private Optional<R_Runners> ENLACE= Optional.empty(); //Clase R_Runners que se usa para las conexiones a recursos
    
    /**
     * hashCode of the runner given to Proceder last; Desacoplar compares against it.
     */
    private int x_hash= 0; 
    
    public C_Movil(AbstractQueue<String> _buffer, BlockingQueue<Long> _desacoplar, Stack<R_Runners> _hilos, AtomicInteger _runa,  int _csum, int _consec) {
        BUFFER= _buffer;
        DESACOPLAR= _desacoplar;
        STACKHILOS= _hilos;
        RUNNABLES= _runa;
        
        CSUMPREVIO.set(_csum);
        CONSEC.set(_consec);
    }
    
    public R_Runners Acoplar(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, String _ip, JSONObject _handshake){
        
        // A successful Reconexion keeps the running runner on the new socket, and "exe" false
        // tells the container not to submit it again.
        if (ENLACE.isPresent() && ENLACE.get().Reconexion(_soc, _entt, _salt, _ip, _handshake.getInt("tipo"), _handshake.getInt("tango"), _handshake.getInt("csum"), _handshake.getString("trama"))) {
            _handshake.put("exe", false);
            return ENLACE.get();
        } else {
            
            // A parked runner is taken first, then a new one while the counter is above 0,
            // otherwise null. Example: empty stack and RUNNABLES 1 gives a new runner and the
            // counter drops to 0; the next vehicle with an empty stack gets null.
            if(STACKHILOS.empty()){
                if(RUNNABLES.get() > 0){
                    ENLACE= Optional.of(new R_Runners(BUFFER, DESACOPLAR));
                    LOG.info("Pila de Moviles: " + RUNNABLES.decrementAndGet());
                }
                else return null;
            }
            else ENLACE= Optional.of(STACKHILOS.pop());
                
            ENLACE.get().Proceder(_handshake.getLong("vid"), _handshake.getInt("proto"), _soc, _entt, _salt, _ip, _handshake.getInt("tipo"), _handshake.getInt("tango"), _handshake.getInt("csum"), _handshake.getString("trama"), CONSEC, CSUMPREVIO);
            _handshake.put("exe", true);
            x_hash= ENLACE.get().hashCode();
            return ENLACE.get();
        }
    }
    
    /**
     * With no runner, returns true. If the runner's hashCode still matches x_hash, it is parked on
     * the stack and cleared, and the result is true. Otherwise the runner is kept, one creation
     * slot is given back (capped at MAX_RUNN), and the result is false.
     */
    public boolean Desacoplar(){
        if (ENLACE.isPresent()) {
            if(ENLACE.get().hashCode() == x_hash){
                STACKHILOS.push(ENLACE.get());
                ENLACE= Optional.empty();
                return true;
            }else{
                if (RUNNABLES.incrementAndGet() > C_Contenedor.MAX_RUNN) RUNNABLES.set(C_Contenedor.MAX_RUNN);
                return false;
            }
        }
        return true;
    }
    
    public boolean EnviarOTA(long _vid, String _ota, String _tag){
        if (ENLACE.isPresent()) return ENLACE.get().SendOTA(_ota,_tag);
        else{
            BUFFER.offer((new StringBuilder())
                    .append("{")
                            .append("\"nombre\":\"").append(Iop.CONF.getNombre()).append("\",")
                            .append("\"vid\":").append(_vid).append(",")
                            .append("\"tipo\":").append(C_ProtocoloTOPFLY.OTA).append(",")
                            .append("\"iux_time\":").append(Instant.now().getEpochSecond()).append(",")
                            .append("\"ota\":\"").append(_ota).append("\",")
                            .append("\"tag\":\"").append(_tag).append("\",")
                            .append("\"msg\":\"No Enviado\",")
                            .append("\"ipx\":\"0.0.0.0\"")
                    .append("}").toString());
            return false;
        }
    }
    
    public int getCheckSum(){
        return CSUMPREVIO.get();
    }
    
    public int getConsecutivo(){
        return CONSEC.get();
    }
    
    /**
     * Does nothing when no runner is attached.
     */
    public void setApagar(){
        ENLACE.ifPresent(R_Runners::Apagar);
    }
        
}
