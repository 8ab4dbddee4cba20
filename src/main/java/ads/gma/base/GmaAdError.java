/*
 * Builds ad errors for the "GMA" domain, with static factories for load and show failures.
 */
package ads.gma.base;

import ads.gma.base.model.AdRequestInfo;

/**
 * Each factory formats a description from the request and passes the placement, query info and
 * description on as arguments.
 */
public class GmaAdError extends BaseAdError {
    public GmaAdError(AdErrorCategory errorCategory, Object... errorArguments) {
        super(errorCategory, null, errorArguments);
    }

    public GmaAdError(AdErrorCategory errorCategory, String description, Object... errorArguments) {
        super(errorCategory, description, errorArguments);
    }

    /**
     * For placement "banner" the description is "Missing queryInfoMetadata for ad banner". A null
     * placement is formatted as "null".
     */
    public static GmaAdError newMissingQueryInfoError(AdRequestInfo info) {
        return newLoadError(info, String.format("Missing queryInfoMetadata for ad %s", info.placement));
    }

    public static GmaAdError newLoadError(AdRequestInfo info, String description) {
        // The description is both the error's description and the last error argument, so the
        // argument array is always placement, queryInfo, description.
        return new GmaAdError(AdErrorCategory.INTERNAL_LOAD_ERROR, description, info.placement, info.queryInfo, description);
    }

    public static GmaAdError newNotLoadedShowError(AdRequestInfo info) {
        return newShowError(info, String.format("Cannot show ad that is not loaded for placement %s", info.placement));
    }

    public static GmaAdError newShowError(AdRequestInfo info, String description) {
        return new GmaAdError(AdErrorCategory.INTERNAL_SHOW_ERROR, description, info.placement, info.queryInfo, description);
    }

    @Override
    public String getDomain() {
        return "GMA";
    }
}
