/*
 * Two channel kinds: a static channel, or one that is unknown.
 */
package app.install;

import kotlin.enums.EnumEntriesKt;

public enum ChannelType {
    STATIC_CHANNEL,
    UNKNOWN;

    static {
        EnumEntriesKt.enumEntries(new ChannelType[]{});
    }

    ChannelType() {
    }
}
