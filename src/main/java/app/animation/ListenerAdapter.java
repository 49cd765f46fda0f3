/*
 * A Listener base that gives onEnd, onRepeat and onCancel empty bodies, so a subclass only has to
 * implement onBegin, which stays abstract, and can override just the events it cares about.
 */
package app.animation;

public abstract class ListenerAdapter implements ListenableAnimation.Listener {

    /**
     * Position-based character mapping like the one in ListenableAnimation, with its own XOR
     * constants.
     */
    private static String decode(String str) {
        StringBuilder sb;
        sb = new StringBuilder();
        for (int k = 0; k < str.toCharArray().length; k++) {
            switch (k % 4) {
                case 0:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x2c160));
                    break;
                case 1:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0x56c93a4b));
                    break;
                case 2:
                    sb.append((char) ((int) str.toCharArray()[k] ^ 0xdee768e2));
                    break;
                default:
                    sb.append((char) ~str.toCharArray()[k]);
                    break;
            }
        }
        return sb.toString();
    }

    @Override
    public void onEnd(ListenableAnimation animation) {
    }

    @Override
    public void onRepeat(ListenableAnimation animation) {
    }

    @Override
    public void onCancel(ListenableAnimation animation) {

    }
}
