package ads.gma.base.model;

/**
 * Handed to a task when it runs. It has nothing to override.
 */
public interface AdCallback {
}
