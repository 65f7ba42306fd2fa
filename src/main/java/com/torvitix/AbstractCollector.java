package com.torvitix;

import java.util.Collection;

/**
 * An abstract class providing utility functionality for classes that collect
 * format objects from the subclass implementation of the method
 * {@link #findAll(AudioFormat.Encoding, AudioFormat)}.
 */
public abstract class AbstractCollector extends BaseFilter {
    /**
     * Create a new instance with the specified collections.
     *
     * @param encodings the first collection passed to the base filter.
     * @param sampleRates the second collection passed to the base filter.
     */
    protected AbstractCollector(Collection encodings, Collection sampleRates) {
        super(encodings, sampleRates);
    }

    @Override
    public AudioFormat[] findAll(AudioFormat.Encoding encoding, AudioFormat defaultFormat) {
        if (DebugUtil.debugEnabled) {
            DebugUtil.log(R.insert("", 159));
            DebugUtil.log(Strings.valueOf(294, ""));
            DebugUtil.log(Strings.valueOf(236, "") + defaultFormat);
            DebugUtil.log(Strings.valueOf(129, "") + encoding);
        }

        if (isSupported(encoding, defaultFormat)) {
            // Filter any duplicate objects.
            UniqueList filter = new UniqueList();
            for (AudioFormat sourceFormat : (Collection<AudioFormat>) getFormats()) {
                AudioFormat targetFormat = deriveFormat(defaultFormat, sourceFormat);
                filter.add(targetFormat);
            }

            if (DebugUtil.debugEnabled) {
                DebugUtil.log(Strings.valueOf(31, "") + filter.size() + Strings.valueOf(82, ""));
            }

            return (AudioFormat[]) filter.toArray(AbstractMatcher.emptyItems);
        }

        if (DebugUtil.debugEnabled) {
            DebugUtil.log(Strings.valueOf(45, ""));
        }
        return AbstractMatcher.emptyItems;
    }
}
