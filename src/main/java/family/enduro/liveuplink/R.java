package family.enduro.liveuplink;

public final class R {
  private R() {}
}
