package nl.belratro.taiclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import nl.belratro.taiclock.widgets.kgWidgetUpdateService;

/**
 * Does the host's part that Robolectric leaves out: a bindService of the app's own services
 * reaches a created service and its onBind binder.
 */
public final class Host {

    private Host() {}

    /** Creates the bound services and registers their binders; returns the ClockOffsetService. */
    public static ClockOffsetService bindServices() {
        bind(kgWidgetUpdateService.class);
        return bind(ClockOffsetService.class);
    }

    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        // Per intent: the plain setter answers every bindService with the last binder set.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(new Intent(app, serviceClass)));
        return service;
    }
}
