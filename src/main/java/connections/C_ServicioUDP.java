/*
 * Optional UDP side channel that copies frames to one listener. A listener sends "$" to register
 * its address and port, and EmisorUDP then sends each frame to it. A later "$" turns sending off.
 * Each "$" moves the expiry to 60 seconds later, and the receive thread and the sending threads
 * share state through volatile fields. The receive loop runs on a virtual thread started by Open,
 * and close ends it by closing the socket.
 */
package connections;

import iop.C_Logger;
import iop.Iop;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;

public class C_ServicioUDP  implements AutoCloseable {
    private final Logger LOG= C_Logger.getLogger(C_ServicioUDP.class);
    /**
     * Empty when the configured port is 0 or less or binding fails; Open then starts nothing and
     * EmisorUDP never sends.
     */
    private Optional<DatagramSocket> x_server= Optional.empty();
    private Thread x_atendiendo;
    private InetAddress x_address;
    private int x_reptr;
    /**
     * Epoch second after which the current listener is dropped.
     */
    private volatile long x_cron= 0;
    private volatile boolean x_udp= false;
    
    public C_ServicioUDP() {
        try {
            int y_u= Iop.CONF.getUDP();
            if(y_u > 0) x_server= Optional.of(new DatagramSocket(y_u));
            LOG.info("Servidor UDP escuchando en el puerto " + y_u);
        } catch (SocketException e) {
            x_server= Optional.empty();
            LOG.error("Servidor UDP puerto " + Iop.CONF.getUDP() + ": " + e.getMessage());
        }
    }
    
    public void Open(){
        if(!x_server.isPresent()) return;
        x_atendiendo= Thread.ofVirtual().unstarted(() ->{
            while (true) {                
                try {
                    // Only the first 16 bytes of a datagram are kept; longer messages are cut off
                    // and will not equal "$".
                    DatagramPacket y_inpacket= new DatagramPacket(new byte[16], 16);
                    
                    x_server.get().receive(y_inpacket);
                    
                    String y_msj= new String(y_inpacket.getData(), 0, y_inpacket.getLength());   
                    
                    // "$" toggles the flag: the first registers the sender, and the next one, from
                    // any sender, clears it. Example: "$" at second 1000 gives sends until 1060.
                    if(y_msj.equals("$")){
                        if(!x_udp){
                            x_address= y_inpacket.getAddress();
                            x_reptr= y_inpacket.getPort();
                            
                            LOG.info("Conexion UDP atendida: " + x_address.toString().substring(1));
                            x_udp= true;
                        }else x_udp= false;
                        
                        x_cron= Instant.now().getEpochSecond()+60;
                    }
                    
                } catch (IOException e) {
                    // Any receive error, including the one raised when close shuts the socket,
                    // ends the loop and drops the server.
                    x_udp= false;
                    x_server= Optional.empty();
                    break;
                }
            }
        });
        
        x_atendiendo.start();
    }
    
    /**
     * Expiry is checked only here, when a frame is offered. Text is encoded with the platform
     * default charset.
     */
    public void EmisorUDP(StringBuilder _trama){
        if (!x_udp) return;
        
        if(x_cron < Instant.now().getEpochSecond()){
            x_udp= false;
            return;
        }
        
        try {
            byte[] y_send= _trama.toString().getBytes();
            x_server.orElseThrow(IOException::new).send(new DatagramPacket(y_send, y_send.length, x_address, x_reptr));
        } catch (IOException e) {
            x_udp= false;
            LOG.info("Conexion UDP Desconecto: " + x_address.toString().substring(1));
        }
    }

    @Override
    public void close(){
        // Clearing the flag first stops sends before the socket is closed.
        x_udp= false;
        try {
            if (x_server.isPresent()) x_server.get().close();
            x_server= Optional.empty();
        } catch (Exception e) {
            LOG.error("Servicor UDP " + e.getMessage());
        } 
    }
    
}
