/*
 * Describes a failure by its description, arguments, category, numeric code and domain.
 */
package ads.gma.base;

public interface AdError {
    String getDescription();
    Object[] getErrorArguments();
    Enum<?> getErrorCategory();
    int getCode();
    String getDomain();
}
