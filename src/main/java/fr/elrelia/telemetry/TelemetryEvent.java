/*
 * One telemetry event. Its type, server id, plugin version and creation time are fixed at
 * construction, string metadata can be added afterwards, and toJson writes everything as a single
 * JSON object.
 */
package fr.elrelia.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Un événement de télémétrie envoyé au service
 */
public class TelemetryEvent {

    public enum EventType {
        PLUGIN_ENABLE,
        PLUGIN_DISABLE,
        PLUGINS_REPORT,
        PLAYERS_REPORT
    }

    private final EventType eventType;
    private final String serverId;
    private final String pluginVersion;
    private final long timestamp;
    /**
     * A repeated key replaces its earlier value instead of adding a second entry.
     */
    private final Map<String, String> metadata = new LinkedHashMap<>();

    public TelemetryEvent(EventType eventType, String serverId, String pluginVersion) {
        this.eventType = eventType;
        this.serverId = serverId;
        this.pluginVersion = pluginVersion;
        // The timestamp is taken at construction, not when toJson runs, so a delayed send keeps
        // the original time.
        this.timestamp = System.currentTimeMillis();
    }

    public void addMetadata(String key, String value) {
        metadata.put(key, value);
    }

    /**
     * @return l'événement en un objet JSON (chaînes échappées)
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        json.put("eventType", eventType.name());
        json.put("serverId", serverId);
        json.put("pluginVersion", pluginVersion);
        json.put("timestamp", timestamp);
        // Metadata is nested as its own object under "metadata"; when none was added, this is an
        // empty object.
        json.put("metadata", new JSONObject(metadata));
        return json.toString();
    }
}
