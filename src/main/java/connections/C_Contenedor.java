/*
 * Keeps one C_Movil per VID in a TreeMap and routes each new TCP handshake. A handshake with
 * "code" goes to a C_Servicio on its own virtual thread. Any other handshake is checked against
 * Redis by AltaMovil, attached through C_Movil.Acoplar, and its runner is submitted to the
 * virtual-thread executor only when it is new. DesacoplarEnlace writes the link's checksum and
 * consecutive back to Redis and drops the entry, and EscaneaRedis re-reads every VID to push
 * pending OTAs or shut links down. Methods that touch the map are synchronized because TreeMap is
 * not thread-safe. Iniciar starts T_Desacoplador, ApagarTodo and VerificaApagado handle shutdown,
 * and close stops T_Desacoplador.
 */
package connections;

import database.I_RedisVID;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.AbstractQueue;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;

import process.C_Servicio;
import process.T_Desacoplador;

/*
 Atiende todas las conexiones de Monitoreos.
*/
public final class C_Contenedor implements AutoCloseable {
    private final Logger LOG= C_Logger.getLogger(C_Contenedor.class);
        
    /**
     * Initial value of RUNNABLES, which caps how many R_Runners may ever be created; C_Movil also
     * uses it as the upper bound when giving a slot back.
     */
    public final static int MAX_RUNN= 3_000;  //Numero maximo de moviles conectados.
    
    private final Map<Long, C_Movil> MOVILES= new TreeMap<>(); //Map<VID, C_Movil>
    /**
     * Shared with every C_Movil: detached runners are pushed here and popped for reuse before a
     * new one is created.
     */
    private final Stack<R_Runners> HILOS= new Stack<>(); //Pila para ejecuciones paralelas no existenciales.
    private final AbstractQueue<String> BUFFER; //Application Colas Normales.
    
    private final I_RedisVID REDIS; // Clase para manejo de base de datos Redis. 
    
    private final ExecutorService MOVIL_EXECUTOR= Executors.newVirtualThreadPerTaskExecutor(); //Ejecutor de los hilos de moviles.
    /**
     * Count of runners that may still be created; C_Movil decrements it on creation.
     */
    private final AtomicInteger RUNNABLES; //Runnables disponibles para crear.
    private final T_Desacoplador DESACOPLAR; //Contenedor de Eventos.
    
    /**
     * Seconds, applied to each accepted vehicle socket as its read timeout (TTL*1000 ms).
     */
    private final int TTL;
    
    public C_Contenedor(AbstractQueue<String> _buffer, I_RedisVID _red) {
        BUFFER= _buffer;
        REDIS= _red;
        RUNNABLES= new AtomicInteger(MAX_RUNN);
        DESACOPLAR= new T_Desacoplador(this);
        
        TTL= Iop.CONF.getTTL("TTL");
        
        LOG.info("Tiempo para Lista Roja IPs por VID dado de Baja a " + Iop.CONF.getRojaTimeOut() + " seg.");
        LOG.info("Segundos del Inicial TTL a " + Iop.CONF.getTTL("TTL"));
    }
   
    public void Iniciar() throws Exception{
        DESACOPLAR.start();
    }
    
    /**
     * Returns the Redis record unchanged. When "ok" is true and the VID is not yet mapped, it also
     * creates a C_Movil seeded with the stored csum and consec, or 0 when either is absent. An
     * existing entry is kept, so reconnections reuse the same C_Movil and its counters. Any
     * exception yields {ok:false, err:true}, which callers treat as a lookup failure distinct from
     * a VID that Redis rejects.
     */
    private JSONObject AltaMovil(long _vid) {
        try {
            
            JSONObject y_alta= REDIS.getVId(_vid);
            
            if (!y_alta.getBoolean("ok")) return y_alta;
        
            if (!MOVILES.containsKey(_vid)) 
                MOVILES.put(_vid, new C_Movil(
                                    BUFFER, 
                                    DESACOPLAR.getDesacoplar(), 
                                    HILOS, RUNNABLES,
                                    y_alta.has("csum")? y_alta.getInt("csum") : 0,
                                    y_alta.has("consec")? y_alta.getInt("consec") : 0));
            
            return y_alta;
        } catch (Exception e) {
            LOG.error("Alta Movil Interrumpida por " + e.getMessage());
            return (new JSONObject()).put("ok", false).put("err", true);
        }
    }
        
