package com.torvitix;

public abstract class AccessPolicy
{
    public abstract BlockInputStream findEntry(AudioFormat audioFormat, BlockInputStream selected);

    public abstract AudioFormat.Encoding[] getGroups();

    public abstract AudioFormat.Encoding[] getRootGroups();

    public abstract AudioFormat.Encoding[] getGroupsFor(AudioFormat audioFormat);

    public boolean containsGroup(AudioFormat.Encoding type)
    {
        boolean isMatch = false;
        AudioFormat.Encoding[] groups = getGroups();
        for (AudioFormat.Encoding group : groups)
        {
            if (type.equals(group))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    public boolean containsGroupFor(AudioFormat.Encoding type, AudioFormat fmt)
    {
        boolean isMatch = false;
        AudioFormat.Encoding[] groups = getGroupsFor(fmt);
        for (AudioFormat.Encoding group : groups)
        {
            if (type.equals(group))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    public boolean containsRootGroup(AudioFormat.Encoding type)
    {
        boolean isMatch = false;
        AudioFormat.Encoding[] groups = getRootGroups();
        for (AudioFormat.Encoding group : groups)
        {
            if (type.equals(group))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }


    public abstract AudioFormat[] getMembers(AudioFormat.Encoding type, AudioFormat fmt);

    public abstract BlockInputStream resolveEntry(AudioFormat.Encoding encoding, BlockInputStream track);


    public boolean hasMatchingGroup(AudioFormat fmt, AudioFormat greedy)
    {
        boolean isMatch = false;
        AudioFormat.Encoding type = fmt.getEncoding();
        AudioFormat[] infos = getMembers(type, greedy);
        for (AudioFormat info : infos)
        {
            if (fmt.matches(info))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }
}
