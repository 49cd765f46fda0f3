/*
 * Marks an object that exposes a Lifecycle. ReflectiveGenericLifecycleObserver requires the first
 * parameter of an annotated handler to accept a LifecycleOwner, and passes on the owner it
 * receives in onStateChanged.
 */
package android.arch.lifecycle;

public interface LifecycleOwner {
    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x2cb4f));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x56ca87ad));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0xe08befff));
            }
        }
        return sb.toString();
    }

    Lifecycle getLifecycle();
}
