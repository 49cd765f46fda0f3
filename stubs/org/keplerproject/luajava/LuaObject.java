// Small stand-in for LuaJava's LuaObject (LuaJava is not served by any registry), backed by luaj:
// wraps one Lua value; a table's proxy calls the table's function of the same name as the method.
package org.keplerproject.luajava;

import java.lang.reflect.Proxy;

import org.luaj.vm2.LuaValue;

public class LuaObject {
    private final LuaValue value;

    LuaObject(LuaValue value) {
        this.value = value;
    }

    LuaValue getLuaValue() {
        return value;
    }

    // An object of the interface whose methods call value[methodName](args...); a missing function does nothing.
    public Object createProxy(Class implem) {
        return Proxy.newProxyInstance(implem.getClassLoader(), new Class[] {implem}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return value.tojstring();
                }
            }
            Class<?> returnType = method.getReturnType();
            LuaValue function = value.get(method.getName());
            Object result = null;
            if (function.isfunction()) {
                LuaValue[] luaArgs = new LuaValue[args == null ? 0 : args.length];
                for (int i = 0; i < luaArgs.length; i++) {
                    luaArgs[i] = LuaState.toLuaValue(args[i]);
                }
                result = LuaState.toJava(function.invoke(LuaValue.varargsOf(luaArgs)).arg1());
            }
            if (returnType == Void.TYPE) {
                return null;
            }
            if (result instanceof Double && returnType != Object.class) {
                Object number = LuaState.convertLuaNumber((Double) result, returnType);
                result = number != null ? number : result;
            }
            if (result == null && returnType.isPrimitive()) {
                result = returnType == Boolean.TYPE ? Boolean.FALSE : LuaState.convertLuaNumber(0.0, returnType);
            }
            return result;
        });
    }
}
