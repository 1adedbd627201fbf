package cn.cyvetia.entities;

/**
 * One friend of the current user: friend_id and the friend's profile.
 */
public class ImUserFriendEntity {

	private String friend_id = null;
	private UserEntity friend = null;

	public String getFriend_id() {
		return friend_id;
	}

	public UserEntity getFriend() {
		return friend;
	}

}
