/*
 * Separates errors raised while loading an ad from those raised while showing one.
 */
package ads.gma.base;

public enum AdErrorCategory {
    INTERNAL_LOAD_ERROR,
    INTERNAL_SHOW_ERROR
}
