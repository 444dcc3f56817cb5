/*
 * Player commands beyond play and pause; SEEK_TO is the only one.
 */
package playback;

/**
 * What a player may be asked to do beyond play and pause.
 */
public enum PlayerAction {
    SEEK_TO
}
