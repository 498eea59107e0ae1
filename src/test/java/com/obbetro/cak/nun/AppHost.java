package com.obbetro.cak.nun;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android would: binds the player and cache services the screens bind, and
 * hands each intent the app starts to one running instance of its service.
 */
class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();

    AppHost()
    {
        bindable(new Intent("com.obbetro.cak.nun.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent)
    {
        bindIntents.add(intent);
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service.onBind(intent));
    }

    Service service(String className)
    {
        Service service = running.get(className);
        if (service == null)
        {
            try
            {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            running.put(className, service);
        }
        return service;
    }

    /** Robolectric also records each bindService intent as started: Android would not start it. */
    private boolean isBind(Intent intent)
    {
        for (Intent bind : bindIntents)
            if (bind.filterEquals(intent))
                return true;
        return false;
    }

    /** Runs the started services' intents and the main thread until both have been quiet for a while. */
    void settle() throws InterruptedException
    {
        for (int quiet = 0; quiet < 5; quiet++)
        {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
            {
                quiet = 0;
                if (isBind(started))
                    continue;
                started.setExtrasClassLoader(getClass().getClassLoader());
                service(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
