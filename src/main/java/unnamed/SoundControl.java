package unnamed;

/**
 * The sound player as the main screen holds it.
 */
public interface SoundControl {

	/**
	 * The slot given to load is the same kind of number queue later names.
	 */
	void load(int slot, int resourceId, int repeatCount);

	void queue(int slot);

	void stopPlayback();

	void setEnabled(boolean enabled);

	void flush();

	int nowPlaying();
}
