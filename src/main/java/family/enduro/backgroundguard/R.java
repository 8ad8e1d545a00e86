package family.enduro.backgroundguard;

public final class R {
  private R() {}
}
