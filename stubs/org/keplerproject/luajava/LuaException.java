// Small stand-in for LuaJava's LuaException (LuaJava is not served by any registry), backed by luaj.
package org.keplerproject.luajava;

public class LuaException extends Exception {

    public LuaException(String message) {
        super(message);
    }

    public LuaException(Exception cause) {
        super(cause);
    }
}
