/*
 * Robolectric tests that drive MainActivity against a real Maqueta HTTP server on loopback,
 * checking the actions it records, the images the switches show and the state of the app's media
 * players. The app's background requests are queued on a paused executor and run only inside
 * esperar, which also drains the main looper so their replies reach the UI. Each test shares
 * maqueta.acciones, in which the server lists every action it accepted, and sonidos, which fills
 * as the app creates players. Switch tests call conectado first, because the switches stay hidden
 * until a connection succeeds.
 */
package com.example.interfazmaqueta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Maqueta;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every view that must stay hidden until a connection succeeds, the three text views included;
     * assertVisibilidad checks them all together.
     */
    private static final int[] INTERRUPTORES = {R.id.casaAzul, R.id.casaRoja, R.id.casaVerde, R.id.autoDorado,
            R.id.autoNegro, R.id.autorojo, R.id.lucesCalle, R.id.inRojo, R.id.inNegro, R.id.inDorado, R.id.todo,
            R.id.textView1, R.id.textView2, R.id.textView3};

    /**
     * Holds the app's AsyncTask work until runAll, so a request runs only when a test steps it.
     */
    private final PausedExecutorService peticiones = new PausedExecutorService();
    /** The app's media players in the order it creates them: interruptor, sonido_switch, then one per blinker press. */
    private final List<ShadowMediaPlayer> sonidos = new ArrayList<>();
    private Maqueta maqueta;
    private Intent inicio;
    private MainActivity activity;

    @Before
    public void arrancar() throws Exception {
        // Must be set before the activity is built, or its tasks would run on the default
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(peticiones);
        // Any media source reports a 500 ms duration and no preparation delay, so a sound ends on
        // its own half a second after it starts.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sonidos.add(sombra));
        // Port 0 lets the system pick a free port, which tests read back through maqueta.puerto().
        maqueta = new Maqueta(0);
        Context contexto = RuntimeEnvironment.getApplication();
        inicio = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, inicio).setup().get();
    }

    @After
    public void parar() {
        // Stops the server so each test's server is shut down before the next test creates its
        // own.
        maqueta.parar();
    }

    @Test
    public void arrancaConSoloLaDireccionYConectar() {
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etIP).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConectar).getVisibility());
        assertVisibilidad(View.INVISIBLE);
    }

    @Test
    public void conectarApagaTodoYSaludaConLaCasaVerde() throws Exception {
        conectar("127.0.0.1:" + maqueta.puerto());
        esperar(() -> maqueta.acciones.size() == 3);
        // A successful connection sends exactly these three actions in this order before the
        // switches appear.
        assertEquals(Arrays.asList("TodoOFF", "CasaVerdeON", "CasaVerdeOFF"), maqueta.acciones);
        assertVisibilidad(View.VISIBLE);
    }

    @Test
    public void conectarSinRespuestaValidaAvisaYNoMuestraLosInterruptores() throws Exception {
        // Four failing cases: an empty address, a negative port, a port whose socket was just
        // closed, and a server with no handler, which answers every request with 404.
        conectarSinExito("", "No se puede conectar al servidor ");
        conectarSinExito("127.0.0.1:-5", "Introduce una dirección IP válida");
        // Binding to port 0 and closing at once yields a port number that has no listener.
        ServerSocket apagada = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        apagada.close();
        String cerrada = "127.0.0.1:" + apagada.getLocalPort();
        conectarSinExito(cerrada, "No se puede conectar al servidor " + cerrada);
        HttpServer sinAcciones = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sinAcciones.start();
        try {
            String direccion = "127.0.0.1:" + sinAcciones.getAddress().getPort();
            conectarSinExito(direccion, "No se puede conectar al servidor " + direccion);
        } finally {
            sinAcciones.stop(0);
        }
    }

    @Test
    public void cadaInterruptorEnciendeYApagaSuSalida() throws Exception {
        // Columns: view id, action prefix, image id when on, image id when off.
        Object[][] interruptores = {
                {R.id.casaAzul, "CasaAzul", R.mipmap.casaazulon, R.mipmap.casaazuloff},
                {R.id.casaRoja, "CasaRoja", R.mipmap.casarojaon, R.mipmap.casarojaoff},
                {R.id.casaVerde, "CasaVerde", R.mipmap.casaverdeon, R.mipmap.casaverdeoff},
                {R.id.autoDorado, "AutoDorado", R.mipmap.autodoradoon, R.mipmap.autodoradooff},
                {R.id.autoNegro, "AutoNegro", R.mipmap.autonegroon, R.mipmap.autonegrooff},
                {R.id.autorojo, "AutoRojo", R.mipmap.autorojoon, R.mipmap.autorojooff},
                {R.id.lucesCalle, "LucesCalle", R.mipmap.lucescalleon, R.mipmap.lucescalleoff}};
        conectado();
        // Index 1 is the sonido_switch player, the second one the app creates.
        ShadowMediaPlayer sonidoSwitch = sonidos.get(1);
        for (Object[] interruptor : interruptores) {
            for (String estado : new String[] {"ON", "OFF"}) {
                // Resetting to PAUSED before each press means STARTED afterwards can only come
                // from this press.
                sonidoSwitch.setState(State.PAUSED);
                pulsar((int) interruptor[0]);
                assertEquals(interruptor[1] + estado, ultimaAccion());
                // Column 2 is the ON image and column 3 the OFF image.
                assertEquals(interruptor[estado.equals("ON") ? 2 : 3], imagen((int) interruptor[0]));
                assertEquals(State.STARTED, sonidoSwitch.getState());
            }
        }
    }

    @Test
    public void losIntermitentesVuelvenSolosAApagado() throws Exception {
        conectado();
        // Each blinker press creates a new player, so the three presses add players at primero,
        // primero + 1 and primero + 2.
        int primero = sonidos.size();
        pulsar(R.id.inRojo);
        pulsar(R.id.inNegro);
        pulsar(R.id.inDorado);
        assertEquals(Arrays.asList("AutoRojoINT", "AutoNegroINT", "AutoDoradoINT"), maqueta.acciones);
        assertEquals(R.mipmap.autorojoinon, imagen(R.id.inRojo));
        assertEquals(R.mipmap.autonegroinon, imagen(R.id.inNegro));
        assertEquals(R.mipmap.autodoradoinon, imagen(R.id.inDorado));
        assertEquals(State.STARTED, sonidos.get(primero).getState());

        // Pressing a blinker that is still blinking sends OFF instead of INT.
        pulsar(R.id.inNegro);
        assertEquals("AutoNegroOFF", ultimaAccion());
        assertEquals(R.mipmap.autonegroinoff, imagen(R.id.inNegro));

        // Waits until the blinks have ended: red and gold show the same image and the second
        // blinker's sound has reached END.
        esperar(() -> imagen(R.id.inRojo) == imagen(R.id.inDorado) && sonidos.get(primero + 1).getState() == State.END);
        assertEquals(R.mipmap.autonegroinoff, imagen(R.id.inRojo));
        assertEquals(R.mipmap.autonegroinoff, imagen(R.id.inDorado));
        assertEquals(R.mipmap.autonegroinoff, imagen(R.id.inNegro));
        for (int i = primero; i < primero + 3; i++) {
            assertEquals(State.END, sonidos.get(i).getState());
        }
        // The blink ended off, as the model is, so the next press blinks again.
        pulsar(R.id.inNegro);
        assertEquals("AutoNegroINT", ultimaAccion());
        esperar(() -> imagen(R.id.inNegro) == R.mipmap.autonegroinoff);
    }

    @Test
    public void todoEnviaSuAccionYLosDemasConservanSuImagen() throws Exception {
        conectado();
        pulsar(R.id.casaAzul);
        pulsar(R.id.todo);
        assertEquals("TodoON", ultimaAccion());
        assertEquals(R.mipmap.todoon, imagen(R.id.todo));
        assertEquals(State.STARTED, sonidos.get(0).getState());
        pulsar(R.id.todo);
        assertEquals("TodoOFF", ultimaAccion());
        assertEquals(R.mipmap.todooff, imagen(R.id.todo));
        assertEquals(R.mipmap.casaazulon, imagen(R.id.casaAzul));
        assertEquals(R.mipmap.casarojaoff, imagen(R.id.casaRoja));
    }

    private void conectar(String direccion) {
        ((EditText) activity.findViewById(R.id.etIP)).setText(direccion);
        activity.findViewById(R.id.btnConectar).performClick();
    }

    /** Connects to the stand-in and waits for the welcome blink, which leaves no action behind. */
    private void conectado() throws Exception {
        conectar("127.0.0.1:" + maqueta.puerto());
        esperar(() -> maqueta.acciones.size() == 3);
        // Clearing here lets each test compare maqueta.acciones against its own presses only.
        maqueta.acciones.clear();
    }

    private void conectarSinExito(String direccion, String aviso) throws Exception {
        // A failed connection shows three more toasts; the wait ends once all three are counted,
        // and the latest one must carry the expected text.
        int avisos = ShadowToast.shownToastCount() + 3;
        conectar(direccion);
        esperar(() -> ShadowToast.shownToastCount() == avisos);
        assertEquals(avisos, ShadowToast.shownToastCount());
        assertEquals(aviso, ShadowToast.getTextOfLatestToast());
        assertVisibilidad(View.INVISIBLE);
    }

    private void pulsar(int id) throws Exception {
        // Waits for exactly one more recorded action; because the server records only actions it
        // knows, an unknown action runs out the 10 s and the caller's next assertion fails.
        int acciones = maqueta.acciones.size() + 1;
        activity.findViewById(id).performClick();
        esperar(() -> maqueta.acciones.size() == acciones);
    }

    /** Runs the app's requests and their replies on the UI thread until the condition holds, for 10 s at most. */
    private void esperar(BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the queued requests, then idles the main looper so their results are delivered
            // to the activity.
            peticiones.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            // After the deadline it returns quietly, and the caller's assertions report the
            // failure.
            if (hecho.getAsBoolean() || System.currentTimeMillis() > fin) {
                return;
            }
            Thread.sleep(20);
        }
    }

    private String ultimaAccion() {
        // Throws if no action has been recorded yet.
        return maqueta.acciones.get(maqueta.acciones.size() - 1);
    }

    private int imagen(int id) {
        // Gives the resource id the drawable was created from, so it compares directly with
        // R.mipmap ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertVisibilidad(int visibilidad) {
        for (int id : INTERRUPTORES) {
            // The view's resource entry name is the assertion message, so a failure names the view
            // that has the wrong visibility.
            assertEquals(activity.getResources().getResourceEntryName(id), visibilidad, activity.findViewById(id).getVisibility());
        }
    }
}
