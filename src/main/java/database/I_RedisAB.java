package database;

import org.json.JSONObject;

/**
 * Administrative view of the VId hash. C_Redis reports registration and OTA outcomes as message
 * strings rather than exceptions.
 */
public interface I_RedisAB extends AutoCloseable {

    /**
     *
     * AB: Dar de Alta (o de baja con prefijo "!") un VID (de lado del servidor)
     *
     * @param _vid: VId que se desea dar de alta
     * @return: Mensaje informativo de registro exitoso
     * @throws Excepcion: Excepcion
     *
     */

    String setVIdAB(String _vid) throws Exception;


    /**
     *
     * AB: Listar los VId que estan dados de alta
     *
     * @return: Objeto JSON con el listado de los VIds
     * @throws Excepcion: Excepcion
     *
     */

    JSONObject ListVIds() throws Exception;


    /**
     *
     * AB: Dar de una actualizacion de FIRMWARE via OTA a un device VId
     *
     * @param _vid: VId que se desea notificar una actualizacion FIRMWARE via OTA
     * @param _ota: Ruta y nombre del archivo OTA a enviar al VId
     * @return: Mensaje informativo de registro exitoso
     * @throws Exception: Excepcion de conexion
     *
     */

    String setOTA(String _vid, String _ota) throws Exception;


    /**
     * C_Redis shares one connection across all three views, so closing through any one ends it.
     */
    @Override
    void close() throws Exception;

}
