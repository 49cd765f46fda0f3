package app.util;

import java.util.HashMap;

public class ScriptSession {

    // The session's variables, filled by CommonUtils.putConfig.
    public static HashMap<String, String> variables = new HashMap<>();
}
