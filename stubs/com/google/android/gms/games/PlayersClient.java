// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
  public Task<AnnotatedData<Player>> getCurrentPlayer(boolean forceReload) {
    return PlayGames.answer(new AnnotatedData<>(PlayGames.account, false));
  }
}
