/*
 * Declares the single callback through which a lifecycle source hands each event, together with
 * the owner it came from, to an observer. ReflectiveGenericLifecycleObserver implements it by
 * forwarding the call to annotated methods.
 */
package android.arch.lifecycle;

public interface GenericLifecycleObserver {
    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x43a0e));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x58731664));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0x874182cc));
            }
        }
        return sb.toString();
    }

    void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event);
}
