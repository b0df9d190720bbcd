/*
 * Holds a single process-wide game id string in a static field.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Not final, so any class can reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";// 游戏id
}
