// Stand-in for the app's weather API (https://weather.example/api/), on loopback: cities found by name or near a
// location, and a city's forecast and map links, from stubs/data/weather.json, in the units asked.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class WeatherServer extends LoopbackServer {
    private static final String[] LAYERS = {"temperature", "precipitations", "vent", "nuages"};
    private final JsonArray villes = data("weather.json").getAsJsonArray("villes");

    public WeatherServer() throws IOException {
        super();
    }

    @Override
    protected Object answer(String method, String path, Map<String, String> query, String body) {
        if (path.equals("find_ville/search_by_name")) {
            String search = plain(query.getOrDefault("search", ""));
            return search.isEmpty() ? error("Saisissez le nom d'une ville", 400)
                    : list(villes().filter(v -> plain(v.get("nom").getAsString()).contains(search)));
        }
        if (path.equals("find_ville/search_by_latlong")) {
            double lat = Double.parseDouble(query.get("lat"));
            double lng = Double.parseDouble(query.get("lng"));
            return list(villes().sorted(Comparator.comparingDouble(v -> distance(lat, lng, v))).limit(3));
        }
        String[] parts = path.split("/", 2);
        JsonObject ville = villes().filter(v -> parts.length > 1 && v.get("id").getAsString().equals(parts[1])).findFirst().orElse(null);
        if (ville == null) {
            return error("Ville inconnue", 404);
        }
        String unitTemp = query.getOrDefault("unit_temp", "C");
        String unitVent = query.getOrDefault("unit_vent", "kmh");
        if (temperature(0, unitTemp) == null || wind(0, unitVent) == null) {
            return error("Unité inconnue", 400);
        }
        return parts[0].equals("temp") ? meteos(ville, unitTemp, unitVent, query.getOrDefault("timezone", "UTC"))
                : parts[0].equals("get_url_maps") ? maps(ville, unitTemp, unitVent) : error("Service inconnu", 400);
    }

    private Stream<JsonObject> villes() {
        return StreamSupport.stream(villes.spliterator(), false).map(JsonElement::getAsJsonObject);
    }

    private static JsonObject list(Stream<JsonObject> found) {
        JsonArray list = new JsonArray();
        found.forEach(v -> {
            JsonObject ville = v.deepCopy();
            ville.remove("meteo");
            list.add(ville);
        });
        JsonObject answer = new JsonObject();
        answer.add("villes", list);
        return answer;
    }

    private static JsonObject meteos(JsonObject ville, String unitTemp, String unitVent, String timezone) {
        LocalDate today = LocalDate.now(ZoneId.of(timezone));
        JsonArray days = new JsonArray();
        JsonArray meteo = ville.getAsJsonArray("meteo");
        for (int i = 0; i < meteo.size(); i++) {
            JsonObject day = meteo.get(i).getAsJsonObject().deepCopy();
            day.addProperty("date", today.plusDays(i).toString());
            day.addProperty("temp_min", temperature(day.get("temp_min").getAsDouble(), unitTemp));
            day.addProperty("temp_max", temperature(day.get("temp_max").getAsDouble(), unitTemp));
            day.addProperty("vent", wind(day.get("vent").getAsDouble(), unitVent));
            days.add(day);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ville", ville.get("nom").getAsString());
        answer.addProperty("unit_temp", unitTemp);
        answer.addProperty("unit_vent", unitVent);
        answer.add("meteos", days);
        return answer;
    }

    private JsonObject maps(JsonObject ville, String unitTemp, String unitVent) {
        JsonArray maps = new JsonArray();
        for (String layer : LAYERS) {
            JsonObject map = new JsonObject();
            map.addProperty("couche", layer);
            map.addProperty("url", url() + "maps/" + layer + ".png?lat=" + ville.get("lat") + "&lng=" + ville.get("lng")
                    + "&unit=" + (layer.equals("temperature") ? unitTemp : layer.equals("vent") ? unitVent : "mm"));
            maps.add(map);
        }
        JsonObject answer = new JsonObject();
        answer.add("maps", maps);
        return answer;
    }

    private static Double temperature(double celsius, String unit) {
        return unit.equals("C") ? celsius : unit.equals("F") ? Math.round((celsius * 9 / 5 + 32) * 10) / 10.0 : null;
    }

    private static Double wind(double kmh, String unit) {
        double factor;
        switch (unit) {
            case "kmh": factor = 1; break;
            case "ms": factor = 3.6; break;
            case "mph": factor = 1.609344; break;
            case "kt": factor = 1.852; break;
            default: return null;
        }
        return Math.round(kmh / factor * 10) / 10.0;
    }

    private static String plain(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static double distance(double lat, double lng, JsonObject ville) {
        double dLat = Math.toRadians(ville.get("lat").getAsDouble() - lat);
        double dLng = Math.toRadians(ville.get("lng").getAsDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(ville.get("lat").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.asin(Math.sqrt(a));
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("ERROR", true);
        error.addProperty("ERROR_MESSAGE", message);
        error.addProperty("ERROR_CODE", code);
        return error;
    }
}
