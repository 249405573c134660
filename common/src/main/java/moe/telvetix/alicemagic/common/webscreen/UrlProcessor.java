package moe.telvetix.alicemagic.common.webscreen;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Turns the URL a server sent into the one the in-game browser loads.
 */
public final class UrlProcessor {
    private UrlProcessor() {}

    /**
     * Only http and https with a host are loaded; the message of the exception is shown to the
     * player, so it stays short.
     */
    public static String process(String url) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("empty URL");
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("malformed URL");
        }
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("only http and https are allowed");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("no host");
        }
        return uri.normalize().toASCIIString();
    }
}
