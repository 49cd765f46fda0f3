/*
 * Checks the listener bookkeeping of ListenableAnimation: adding and removing listeners, and clone
 * giving the copy its own list. Frame and Listener only fill in the abstract members needed to
 * create instances.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class ListenableAnimationTest {

    static class Frame extends ListenableAnimation {
        @Override
        public ListenableAnimation createFrame(long frameTime) {
            return this;
        }

        @Override
        public void seekTo(long frameTime) {
        }

        @Override
        public boolean isRunning() {
            return false;
        }
    }

    static class Listener extends ListenerAdapter {
        @Override
        public void onBegin(ListenableAnimation animation) {
        }
    }

    @Test
    public void listenersAreAddedRemovedAndCopiedByClone() {
        Frame animation = new Frame();
        Listener first = new Listener();
        Listener second = new Listener();
        animation.addListener(first);
        animation.addListener(second);

        // The clone is taken before the removal, so the copy must keep both listeners in a
        // separate list that the later removal doesn't touch.
        ListenableAnimation copy = animation.clone();
        animation.removeListener(first);

        assertEquals(List.of(second), animation.getListeners());
        assertEquals(List.of(first, second), copy.getListeners());
        assertNotSame(animation.getListeners(), copy.getListeners());

        animation.removeListener(second);
        // Removing the last listener leaves getListeners returning null rather than an empty list,
        // so callers must handle null.
        assertNull(animation.getListeners());
    }
}
