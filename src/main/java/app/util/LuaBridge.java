/*
 * Lets Lua code assign values to Java objects through LuaJava. dispatchMember stores the value in
 * a Map or passes it to a matching one-argument method, and setField writes a field by reflection.
 * Both convert the Lua value with convertArgument, which checks it against the target Java type
 * and throws LuaException on a mismatch. Each entry point synchronizes on the LuaState while it
 * reads the Lua stack, and a Class receiver limits matching to static members.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaBridge {
    /**
     * Maps each character by its position modulo four: three positions are XORed with a fixed mask
     * and cut to a char, and the fourth is bitwise complemented.
     */
    private static String decodeString(String string) {
        StringBuilder sb = new StringBuilder();
        char[] chars = string.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (i % 4) {
                case 0:
                    sb.append((char) (chars[i] ^ 0x0001d767));
                    break;
                case 1:
                    sb.append((char) (chars[i] ^ 0x5674b109));
                    break;
                case 2:
                    sb.append((char) (chars[i] ^ 0xa8a9edd6));
                    break;
                default:
                    sb.append((char) ~chars[i]);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Converts the Lua value at idx to expectedType. Booleans, strings (Lua type 4), functions and
     * tables pass only when the type accepts Boolean, String or LuaObject; numbers (Lua type 3) go
     * through LuaState.convertLuaNumber; userdata holding a Java object passes when its class
     * fits. Any other Lua type, or a failed check, throws LuaException.
     */
    public static Object convertArgument(LuaState L, Class expectedType, int idx) throws LuaException {
        boolean valid = false;
        Object conv = null;
        if (L.isBoolean(idx)) {
            // A primitive target matches only boolean itself; a reference target matches Boolean
            // or any supertype of it, such as Object.
            if (expectedType.isPrimitive() ? expectedType == Boolean.TYPE : expectedType.isAssignableFrom(Boolean.class)) {
                valid = true;
                conv = new Boolean(L.toBoolean(idx));
            }
        } else if (L.type(idx) == 4) {
            if (expectedType.isAssignableFrom(String.class)) {
                valid = true;
                conv = L.toString(idx);
            }
        } else if (L.isFunction(idx)) {
            if (expectedType.isAssignableFrom(LuaObject.class)) {
                valid = true;
                conv = L.getLuaObject(idx);
            }
        } else if (L.isTable(idx)) {
            if (expectedType.isAssignableFrom(LuaObject.class)) {
                valid = true;
                conv = L.getLuaObject(idx);
            }
        } else if (L.type(idx) == 3) {
            // A null from convertLuaNumber leaves valid false, so the check below throws.
            conv = LuaState.convertLuaNumber(new Double(L.toNumber(idx)), expectedType);
            if (conv != null) {
                valid = true;
            }
        } else if (L.isUserdata(idx)) {
            if (L.isObject(idx)) {
                conv = L.getObjectFromUserdata(idx);
                // Decided by the wrapped object's runtime class, so a String held in userdata fits
                // an Object or CharSequence target.
                valid = expectedType.isAssignableFrom(conv.getClass());
            } else if (expectedType.isAssignableFrom(LuaObject.class)) {
                valid = true;
                conv = L.getLuaObject(idx);
            }
        } else if (L.isNil(idx)) {
            // nil passes for every expectedType, and conv stays null.
            valid = true;
        } else {
            throw new LuaException(decodeString("").intern());
        }
        if (!valid) {
            throw new LuaException(decodeString("").intern());
        }
        return conv;
    }

    /**
     * Looks for a method named from a decodeString prefix, the name without its first two
     * characters, and a decodeString suffix, with exactly one interface parameter. It puts the Lua
     * function into a new table under name and passes a LuaJava proxy of that table implementing
     * the interface. Returns 1 after the first match, or 0 when none fits.
     */
    private static int bindProxyMethod(LuaState L, Object obj, String name, Method[] methods, boolean staticOnly) throws LuaException {
        synchronized (L) {
            Class param;
            String proxyName = decodeString("").intern() + name.substring(2) + decodeString("").intern();
            Method method;
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                if (method.getName().equals(proxyName)) {
                    if (staticOnly && !Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    Class[] paramTypes = method.getParameterTypes();
                    if (paramTypes.length == 1 && paramTypes[0].isInterface()) {
                        param = paramTypes[0];
                        // Starting with the function at -1, newTable pushes the table,
                        // pushValue(-2) copies the function above it, and setField pops that copy
                        // into the table, leaving the table at -1 for getLuaObject.
                        L.newTable();
                        L.pushValue(-2);
                        L.setField(-2, name);

                        try {
                            method.invoke(obj, L.getLuaObject(-1).createProxy(param));
                            return 1;
                        } catch (Exception e) {
                            throw new LuaException(e);
                        }

                    }
                }
            }
            return 0;

        }
    }

    /**
     * Tries each one-argument method named by the decodeString prefix plus name, converting the
     * top stack value to its parameter type. The first conversion that succeeds is invoked and 1
     * returned; a failed one appends its parameter type to msg and moves on. If only failures were
     * seen, the error lists them with the Lua type name; with no candidate at all it returns 0.
     */
    private static int invokeMatchingMethod(LuaState L, Object obj, String name, Method[] methods, boolean staticOnly) throws LuaException {
        synchronized (L) {
            String proxyName = decodeString("").intern() + name;

            Method method;
            Class[] paramTypes;
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < methods.length; i++) {
                method = methods[i];
                if (method.getName().equals(proxyName)) {
                    if (staticOnly && !Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    paramTypes = method.getParameterTypes();
                    if (paramTypes.length == 1) {
                        Object param;
                        try {
                            param = convertArgument(L, paramTypes[0], -1);
                        } catch (LuaException e) {
                            msg.append(paramTypes[0]);
                            msg.append(decodeString("").intern());
                            continue;
                        }
                        try {
                            // An exception from the call, including one the method itself throws,
                            // is wrapped as LuaException instead of trying the next overload.
                            method.invoke(obj, param);
                            return 1;
                        } catch (Exception e) {
                            throw new LuaException(e);
                        }
                    }
                }
            }
            if (msg.length() > 0) {
                throw new LuaException(decodeString("").intern() + name + decodeString("").intern() + msg.toString() + L.typeName(-1));
            } else {
                return 0;
            }
        }
    }

    /**
     * A Map receiver stores the value at stack index 3, converted by toJavaObject, under name and
     * skips method lookup. Otherwise getMethods lists the public methods, inherited ones included,
     * of the object's class or of the Class itself.
     */
    public static int dispatchMember(LuaState L, Object obj, String name) throws LuaException {
        synchronized (L) {
            if (obj instanceof Map) {
                Map map = (Map) obj;
                map.put(name, L.toJavaObject(3));
                return 1;
            }
            Class clazz;
            boolean staticOnly;
            if (obj instanceof Class) {
                clazz = (Class) obj;
                staticOnly = true;
            } else {
                clazz = obj.getClass();
                staticOnly = false;
            }
            Method[] methods = clazz.getMethods();

            // a prefixed name with a function value binds a listener proxy
            if (name.length() > 2 && name.substring(0, 2).equals(decodeString("").intern()) && L.type(-1) == 6) {
                return bindProxyMethod(L, obj, name, methods, staticOnly);
            }
            return invokeMatchingMethod(L, obj, name, methods, staticOnly);


        }
    }

    /**
     * Writes fieldName from the Lua value at stack index 3. Returns 0 for a null object, a name
     * getField cannot find, or an instance field reached through a Class, and 1 after the write. A
     * failed conversion becomes a LuaException naming the field, its type and the Lua value's type
     * from describeLuaType.
     */
    public static int setField(LuaState L, Object obj, String fieldName) throws LuaException {
        synchronized (L) {
            if (obj == null) return 0;
            Class objType;
            Field field;
            boolean staticOnly;
            Class fieldType;
            if (obj instanceof Class) {
                objType = (Class) obj;
                staticOnly = true;
            } else {
                objType = obj.getClass();
                staticOnly = false;
            }
            try {
                // getField finds only public fields, inherited ones included, so any other name
                // returns 0.
                field = objType.getField(fieldName);
            } catch (NoSuchFieldException e) {
                return 0;
            }
            if (field == null) {
                return 0;
            }
            if (!staticOnly || Modifier.isStatic(field.getModifiers())) {
                fieldType = field.getType();
                try {
                    if (!Modifier.isPublic(field.getModifiers())) {
                        field.setAccessible(true);
                    }
                    field.set(obj, convertArgument(L, fieldType, 3));
                    return 1;
                } catch (LuaException e) {
                    throw new LuaException(decodeString("").intern() + fieldName + decodeString("").intern() + fieldType.getName() + decodeString("").intern() + describeLuaType(L, 3) + decodeString("").intern());
                } catch (Exception e) {
                    throw new LuaException(e);
                }

            } else {
                return 0;
            }


        }
    }

    /**
     * A Java object held in userdata reports its class name; other values map their Lua type code
     * to a string from decodeString, with light and full userdata (types 2 and 7) sharing one
     * result and unknown codes falling to the default.
     */
    public static String describeLuaType(LuaState L, int idx) {
        if (L.isObject(idx)) {
            return L.getObjectFromUserdata(idx).getClass().getName();
        }

        switch (L.type(idx)) {
            case 1:
                return decodeString("").intern();
            case 2:
            case 7:
                return decodeString("").intern();
            case 3:
                return decodeString("").intern();
            case 4:
                return decodeString("").intern();
            case 5:
                return decodeString("").intern();
            case 6:
                return decodeString("").intern();
            case 8:
                return decodeString("").intern();
            default:
                return decodeString("").intern();
        }
    }
}
