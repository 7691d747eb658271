/*
 * Stands in for the Android system and the network during Robolectric tests. start must run first:
 * it records the application, makes AsyncTask work inline, fakes media info and registers the
 * chosen services so bindService returns their binders. run and waitFor alternate idling the main
 * looper with handing started intents to deliver, which runs IntentService work synchronously and
 * every other service on one shared instance per class. http starts one local server and routes
 * every URI through it as an HTTP proxy until stopHttp restores the earlier proxy selector. All of
 * this state is static, so it carries from one test to the next unless reset.
 */
package com.cyvalor.goodapps;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for tests and the start example: runs the services that the app starts
 * or binds, answers the app's http:// URLs from a server on this machine, and tells MediaPlayer's
 * shadow about every data source.
 */
final class Host {

    /** The actions the screens bind with (none, or their services' START). */
    private static final String[] BIND_ACTIONS = {null, "com.cyvalor.goodapps.audio.action.START",
            "com.cyvalor.goodapps.AudioCache.action.START"};

    /**
     * Set only by start; service, run and deliver use it, so calling them before start fails on a
     * null application.
     */
    private static Application application;
    /**
     * One instance per service class, so every start and bind of that class reaches the same
     * object; start empties it for each test.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Keyed by request path alone, so the same path on any host gets the same answer; each value
     * holds the status as an Integer, the content type and the body bytes, in the order the server
     * handler reads them back.
     */
    private static final Map<String, Object[]> answers = new HashMap<>();
    private static HttpServer server;
    /**
     * The selector that was the default before the first http call, put back by stopHttp.
     */
    private static ProxySelector previousSelector;

    private Host() {
    }

    /** Prepares the host for a new application: the services it binds and MediaPlayer's media info. */
    @SafeVarargs
    static void start(Class<? extends Service>... bound) {
        application = RuntimeEnvironment.getApplication();
        services.clear();
        // AsyncTask work runs at once on the caller's thread; its results post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Every data source reports a 10000 ms duration and no preparation delay, so the player
        // shadow can prepare any URI without per-test setup.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (Class<? extends Service> serviceClass : bound) {
            service(serviceClass);
        }
    }

    /** The one running instance of a (non-intent) service, created and registered for binding. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            Intent intent = new Intent(application, serviceClass);
            // create() runs onCreate, so the service is initialised before it is bound or started.
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
            ComponentName component = new ComponentName(application, serviceClass);
            // One binder per service, handed out for every binding intent registered below.
            IBinder binder = service.onBind(intent);
            // A bind intent matches only if its action is one of these; the null entry covers
            // explicit intents that name the service with no action.
            for (String action : BIND_ACTIONS) {
                shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, application, serviceClass), component, binder);
            }
            // Only the first service registered becomes the fallback for unmatched bind intents;
            // later services don't replace it.
            if (services.size() == 1) {
                // Any other binding intent reaches the first service started.
                shadowOf(application).setComponentNameAndServiceForBindService(component, binder);
            }
        }
        // The map is keyed by class, so the stored instance is of the requested type.
        return (T) service;
    }

    /** Idles the main looper and runs every service that the app started, until none is left. */
    static void run() {
        // Capped at 200 rounds so services that keep starting one another can't loop forever;
        // after the cap it returns with intents possibly still queued.
        for (int round = 0; round < 200; round++) {
            idle();
            // Takes the oldest intent still queued by startService, so each is delivered once and
            // in order.
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Runs one started service intent as the system would. */
    static void deliver(Intent intent) {
        try {
            // The intent must name its component, because the class is loaded by that name.
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            // Each intent gets a fresh IntentService instance whose protected onHandleIntent runs
            // on this thread through reflection and which is destroyed afterwards, so its work and
            // broadcasts are done when deliver returns.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                Service service = Robolectric.buildService(serviceClass.asSubclass(Service.class), intent).create().get();
                Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else if (intent.getAction() != null || !services.containsKey(serviceClass)) {
                // A bound service's intent without an action came from bindService, which the
                // system never hands to onStartCommand.
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            // ReflectiveOperationException includes InvocationTargetException, so an exception
            // thrown inside onHandleIntent also surfaces here, wrapped.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper's due tasks. */
    static void idle() {
        // Runs only the tasks already due at the shadow clock's current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the host until the condition holds, failing after about four seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 200 tries with a real 20 ms sleep each gives about four seconds; the real sleep
        // lets background threads such as the HTTP server and workers progress between runs.
        for (int i = 0; i < 200; i++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail throws an AssertionError, ending the test.
        fail("condition not reached");
    }

    /** The info dialog, once it shows. */
    static Dialog infoDialog() {
        // The dialog must be showing and contain the title_text view, so an earlier or different
        // dialog without that view is not taken.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the screen's text view with that id. */
    static String text(Activity screen, int id) {
        // Throws if the view is missing or is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's text view with that id. */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The list's row at that position, laid out as on a 480-pixel-wide screen. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView binds rows only during layout, so measuring and laying it out at 480 by
        // 2000 pixels first makes the rows that fit in those 2000 pixels available; a position
        // beyond them has no holder and fails on the next line.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry of that group in the context menu that a long press on the row opens. */
    static MenuItem contextEntry(Activity screen, int position, int group) {
        // The builder collects the items that the row's context-menu listener adds when
        // createContextMenu calls it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Reached when no item carries the group id; when several do, the first in menu order
        // wins.
        throw new AssertionError("no entry of group " + group + " on row " + position);
    }

    /** Answers requests for {@code path} on any host with this status, content type and body. */
    static void http(String path, int status, String contentType, byte[] body) {
        // A later call with the same path replaces its answer; the server and proxy are set up
        // only on the first call.
        answers.put(path, new Object[] {status, contentType, body});
        if (server != null) {
            return;
        }
        try {
            // Port 0 lets the system pick a free port, read back through getAddress below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The root context receives every path; a path with no answer gets 404 and no body.
        server.createContext("/", exchange -> {
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            byte[] data = answer == null ? new byte[0] : (byte[]) answer[2];
            if (answer != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            }
            // A length of -1 tells the server there is no body, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        // Every URI the app opens selects this proxy, so requests to any host reach the local
        // server with their path intact.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Saved before it is replaced so stopHttp can restore it.
        previousSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Stops answering HTTP requests. */
    static void stopHttp() {
        // Leaves the server alone when http was never called, but answers are cleared in every
        // case.
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges.
            server.stop(0);
            server = null;
            ProxySelector.setDefault(previousSelector);
        }
        answers.clear();
    }
}
