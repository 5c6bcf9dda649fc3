// Stand-in for Minecraft's Registries: the items of the stand-in game (vanilla and Cobblemon ones the
// mod's defaults and tests name). Unknown ids give minecraft:air.
package net.minecraft;

import java.util.List;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_2960.method_60656("air"));

    static {
        for (String id : List.of(
                "minecraft:air", "minecraft:paper", "minecraft:gold_nugget", "minecraft:iron_nugget",
                "minecraft:gold_ingot", "minecraft:diamond", "minecraft:diamond_sword", "minecraft:stick",
                "cobblemon:poke_ball", "cobblemon:great_ball", "cobblemon:ultra_ball", "cobblemon:potion",
                "cobblemon:super_potion", "cobblemon:hyper_potion", "cobblemon:max_potion",
                "cobblemon:revival_herb", "cobblemon:rare_candy", "cobblemon:leftovers",
                "cobblemon:choice_scarf", "cobblemon:life_orb", "cobblemon:focus_sash")) {
            class_2960 key = class_2960.method_60654(id);
            StringBuilder name = new StringBuilder();
            // Names come from the id path in title case, so gold_nugget gives "Gold Nugget";
            // Minecraft's item names are translated texts.
            for (String word : key.method_12832().split("_")) {
                if (name.length() > 0) name.append(' ');
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            field_41178.register(key, new class_1792(name.toString()));
        }
    }
}