    /**
     * Every VID iterated here is already mapped, so AltaMovil adds no entry and the map is not
     * changed during forEach. A lookup error skips the VID, and "ok" false shuts the link down. A
     * pending OTA is sent, then "ota" and "tag" are removed and the record is written back so the
     * next scan does not resend it.
     */
    public synchronized void EscaneaRedis() {
        MOVILES.forEach((V,M) -> {
            JSONObject y_mus= AltaMovil(V);
            
            if(y_mus.has("err")) return;
            if(!y_mus.getBoolean("ok")) M.setApagar();
            else{
                if (y_mus.has("ota")) {
                    if (y_mus.has("tag")) {
                        M.EnviarOTA(V, y_mus.getString("ota"), y_mus.getString("tag"));
                        y_mus.remove("tag");
                    }else
                        M.EnviarOTA(V, y_mus.getString("ota"), "Sin Tag");

                    y_mus.remove("ota");
                    try { REDIS.setVId(V, y_mus);
                    } catch (Exception e) { LOG.error("OTA no retirado del VID " + V); }
                }
            }
        });
    }
    
    /**
     * The static flag and setApagar signal every runner; shutdown only stops new submissions, so
     * running tasks end on their own.
     */
    public synchronized void ApagarTodo() throws Exception{
        R_Runners.S_FINAL= true;
        MOVILES.forEach((V,M) -> M.setApagar());
        MOVIL_EXECUTOR.shutdown();
    }
    
    /**
     * -1 once every executor task has finished; until then, the number of mapped vehicles.
     */
    public synchronized int VerificaApagado() throws Exception{
        return MOVIL_EXECUTOR.isTerminated() ? -1 : MOVILES.size();
    }
   
    public synchronized void setHandShake(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt, JSONObject _handshake) throws Exception{
       
        if(_handshake.has("code")) Thread.startVirtualThread(() -> new C_Servicio(_soc, _entt, _salt, _handshake.getInt("code"), this).Servicio());
        else{
            try {
                _soc.setSoTimeout(TTL*1000);

                // Strips the first character, the '/' that InetAddress.toString() puts before the
                // address when no host name is set.
                String y_ip= _soc.getInetAddress().toString().substring(1);

                JSONObject y_alta= AltaMovil(_handshake.getLong("vid"));
                if(y_alta.has("err")) throw new Exception("Alta Movil Interrumpida");

                // A VID that Redis does not accept has its IP recorded in the ban list with that
                // VID, and the connection is closed.
                if(!y_alta.getBoolean("ok")){
                    LOG.info("VID Rechazada por Baja " + _handshake.getLong("vid"));
                    setRechazados(y_ip, _handshake.getLong("vid"));
                    CerrarSocket(_soc, _entt, _salt);
                    return;
                }

                // Acoplar returns null when no runner can be obtained. It sets "exe" in the
                // handshake: true for a runner that must be started, and false for a reconnection
                // to a runner that is already running.
                R_Runners y_thread= MOVILES.get(_handshake.getLong("vid")).Acoplar(_soc, _entt, _salt, y_ip, _handshake);

                if(y_thread == null){
                    LOG.info("VID Rechazada por Limite Maximo de moviles " + _handshake.getLong("vid"));
                    CerrarSocket(_soc, _entt, _salt);
                    return;
                }

                if (_handshake.getBoolean("exe")) {
                    MOVIL_EXECUTOR.execute(y_thread);
                    LOG.info(_handshake.getString("ip").concat(" -> "+_handshake.get("vid")+" -> On Line..."));
                }
                else LOG.info(_handshake.getString("ip").concat("-> "+_handshake.get("vid")+" -> Reconnection..."));
                
                // The OTA is sent through the link just attached. If the send fails, "fail" keeps
                // the OTA text; "ota" and "tag" are then removed and the record is saved either
                // way.
                if(y_alta.has("ota")){
                    if (y_alta.has("tag")) {
                        if(!EnviarOTA(_handshake.getLong("vid"), y_alta.getString("ota"), y_alta.getString("tag"))) 
                            y_alta.put("fail", y_alta.getString("ota"));
                        y_alta.remove("tag");
                    }else{
                        if(!EnviarOTA(_handshake.getLong("vid"), y_alta.getString("ota"), "Sin Tag")) 
                            y_alta.put("fail", y_alta.getString("ota"));
                    }
                    
                    y_alta.remove("ota");
                    REDIS.setVId(_handshake.getLong("vid"), y_alta);
                }

            } catch (Exception e) {
                // Any failure after the fork closes the connection and is rethrown with its
                // message to the acceptor.
                CerrarSocket(_soc, _entt, _salt);
                throw new Exception("HandShake Fallos de proceso: " + e.getMessage()); 
            }
        }
    }
    
