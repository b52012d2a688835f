package common;

/** Supplies the session query parameters that each analytics report carries. */
public interface SessionInfoProvider {
    String nextSessionParams(long now);
}
