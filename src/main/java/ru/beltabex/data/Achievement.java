package ru.beltabex.data;

/**
 * A user's progress on one achievement of the server's achievement dictionary.
 */
public class Achievement {
	public int achievementId;
	public int counter;
	public long earnedTimestamp;
	public long rewardTimestamp;
	public boolean readyToEarn;

	public Achievement(int id, int counter, long earnedTs, long rewardTs, boolean readyToEarn) {
		this.achievementId = id;
		this.counter = counter;
		this.earnedTimestamp = earnedTs;
		this.rewardTimestamp = rewardTs;
		this.readyToEarn = readyToEarn;
	}

	/**
	 * Ids are positive for every achievement the dictionary describes.
	 */
	public static boolean isEnabled(int id) {
		// Zero and negative ids count as disabled. Any positive id passes, whether or not the
		// dictionary lists it.
		return id > 0;
	}
}
