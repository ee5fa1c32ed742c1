package database;

import org.json.JSONObject;

/**
 * Device registry and IP ban view. In C_Redis, getVId answers ok false for an unknown VId.
 * getBaneo gives the remaining ban seconds, or 0 when not banned or when bans are disabled.
 */
public interface I_RedisVID extends AutoCloseable {
    
    /**
     *
     * VID: Obtencion del registro de un impementable especifico
     *
     * @param _vid: Identificador unido de tracker
     * @return: JSONObject con los datos del device y la bandera "ok"
     * @throws Exception: Excepcion
     *
     */

    JSONObject getVId(long _vid) throws Exception;


    /**
     *
     * VID: Insercion o actualizacion de una entrada en tabla principal
     *
     * @param _vid: Identificador unido de tracker
     * @param _rec: registro para la tabla principal
     * @return: true/false
     * @throws Excepcion: No dio el setteo de VID
     *
     */

    boolean setVId(long _vid, JSONObject _rec) throws Exception;


    /**
     *
     * VID: Ban de un cliente x un tiempo
     *
     * @param _ip: Clave IP del cliente
     * @param _vid: VID que genero el baneo
     * @throws Excepcion: Excepcion
     *
     */

    void setBaneo(String _ip,                                                    // Clave IP de un ip:BAN
                  long _vid) throws Exception;                                   // VId del cliente que genero el baneo


    /**
     *
     * VID: Consultar si la IP se encuentra baneda y retornar su TTL
     *
     * @param _ip: clave IP del cliente
     * @throws Excepcion: Excepcion
     *
     */

    int getBaneo(String _ip) throws Exception;


    @Override
    void close() throws Exception;

}
