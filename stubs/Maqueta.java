// Stand-in for the street model's controller, a device that is not rebuilt here. It plays the
// device on this machine: it listens on loopback on the port given as its argument, takes the
// ACCION=<action> of each request (after "/" or "?"), sets its outputs by it, prints the action
// and answers 200 with its outputs' state; a request with no action that it knows gets 404.
// Run it with: java stubs/Maqueta.java 8080
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Maqueta {
    /** Each output's state: ON, OFF, or INT for a car's blinkers. */
    final Map<String, String> salidas = new TreeMap<>();
    /** The actions received, in order. */
    public final List<String> acciones = new CopyOnWriteArrayList<>();
    final HttpServer servidor;

    public Maqueta(int puerto) throws IOException {
        for (String salida : new String[] {"CasaAzul", "CasaRoja", "CasaVerde", "AutoDorado", "AutoNegro", "AutoRojo", "LucesCalle"}) {
            salidas.put(salida, "OFF");
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    /** Sets the outputs by the action; false for an action that it doesn't know. */
    boolean aplicar(String accion) {
        if (accion.equals("TodoON") || accion.equals("TodoOFF")) {
            salidas.replaceAll((salida, estado) -> accion.substring("Todo".length()));
            return true;
        }
        String salida = accion.replaceFirst("(ON|OFF|INT)$", "");
        String estado = accion.substring(salida.length());
        if (estado.isEmpty() || !salidas.containsKey(salida) || (estado.equals("INT") && !salida.startsWith("Auto"))) {
            return false;
        }
        salidas.put(salida, estado);
        return true;
    }

    void atender(HttpExchange peticion) throws IOException {
        String uri = peticion.getRequestURI().toString();
        int inicio = uri.indexOf("ACCION=");
        String accion = inicio < 0 ? "" : uri.substring(inicio + "ACCION=".length());
        System.out.println("ACCION=" + accion);
        byte[] respuesta;
        synchronized (this) {
            boolean conocida = aplicar(accion);
            if (conocida) {
                acciones.add(accion);
            }
            respuesta = (conocida ? salidas.toString() : "Accion desconocida: " + accion).getBytes(StandardCharsets.UTF_8);
            peticion.sendResponseHeaders(conocida ? 200 : 404, respuesta.length);
        }
        try (OutputStream cuerpo = peticion.getResponseBody()) {
            cuerpo.write(respuesta);
        }
    }

    public static void main(String[] args) throws IOException {
        Maqueta maqueta = new Maqueta(Integer.parseInt(args[0]));
        System.out.println("Maqueta en 127.0.0.1:" + maqueta.puerto());
    }
}
