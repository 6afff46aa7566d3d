/**
 * Game settings.
 */
public final class Settings {

	/** How far Game.throttle falls back toward 0 each update */
	static int step = 10;
}
