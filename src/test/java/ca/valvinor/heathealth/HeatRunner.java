package ca.valvinor.heathealth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import android.os.AsyncTask;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowPausedLooper;

import ca.valvinor.heathealth.services.ServiceLocator;
import stubs.backend.BackendServer;

/**
 * Robolectric runner for the tests and the start: httpclient's org.apache.http classes win over
 * android-all's, the backend replacement runs once per JVM on the port the build names, the app
 * is pointed at it, and the static ServiceLocator and CacheHelper are emptied before Robolectric creates App again.
 */
public class HeatRunner extends RobolectricTestRunner {

    public static final BackendServer BACKEND;

    static {
        int port = Integer.getInteger("backend.port", 8277);
        try {
            BACKEND = BackendServer.start(port, BackendServer.defaultDataFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("heathealth.baseUrl", BACKEND.baseUrl());
        System.setProperty("heathealth.servicesUrl", BACKEND.servicesUrl());
    }

    public HeatRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquirePackage("stubs.backend")
                .doNotAcquireClass(HeatRunner.class) // tests read BACKEND: one server, not one per sandbox
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] { ShadowZoomButtonsController.class };
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The last test's requests may still run: let them end, then drop what they handed to the
        // main looper, which would otherwise lay out that test's windows during this one's setup.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) sandbox.bootstrappedClass(AsyncTask.class).getField("THREAD_POOL_EXECUTOR").get(null);
        long deadline = System.currentTimeMillis() + 20000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        sandbox.bootstrappedClass(ShadowPausedLooper.class).getMethod("resetLoopers").invoke(null);
        Field services = sandbox.bootstrappedClass(ServiceLocator.class).getDeclaredField("_Services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        Field cache = sandbox.bootstrappedClass(CacheHelper.class).getDeclaredField("sCache");
        cache.setAccessible(true);
        cache.set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
