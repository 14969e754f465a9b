package app.install;

import db.EnumSupport;

public enum ChannelType {
    STATIC_CHANNEL,
    UNKNOWN;

    static {
        EnumSupport.enumEntries(new ChannelType[]{});
    }

    ChannelType() {
    }
}
