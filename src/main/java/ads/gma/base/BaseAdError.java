/*
 * Carries an ad error as a category enum, an optional description and the format arguments, all
 * returned as given; subclasses supply a code and a domain.
 */
package ads.gma.base;

public class BaseAdError implements AdError {
    public Object[] _errorArguments;
    public String _description;
    private Enum _errorCategory;

    public BaseAdError(Enum<?> _errorCategory, String _description, Object... _errorArguments) {
        this._errorCategory = _errorCategory;
        this._description = _description;
        // The varargs array is kept by reference and not copied.
        this._errorArguments = _errorArguments;
    }

    public String getDescription() {
        return _description;
    }

    public Object[] getErrorArguments() {
        return _errorArguments;
    }

    public Enum<?> getErrorCategory() {
        return _errorCategory;
    }

    /**
     * This base class gives -1 for every error; no subclass shown here overrides it.
     */
    public int getCode() {
        return -1;
    }

    public String getDomain() {
        return null;
    }
}
