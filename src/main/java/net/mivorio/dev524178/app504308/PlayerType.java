package net.mivorio.dev524178.app504308;

/**
 * How the screens play their tracks. The PLAYER_TYPE extra of the service intents carries the
 * ordinal (0, STREAM).
 */
public enum PlayerType {
    STREAM
}