    /**
     * Streams and socket are closed in separate try blocks, so a stream error still lets the
     * socket close.
     */
    private void CerrarSocket(Socket _soc, BufferedInputStream _entt, BufferedOutputStream _salt) {
        try { 
            _entt.close();
            _salt.close();
        } catch (IOException e) { LOG.error("Confusion en el cierre de Stream..."); }
        try { _soc.close();
        } catch (IOException e) { LOG.error("Confusion en el cierre de Socket..."); }
    }
    
    public synchronized void setRechazados(String _ip, long _vid){
        try {
            REDIS.setBaneo(_ip, _vid);
        } catch (Exception e) {
            LOG.error("No se pudo registrar la IP Baneada " + _ip);
        }
    }
    
    /**
     * Returns 0 when Redis cannot be read.
     */
    public synchronized int getRechazados(String _ip){
        try { 
            return REDIS.getBaneo(_ip);
        } catch (Exception e) {
            LOG.error("No se pudo Verificsar si la IP esta Baneada " + _ip);
            return 0;
        }
    }
    
    public synchronized boolean EnviarOTA(long _vid, String _ota, String _tag){
        if (MOVILES.containsKey(_vid)) return MOVILES.get(_vid).EnviarOTA(_vid, _ota, _tag);
        else return false;
    }
    
    /**
     * The entry is removed only when C_Movil.Desacoplar returns true. In that case the current
     * Redis record gets the link's live csum and consec and is written back only if Redis still
     * accepts the VID. When Desacoplar returns false, the entry stays. Any exception ends the
     * process with status 1.
     */
    public synchronized void DesacoplarEnlace(long _vid){
        try {
            if(MOVILES.containsKey(_vid)){
                if (MOVILES.get(_vid).Desacoplar()) {
                    JSONObject y_des= AltaMovil(_vid);

                    y_des.put("csum", MOVILES.get(_vid).getCheckSum());
                    y_des.put("consec", MOVILES.get(_vid).getConsecutivo());

                    MOVILES.remove(_vid);

                    if (y_des.getBoolean("ok")) REDIS.setVId(_vid, y_des);
                }
            }
        } catch (Exception e) {
            LOG.error("Error de Desacoplar Enlace " + e.getMessage());
            System.exit(1);
        }
    }
    
    @Override
    public void close(){
        try {
            // Puts -1L on the T_Desacoplador queue, then waits at most 5 seconds for that thread
            // to end; a timeout or error ends the process.
            DESACOPLAR.getDesacoplar().add(-1L);
            if(!DESACOPLAR.join(Duration.ofSeconds(5))) throw new Exception("Error de join 5 seg.");
        } catch (Exception e) {
            LOG.error("Estructura BlockingQueue<Long> DESACOPLAR " + e.getMessage());
            System.exit(1);
        }
    }
       
}
