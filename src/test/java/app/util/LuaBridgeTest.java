/*
 * Tests LuaBridge's field, member and argument handling on a LuaState filled from Java values. The
 * target object sits at index 1, the member name at 2, and the value or argument at 3. Target
 * supplies public fields and one method to aim at.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class LuaBridgeTest {

    public static class Target {
        public String name;
        public int count;
        public boolean flag;
        public String greeting;

        public void greet(String text) {
            greeting = text;
        }
    }

    /**
     * Values are pushed in order, so the first argument sits at stack index 1.
     */
    private static LuaState state(Object... values) {
        LuaState L = new LuaState();
        for (Object value : values) {
            L.pushObjectValue(value);
        }
        return L;
    }

    @Test
    public void setFieldAssignsPublicFieldsFromIndexThree() throws Exception {
        Target t = new Target();
        assertEquals(1, LuaBridge.setField(state(t, "name", "Ann"), t, "name"));
        // 7 is pushed as a Lua number, which setField must turn into an int.
        assertEquals(1, LuaBridge.setField(state(t, "count", 7), t, "count"));
        assertEquals(1, LuaBridge.setField(state(t, "flag", true), t, "flag"));
        assertEquals("Ann", t.name);
        assertEquals(7, t.count);
        assertTrue(t.flag);
        // Returns 0 when the class has no field by that name.
        assertEquals(0, LuaBridge.setField(state(t, "missing", 1), t, "missing"));
    }

    @Test(expected = LuaException.class)
    public void setFieldRejectsValueOfWrongType() throws Exception {
        Target t = new Target();
        // A string for an int field throws LuaException rather than returning 0.
        LuaBridge.setField(state(t, "count", "seven"), t, "count");
    }

    @Test
    public void dispatchMemberCallsMethodOrFillsMap() throws Exception {
        Target t = new Target();
        assertEquals(1, LuaBridge.dispatchMember(state(t, "greet", "hi"), t, "greet"));
        assertEquals("hi", t.greeting);

        Map<String, Object> map = new HashMap<>();
        // For a Map, the name is used as a key and the value is stored under it.
        assertEquals(1, LuaBridge.dispatchMember(state(map, "key", "value"), map, "key"));
        assertEquals("value", map.get("key"));
    }

    @Test
    public void convertArgumentRejectsWrongType() {
        Object[][] cases = {{"text", Integer.class}, {new Object(), String.class}};
        for (Object[] c : cases) {
            try {
                LuaBridge.convertArgument(state(c[0]), (Class) c[1], 1);
                // AssertionError is not a LuaException, so it escapes the catch below and fails
                // the test.
                throw new AssertionError("accepted " + c[0] + " as " + c[1]);
            } catch (LuaException expected) {
                // rejected as it should be
            }
        }
    }

    @Test
    public void describeLuaTypeNamesJavaObjectClass() {
        // An object pushed as userdata is described by its class name.
        assertEquals(Target.class.getName(), LuaBridge.describeLuaType(state(new Target()), 1));
    }
}
