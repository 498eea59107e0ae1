/*
 * Test harness for Robolectric screen tests. Services live in the running map, one instance per
 * class name, created on first use. restart swaps an instance and registers its binder for the
 * matching bind intent, so later binds reach the new one. Started intents are taken from the
 * shadow application's queue, and binds are skipped. The rest are copied through a Parcel and
 * handed to an inline handler or to onStartCommand, and then the main looper is idled. settle,
 * await and infoDialog add sleeps for work on other threads. serve shares one HttpServer, which
 * close stops.
 */
package com.obbetro.cak.nun;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android would: binds the player and cache services the screens bind, and
 * hands each intent the app starts to one running instance of its service. Also the screen tests'
 * common moves (long-press menu, laid-out list, track info dialog) and a local server.
 */
class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, the form an intent's component gives.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Handlers registered by handleInline, keyed by class name and already cast to the service's
     * type.
     */
    private final Map<String, BiConsumer<Service, Intent>> inline = new HashMap<>();
    /** The intents the app binds the player and the cache with. */
    private final List<Intent> bindIntents = Arrays.asList(
        new Intent("com.obbetro.cak.nun.audio.action.START", null, app, AudioService.class),
        new Intent(app, AudioCacheService.class));
    /**
     * Created by the first serve call and stopped by close.
     */
    private HttpServer server;

    AppHost()
    {
        this(AudioService.class, AudioCacheService.class);
    }

    /** Binds these of the two services to running instances; a bind to the other gets no service. */
    @SafeVarargs
    AppHost(Class<? extends Service>... bound)
    {
        // Each listed service gets an instance and a registered binder. Binds to the other service
        // are left without one.
        for (Class<? extends Service> type : bound)
            restart(type);
    }

    /** The running instance of that service, created on first use. */
    <T extends Service> T service(Class<T> type)
    {
        return type.cast(service(type.getName()));
    }

    private Service service(String className)
    {
        Service service = running.get(className);
        if (service == null)
        {
            try
            {
                // create() runs the service's onCreate before it is stored.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                // Names come from intent components and bind intents, so a missing class is a
                // setup error.
                throw new IllegalStateException(e);
            }
            running.put(className, service);
        }
        return service;
    }

    /** A new instance of that service takes the old one's place and its bind, as after the system stopped it. */
    <T extends Service> T restart(Class<T> type)
    {
        // Removing the entry first makes service() build a new instance. The old one gets no
        // onDestroy and simply stops being returned.
        running.remove(type.getName());
        T service = service(type);
        for (Intent intent : bindIntents)
            if (type.getName().equals(intent.getComponent().getClassName()))
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Intents for that service go to this handler on the main thread (e.g. onHandleIntent) instead of onStartCommand. */
    <T extends Service> void handleInline(Class<T> type, BiConsumer<T, Intent> handler)
    {
        // Wrapped so handle can call it with a plain Service.
        inline.put(type.getName(), (service, intent) -> handler.accept(type.cast(service), intent));
    }

    /** The intent as the system hands it over: a copy through a parcel, extras read with the app's classes. */
    static Intent delivered(Intent started)
    {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The extras are unparcelled lazily, so this class loader lets Parcelable extras such as
        // AudioItem be found.
        copy.setExtrasClassLoader(AppHost.class.getClassLoader());
        return copy;
    }

    /** Robolectric also records each bindService intent as started: Android would not start it. */
    private boolean isBind(Intent intent)
    {
        for (Intent bind : bindIntents)
            if (bind.filterEquals(intent))
                return true;
        return false;
    }

    /** Runs the next intent the app started for that service (passing over binds and other services). */
    <T extends Service> T run(Class<T> type)
    {
        Intent started;
        do
        {
            started = shadowOf(app).getNextStartedService();
            // Fails the test when the queue runs out first. Intents skipped on the way are taken
            // off the queue and not run.
            assertNotNull("no " + type.getSimpleName() + " started", started);
        }
        while (isBind(started) || !type.getName().equals(started.getComponent().getClassName()));
        handle(delivered(started));
        return service(type);
    }

    private void handle(Intent intent)
    {
        Service service = service(intent.getComponent().getClassName());
        BiConsumer<Service, Intent> handler = inline.get(intent.getComponent().getClassName());
        if (handler != null)
            handler.accept(service, intent);
        else
            service.onStartCommand(intent, 0, 1);
        // Runs main-thread work the service posted, such as toasts and broadcast receivers.
        idle();
    }

    /** Runs every intent the app has started so far, binds aside; false when there was none. */
    boolean runStarted()
    {
        // Idles first so intents started by work queued on the main thread are already in the
        // queue.
        idle();
        boolean any = false;
        Intent started;
        // Intents started while handling are queued as well, so this loop also runs them.
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (!isBind(started))
            {
                any = true;
                handle(delivered(started));
            }
        return any;
    }

    /** Runs the started services' intents and the main thread until both have been quiet for a while. */
    void settle() throws InterruptedException
    {
        for (int quiet = 0; quiet < 5; quiet++)
        {
            // A round that ran intents resets quiet to 0, and the loop's increment then makes it
            // 1. The loop therefore ends after four more rounds in a row run nothing, about 0.5 s
            // of sleeps from the busy round on.
            if (runStarted())
                quiet = 0;
            Thread.sleep(100);
        }
    }

    /** Sends the broadcast as the playlist managers do (default category) and runs the main thread. */
    void broadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        app.sendBroadcast(intent);
        idle();
    }

    static void idle()
    {
        // Runs every task posted to the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread while other threads work, until done holds (5 s at most); fails if it never does. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        // 500 rounds of 10 ms caps the wait at about 5 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop, so a condition met in the last round still passes.
        assertTrue(done.getAsBoolean());
    }

    /** Lays the screen's window out at 720 x 1280, so its list has rows, and gives the list. */
    static RecyclerView list(Activity screen)
    {
        View window = screen.getWindow().getDecorView();
        // EXACTLY gives the window a fixed size, so the RecyclerView lays out rows without a real
        // screen.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row and picks the context menu entry with that label. */
    static void pick(Activity screen, int row, int label)
    {
        // Collects the entries that the row's context menu listeners add.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // getChildAt counts laid-out rows, which match adapter positions only while the list is
        // scrolled to the top. The row's listener adds the screen's entries, then the adapter's.
        list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // Labels are compared as text, and the first matching entry is picked.
            if (screen.getString(label).equals(item.getTitle().toString()))
            {
                // Calls the screen directly, as Android would after the entry is tapped.
                screen.onContextItemSelected(item);
                idle();
                return;
            }
        }
        fail("no entry " + screen.getString(label) + " on row " + row);
    }

    static String text(View root, int id)
    {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    /** Waits for the track info dialog (the one with a title text) and gives its window. */
    static View infoDialog() throws InterruptedException
    {
        await(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            // title_text tells the info dialog apart from any other dialog shown last.
            return latest != null && latest.isShowing() && latest.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Answers path on a server on 127.0.0.1 (a free port), started on first use; gives the server's base url. */
    String serve(String path, HttpHandler handler) throws IOException
    {
        if (server == null)
        {
            // Port 0 lets the system pick a free port, which getAddress reports below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool, so a slow handler never blocks requests on other paths.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // createContext throws IllegalArgumentException when the path is already served.
        server.createContext(path, handler);
        // Every path shares this base url, so callers append their own path.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void close()
    {
        if (server != null)
            server.stop(0);
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException
    {
        reply(ex, 200, null, body);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException
    {
        if (type != null)
            ex.getResponseHeaders().set("Content-Type", type);
        // HttpServer treats length 0 as chunked, so an empty body is sent as a chunked reply with
        // no data.
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Sends 500 KB of that type a kilobyte every 20 ms, until the client goes away. */
    static HttpHandler slow(String type)
    {
        return ex -> {
            if (type != null)
                ex.getResponseHeaders().set("Content-Type", type);
            // Length 0 selects chunked encoding because the total is not announced.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody())
            {
                // 500 writes of 1 KB with a 20 ms pause each take at least 10 s unless the client
                // leaves.
                for (int i = 0; i < 500; i++)
                {
                    out.write(new byte[1024]);
                    out.flush();
                    // Sleep throws InterruptedException, which HttpHandler.handle cannot declare,
                    // so the catch below takes Exception.
                    Thread.sleep(20);
                }
            }
            catch (Exception gone)
            {
                // the download was cancelled
            }
        };
    }
}
