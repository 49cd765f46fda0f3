/*
 * An abstract animation base that keeps a lazily created list of Listener callbacks and leaves
 * frame creation, seeking and the running check to subclasses. The list stays null until
 * addListener is first called, and it goes back to null when removeListener empties it, so
 * getListeners can return null. clone gives the copy its own list holding the same listener
 * objects, so adding or removing on one copy leaves the other's list unchanged.
 */
package app.animation;

import java.util.ArrayList;

public abstract class ListenableAnimation implements Cloneable {
    /**
     * Null means there are no listeners, and anyone reading this through getListeners must handle
     * null.
     */
    ArrayList<Listener> listeners = null;

    /**
     * Maps each character by its position modulo 4: positions 0 to 2 are XORed with a constant and
     * cast to char, which keeps only the low 16 bits, and position 3 is bitwise inverted.
     */
    private static String decode(String str) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (int k = 0; k < str.toCharArray().length; k++) {
            switch (k % 4) {
                case 0:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x3cfbc));
                    break;
                case 1:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x5849d3e0));
                    break;
                case 2:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x11814e5c));
                    break;
                default:
                    sb.append((char) ~str.toCharArray()[k]);
                    break;
            }
        }
        return sb.toString();
    }

    public void addListener(Listener listener) {
        if (listeners == null)
            listeners = new ArrayList<Listener>();
        listeners.add(listener);
    }

    public abstract ListenableAnimation createFrame(long frameTime);

    public void onReset() {
    }

    public abstract void seekTo(long frameTime);

    public void setTag(Object tag) {
    }

    public void reset() {
    }

    @Override
    public ListenableAnimation clone() {
        try {
            // super.clone copies fields shallowly, so without the next step the copy would share
            // this same ArrayList instance.
            ListenableAnimation obj = (ListenableAnimation) super.clone();
            if (listeners != null) {
                obj.listeners = new ArrayList<Listener>();
                int size = listeners.size();
                for (int i = 0; i < size; i++) {
                    obj.listeners.add(listeners.get(i));
                }
            }
            return obj;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached because this class implements Cloneable.
            throw new AssertionError();
        }

    }

    public ArrayList<Listener> getListeners() {
        return listeners;
    }

    public abstract boolean isRunning();

    public void removeListener(Listener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        // Dropping the emptied list restores the null state that addListener and clone test for.
        if (listeners.size() == 0)
            listeners = null;
    }

    /**
     * Lifecycle callbacks, each of which receives the animation that raised the event.
     */
    public interface Listener {
        /**
         * 动画开始时的回调
         */
        void onBegin(ListenableAnimation animation);

        /**
         * 动画取消时的回调
         */
        void onCancel(ListenableAnimation animation);

        /**
         * 动画结束时的回调
         */
        void onEnd(ListenableAnimation animation);

        /**
         * 每次重播时的回调。
         */
        void onRepeat(ListenableAnimation animation);

        /**
         * Same position-based character mapping as the outer class, but with its own constants.
         */
        private static String decode(String str) {
            StringBuilder sb;
            sb = new StringBuilder();
            for (int k = 0; k < str.toCharArray().length; k++) {
                switch (k % 4) {
                    case 0:
                        sb.append((char) ((int) str.toCharArray()[k] ^ 0x346de));
                        break;
                    case 1:
                        sb.append((char) ((int) str.toCharArray()[k] ^ 0x581d471d));
                        break;
                    case 2:
                        sb.append((char) ((int) str.toCharArray()[k] ^ 0x1d8478a8));
                        break;
                    default:
                        sb.append((char) ~str.toCharArray()[k]);
                        break;
                }
            }
            return sb.toString();
        }
    }
}
