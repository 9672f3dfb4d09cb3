/*
 * Builds a new validator or normalizer on each call, chosen by the integer kind, and hands every
 * one the same two services read from the owning container.
 */
package analytics.normalization

import app.data.EventDataNormalizer
import app.data.EventDataValidator
import app.keys.PropertyKeyNormalizer
import app.names.EventNameValidator
import app.validation.PropertyKeyValidator
import com.facebook.internal.e0_2
import pool.ObjectPool
import services.ServiceContainer

// Creates the component selected by [kind] from the owner's error reporter and logger.
class ComponentFactory(val owner: ServiceContainer, val kind: Int) : () -> Any {

    override fun invoke(): Any {
        // Both casts throw ClassCastException if the container holds other types.
        val itemPool = owner.errorReporter as ObjectPool
        val logger = owner.logger as e0_2
        // Any kind outside 0 to 3, such as 7 or -1, falls through to PropertyKeyNormalizer.
        return when (kind) {
            0 -> EventNameValidator(itemPool, logger)
            1 -> EventDataValidator(itemPool, logger)
            2 -> PropertyKeyValidator(itemPool, logger)
            3 -> EventDataNormalizer(itemPool, logger)
            else -> PropertyKeyNormalizer(itemPool, logger)
        }
    }
}
