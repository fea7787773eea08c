// Stand-in for the payment kit's IO control settings: it keeps the values set, for the device
// stand-in to act on.
package paymentkit

class IoCtrlParam {
    private val values = LinkedHashMap<String, String>()

    fun setGpio1(value: String) { values["gpio1"] = value }
    fun setGpio2(value: String) { values["gpio2"] = value }
    fun setGpio31(value: String) { values["gpio31"] = value }
    fun setGpio32(value: String) { values["gpio32"] = value }
    fun setGpio4(value: String) { values["gpio4"] = value }
    fun setGpio4c(value: String) { values["gpio4c"] = value }
    fun setGpio4cCount(value: String) { values["gpio4cCount"] = value }
    fun setGpio4cInterval(value: String) { values["gpio4cInterval"] = value }
    fun setGpio4dOn(value: String) { values["gpio4dOn"] = value }
    fun setGpio4dOff(value: String) { values["gpio4dOff"] = value }
    fun setGpio4dInterval(value: String) { values["gpio4dInterval"] = value }
    fun setUart(value: String) { values["uart"] = value }
    fun setRunStatus(value: String) { values["runStatus"] = value }
    fun setLockStatus(value: String) { values["lockStatus"] = value }

    override fun toString() = values.toString()
}
