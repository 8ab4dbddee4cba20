package ads.gma.base;

/**
 * Settings that the caller hands in with the adapter.
 */
public class AdSettings {
}
