package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.AbstractQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import protocol.C_ProtocoloJSON;
import protocol.C_ProtocoloTOPFLY;
import protocol.C_ProtocoloTOPFLY_IO;

/**
 * 
 * Clase que es instanciada por cada conexion previamente Autenticada (Runnable)
 * 
 */
public final class R_Runners extends A_QueuesAdmin implements Runnable {

    private final Logger LOG = C_Logger.getLogger(R_Runners.class);                  // Manejo de LOG

    /**
     * Global stop for every runner. run checks it only after each read, and Colision checks it
     * every second while waiting, so a read that is blocked delays the stop until it returns.
     */
    public static volatile boolean S_FINAL = false;                                  // Bandera de terminacion de todas las T_runs

    /**
     * A SynchronousQueue has no capacity. Reconexion's offer succeeds only while run is waiting in
     * Colision's poll, which hands the reactivation result straight across.
     */
    private final BlockingQueue<Integer> COLIX = new SynchronousQueue<>();           // Coliciones de conexion con el mismo VId
    private final BlockingQueue<Long> DESACOPLAR;                                    // Buffer de desacople de la conexion

    private final C_ProtocoloTOPFLY_IO PROTO;                                        // Protocolo de Topfly
    private final C_ProtocoloJSON JSON;                                              // Protocolo JSON
    private final int TERR;                                                          // Numero de Tramas Erroneas para indicar desconexion

    private volatile boolean x_apagar = false;                                       // Bandera de desenganche general
    /**
     * Written by the thread calling Reconexion and read by run, which is why it is volatile.
     */
    private volatile boolean x_coli = false;                                         // Bandera de desenganche por colision de conexion
    /**
     * Holds the last frame result. run's switch evaluates it before the next read, so the value
     * left by PROTO.Iniciar in Proceder is handled first.
     */
    private volatile int x_res = 0;                                                  // Resultado posible de las tramas leidas
    /**
     * True only while run is inside its loop. Reconexion refuses to attach to a runner whose flag
     * is off.
     */
    private volatile boolean x_run = false;                                          // Bandera de termianacion de la conexion

    private Socket x_soc;                                                            // Objeto socket del cliente

    public R_Runners(AbstractQueue<String> _buffer,                                  // Buffer principal para postar los mensajes
                     BlockingQueue<Long> _desacople) {                               // Buffer de desacople y limpiar la conexion y colas
        
        super(_buffer);                                                              // Definir cola de Buffer

        DESACOPLAR = _desacople;                                                     // Buffer de desacople    
        TERR = Iop.CONF.getMonitorError();                                           // Numero de Tramas Erroneas para indicar desconexion
        PROTO = new C_ProtocoloTOPFLY_IO();                                          // Protocolo de Topfly
        JSON = new C_ProtocoloJSON(Iop.CONF.getNombre(),                             // Protocolo JSON
                                   Iop.CONF.getProtocolo());

    }


    /**
     * Loads a newly authenticated client before run starts. Both flags are reset so an earlier
     * shutdown or collision does not carry over. x_res takes the Iniciar result so run handles the
     * authentication frame without reading first.
     */
    public void Proceder(long _vid,                                                  // VId autenticado por este cliente
                         int _proto,                                                 // Protocolo autenticado por este cliente
                         Socket _soc,                                                // Socket autenticado por este cliente
                         BufferedInputStream _entt,                                  // Buffer de Entrada autenticado por este cliente (No OTA)
                         BufferedOutputStream _salt,                                 // Buffer de Salida autenticado por este cliente (No OTA)
                         String _ip,                                                 // IP autenticado por este cliente
                         int _tipo,                                                  // Tipo de comunicacion con el cliente
                         int _tango,                                                 // Comando de inicio en caso de OTA
                         int _csum,                                                  // Checksum externo en caso de OTA
                         String _trama,                                              // Primera trama pendiente por procesar por el cliente que fue autenticado
                         AtomicInteger _consec,                                      // Consecutivo de mensajes persistidos para el cliente enviar al cliente
                         AtomicInteger _csumprevio) {                                // Checksum previo que el cliente uso antes de actualizar con OTA

        z_vid = _vid;                                                                // VId del cliente
        z_ip = _ip;                                                                  // IP del cliente
        z_consec = _consec;                                                          // Consecutivo de mensajes persistidos para el cliente enviar al cliente
        x_apagar = false;                                                            // Bandera de desenganche general
        x_coli = false;                                                              // Bandera de desenganche por colision de conexion
        x_soc = _soc;                                                                // Objeto socket del cliente
        JSON.Inicializa(_vid, _proto, _consec,                                       // Inicializar Protocolo de JSON
                        C_ProtocoloTOPFLY.getHaveGNSS(_proto), _ip);

        x_res = PROTO.Iniciar(_vid, _proto, _entt, _salt,                            // Inicializar Protocolo y primera trama de autenticacion
                              _tipo, _tango, _csum, _csumprevio);

        // TRAMA is emptied before appending so no earlier content precedes _trama.
        if (TRAMA.length() > 0) {                                                    // Inicializar la primera trama de la conexion ya autenticado el cliente
            TRAMA.delete(0, TRAMA.length());
        }
        TRAMA.append(_trama);                                                        // Primera trama pendiente por procesar por el cliente que fue autenticado

    }


