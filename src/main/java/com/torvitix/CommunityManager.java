/*
 * Keeps the server's community list and the user's subscriptions, both received through
 * ActivityHub, and passes each on to its own listeners. onCommunities stores the full list.
 * onSubscribed rebuilds the entries by looking up each subscribed id in that stored list, so names
 * and numbers resolve only if the list arrived first; otherwise they come out as null and 0. Each
 * row is a string split into up to four cells: cell 0 is the number, cell 1 the id and cell 3 the
 * name.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.SubscribedCommunities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class CommunityManager implements CommunityListener
{
    private Communities communities;
    private SubscribedCommunities subscribed;
    private Vector entries = new Vector();
    protected ArrayList listeners = new ArrayList();
    int selected = -1;
    /**
     * Read once at construction; if TorviTix.instance is null then, updates to the user name and
     * the chat manager are skipped for this object's life.
     */
    TorviTix app = TorviTix.instance;

    public CommunityManager()
    {
        ActivityHub.register(this);
    }

    @Override
    public synchronized void onSubscribed(
        SubscribedCommunities toSet)
    {
        // getEntries hands out this same Vector, so callers see it cleared and refilled in place.
        entries.clear();
        subscribed = toSet;

        // A null array leaves the entries empty, yet listeners are still told.
        int[] values = subscribed.getCommunities();
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                String name = findCommunityName(values[i]);
                int number = findCommunityNumber(values[i]);

                entries.add(new CommunityEntry(number, values[i], name));

                // The first subscribed community's name becomes the user name.
                if (i == 0 && app != null)
                {
                    app.setUserName(name);
                }
                if( app != null)
                {
                    app.getChatManager().addCommunity(name, values[i]);
                }
            }
        }
        notifySubscribed(subscribed);
    }

    /**
     * Passes the community list to all listeners.
     *
     * @param communities the communities
     */
    public void notifyCommunities(Communities communities)
    {
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            CommunityListener comListener = (CommunityListener) it.
                next();
            comListener.onCommunities(communities);
        }
    }

    /**
     * Sets the selected community.
     *
     * @param selected
     */
    public void setSelected(int selected)
    {
        this.selected = selected;
    }

    /**
     * Passes the subscribed communities to all listeners.
     *
     * @param subscribed the subscribed communities
     */
    public void notifySubscribed(SubscribedCommunities subscribed)
    {
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            CommunityListener comListener = (CommunityListener) it.
                next();
            if (comListener != null)
            {
                comListener.onSubscribed(subscribed);
            }
        }
    }

    /**
     * Returns 0 for id 0, before any list arrives, or when no row matches. Example: a row whose
     * cells are 5, 42, x, Optics gives 5 for id 42. A non-numeric number or id cell throws
     * NumberFormatException.
     */
    public synchronized int findCommunityNumber(int id)
    {
        int index = 0;
        if (id != 0 && this.communities != null &&
            this.communities.communites != null)
        {
            for (int i = 0; i < this.communities.communites.length; i++)
            {
                String row = this.communities.communites[i];
                String[] cells = row.split(
                    ResourceLookup.valueOf(6, ""), 4);
                int currentId = Integer.parseInt(cells[1]);
                if (currentId == id)
                {
                    index = Integer.parseInt(cells[0]);
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Returns the name of the community given the id
     *
     * @param id the id of the community
     * @return the name of the community. null if the id is not known
     */
    public synchronized String findCommunityName(int id)
    {
        String toReturn = null;

        // Id 0 maps to a fixed name without consulting the list.
        if( id == 0 )
        {
            return ResourceLookup.valueOf(3, "");           
        }

        if (this.communities != null &&
            this.communities.communites != null)
        {
            for (int i = 0; i < this.communities.communites.length; i++)
            {
                String row = this.communities.communites[i];
                String[] cells = row.split(
                    ResourceLookup.valueOf(234, ""), 4);
                // The split limit of 4 keeps any further separators inside the name cell.
                int currentId = Integer.parseInt(cells[1]);
                if (currentId == id)
                {
                    toReturn = cells[3];
                    break;
                }
            }
        }
        return toReturn;
    }

    @Override
    public synchronized void onCommunities(Communities communities)
    {
        this.communities = communities;
        notifyCommunities(communities);
    }

    public void addListener(CommunityListener l)
    {
        // Duplicates, judged by equals, are ignored, so each listener is told once per event.
        if (!listeners.contains(l))
        {
            listeners.add(l);
        }
    }

    public int getSelected()
    {
        return selected;
    }

    /**
     * True when id is the selected one or the subscriptions contain it; selected starts at -1, and
     * before any subscriptions arrive only the selected id matches.
     */
    public boolean isSelected(int id)
    {
        if (selected == id)
        {
            return true;
        }
        else
        {
            return this.subscribed != null ?
                subscribed.hasCommunity(id) : false;
        }
    }

    public synchronized Vector getEntries()
    {
        return entries;
    }
}
