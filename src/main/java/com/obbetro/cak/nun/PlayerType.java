/*
 * With a single constant, every PLAYER_TYPE extra carries ordinal 0.
 */
package com.obbetro.cak.nun;

/**
 * How the player service plays. The int PLAYER_TYPE extra of the service's intents and
 * broadcasts is the ordinal of one of these.
 */
public enum PlayerType {
	STREAM
}
