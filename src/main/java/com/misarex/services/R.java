package com.misarex.services;

public final class R {
  private R() {}

  public static final class string {
    public static int the_ball_play_games_project_id = 2131492927;

    private string() {}
  }

  public static final class xml {
    public static int ball_file_paths = 2131689472;

    private xml() {}
  }
}
