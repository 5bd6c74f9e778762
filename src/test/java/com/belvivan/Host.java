package com.belvivan;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belvivan.belvivan.CoreService;
import com.belvivan.stubserver.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device's part for the tests and the start example: the servers the app talks to are
 * reachable (stubs/server), and a bind to CoreService reaches a CoreService that the host has
 * created, as Android would create it. (PlayServicesShadow, named in robolectric.properties,
 * makes Google Play services present.)
 */
public final class Host {
    private Host() {
    }

    public static CoreService start() throws Exception {
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class),
                service.onBind(new Intent(app, CoreService.class)));
        return service;
    }
}
