/*
 * Drives a remote model of houses, cars, blinkers and street lights over HTTP. Each tapped image
 * flips its own boolean flag, swaps its picture, plays a sound and sends a GET request whose URL
 * names the action. Requests go through Tarea, an AsyncTask that calls ConexionWeb on a background
 * thread and then reads the reply text on the UI thread. The controls start hidden; the connect
 * button stores the typed address in ip and sends a first request, and the first reply that is not
 * an error makes the controls visible. Blinker controls also start a worker thread that turns them
 * back off three seconds later.
 */
package com.example.interfazmaqueta;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {
    /**
     * Address typed by the user. It is read only when connect is pressed and joined into every
     * request URL at tap time, so pressing connect again redirects all later requests.
     */
    String ip;
    EditText etIP;
    ImageView casaAzul;
    ImageView casaRoja;
    ImageView casaVerde;
    ImageView AutoDorado;
    ImageView AutoNegro;
    ImageView AutoRojo;
    ImageView LucesCalle;
    ImageView InRojo;
    ImageView InNegro;
    ImageView InDorado;
    ImageView Todo;
    TextView tv1;
    TextView tv2;
    TextView tv3;
    /**
     * Set to "exito" by Tarea.onPostExecute whenever a reply is not classed as an error.
     */
    String conexion = "";
    Button btnConectar;
    /**
     * Each flag mirrors the picture its image shows. Every click handler flips its flag first and
     * then picks both the image and the command from the new value, so the two stay in step.
     */
    private boolean isCasaAzulOn = false;
    private boolean isCasaRojaOn = false;
    private boolean isCasaVerdeOn = false;
    private boolean isAutoDoradoOn = false;
    private boolean isAutoNegroOn = false;
    private boolean isAutoRojoOn = false;
    private boolean isLucesOn = false;
    /**
     * The three blinker flags are also reset to false by the worker threads started in their click
     * handlers.
     */
    private boolean isAutoRojoInOn = false;
    private boolean isAutoNegroInOn = false;
    private boolean isAutoDoradoInOn = false;
    private boolean isTodoOn= false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        etIP=findViewById(R.id.etIP);
        casaAzul=findViewById(R.id.casaAzul);
        casaRoja=findViewById(R.id.casaRoja);
        casaVerde=findViewById(R.id.casaVerde);
        AutoDorado=findViewById(R.id.autoDorado);
        AutoNegro=findViewById(R.id.autoNegro);
        AutoRojo=findViewById(R.id.autorojo);
        LucesCalle=findViewById(R.id.lucesCalle);
        InRojo=findViewById(R.id.inRojo);
        InNegro=findViewById(R.id.inNegro);
        InDorado=findViewById(R.id.inDorado);
        Todo=findViewById(R.id.todo);

        tv1=findViewById(R.id.textView1);
        tv2=findViewById(R.id.textView2);
        tv3=findViewById(R.id.textView3);

        btnConectar=findViewById(R.id.btnConectar);

        // The controls stay invisible until some request gets a reply that is not an error.
        hideElems();
        // These two players are created once and reused by every tap. The blinker sound instead
        // gets a fresh player on each press.
        final MediaPlayer interruptor=MediaPlayer.create(this.getApplicationContext(),R.raw.interruptor);
        final MediaPlayer sonidoSwitch=MediaPlayer.create(this.getApplicationContext(),R.raw.sonido_switch);

               btnConectar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    ip = etIP.getText().toString();
                    Tarea t = new Tarea(getApplicationContext());
                    // The connect request asks the model to switch everything off. Its reply
                    // decides, in onPostExecute, whether the controls are shown.
                    t.execute("http://" + ip + "?ACCION=TodoOFF");
                    // bienvenida starts immediately and does not wait for the connect reply.
                    bienvenida();
                }
                catch (NullPointerException e){
                    Toast.makeText(getApplicationContext(), "Introducir una dirección IP válida", Toast.LENGTH_SHORT).show();
                }
            }
        });

        casaAzul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: the first tap turns false into true, shows casaazulon and sends
                // ".../ACCION=CasaAzulON"; the second tap reverts both the picture and the command
                // to OFF.
                isCasaAzulOn = !isCasaAzulOn;
                updateSwitchImageCasaAzul(casaAzul,isCasaAzulOn);
                sonidoSwitch.start();
                // A new Tarea is needed per request because an AsyncTask instance can run only
                // once.
                Tarea t = new Tarea(getApplicationContext());

                if (isCasaAzulOn) {
                    t.execute("http://" + ip + "/ACCION=CasaAzulON");
                } else {
                    t.execute("http://" + ip + "/ACCION=CasaAzulOFF");
                }
            }
        });
        casaRoja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as the blue house, with the red house's images and commands.
                isCasaRojaOn = !isCasaRojaOn;
                updateSwitchImageCasaRoja(casaRoja,isCasaRojaOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());

                if (isCasaRojaOn) {
                    t.execute("http://" + ip + "/ACCION=CasaRojaON");
                } else {
                    t.execute("http://" + ip + "/ACCION=CasaRojaOFF");
                }
            }
        });
        casaVerde.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the green house.
                isCasaVerdeOn = !isCasaVerdeOn;
                updateSwitchImageCasaVerde(casaVerde,isCasaVerdeOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());

                if (isCasaVerdeOn) {
                    t.execute("http://" + ip + "/ACCION=CasaVerdeON");
                } else {
                    t.execute("http://" + ip + "/ACCION=CasaVerdeOFF");
                }
            }
        });
        AutoDorado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the gold car.
                isAutoDoradoOn = !isAutoDoradoOn;
                updateSwitchImageAutoDorado(AutoDorado,isAutoDoradoOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());

                if (isAutoDoradoOn) {
                    t.execute("http://" + ip + "/ACCION=AutoDoradoON");
                } else {
                    t.execute("http://" + ip + "/ACCION=AutoDoradoOFF");
                }
            }
        });
        AutoNegro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the black car.
                isAutoNegroOn = !isAutoNegroOn;
                updateSwitchImageAutoNegro(AutoNegro,isAutoNegroOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());

                if (isAutoNegroOn) {
                    t.execute("http://" + ip + "/ACCION=AutoNegroON");
                } else {
                    t.execute("http://" + ip + "/ACCION=AutoNegroOFF");
                }
            }
        });
        AutoRojo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the red car.
                isAutoRojoOn = !isAutoRojoOn;
                updateSwitchImageAutoRojo(AutoRojo,isAutoRojoOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());


                if (isAutoRojoOn) {
                    t.execute("http://" + ip + "/ACCION=AutoRojoON");
                } else {
                    t.execute("http://" + ip + "/ACCION=AutoRojoOFF");
                }
            }
        });
        LucesCalle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern, for the street lights.
                isLucesOn = !isLucesOn;
                updateSwitchImageLucesCalle(LucesCalle,isLucesOn);
                sonidoSwitch.start();
                Tarea t = new Tarea(getApplicationContext());

                if (isLucesOn) {
                    t.execute("http://" + ip + "/ACCION=LucesCalleON");
                } else {
                    t.execute("http://" + ip + "/ACCION=LucesCalleOFF");
                }
            }
        });
        InRojo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new player is created on every press, so the worker thread below stops the
                // same instance this press started and then releases it.
                MediaPlayer intermitentes=MediaPlayer.create(getApplicationContext(),R.raw.intermitentes);
                isAutoRojoInOn=!isAutoRojoInOn;
                updateSwitchImageInRojo(InRojo,isAutoRojoInOn);
                intermitentes.start();
                Tarea t = new Tarea(getApplicationContext());

                // When switching off there is no worker thread to release this player, so it
                // releases itself once the sound finishes.
                if(!isAutoRojoInOn){
                    t.execute("http://" + ip + "/ACCION=AutoRojoOFF");
                    intermitentes.setOnCompletionListener(MediaPlayer::release);
                }
                else {
                    // The "INT" command starts the red car's blinking. Switching off reuses the
                    // plain AutoRojoOFF command.
                    t.execute("http://" + ip + "/ACCION=AutoRojoINT");
                    // the blinkers switch themselves off after three seconds
                    Thread hilorojo= new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The three-second wait runs on this worker thread, so the UI stays
                            // responsive.
                            pausa(3000);
                            // Clearing the flag here means the next tap after the timeout turns
                            // the blinkers on again rather than off.
                            isAutoRojoInOn = false;
                            intermitentes.stop();
                            intermitentes.release();
                            // Views may only be touched on the UI thread, so the image change is
                            // posted there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSwitchImageInRojo(InRojo, isAutoRojoInOn);
                                }
                            });
                        }
                    });
                    hilorojo.start();
                }
            }
        });
        InNegro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer intermitentes=MediaPlayer.create(getApplicationContext(),R.raw.intermitentes);
                // Same timed blinker pattern as the red car, using the black car's flag, image and
                // commands.
                isAutoNegroInOn=!isAutoNegroInOn;
                updateSwitchImageInNegro(InNegro,isAutoNegroInOn);
                intermitentes.start();
                Tarea t = new Tarea(getApplicationContext());


                if(!isAutoNegroInOn){
                    t.execute("http://" + ip + "/ACCION=AutoNegroOFF");
                    intermitentes.setOnCompletionListener(MediaPlayer::release);
                }
                else {
                    t.execute("http://" + ip + "/ACCION=AutoNegroINT");
                    Thread hilonegro= new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pausa(3000);
                            isAutoNegroInOn = false;
                            intermitentes.stop();
                            intermitentes.release();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSwitchImageInNegro(InNegro, isAutoNegroInOn);
                                }
                            });
                        }
                    });
                    hilonegro.start();
                }
            }
        });
        InDorado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaPlayer intermitentes=MediaPlayer.create(getApplicationContext(),R.raw.intermitentes);
                // Same timed blinker pattern, for the gold car.
                isAutoDoradoInOn=!isAutoDoradoInOn;
                updateSwitchImageInDorado(InDorado,isAutoDoradoInOn);
                intermitentes.start();
                Tarea t = new Tarea(getApplicationContext());

                if(!isAutoDoradoInOn){
                    t.execute("http://" + ip + "/ACCION=AutoDoradoOFF");
                    intermitentes.setOnCompletionListener(MediaPlayer::release);
                }
                else {
                    t.execute("http://" + ip + "/ACCION=AutoDoradoINT");
                    Thread hilodorado= new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pausa(3000);
                            isAutoDoradoInOn = false;
                            intermitentes.stop();
                            intermitentes.release();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateSwitchImageInDorado(InDorado, isAutoDoradoInOn);
                                }
                            });
                        }
                    });
                    hilodorado.start();
                }
            }
        });
        Todo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTodoOn= !isTodoOn;
                updateSwitchImageTodo(Todo,isTodoOn);
                interruptor.start();
                Tarea t = new Tarea(getApplicationContext());


                if(!isTodoOn){
                    t.execute("http://" + ip + "/ACCION=TodoOFF");
                }
                else {
                    t.execute("http://" + ip + "/ACCION=TodoON");
                }
            }
        });



    }
    /**
     * Blocks the calling thread for tiempo milliseconds. An interrupt ends the wait early with no
     * report, so callers carry on as if the full time had passed.
     */
    public void pausa(int tiempo) {
        try {
            Thread.sleep(tiempo);
        } catch (Exception e) {
        }
    }
    /**
     * Makes the green house blink once as a greeting: an ON request, a one-second pause, then an
     * OFF request.
     */
    public void bienvenida(){
        Thread hilo = new Thread(new Runnable() {
            @Override
            public void run() {
                Tarea t = new Tarea(getApplicationContext());
                t.execute("http://" + ip + "?ACCION=CasaVerdeON");
                // The pause spaces out when the two requests are started. With AsyncTask's default
                // serial executor, the OFF request also waits for the ON request to finish.
                pausa(1000);
                // an AsyncTask can only be executed once
                Tarea t2 = new Tarea(getApplicationContext());
                t2.execute("http://" + ip + "?ACCION=CasaVerdeOFF");
            }
        });
        hilo.start();
    }
    /**
     * Each update helper maps its flag to an "on" or "off" mipmap resource and sets it on the
     * given view. Every call site passes the matching field and flag.
     */
    private void updateSwitchImageCasaRoja(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.casarojaon : R.mipmap.casarojaoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageCasaAzul(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.casaazulon : R.mipmap.casaazuloff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageCasaVerde(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.casaverdeon : R.mipmap.casaverdeoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageAutoDorado(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ?  R.mipmap.autodoradoon : R.mipmap.autodoradooff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageAutoNegro(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ?  R.mipmap.autonegroon : R.mipmap.autonegrooff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageAutoRojo(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.autorojoon : R.mipmap.autorojooff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageLucesCalle(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.lucescalleon : R.mipmap.lucescalleoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageInRojo(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.autorojoinon:R.mipmap.autonegroinoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageInNegro(ImageView switchImageView, boolean isOn) {
        int imageResource= isOn ? R.mipmap.autonegroinon : R.mipmap.autonegroinoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageInDorado(ImageView switchImageView, boolean isOn) {
        int imageResource = isOn ? R.mipmap.autodoradoinon: R.mipmap.autonegroinoff;
        switchImageView.setImageResource(imageResource);
    }
    private void updateSwitchImageTodo(ImageView switchImageView, boolean isOn){
        int imageResource=isOn ? R.mipmap.todoon: R.mipmap.todooff;
        switchImageView.setImageResource(imageResource);
    }

    /**
     * Blocking HTTP GET that must run off the main thread, which is why it is only called from
     * Tarea.doInBackground. It never throws and never returns null. A 200 reply returns the body
     * with every line ending in "\n", so "ok" becomes "ok\n". Any other status returns "Error: "
     * plus the reason phrase, and so does an exception with its message ("null" if it has none).
     */
    public String ConexionWeb(String direccion) {
        // The result is built up in datos across the success, status-error and exception paths, so
        // it is never null.
        URL url;
        HttpURLConnection co = null;
        BufferedReader bfr;
        String datos = "", linea, mensaje;
        int respuesta;
        try {
            url = new URL(direccion);
            co = (HttpURLConnection) url.openConnection();
            // getResponseCode opens the connection and sends the GET request, so network failures
            // surface here and land in the catch block.
            respuesta = co.getResponseCode();
            if (respuesta == HttpURLConnection.HTTP_OK) {
                bfr = new BufferedReader(new InputStreamReader(co.getInputStream()));
                linea = bfr.readLine();
                while (linea != null) {
                    // Every line is re-terminated with "\n", so a body of "ok\r\n" comes back as
                    // "ok\n".
                    datos += linea + "\n";
                    linea = bfr.readLine();
                }
                bfr.close();
            } else {
                mensaje = co.getResponseMessage();
                datos += "Error: " + mensaje + "\n";
            }
        } catch (Exception e) {
            // Unlike the non-200 branch, no newline is added here. The word "Error" is what
            // onPostExecute looks for.
            datos += "Error: " + e.getMessage();
        } finally {
            // Closing the connection also closes the reader's stream when reading fails.
            if (co != null) {
                co.disconnect();
            }
        }
        return datos;
    }
    /**
     * INVISIBLE keeps each view's layout space, so showing them later does not shift the screen.
     */
    public void hideElems(){
        casaAzul.setVisibility(View.INVISIBLE);
        casaRoja.setVisibility(View.INVISIBLE);
        casaVerde.setVisibility(View.INVISIBLE);
        AutoDorado.setVisibility(View.INVISIBLE);
        AutoNegro.setVisibility(View.INVISIBLE);
        AutoRojo.setVisibility(View.INVISIBLE);
        LucesCalle.setVisibility(View.INVISIBLE);
        InRojo.setVisibility(View.INVISIBLE);
        InNegro.setVisibility(View.INVISIBLE);
        InDorado.setVisibility(View.INVISIBLE);
        Todo.setVisibility(View.INVISIBLE);
        tv1.setVisibility(View.INVISIBLE);
        tv2.setVisibility(View.INVISIBLE);
        tv3.setVisibility(View.INVISIBLE);
    }
    /**
     * Called from onPostExecute on the UI thread after each reply classed as success. Calling it
     * again when the views are already visible changes nothing.
     */
    public void showElems(){
        casaAzul.setVisibility(View.VISIBLE);
        casaRoja.setVisibility(View.VISIBLE);
        casaVerde.setVisibility(View.VISIBLE);
        AutoDorado.setVisibility(View.VISIBLE);
        AutoNegro.setVisibility(View.VISIBLE);
        AutoRojo.setVisibility(View.VISIBLE);
        LucesCalle.setVisibility(View.VISIBLE);
        InRojo.setVisibility(View.VISIBLE);
        InNegro.setVisibility(View.VISIBLE);
        InDorado.setVisibility(View.VISIBLE);
        Todo.setVisibility(View.VISIBLE);
        tv1.setVisibility(View.VISIBLE);
        tv2.setVisibility(View.VISIBLE);
        tv3.setVisibility(View.VISIBLE);
    }
    /**
     * As an inner class it reads the activity's ip and calls showElems and ConexionWeb on the
     * enclosing instance.
     */
    public class Tarea extends AsyncTask<String, Void, String> {

        /**
         * Every caller passes the application context. It is used only to show toasts.
         */
        private Context context;

        public Tarea(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... direcciones) {
            // Only the first URL is fetched; any extra arguments are ignored.
            return ConexionWeb(direcciones[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The raw reply goes to standard output, which on Android ends up in the log.
            System.out.println("Respuesta: " + s);

            // Order matters: "Invalid" is checked first, so a reply such as "Error: Invalid host"
            // gets the invalid-IP toast rather than the connection toast.
            if (s.contains("Invalid")) {
                Toast.makeText(context, "Introduce una dirección IP válida", Toast.LENGTH_SHORT).show();
            } else if (s.contains("Failed") || s.contains("Error")) {
                // The message shows the current value of ip, which may have changed since this
                // request was sent.
                Toast.makeText(context, "No se puede conectar al servidor " + ip, Toast.LENGTH_SHORT).show();
            } else {
                // Any other reply counts as success, including an empty 200 body, whichever
                // control sent the request.
                showElems();
                conexion = "exito";
            }
        }
    }
}
