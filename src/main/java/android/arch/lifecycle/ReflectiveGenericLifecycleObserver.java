/*
 * Adapts any object into a GenericLifecycleObserver by scanning its class for methods annotated
 * with OnLifecycleEvent and calling them when events arrive. The constructor resolves a per-class
 * CallbackInfo through getInfo. On a cache miss, createInfo builds it by merging handlers from the
 * superclass and interfaces with the class's own annotated methods, then stores it in the shared
 * static map. Each onStateChanged call dispatches first to the handlers for that exact event, then
 * to those for ON_ANY, choosing the argument list from each MethodReference's callType.
 */
package android.arch.lifecycle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ReflectiveGenericLifecycleObserver implements GenericLifecycleObserver {
    /**
     * Shared by all instances and keyed by class; entries are only added, by createInfo, so later
     * lookups for an already scanned class skip reflection.
     */
    static final Map<Class, CallbackInfo> sInfoCache = new HashMap();
    private final CallbackInfo mInfo;
    private final Object mWrapped;

    /**
     * The table is resolved from the runtime class of obj, so a subclass instance uses its own
     * table; a null obj throws NullPointerException at getClass.
     */
    ReflectiveGenericLifecycleObserver(Object obj) {
        this.mWrapped = obj;
        this.mInfo = getInfo(this.mWrapped.getClass());
    }

    /**
     * Builds the table in three passes whose order matters: superclass entries first, then
     * interface entries, then methods declared on cls. Because addMethod keeps an existing entry,
     * an override with the same callType and name becomes one handler rather than two.
     */
    private static CallbackInfo createInfo(Class cls) {
        Class superclass = cls.getSuperclass();
        Map<MethodReference, Lifecycle.Event> hashMap = new HashMap<>();
        // getSuperclass returns null for Object and for interfaces, which ends the upward
        // recursion.
        if (superclass != null) {
            CallbackInfo info = getInfo(superclass);
            if (info != null) {
                // Superclass entries are copied directly with putAll, so they bypass the conflict
                // check in addMethod.
                hashMap.putAll(info.mHandlerMap);
            }
        }
        Method[] declaredMethods = cls.getDeclaredMethods();
        // Interface entries go through addMethod, so an interface handler that matches an
        // inherited key but carries a different event throws IllegalArgumentException.
        for (Class iface : cls.getInterfaces()) {
            for (Map.Entry<MethodReference, Lifecycle.Event> entry : getInfo(iface).mHandlerMap.entrySet()) {
                addMethod(hashMap, entry.getKey(), entry.getValue(), cls);
            }
        }
        for (Method method : declaredMethods) {
            OnLifecycleEvent onLifecycleEvent = method.getAnnotation(OnLifecycleEvent.class);
            if (onLifecycleEvent != null) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                // callType records the handler's shape: 0 for no parameters, 1 for
                // (LifecycleOwner), 2 for (LifecycleOwner, Lifecycle.Event); invokeCallback
                // switches on it.
                int callType = 0;
                if (parameterTypes.length > 0) {
                    // isAssignableFrom requires that a LifecycleOwner can be passed in, so the
                    // parameter may be LifecycleOwner or a supertype such as Object, but not an
                    // implementing class.
                    if (!parameterTypes[0].isAssignableFrom(LifecycleOwner.class)) {
                        throw new IllegalArgumentException(decryptString("").intern());
                    }
                    callType = 1;
                }
                Lifecycle.Event value = onLifecycleEvent.value();
                if (parameterTypes.length > 1) {
                    if (!parameterTypes[1].isAssignableFrom(Lifecycle.Event.class)) {
                        throw new IllegalArgumentException(decryptString("").intern());
                    }
                    // A two-parameter handler is accepted only when annotated with ON_ANY; any
                    // other event value throws.
                    if (value != Lifecycle.Event.ON_ANY) {
                        throw new IllegalArgumentException(decryptString("").intern());
                    }
                    callType = 2;
                }
                if (parameterTypes.length > 2) {
                    throw new IllegalArgumentException(decryptString("").intern());
                }
                // Example: a method onStart() annotated ON_START becomes MethodReference(0,
                // onStart) mapped to ON_START.
                addMethod(hashMap, new MethodReference(callType, method), value, cls);
            }
        }
        CallbackInfo callbackInfo = new CallbackInfo(hashMap);
        // Stored before returning; the recursive getInfo calls above have already cached the
        // superclass and every interface of cls.
        sInfoCache.put(cls, callbackInfo);
        return callbackInfo;
    }

    private static CallbackInfo getInfo(Class cls) {
        CallbackInfo callbackInfo = sInfoCache.get(cls);
        return callbackInfo != null ? callbackInfo : createInfo(cls);
    }

    /**
     * Invocation failures are wrapped in RuntimeException. An access failure keeps the original
     * exception, while an exception thrown by the handler is unwrapped with getCause, so the
     * handler's own throwable becomes the cause.
     */
    private void invokeCallback(MethodReference methodReference, LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        try {
            int callType = methodReference.callType;
            if (callType != 0) {
                if (callType == 1) {
                    methodReference.method.invoke(this.mWrapped, lifecycleOwner);
                } else if (callType == 2) {
                    methodReference.method.invoke(this.mWrapped, lifecycleOwner, event);
                }
            } else {
                methodReference.method.invoke(this.mWrapped, new Object[0]);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(decryptString("").intern(), e.getCause());
        }
    }

    /**
     * The actual event is passed to ON_ANY handlers too, so a two-parameter ON_ANY handler learns
     * which event fired.
     */
    private void dispatchEvent(CallbackInfo callbackInfo, LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        invokeCallbacks(callbackInfo.mEventToHandlers.get(event), lifecycleOwner, event);
        invokeCallbacks(callbackInfo.mEventToHandlers.get(Lifecycle.Event.ON_ANY), lifecycleOwner, event);
    }

    /**
     * A null list means no handler is registered for that event. Iteration runs from the end, so
     * handlers run in reverse list order. That order comes from HashMap iteration in CallbackInfo,
     * so declaration order is not kept.
     */
    private void invokeCallbacks(List<MethodReference> list, LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        if (list != null) {
            int i = list.size() - 1;
            while (i >= 0) {
                invokeCallback(list.get(i), lifecycleOwner, event);
                i--;
            }
        }
    }

    /**
     * The check is keyed on MethodReference equality (callType plus method name). The same key
     * with a different event throws IllegalArgumentException naming the method, cls and both
     * events. The same key with the same event is ignored, which keeps the first stored Method.
     */
    private static void addMethod(Map<MethodReference, Lifecycle.Event> map, MethodReference methodReference, Lifecycle.Event event, Class cls) {
        Lifecycle.Event previousEvent = map.get(methodReference);
        if (previousEvent != null && event != previousEvent) {
            Method method = methodReference.method;
            StringBuilder sb = new StringBuilder();
            sb.append(decryptString("").intern());
            sb.append(method.getName());
            sb.append(decryptString("").intern());
            sb.append(cls.getName());
            sb.append(decryptString("").intern());
            sb.append(decryptString("").intern());
            sb.append(previousEvent);
            sb.append(decryptString("").intern());
            sb.append(event);
            throw new IllegalArgumentException(sb.toString());
        }
        if (previousEvent == null) {
            map.put(methodReference, event);
        }
    }

    private static String decryptString(String str) {
        StringBuilder sb = new StringBuilder();
        char[] charArray = str.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int slot = i % 4;
            if (slot == 0) {
                sb.append((char) (charArray[i] ^ 0x5addc));
            } else if (slot == 1) {
                sb.append((char) (charArray[i] ^ 0x5a25ade3));
            } else if (slot != 2) {
                sb.append((char) (~charArray[i]));
            } else {
                sb.append((char) (charArray[i] ^ 0x6d395c0));
            }
        }
        return sb.toString();
    }

    @Override // android.arch.lifecycle.GenericLifecycleObserver
    public void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        dispatchEvent(this.mInfo, lifecycleOwner, event);
    }

    /**
     * Holds two views of the same handlers: mHandlerMap (handler to event) is what subclasses and
     * implementing classes inherit in createInfo, and mEventToHandlers (event to handlers) is what
     * dispatch reads.
     */
    static class CallbackInfo {
        final Map<Lifecycle.Event, List<MethodReference>> mEventToHandlers;
        final Map<MethodReference, Lifecycle.Event> mHandlerMap;

        /**
         * The given map is stored as is, not copied, and then grouped by event. Example: {onStart
         * to ON_START, onAny to ON_ANY} yields two single-element lists.
         */
        CallbackInfo(Map<MethodReference, Lifecycle.Event> map) {
            this.mHandlerMap = map;
            this.mEventToHandlers = new HashMap();
            for (Map.Entry<MethodReference, Lifecycle.Event> entry : map.entrySet()) {
                Lifecycle.Event value = entry.getValue();
                List<MethodReference> list = this.mEventToHandlers.get(value);
                if (list == null) {
                    list = new ArrayList<>();
                    this.mEventToHandlers.put(value, list);
                }
                list.add(entry.getKey());
            }
        }

        private static String decryptString(String str) {
            StringBuilder sb = new StringBuilder();
            char[] charArray = str.toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int slot = i % 4;
                if (slot == 0) {
                    sb.append((char) (charArray[i] ^ 0x40608));
                } else if (slot == 1) {
                    sb.append((char) (charArray[i] ^ 0x586344e7));
                } else if (slot != 2) {
                    sb.append((char) (~charArray[i]));
                } else {
                    sb.append((char) (charArray[i] ^ 0x522de09b));
                }
            }
            return sb.toString();
        }
    }

    /**
     * Identity is callType plus method name only, ignoring the declaring class and parameter
     * types, so an overriding method in a subclass matches the inherited reference.
     */
    static class MethodReference {
        final int callType;
        final Method method;

        MethodReference(int callType, Method method) {
            this.callType = callType;
            this.method = method;
            // setAccessible lets private and package-private handlers be invoked from
            // invokeCallback; it runs once per reference, when the table is built.
            this.method.setAccessible(true);
        }

        private static String decryptString(String str) {
            StringBuilder sb = new StringBuilder();
            char[] charArray = str.toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int slot = i % 4;
                if (slot == 0) {
                    sb.append((char) (charArray[i] ^ 0x53992));
                } else if (slot == 1) {
                    sb.append((char) (charArray[i] ^ 0x59fb71ca));
                } else if (slot != 2) {
                    sb.append((char) (~charArray[i]));
                } else {
                    sb.append((char) (charArray[i] ^ 0x14dc77cb));
                }
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || MethodReference.class != obj.getClass()) {
                return false;
            }
            MethodReference methodReference = (MethodReference) obj;
            // Two handlers named onStart with callType 0 compare equal even when they are declared
            // in different classes.
            return this.callType == methodReference.callType && this.method.getName().equals(methodReference.method.getName());
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals; for example, callType 1 gives 31 plus the hash of
            // the name.
            return (this.callType * 31) + this.method.getName().hashCode();
        }
    }
}
