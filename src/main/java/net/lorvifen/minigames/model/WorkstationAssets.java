/*
 * Loads workstation block shapes once, at class initialisation, from a bundled JSON file,
 * validates them and keeps one Model per game in file order. resource resolves and parses JSON
 * under a fixed classpath folder, load builds each Model from block_shapes.json, and boxes checks
 * every box's bounds.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Game-specific workstation block shapes loaded from bundled JSON. */
public final class WorkstationAssets {
  public record Box(double x, double y, double z, double maxX, double maxY, double maxZ) {
  }

  public record Model(String id, String game, List<Box> collision, List<Box> outline, List<String> animations) {
  }

  /**
   * Any bad or missing asset makes class initialisation fail, so the first use of this class
   * throws.
   */
  private static final Map<String, Model> MODELS = load();

  public static Model model(String game) {
    var model = MODELS.get(game);
    if (model == null) throw new IllegalArgumentException("workstation game");
    return model;
  }

  public static Collection<Model> models() {
    return MODELS.values();
  }

  public static JsonObject resource(String path) {
    // Paths are limited to lowercase letters, digits, _, ., / and -, may not contain .., and are
    // resolved under the workstation folder.
    if (!path.matches("[a-z0-9_./-]+") || path.contains("..")) {
      throw new IllegalArgumentException("workstation resource");
    }
    try (var stream = WorkstationAssets.class.getResourceAsStream(
        "/lorvifen_minigames/workstations/" + path);
        var reader = new InputStreamReader(Objects.requireNonNull(stream,
        "Missing workstation resource " + path), StandardCharsets.UTF_8)) {
      return JsonParser.parseReader(reader).getAsJsonObject();
    } catch (IOException exception) {
      throw new IllegalStateException("Workstation asset " + path, exception);
    }
  }

  private static Map<String, Model> load() {
    var models = new LinkedHashMap<String, Model>();
    for (var element : resource("block_shapes.json").getAsJsonArray("models")) {
      var json = element.getAsJsonObject();
      var game = json.get("game").getAsString();
      var animations = new ArrayList<String>();
      json.getAsJsonArray("animations").forEach(value -> animations.add(value.getAsString()));
      // Maximum shape height in pixels for each game.
      var height = game.equals("roulette") || game.equals("russian_roulette") ? 24 : game.equals("snake") ? 20 : 16;
      var model = new Model(json.get("id").getAsString(), game,
          boxes(json.getAsJsonArray("collision"), height, 0),
          boxes(json.getAsJsonArray("outline"), height, 0), List.copyOf(animations));
      // A second model for the same game aborts loading, and the total must be exactly one more
      // than GameDocument.TYPES.
      if (models.put(game, model) != null) throw new IllegalStateException("Duplicate workstation game");
    }
    if (models.size() != GameDocument.TYPES.size() + 1) {
      throw new IllegalStateException("Incomplete workstation shapes");
    }
    return Collections.unmodifiableMap(models);
  }

  private static List<Box> boxes(JsonArray values, int top, int sideMargin) {
    var boxes = new ArrayList<Box>();
    for (var value : values) {
      var array = value.getAsJsonArray();
      if (array.size() != 6) throw new IllegalStateException("Workstation shape");
      var v = new double[6];
      for (var i = 0; i < 6; i++) v[i] = array.get(i).getAsDouble();
      for (var axis = 0; axis < 3; axis++) {
        // Each box is min x, y, z then max x, y, z in pixels. y spans 0..top, while x and z span
        // 0..16 widened by sideMargin (0 here), and every min must be strictly below its max.
        if (!Double.isFinite(v[axis]) || !Double.isFinite(v[axis + 3])
            || v[axis] < (axis == 1 ? 0 : -sideMargin)
            || v[axis + 3] > (axis == 1 ? top : 16 + sideMargin)
            || v[axis] >= v[axis + 3]) throw new IllegalStateException("Workstation bounds");
      }
      boxes.add(new Box(v[0], v[1], v[2], v[3], v[4], v[5]));
    }
    if (boxes.isEmpty()) throw new IllegalStateException("Empty workstation shape");
    return List.copyOf(boxes);
  }

  private WorkstationAssets() {
  }
}
