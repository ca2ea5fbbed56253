package com.beldatec.dni;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Host support: Robolectric leaves android.system.Os.setenv/getenv (libcore's native Linux calls)
 * as no-ops, while the app hands values on through the process environment (E74, Y23, h09).
 * This keeps that environment per test (each test has its own temporary directory), over the JVM's
 * own; robolectric.properties registers it.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxEnv extends ShadowLinux {
    /**
     * One static map for all shadow instances. It is emptied when the temporary directory changes,
     * that is, for each new test.
     */
    private static final Map<String, String> env = new HashMap<>();
    private static Object test;

    private static Map<String, String> env() {
        // An identity comparison: each test gets its own directory object.
        if (RuntimeEnvironment.getTempDirectory() != test) {
            env.clear();
            test = RuntimeEnvironment.getTempDirectory();
        }
        return env;
    }

    @Implementation
    protected String getenv(String name) {
        // Names not set in this test fall back to the JVM's real environment.
        return env().containsKey(name) ? env.get(name) : System.getenv(name);
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // Without overwrite, an existing value is kept, whether it comes from this map or from the
        // JVM's environment.
        if (overwrite || getenv(name) == null) env().put(name, value);
    }
}
