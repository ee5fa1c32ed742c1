package database;

import iop.Iop;

import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import process.T_Gestor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 
 * Se encarga de la logica del protocolo Redis en Java
 * 
 */

public class C_Redis implements I_RedisVID, I_RedisBKP, I_RedisAB {

    private final JSONObject REDISPA;                                            // Paramertros de conexion de REDIS
    private final String NOMBRE;                                                 // Nombre del organismo IOP y DB de REDIS
    private final int IPTTL;                                                     // Tiempo de espera cuando un cliente es baneado
    /**
     * One connection shared by the VID, BKP and AB views this class implements. Empty means not
     * connected, and close always leaves it empty.
     */
    private Optional<Jedis> x_jedis = Optional.empty();                          // Objeto de conexion a REDIS

    /**
     * _op picks the hash key: with nombre iop1 and op vid, NOMBRE is server:iop1:vid. Any failure
     * is rethrown with the op name. For vid, T_Gestor.S_OFF is also set to -1.
     */
    public C_Redis(String _op                                                    // VID: Tabla/Hash conocido de todos los DEVICE conocidos y su estatus
                  )                                                              // BKP: Tabla/Hash conocido de todos los Backup conocidos
                                                                                 //          y su estatus y operaciones
            throws Exception {

        try {
            IPTTL = Iop.CONF.getRojaTimeOut();                                   // Tiempo de espera cuando un cliente es baneado
            REDISPA = Iop.CONF.getRedis();                                       // Paramertros de conexion de REDIS

            // The configuration reports its own errors through ok and msg. A false ok aborts
            // before any connection attempt.
            if (!REDISPA.getBoolean("ok")) {                                     // Error en la conexion de REDIS
                throw new Exception(REDISPA.getString("msg"));
            }

            NOMBRE = "server:".concat(Iop.CONF.getNombre()).concat(":").concat(_op);
            JedisConnect();                                                      // Conexion con Base de Datos

        } catch (Exception e) {
            if (_op.equals("vid")) {                                             // En caso de VId ya no puede proceder en IOP
                T_Gestor.S_OFF = -1;
            }
            throw new Exception("No se pudo conectar a Redis " + _op + ": " + e.getMessage());
        }

    }


    /**
     * The pass field is used only when present, and 2000 is the timeout in milliseconds. The
     * connection is taken from the pool before try-with-resources closes the pool, and each call
     * builds a new pool.
     */
    private void JedisConnect() throws Exception {                               // Conexion con REDIS DB usando sus parametros

        try ( JedisPool y_jed = (REDISPA.has("pass"))
                                ? new JedisPool(new JedisPoolConfig(),
                                                REDISPA.getString("uri"),
                                                REDISPA.getInt("pto"),
                                                2000,
                                                REDISPA.getString("pass"))
                                : new JedisPool(new JedisPoolConfig(),
                                                REDISPA.getString("uri"),
                                                REDISPA.getInt("pto"),
                                                2000)                            // El pool se cierra automaticamente
            ) {

            x_jedis = Optional.of(y_jed.getResource());

        }

    }


    @Override
    public JSONObject getVId(long _vid)                                          // VID: Obtencion del registro de un VID
            throws Exception {                                                   // @return: {"ok", "hash Redis"}


        // A broken connection is dropped and reopened here. A failed reopen throws to the caller.
        if (x_jedis.isPresent() && x_jedis.get().isBroken()) {
            close();
        }
        if (!x_jedis.isPresent()) {
            JedisConnect();
        }

        if (x_jedis.isPresent())
            if (x_jedis.get().hexists(NOMBRE, String.valueOf(_vid))) {

                String y_j = x_jedis.get().hget(NOMBRE, String.valueOf(_vid));

                try {
                    // A stored value that is not JSON still counts as registered; it comes back
                    // with ok true and no other fields.
                    return new JSONObject(y_j).put("ok", true);
                } catch (JSONException e) {
                    return new JSONObject().put("ok", true);
                }

            }

        // ok false means the VId has no field in the hash.
        return new JSONObject().put("ok", false);

    }


