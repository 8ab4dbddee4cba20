/*
 * Has no fields or behavior, so it carries nothing to configure.
 */
package ads.gma.base.model;

public class AdConfig {
}
