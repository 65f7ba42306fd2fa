package com.torvitix;

import edu.taldetor.hep.panda.im.Buddies;
import edu.taldetor.hep.panda.im.IMPresenceMob;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class is in charge for managing the list of buddies or friends. It is
 * also resposible for firing events when any of the present users state
 * changes.
 */
public class BuddyPresenceList implements PresenceListener 
{
	/**
	 * Contains the IDs of the users friends.
	 */
	protected Vector buddyIds = new Vector();

	/**
	 * Contains the presences of those buddies currently known, at most one
	 * per user.
	 */
	protected Vector presentMobs = new Vector();

	/**
	 * Registers this object so that it is told about presence and buddy
	 * changes.
	 */
	public BuddyPresenceList() 
	{
		// Add this object as a receiver to Presence Announce events.
		ActivityHub.register(this);
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void onPresenceChanged(IMPresenceMob mob, boolean wasAdded) 
	{
	}

	/**
	 * Returns a list of IMPresenceMob objects which represent those buddies
	 * who's presence is known locally.
	 * @return the present mobs vector
	 */
	public Vector getPresentMobs() 
	{
		return presentMobs;
	}

	/**
	 * This function is used when a new Presence Announce is recivied. If the
	 * mob belongs to a buddy and is not yet known, it replaces any earlier
	 * presence of the same user and the change is announced.
	 *
	 * @param mob the newly announced mob
	 */
	@Override
	public void onPresenceAdded(IMPresenceMob mob) 
	{
		// If the buddyIds (the users contact list) includes this mob, add the
		// mob to the currently contacted list of mobs.
		if (!buddyIds.contains(Integer.valueOf(mob.user.userID))
				|| presentMobs.contains(mob)) 
		{
			return;
		}

		IMPresenceMob old = findMobByUser(mob);

		if (old != null) 
		{
			// remove the old instance of the mob.
			ActivityHub.notifyPresence(mob, false);
			presentMobs.remove(old);
		} 
		else 
		{
			// there was no previous instance of the mob.
			ActivityHub.notifyPresence(mob, true);
		}
		presentMobs.add(mob);
	}

	/**
	 * Examines the present mobs and returns the first one which belongs to
	 * this mob's userID.
	 *
	 * @param mob IMPresenceMob to find user ID for
	 * @return The IMPresenceMob associated with the specified user or null if none were
	 * found.
	 */
	public IMPresenceMob findMobByUser(IMPresenceMob mob) {
		for (Iterator i = presentMobs.iterator(); i.hasNext();) {
			IMPresenceMob lookMob = (IMPresenceMob) i.next();

			if (lookMob.user.userID == mob.user.userID) {
				return lookMob;
			}
		}

		return null;
	}

	/**
	 * This function is used when the Buddies object has been updated. It
	 * replaces the local list with the buddy IDs.
	 *
	 * @param buddies the buddies object's list
	 */
	@Override
	public void onBuddiesUpdated(Buddies buddies) {
		int[] ids = buddies.getBuddies();
		buddyIds.clear();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				buddyIds.add(Integer.valueOf(ids[i]));
			}
		}
	}
}