    /**
     * Moves a live connection of the same VId onto a new socket. x_coli is raised before the
     * streams are closed so that, once run's read returns, the next pass goes into Colision
     * instead of treating the closed link as a disconnection. Returns false when run is not in its
     * loop or the wait is interrupted.
     */
    public boolean Reconexion(Socket _soc,                                           // Socket autenticado por este cliente
                               BufferedInputStream _entt,                            // Buffer de Entrada autenticado por este cliente (No OTA)
                               BufferedOutputStream _salt,                           // Buffer de Salida autenticado por este cliente (No OTA)
                               String _ip,                                           // IP autenticado por este cliente
                               int _tipo,                                            // Tipo de comunicacion con el cliente
                               int _tango,                                           // Comando de inicio en caso de OTA
                               int _cks,                                             // Checksum externo en caso de OTA
                               String _trama) {                                      // Primera trama pendiente por procesar por el cliente que fue autenticado

        if (!x_run) {                                                                // Runner que no esta en modo run
            return false;
        }

        try {
            LOG.info("VId: " + z_vid + " Reconexion por IP change: " + z_ip          // Reconexion por cambio de IP
                     + " --> " + _ip);
            x_coli = true;                                                           // Enviar colision de conexion
            CierraStreams();                                                         // Cerrar el Streams de conexion

            x_soc = _soc;                                                            // Ajusta el nuevo socket de la reconexion
            z_ip = _ip;

            if (TRAMA.length() > 0) {                                                // Resetear y ajustar el Buffer de Trama con la ultima trama enviada por la nueva conexion
                TRAMA.delete(0, TRAMA.length());
            }
            TRAMA.append(_trama);

            // Waits at most 2 seconds for run to take the result. Colision then makes it the next
            // x_res, replacing the result read from the closed link.
            COLIX.offer(PROTO.Reactivar(_entt,                                       // Entregar el resultado de la reactivacion al hilo en ejecucion
                                        _salt, _tipo, _tango, _cks),
                        2, TimeUnit.SECONDS);

            return true;
        } catch (InterruptedException e) {
            LOG.error("ReConexion {}", e.getMessage());
            return false;
        }

    }


    /**
     * Returns false while shutting down, for a null name or one shorter than 5 characters after
     * trimming, or when the protocol refuses it. Once the protocol accepts, true is returned even
     * if the notification cannot be queued, since the OTA is already set.
     */
    public boolean SendOTA(String _ota,                                              // Ruta y nombre del archivo OTA
                            String _tag) {                                           // TAG del envio del OTA
        
        if (x_apagar) {                                                              // Canceleda x Apagado general
            return false;
        }

        if (_ota == null) {                                                          // No es un nombre valido
            return false;
        } else if (_ota.trim().length() < 5) {                                       // No es una nombre valido
            return false;
        }

        if (!PROTO.setEnviaOTA(_ota.trim())) {                                       // OTA no aceptado por el protocolo
            return false;
        }

        try {                                                                        // Notificar el envio del OTA en el buffer principal
            super.EncolarOta(_ota, _tag);
        } catch (Exception e) {
            LOG.error("Notificacion de OTA no enviado por saturacion de Buffer");
        }

        return true;

    }


    /**
     * x_apagar is set first so run's finally sees it and does not close the streams a second time.
     */
    public void Apagar() {                                                          // Apagado general
        x_apagar = true;                                                            // Sellar a apagar la conexion
        CierraStreams();                                                            // Cerrar los streams de la conexion / sinc
    }

    /**
     * synchronized because Apagar, Reconexion and run's finally can each close from different
     * threads. Protocol streams close first. A null socket returns right after that, skipping the
     * socket step.
     */
    private synchronized void CierraStreams() {

        try {
            PROTO.Cerrar();                                                         // Cerrar Streams del protocolo
        } catch (Exception e) {
            LOG.error("IOstream Close {}", e.getMessage());
        }

        try {                                                                       // CERRAR: Conexion de Socket TCP
            if (x_soc == null) {
                return;
            }
            if (!x_soc.isClosed()) {
                x_soc.close();
            }
        } catch (IOException e) {
            LOG.error("Socket Close {}", e.getMessage());
        }

    }

