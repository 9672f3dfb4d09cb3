/*
 * Holds one set of carrier and SIM values. Each default is read from DeviceNetworkInfo when an
 * instance is built without that argument. RequestPayload sends these fields as the single entry
 * of its carriers array.
 */
package ads.payload

import app.cache.DeviceNetworkInfo

data class CarrierInfo(
    var carrierName: String? = DeviceNetworkInfo.operatorName,
    var carrierNameSim: String? = DeviceNetworkInfo.simOperatorName,
    var carrierCountryCode: String? = DeviceNetworkInfo.networkCountryIso,
    var mobileCountryCode: String? = DeviceNetworkInfo.mobileCountryCode,
    var mobileNetworkCode: String? = DeviceNetworkInfo.mobileNetworkCode,
    var countrySim: String? = DeviceNetworkInfo.simCountryIso
) {

    override fun toString(): String {
        return "TJCarrierModel(carrierName=$carrierName, carrierNameSim=$carrierNameSim, carrierCountryCode=$carrierCountryCode, mobileCountryCode=$mobileCountryCode, mobileNetworkCode=$mobileNetworkCode, countrySim=$countrySim)"
    }
}