    @Override
    public boolean setVId(long _vid,                                             // VID: Insercion o actualizacion de una entrada en tabla principal
                          JSONObject _rec)                                       // @return: true/false
            throws Exception {


        if (!x_jedis.isPresent()) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return false;
            }
        }

        try {

            // Strips the ok flag that getVId adds so it is never stored. This changes the caller's
            // object.
            if (_rec.has("ok")) {
                _rec.remove("ok");
            }

            x_jedis.get().hset(NOMBRE, String.valueOf(_vid), _rec.toString());
            return true;

        } catch (Exception e) {
            // Any write error drops the connection so the next call reconnects.
            close();
            return false;
        }

    }


    @Override
    public void setBaneo(String _ip,
                         long _vid)                                              // Ban de un cliente x un tiempo
            throws Exception {

        // A timeout of zero or less disables banning: setBaneo writes nothing and getBaneo reports
        // 0.
        if (IPTTL <= 0) {                                                        // IPTTL es cero, no mandar el BAN
            return;
        }

        if (!x_jedis.isPresent()) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return;
            }
        }

        // Key ip:<ip> holds the VId and expires after IPTTL seconds. An error here propagates to
        // the caller.
        x_jedis.get().setex("ip:".concat(_ip), IPTTL, String.valueOf(_vid));

    }


    @Override
    public int getBaneo(String _ip)                                              // Consulta del TTL del ban de un cliente
            throws Exception {

        if (IPTTL <= 0) {                                                        // IPTTL es cero, no aceptar el BAN
            return 0;
        }

        if (!x_jedis.isPresent()) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return 0;
            }
        }

        // Redis answers -2 for a missing key and -1 for a key without expiry. Both become 0, so
        // only a positive number of seconds means banned.
        int y_ttl = (int) x_jedis.get().ttl("ip:".concat(_ip));
        if (y_ttl > 0) {
            return y_ttl;
        }

        return 0;

    }


    @Override
    public long getTotalBKP()                                                    // BKP: Consulta el total de recibidos en el cache
            throws Exception {


        // The BKP reads use the existing connection only. Without one they return 0, do nothing,
        // or return null.
        if (x_jedis.isPresent()) {
            return x_jedis.get().hlen(NOMBRE);
        }

        return 0;

    }


    @Override
    public void getEliminarBKP()                                                 // BKP: Elimina el cache
            throws Exception {


        if (x_jedis.isPresent()) {
            x_jedis.get().del(NOMBRE);
        }

    }


    @Override
    public String getBKP(long _n)                                                // BKP: Consulta mensajes especificos en el cache
            throws Exception {

        if (x_jedis.isPresent()) {
            return x_jedis.get().hget(NOMBRE, String.valueOf(_n));
        }

        return null;

    }


    @Override
    public boolean setBKP(int _n,                                                // BKP: Insercion de un registro backup
                          String _rec)                                           // @return: true/false
            throws Exception {


        if (!x_jedis.isPresent()) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return false;
            }
        }

        try {
            x_jedis.get().hset(NOMBRE, String.valueOf(_n), _rec);
            return true;
        } catch (Exception e) {
            return false;

        }

    }


    @Override
    public void close() {

        x_jedis.ifPresent(J -> J.close());
        x_jedis = Optional.empty();

    }


    @Override
    public String setVIdAB(String _vid)                                          // Dar de alta (o de baja con "!") un VId en el servidor IOP
            throws Exception {

        long y_vid;
        JSONObject y_a;

        try {

            // A leading ! deletes: "!123" removes field 123, while "123" registers it. Non-numeric
            // input ends in the error message rather than an exception.
            if (_vid.startsWith("!")) {
                y_vid = Long.parseLong(_vid.substring(1));
                y_a = getVId(y_vid);

                if (y_a.getBoolean("ok")) {
                    x_jedis.get().hdel(NOMBRE, _vid.substring(1));
                    return "Eliminado el Movil " + _vid.substring(1);
                } else {
                    return "Movil No Registrado: " + _vid.substring(1);
                }

            } else {
                y_vid = Long.parseLong(_vid);
                y_a = getVId(y_vid);

                if (y_a.getBoolean("ok")) {
                    return "VId Movil Ya Existe: " + _vid;
                }

                // Clears the ok false that getVId returned, so the new record holds only csum and
                // consec, both 0.
                y_a.clear();
                y_a.put("csum", 0);                                              // CheckSum para saber si tiene OTA de update del binario
                y_a.put("consec", 0);                                            // Consecutivo para Enviar al Cliente los mensajes que estan en DB
                if (!setVId(y_vid, y_a)) {
                    return "Error de Registro de Movil: " + _vid;
                }
                return "VId Registro de Movil Exitoso: " + _vid;

            }

        } catch (Exception e) {
            return "Error de Registro de Movil: " + _vid;
        }

    }


    @Override
    public JSONObject ListVIds()                                                 // Listar los VIds dados de alta y sus OTAs
            throws Exception {

        JSONArray y_v;

        if (!x_jedis.isPresent()) {
            try {
                JedisConnect();
            } catch (Exception e) {
                close();
                return new JSONObject().put("err", "IOP no tiene conexion REDIS");
            }
        }

        try {

            // Hash values are listed as raw strings, not parsed. Only JSON errors are caught;
            // Redis errors propagate.
            Map<String, String> y_vids = x_jedis.get().hgetAll(NOMBRE);

            y_v = new JSONArray();
            y_vids.forEach((V, H) -> {
                y_v.put(new JSONObject().put("vid", V)
                                        .put("hash", H));
            });

            return new JSONObject().put("list", y_v);

        } catch (JSONException e) {
            return new JSONObject().put("err", "Error de Listado de Moviles");
        }

    }


    @Override
    public String setOTA(String _vid,                                            // VId del cliente al cual se desea asignar una atualizacion OTA
                         String _ota)                                            // Nombre con ruta del archivo OTA
            throws Exception {

        long y_vid;
        JSONObject y_a;

        try {

            y_vid = Long.parseLong(_vid);
            y_a = getVId(y_vid);

            if (!y_a.getBoolean("ok")) {
                return "VId Movil No Encontrado " + _vid;
            }

            // Reads the whole record, adds ota and writes it back. setVId drops the ok flag before
            // storing.
            y_a.put("ota", _ota);
            if (!setVId(y_vid, y_a)) {
                return "Error de Registro de OTA: " + _vid;
            }
            return "Registro de OTA Exitoso: " + _vid;

        } catch (Exception e) {
            return "Error de Registro de OTA: " + _vid;
        }

    }

}
