// Stand-in for the Bravovia API (https://api.service.example/), on loopback: the networks and extras of each asset and
// the consent texts per language, from stubs/data/bravovia.json; it keeps the consents it receives, by asset and device.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BravoviaServer extends LoopbackServer {
    private final JsonObject data = data("bravovia.json");
    public final Map<String, JsonObject> consents = new ConcurrentHashMap<>();

    public BravoviaServer() throws IOException {
        super();
    }

    @Override
    protected Object answer(String method, String path, Map<String, String> query, String body) {
        JsonObject request = method.equals("POST") ? GSON.fromJson(body, JsonObject.class) : new JsonObject();
        String asset = method.equals("POST") ? request.get("asset").getAsString() : query.get("asset");
        JsonObject assets = data.getAsJsonObject("assets");
        if (!assets.has(asset)) {
            return response(null, "Unknown asset " + asset);
        }
        switch (method + " " + path) {
            case "POST config":
                JsonObject config = new JsonObject();
                config.add("networks", assets.get(asset));
                config.add("consent", consents.get(asset + "/" + request.get("uid").getAsString()));
                return response(config, null);
            case "POST consent/update":
                consents.put(asset + "/" + request.get("uid").getAsString(), request.getAsJsonObject("consent"));
                return response(null, null);
            case "GET consent/settings":
                JsonObject settings = data.getAsJsonObject("settings");
                String language = query.getOrDefault("locale", "").split("_")[0];
                return response(settings.has(language) ? settings.get(language) : settings.get("en"), null);
            default:
                return response(null, "Unknown endpoint " + method + " " + path);
        }
    }

    private static JsonObject response(JsonElement result, String error) {
        JsonObject response = new JsonObject();
        response.addProperty("success", error == null);
        response.add("result", result);
        response.addProperty("error", error);
        return response;
    }
}
