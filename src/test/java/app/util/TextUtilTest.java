package app.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TextUtilTest {

    @Test
    public void splitsOnTheLiteralSeparator() {
        assertArrayEquals(new String[] {"a", "b", ""}, TextUtil.split("a.b.", "."));
        assertArrayEquals(new String[] {"x", "", "y"}, TextUtil.split("x||y", '|'));
        assertArrayEquals(new String[] {"a.b"}, TextUtil.split("a.b", ""));
    }
}
