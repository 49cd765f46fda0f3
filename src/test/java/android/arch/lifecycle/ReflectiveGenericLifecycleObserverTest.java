/*
 * Checks how lifecycle observers with annotated methods are called. An owner backed by a
 * LifecycleRegistry drives a watcher whose methods take zero, one or two arguments. The watcher
 * records each call in order, so a single list assertion covers both the order and the arguments.
 * Two more observers have signatures that don't fit their event and must be refused when wrapped
 * in ReflectiveGenericLifecycleObserver.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectiveGenericLifecycleObserverTest {

    /**
     * Minimal owner: the registry it returns is the same one the test drives directly.
     */
    static class Owner implements LifecycleOwner {
        final LifecycleRegistry registry = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    public static class Watcher implements LifecycleObserver {
        final List<String> calls = new ArrayList<>();
        LifecycleOwner seenOwner;

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void created() {
            calls.add("create");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void started(LifecycleOwner owner) {
            seenOwner = owner;
            calls.add("start");
        }

        /**
         * ON_ANY runs for every event; the expected list puts it after the specific method of the
         * same event.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        void any(LifecycleOwner owner, Lifecycle.Event event) {
            calls.add("any " + event);
        }
    }

    /**
     * A single parameter must be a LifecycleOwner, so a String parameter must make the wrapper
     * throw.
     */
    public static class BadArgument implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void started(String notAnOwner) {
        }
    }

    /**
     * Owner and event as two parameters are accepted only on ON_ANY methods, so this ON_START
     * method must be rejected.
     */
    public static class TwoArgumentsNotAny implements LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void started(LifecycleOwner owner, Lifecycle.Event event) {
        }
    }

    @Test
    public void registryCallsAnnotatedMethodsWithTheirArguments() {
        Owner owner = new Owner();
        Watcher watcher = new Watcher();
        owner.registry.addObserver(watcher);

        // Jumping straight to ON_START makes the registry pass through ON_CREATE first, which is
        // why the expected list begins with "create".
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_START);

        assertEquals(List.of("create", "any ON_CREATE", "start", "any ON_START"), watcher.calls);
        assertSame(owner, watcher.seenOwner);
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrongArgumentTypeIsRejected() {
        new ReflectiveGenericLifecycleObserver(new BadArgument());
    }

    @Test(expected = IllegalArgumentException.class)
    public void twoArgumentsNeedOnAny() {
        new ReflectiveGenericLifecycleObserver(new TwoArgumentsNotAny());
    }
}
