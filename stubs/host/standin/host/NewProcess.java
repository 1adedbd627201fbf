package standin.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Part of the host stand-in: on a device each start of the app is a new process. Robolectric runs the tests of a
 * JVM in one class loader, so before each test's Application is made, the singletons an earlier test's app made
 * are dropped (AppHost.newProcess).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class.forName(AppHost.class.getName(), true, Thread.currentThread().getContextClassLoader())
                    .getMethod("newProcess").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
