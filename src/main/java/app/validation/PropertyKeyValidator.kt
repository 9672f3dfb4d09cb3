package app.validation

import app.cache.MiscUtils
import com.facebook.internal.e0_2
import pool.ObjectPool
import pool.PropertyKeyConfig
import pool.ValidationError
import pool.ValidationErrorCode
import pool.ValidationErrors
import pool.ValidationFailure
import pool.ValidationReason
import pool.ValidationSuccess
import analytics.normalization.EmptyKeyReason
import analytics.normalization.KeyModification
import analytics.normalization.PropertyKeyNormalizationResult
import analytics.normalization.PropertyKeyValidationResult
import analytics.normalization.SanitizationReason
import logging.JsonSerializable

/**
 * PropertyKeyValidator
 *
 * Validates and normalizes property keys.
 *
 * **Key Validation Steps**:
 * 1. Null check: Convert to EMPTY_KEY_ABORT error
 * 2. Trim: Remove leading/trailing whitespace
 * 3. Empty check: Convert to EMPTY_KEY_ABORT error
 * 4. Character validation: Use config.invalidChars to sanitize
 * 5. Length check: Enforce maxLength constraint
 * 6. Collect violations: Report them to the error reporter and the logger
 */
class PropertyKeyValidator(
    private val errorReporter: ObjectPool,
    private val logger: e0_2
) {
    /**
     * Validates and normalizes a property key.
     *
     * @param key The key to validate (may be null).
     * @param config Validation configuration (PropertyKeyConfig).
     * @return PropertyKeyValidationResult with normalized key and collected errors.
     */
    fun validateKey(key: String?, config: PropertyKeyConfig): PropertyKeyValidationResult {
        // The untrimmed input, with null turned into ""; modifications and error messages report
        // this form.
        val originalKey = key.orEmpty()
        // Null and whitespace-only keys both end up empty here and take the removal path.
        val trimmed = key?.trim().orEmpty()

        val normalizationResult: PropertyKeyNormalizationResult
        if (trimmed.isEmpty()) {
            normalizationResult = PropertyKeyNormalizationResult(
                originalKey = originalKey,
                cleanedKey = "",
                modifications = emptySet(),
                wasRemoved = true,
                emptyKeyReason = EmptyKeyReason.EMPTY_KEY
            )
        } else {
            var cleanedKey = trimmed
            val modifications = ArrayList<SanitizationReason>()
            val invalidChars = config.invalidChars

            // Remove invalid characters if configured
            if (invalidChars != null) {
                val builder = StringBuilder()
                for (ch in cleanedKey) {
                    // Invalid characters are dropped one by one, so a key made only of invalid
                    // characters becomes empty and is removed further down.
                    if (!invalidChars.contains(ch)) {
                        builder.append(ch)
                    }
                }
                val sanitized = builder.toString()
                if (sanitized != cleanedKey) {
                    modifications.add(SanitizationReason.INVALID_CHARACTERS_REMOVED)
                    cleanedKey = sanitized
                }
            }

            // Truncate if needed
            val maxLength = config.maxLength
            // For example, with maxLength 120 a 130-character key keeps its first 120 characters
            // and records TRUNCATED_TO_MAX_LENGTH.
            if (cleanedKey.length > maxLength) {
                modifications.add(SanitizationReason.TRUNCATED_TO_MAX_LENGTH)
                cleanedKey = cleanedKey.substring(0, maxLength)
            }

            // Final trim after sanitization
            val finalKey = cleanedKey.trim()

            // Removal or truncation can leave only whitespace. For example, "a b" with 'a' and 'b'
            // invalid becomes " ", which trims to "", so the key is removed.
            normalizationResult = if (finalKey.isEmpty()) {
                PropertyKeyNormalizationResult(
                    originalKey = originalKey,
                    cleanedKey = "",
                    modifications = emptySet(),
                    wasRemoved = true,
                    emptyKeyReason = EmptyKeyReason.EMPTY_KEY
                )
            } else {
                // A change made only by trimming (" id " to "id") records no reason, so it yields
                // no modification and no error.
                val sanitizationPerformed = !finalKey.equals(originalKey) && modifications.isNotEmpty()
                val modificationList = if (sanitizationPerformed) {
                    setOf(
                        KeyModification(
                            originalKey = originalKey,
                            cleanedKey = finalKey,
                            reasons = modifications
                        )
                    )
                } else {
                    emptySet()
                }

                PropertyKeyNormalizationResult(
                    originalKey = originalKey,
                    cleanedKey = finalKey,
                    modifications = modificationList,
                    wasRemoved = false,
                    emptyKeyReason = null
                )
            }
        }

        // Build error results
        val errorResults = mutableListOf<ValidationError>()

        // An empty key returns early with a single EMPTY_KEY_ABORT failure, and sanitization
        // errors are never added for it.
        if (normalizationResult.wasRemoved) {
            // Empty key after processing
            errorResults.add(
                MiscUtils.buildErrorResult(
                    ValidationErrorCode.EMPTY_KEY_ABORT
                )
            )

            val errors = ValidationFailure(
                errors = errorResults,
                reason = ValidationReason.EMPTY_KEY
            )

            // Report to ErrorReporter
            errorReporter.report(errors.getItems())
            JsonSerializable.logValidationResult(logger, "PropertyKeyValidation", errors)
            // cleanedKey is always "" on this path.
            return PropertyKeyValidationResult(
                cleanedKey = normalizationResult.cleanedKey,
                errorList = errors
            )
        }

        // Build modification error messages
        if (normalizationResult.modifications.isNotEmpty()) {
            // Each reason adds one error, in the order it was recorded: removed characters first,
            // then truncation.
            for (modification in normalizationResult.modifications) {
                for (reason in modification.reasons) {
                    when (reason) {
                        SanitizationReason.INVALID_CHARACTERS_REMOVED -> {
                            errorResults.add(
                                MiscUtils.buildErrorResult(
                                    ValidationErrorCode.KEY_INVALID_CHARACTERS,
                                    modification.originalKey,
                                    modification.cleanedKey
                                )
                            )
                        }
                        SanitizationReason.TRUNCATED_TO_MAX_LENGTH -> {
                            errorResults.add(
                                MiscUtils.buildErrorResult(
                                    ValidationErrorCode.KEY_LENGTH_EXCEEDED,
                                    modification.originalKey,
                                    config.maxLength.toString(),
                                    modification.cleanedKey
                                )
                            )
                        }
                    }
                }
            }
        }
        // When there are no errors, a ValidationSuccess is still reported and logged, so every
        // call reports and logs exactly once.
        val errors = if (errorResults.isEmpty()) {
            ValidationSuccess()
        } else {
            ValidationErrors(errors = errorResults)
        }

        // Report to ErrorReporter
        errorReporter.report(errors.getItems())
        JsonSerializable.logValidationResult(logger, "PropertyKeyValidation", errors)

        return PropertyKeyValidationResult(
            cleanedKey = normalizationResult.cleanedKey,
            errorList = errors
        )
    }
}
