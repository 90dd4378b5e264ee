// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the dialogue action JSON pickers.
package net.lorvifen.gameeditor.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DialogueActionJsonPickerRegistry {
    private static final List<DialogueActionJsonPicker> PICKERS = new CopyOnWriteArrayList<>();

    /** One picker per action field; a later one replaces it. */
    public static void register(DialogueActionJsonPicker picker) {
        PICKERS.removeIf(p -> p.actionId().equals(picker.actionId()) && p.field().equals(picker.field()));
        PICKERS.add(picker);
    }
    public static List<DialogueActionJsonPicker> forAction(String actionId) { return PICKERS.stream().filter(p -> p.actionId().equals(actionId)).toList(); }

    private DialogueActionJsonPickerRegistry() {}
}
