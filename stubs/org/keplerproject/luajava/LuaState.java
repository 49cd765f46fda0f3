// Small stand-in for LuaJava's LuaState (LuaJava is not served by any registry), backed by luaj:
// a stack of luaj values, indexed from 1 at the bottom or from -1 at the top, with Lua's type codes.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaValue;

public class LuaState {
    public static final int LUA_TNONE = -1;

    private final List<LuaValue> stack = new ArrayList<>();

    public LuaState() {
    }

    // Pushes a Java value: null as nil, Boolean, Number and String as Lua values, other objects as userdata.
    public void pushObjectValue(Object obj) {
        stack.add(toLuaValue(obj));
    }

    public void newTable() {
        stack.add(LuaValue.tableOf());
    }

    public void pushValue(int idx) {
        stack.add(value(idx));
    }

    // t[key] = top value, where t is the value at idx; pops the value.
    public void setField(int idx, String key) {
        LuaValue table = value(idx);
        table.set(key, stack.remove(stack.size() - 1));
    }

    public int type(int idx) {
        int pos = position(idx);
        return pos < 0 ? LUA_TNONE : stack.get(pos).type();
    }

    public String typeName(int idx) {
        int pos = position(idx);
        return pos < 0 ? "no value" : stack.get(pos).typename();
    }

    public boolean isNil(int idx) {
        return type(idx) == LuaValue.TNIL;
    }

    public boolean isBoolean(int idx) {
        return type(idx) == LuaValue.TBOOLEAN;
    }

    public boolean isFunction(int idx) {
        return type(idx) == LuaValue.TFUNCTION;
    }

    public boolean isTable(int idx) {
        return type(idx) == LuaValue.TTABLE;
    }

    public boolean isUserdata(int idx) {
        return type(idx) == LuaValue.TUSERDATA || type(idx) == LuaValue.TLIGHTUSERDATA;
    }

    public boolean isObject(int idx) {
        return isUserdata(idx) && value(idx).touserdata() != null;
    }

    public boolean toBoolean(int idx) {
        return value(idx).toboolean();
    }

    public double toNumber(int idx) {
        LuaValue v = value(idx);
        return v.isnumber() ? v.todouble() : 0;
    }

    public String toString(int idx) {
        LuaValue v = value(idx);
        return v.isstring() ? v.tojstring() : null;
    }

    // The Java object held by the userdata at idx, or null when it holds none.
    public Object getObjectFromUserdata(int idx) {
        return isUserdata(idx) ? value(idx).touserdata() : null;
    }

    public LuaObject getLuaObject(int idx) {
        return new LuaObject(value(idx));
    }

    public Object toJavaObject(int idx) {
        return toJava(value(idx));
    }

    // The number as the requested numeric type, or null when the type is not numeric.
    public static Object convertLuaNumber(Double db, Class retType) {
        if (retType == Integer.TYPE || retType == Integer.class) {
            return db.intValue();
        } else if (retType == Long.TYPE || retType == Long.class) {
            return db.longValue();
        } else if (retType == Short.TYPE || retType == Short.class) {
            return db.shortValue();
        } else if (retType == Byte.TYPE || retType == Byte.class) {
            return db.byteValue();
        } else if (retType == Float.TYPE || retType == Float.class) {
            return db.floatValue();
        } else if (retType == Double.TYPE || retType.isAssignableFrom(Double.class)) {
            return db;
        }
        return null;
    }

    static LuaValue toLuaValue(Object obj) {
        if (obj == null) {
            return LuaValue.NIL;
        } else if (obj instanceof LuaValue) {
            return (LuaValue) obj;
        } else if (obj instanceof LuaObject) {
            return ((LuaObject) obj).getLuaValue();
        } else if (obj instanceof Boolean) {
            return LuaValue.valueOf((Boolean) obj);
        } else if (obj instanceof Number) {
            return LuaValue.valueOf(((Number) obj).doubleValue());
        } else if (obj instanceof String) {
            return LuaValue.valueOf((String) obj);
        }
        return LuaValue.userdataOf(obj);
    }

    static Object toJava(LuaValue v) {
        switch (v.type()) {
            case LuaValue.TBOOLEAN:
                return v.toboolean();
            case LuaValue.TNUMBER:
                return v.todouble();
            case LuaValue.TSTRING:
                return v.tojstring();
            case LuaValue.TTABLE:
            case LuaValue.TFUNCTION:
                return new LuaObject(v);
            case LuaValue.TUSERDATA:
            case LuaValue.TLIGHTUSERDATA:
                return v.touserdata();
            default:
                return null;
        }
    }

    // The list position of a stack index, or -1 when the index is out of range.
    private int position(int idx) {
        int pos = idx > 0 ? idx - 1 : stack.size() + idx;
        return idx != 0 && pos >= 0 && pos < stack.size() ? pos : -1;
    }

    private LuaValue value(int idx) {
        int pos = position(idx);
        return pos < 0 ? LuaValue.NIL : stack.get(pos);
    }
}
