package coldfusion.tagext.net.websocket.server.cluster;

import coldfusion.server.SerializationFilterManager;

import java.io.ObjectInputFilter;

/**
 * Centralized {@link ObjectInputFilter} for the WebSocket cluster RMI
 * remote service. Wraps the RMI deserialization of {@link WebSocketRemoteService}
 * arguments/return values with the JVM-wide serialization filter and
 * augments it with an explicit package allowlist covering the WebSocket
 * payload shapes that legitimately cross this boundary.
 */
final class WebSocketRemoteInputFilter {

    /**
     * Patterns are checked in order and the first match decides, so the trailing "!*" rejects
     * every class not listed above. "*" covers one package, "**" also its subpackages. maxbytes is
     * 64 MiB.
     */
    private static final ObjectInputFilter RULES = ObjectInputFilter.Config.createFilter(
        "maxdepth=100;"
      + "maxrefs=1000000;"
      + "maxarray=1000000;"
      + "maxbytes=67108864;"
      + "coldfusion.tagext.net.websocket.server.cluster.PeerInfo;"
      + "coldfusion.tagext.net.websocket.server.cluster.MethodInvocationData;"
      + "coldfusion.runtime.**;"
      + "coldfusion.util.**;"
      + "java.lang.*;"
      + "java.util.**;"
      + "java.math.*;"
      + "java.sql.Timestamp;"
      + "java.sql.Date;"
      + "java.sql.Time;"
      /* Deny everything else. */
      + "!*"
    );

    private WebSocketRemoteInputFilter() {}

    /**
     * Build a composed {@link ObjectInputFilter} for the WebSocket
     * cluster RMI remote service.
     */
    static ObjectInputFilter create() {
        // Reads the JVM-wide filter at call time; it is null when none is configured.
        return create(ObjectInputFilter.Config.getSerialFilter());
    }

    static ObjectInputFilter create(ObjectInputFilter jvmWide) {
        return SerializationFilterManager.createStreamFilter(RULES, jvmWide);
    }
}
