package database;

/**
 * Backup records are fields of one hash keyed by record number. When not connected, C_Redis
 * answers 0 or null here instead of reconnecting.
 */
public interface I_RedisBKP extends AutoCloseable {
    
    /**
     *
     * BKP: Recibir el total de registros BKP en DB
     *
     * @throws Excepcion: Excepcion
     *
     */

    long getTotalBKP() throws Exception;


    /**
     *
     * BKP: Elimina los registros BKP para dejarlos en cero
     *
     * @throws Excepcion: Excepcion
     *
     */

    void getEliminarBKP() throws Exception;


    /**
     *
     * BKP: Recibir con base en un ID los datos HEX que se quieren conocer
     *
     * @param _n: NUmero de registro BKP que se quiere conocer
     * @return: Cadena HEX
     * @throws Excepcion: Excepcion
     *
     */

    String getBKP(long _n) throws Exception;


    /**
     *
     * BKP: Almacenar un HEX recibido para cache
     *
     * @param _n: Numero de registro BKP a almacenar
     * @param _rec: Cadena con los datos HEX a almacenar
     * @return: Verdadero/False de operacion almacenada
     * @throws Excepcion: Excepcion
     *
     */

    boolean setBKP(int _n, String _rec) throws Exception;


    @Override
    void close() throws Exception;

}
