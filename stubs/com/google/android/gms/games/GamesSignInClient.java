// Stand-in for the Play Games Services v2 SDK, which is not served here: the device's one account and its leaderboards, held in memory.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
  public Task<AuthenticationResult> isAuthenticated() {
    return Tasks.forResult(new AuthenticationResult(PlayGames.authenticated()));
  }

  /** The player picks the device's account when there is one. */
  public Task<AuthenticationResult> signIn() {
    PlayGames.signedIn = PlayGames.account != null;
    return isAuthenticated();
  }

  public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
    return PlayGames.answer("4/" + UUID.randomUUID());
  }
}
