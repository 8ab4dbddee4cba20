/*
 * Holds the fields of one ad request. GmaAdAdapter uses the placement as the key into its ad
 * cache.
 */
package ads.gma.base.model;

public class AdRequestInfo {

    public String placement;
    public String queryInfo;
    public String adMarkup;
    public String adUnitId;
    /**
     * A boxed Integer, so it may be null when no bid format is given.
     */
    public Integer bidFormat;

    public AdRequestInfo(String placement, String queryInfo, String adMarkup, String adUnitId, Integer bidFormat) {
        this.placement = placement;
        this.queryInfo = queryInfo;
        this.adMarkup = adMarkup;
        this.adUnitId = adUnitId;
        this.bidFormat = bidFormat;
    }
}
