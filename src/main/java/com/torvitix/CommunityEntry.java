/*
 * Pairs a community's number and id with its label for list display: toString gives the label, and
 * the copy constructor copies all four fields, extra included.
 */
package com.torvitix;

/**
 * Wrapper class for presentation of community names
 */
public class CommunityEntry {
    public int extra = 0;
    int    number;
    int    communityId;
    String label;

    public CommunityEntry(int Number, int CommunityId, String Name) {
        number      = Number;
        communityId = CommunityId;
        label   = Name;
    }
    public CommunityEntry(CommunityEntry source) {
        this.number      = source.number;
        this.communityId = source.communityId;
        this.label       = source.label;
        this.extra       = source.extra;
    }

    public int getNumber() { return number; }

    @Override
    public String toString() { return label; }
    
    public int getCommunityId() {
        return communityId;
    }
}
