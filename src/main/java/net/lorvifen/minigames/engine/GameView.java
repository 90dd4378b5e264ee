package net.lorvifen.minigames.engine;

/** Serializable state of a running game. */
public final class GameView {
    public String phase = "ready", message = "ready";
    public int ammo, reloadTicks, shotCooldown, shotResult, round;
    public int cursor, zoneStart, zoneEnd, roundTicks, animationTicks;
    /**
     * -1 in selected or symbol means nothing chosen or won.
     */
    public int ticksLeft, score, selected = -1, symbol = -1;
    public int[] targetSizes = new int[0];
    /**
     * The meaning depends on the game: door states, reel symbols, card ids, hole codes or shown
     * cards.
     */
    public int[] visible = new int[0];
    public boolean[] matched = new boolean[0];
    public boolean[] stopped = new boolean[3];
    public boolean done, pvp, spectator, localReady;
    /** Wheel angle in degrees; roulettePrize is -1 until a prize is won. */
    public double rouletteAngle;
    public int roulettePrize = -1;
    public boolean roulettePending;
    public SnakeView snake;
    public RussianRouletteView russianRoulette;
    public MobBattleView battle;
    public MobTutorialView tutorial;
}
