package app.util;

import java.net.URI;

public class UrlUtil {

    // The reference resolved against the base URI, as a redirect's Location is.
    public static String resolve(URI base, String reference) {
        return base.resolve(reference).toString();
    }
}
