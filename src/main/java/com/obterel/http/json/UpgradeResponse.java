/*
 * Mutable response holder whose public fields start as null until something assigns them.
 */
package com.obterel.http.json;

import com.obterel.http.UpgradeStatusCode;

public class UpgradeResponse {

    /**
     * If nothing ever assigns code, the response reports the malformed-JSON denial status.
     */
    public int code = UpgradeStatusCode.DeniedMalformedJson.code;

    public String message = null;

    public String deviceModelName = null;

    public String deviceSerialNumber = null;

    public String deviceVariantName = null;

    public String upgradeVariantName = null;

    public String authorisationToken = null;

    public String pinIndex = null;

    public String pin = null;

}
