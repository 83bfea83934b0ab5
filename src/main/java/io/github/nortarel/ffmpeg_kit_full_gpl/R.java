package io.github.nortarel.ffmpeg_kit_full_gpl;

public final class R {
  private R() {}
}