    @Override
    public void run() {

        boolean y_off;                                                              // Bandera de Apagado por x_res
        // Counts consecutive bad frames only; a duplicate or a processed frame resets it to 0.
        int y_nerr = 0;                                                             // Numero de tramas erroneas recibidas de manera consecutiva

        x_run = true;                                                               // Prender la bandera de TRUN del cliente

        // Each pass handles x_res, then reads the next frame into TRAMA, then checks S_FINAL.
        try {
            while (true) {

                // y_off starts true only when Colision was stopped by S_FINAL. After a
                // reconnection, x_res holds the new link's result.
                y_off = x_coli                                                      // Coliciones x error de conexion
                        ? Colision()
                        : false;

                switch (x_res) {
                    case C_ProtocoloTOPFLY.TTL_OUT:                                 // Cliente desconectado x Time Out
                        y_off = true;
                        LOG.info("Cliente: " + z_ip + " del Vid: "
                                + z_vid + " Inactivo en Time Out (TTL Expiro)");
                        break;
                    case C_ProtocoloTOPFLY.DUPLICADO:                               // Trama Duplicada
                        super.EncolarDuplicado(JSON.setTipo(PROTO.getTipo()),
                                               PROTO.getTango());
                        LOG.info("Vid: " + z_vid + " Trama Duplicada: " + TRAMA);

                        TRAMA.delete(0, TRAMA.length());
                        y_nerr = 0;
                        break;
                    case C_ProtocoloTOPFLY.TRAMA_ERROR:                             // Trama Erronea enviando NOTIFICACIONES
                        y_nerr++;
                        super.EncolarError();
                        // With TERR at 3, the third consecutive erroneous frame ends the
                        // connection. A TERR of 1 or less ends it on the first.
                        y_off = y_nerr >= TERR;
                        LOG.info("Trama Erronea: "
                                + y_nerr
                                + "/"
                                + TERR
                                + ": "
                                + TRAMA.toString());

                        break;
                    case C_ProtocoloTOPFLY.LINK_OUT:                                // Cliente desconectado
                        y_off = true;
                        LOG.info("Cliente "
                                + z_ip
                                + " del Vid: "
                                + z_vid
                                + " se Desconecto");
                        break;
                    // Any other result counts as a processed frame. A refused enqueue is only
                    // logged and the loop goes on.
                    default:                                                        // Trama Procesada
                        if (!super.Encolar(JSON
                                .getJSON(PROTO.getTipo(), PROTO.getTango(),
                                        TRAMA.toString()))) {
                            LOG.error("Trama Irregular: " + TRAMA.toString());
                        }
                        y_nerr = 0;

                }

                if (y_off) {                                                        // Salir del bucle
                    break;
                }

                // The result is handled on the next pass, after the S_FINAL check below.
                x_res = PROTO.getTramas(TRAMA);                                     // Leer una nueva trama

                if (S_FINAL) {                                                      // !ALTO GLOBAL¡
                    break;
                }

            }
        } catch (Exception e2) {                                                    // Desconexion de cliente con error en finalizacion dura
            LOG.error(z_vid + " Run IO desconexion " + z_ip + " : " + e2.getMessage());
        } finally {
            // Cleared first so a Reconexion arriving now returns false instead of handing its
            // socket to a runner that is leaving.
            x_run = false;                                                          // Cliente IOP en desconexion
            // After Apagar the streams are already closed.
            if (!x_apagar) {                                                        // Por colision o se desconecto solo el cliente
                CierraStreams();
            }
            z_ip = "";
            try {
                // The VId is handed to the decoupling queue on every exit path. add throws on a
                // full bounded queue; that is logged so the finally still completes.
                DESACOPLAR.add(z_vid);                                              // Desacoplar el VId de la conexion
            } catch (Exception e3) {
                LOG.error(getClass().getName() + " Secuencia de conexion "
                        + e3.getMessage());
            }
        }

    }


    /**
     * Waits in 1-second polls for Reconexion's result, with no overall limit. Returns true only on
     * S_FINAL, leaving x_res unchanged. Otherwise x_res becomes the new connection's result and
     * x_coli is cleared so the next pass reads normally.
     */
    private boolean Colision() throws InterruptedException {

        Integer y_res = COLIX.poll(1, TimeUnit.SECONDS);                            // Esperar las reconexiones del mismo cliente que estan en cola

        while (y_res == null) {                                                     // Esperar [0..n] segundos
            if (S_FINAL) {                                                          // Salir por apagado general
                return true;
            }
            y_res = COLIX.poll(1, TimeUnit.SECONDS);
        }

        x_res = y_res;                                                              // Poner el resultado de la trama reciente para la desconexion de la previa conexion
        x_coli = false;

        return false;

    }

}
