/*
 * Callbacks: one reports two intervals and a rate, two pass an SSRC.
 */
package com.torvitix;

public interface StatsListener {
    void onStats(double statsInterval, double rtcpPeriod, double senderRate);
    
    void onSsrcUpdate(long ssrc);
    
    void onTimeout(long ssrc);
}
