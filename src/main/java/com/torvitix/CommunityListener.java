/*
 * Callback interface that receives the list of communities and, through a separate method, the
 * subscribed communities.
 */
package com.torvitix;

import edu.taldetor.hep.panda.im.Communities;
import edu.taldetor.hep.panda.im.SubscribedCommunities;

public interface CommunityListener {
   public void onCommunities(Communities communities);
   public void onSubscribed(SubscribedCommunities communities);   
}
