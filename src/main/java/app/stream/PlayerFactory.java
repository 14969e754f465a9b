/*
 * Creates a PlayerApi from an Android context and a player configuration.
 */
package app.stream;

import android.content.Context;

import com.dc.dcsdk.PlayerConfig;

public interface PlayerFactory {
    PlayerApi createPlayer(Context context, PlayerConfig playerConfig);
}
