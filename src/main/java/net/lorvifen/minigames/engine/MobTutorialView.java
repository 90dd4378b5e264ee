/*
 * Plain state holder for one tutorial lesson's progress and prompt.
 */
package net.lorvifen.minigames.engine;

public final class MobTutorialView {
    public int lesson;
    public int step;
    public int steps;
    public String instruction = "";
    public String focus = "";
    public String action = "";
    public boolean complete;
    public boolean free;
}
