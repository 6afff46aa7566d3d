/**
 * The player's race.
 */
public final class Player {

	/** True once the player's race is over; the player car takes no throttle then. */
	static boolean finished;
}
