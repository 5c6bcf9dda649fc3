// Stand-in for Minecraft's Scoreboard, with the vanilla "scoreboard" command forms the mod runs.
package net.minecraft;

import com.google.gson.JsonParser;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_269 {
    private final Map<String, class_266> objectives = new LinkedHashMap<>();
    private String belowName;

    public class_266 method_1170(String name) {
        return objectives.get(name);
    }

    /** Runs "scoreboard ..." as vanilla would; returns an error text or null. */
    public String run(String command) {
        String[] w = command.split(" ", 8);
        if (w.length >= 5 && w[1].equals("objectives") && w[2].equals("add")) {
            if (objectives.containsKey(w[3])) return "An objective already exists by that name";
            String title = w.length > 5 ? JsonParser.parseString(w[5]).getAsString() : w[3];
            objectives.put(w[3], new class_266(w[3], title));
            return null;
        }
        if (w.length == 5 && w[1].equals("objectives") && w[2].equals("setdisplay")) {
            if (!objectives.containsKey(w[4])) return "Unknown scoreboard objective '" + w[4] + "'";
            // Only the below_name slot is remembered; other display slots, which vanilla shows,
            // are accepted and dropped.
            if (w[3].equals("below_name")) belowName = w[4];
            return null;
        }
        if (w.length >= 5 && w[1].equals("players")) {
            class_266 objective = objectives.get(w[2].equals("display") ? w[5] : w[4]);
            if (objective == null) return "Unknown scoreboard objective";
            switch (w[2]) {
                case "set" -> objective.scores.put(w[3], Integer.parseInt(w[5]));
                case "reset" -> {
                    objective.scores.remove(w[3]);
                    objective.formats.remove(w[3]);
                }
                case "display" -> {
                    String format = w[6].equals("fixed")
                            ? JsonParser.parseString(w[7]).getAsJsonObject().get("text").getAsString()
                            : "";
                    objective.formats.put(w[4], format);
                }
                default -> {
                    return "Unknown scoreboard command";
                }
            }
            return null;
        }
        return "Unknown scoreboard command";
    }

    public String belowNameObjective() {
        return belowName;
    }

    public static final class class_266 {
        public final String name;
        public final String title;
        public final Map<String, Integer> scores = new LinkedHashMap<>();
        /** Fixed number format text per score holder; "" for blank. */
        public final Map<String, String> formats = new LinkedHashMap<>();

        class_266(String name, String title) {
            this.name = name;
            this.title = title;
        }
    }
}
