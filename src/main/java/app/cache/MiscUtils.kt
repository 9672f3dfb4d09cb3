package app.cache

import android.animation.TimeInterpolator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Path
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.TypedValue
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import androidx.annotation.AttrRes
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import org.json.JSONArray
import org.json.JSONObject
import pool.PoolItem
import pool.ValidationErrorCode
import ud.WorkQueryUtils
import zh.PrefsHolder
import java.io.Serializable
import java.util.regex.Pattern
import kotlin.coroutines.resume

/**
 * Base for template data. The ordinal of type decides which validator createValidator builds.
 */
abstract class MiscUtils : v0.TemplateData {

    abstract val type: m4.TemplateType

    companion object {

        @JvmStatic
        fun <T> Parcel.readNullableParcelable(creator: Parcelable.Creator<T>): T? {
            // The writer must put an int token before each value. 0 means null and nothing more is
            // read. Any other value hands the rest of the parcel to the creator.
            return readInt().let { nullityToken -> if (nullityToken == 0) null else (creator::createFromParcel)(this) }
        }

        /**
         * Compares two JSON values structurally, recursing into objects and arrays.
         */
        @JvmStatic
        fun jsonDeepEquals(first: Any?, second: Any?): Boolean {
            if (null == first && null == second) {
                return true
            } else if (null == first || null == second) {
                // A Kotlin null never equals JSONObject.NULL here, because the null check returns
                // before equals is reached.
                return false
            } else if (first === second) {
                // Same instance, so recursion is skipped.
                return true
            } else if (first is JSONObject && second is JSONObject) {
                // Equal lengths plus every key of first being present in second means the two key
                // sets are identical. Key order is ignored, but array element order matters.
                if (first.length() != second.length()) {
                    return false
                } else {
                    for (k in first.keys()) {
                        if (!second.has(k)) {
                            return false
                        } else {
                            if (!jsonDeepEquals(first.get(k), second.get(k))) {
                                return false
                            }
                        }
                    }

                    return true
                }
            } else if (first is JSONArray && second is JSONArray) {
                if (first.length() != second.length()) {
                    return false
                } else {
                    for (k in 0 until first.length()) {
                        if (!jsonDeepEquals(first.get(k), second.get(k))) {
                            return false
                        }
                    }

                    return true
                }
            } else {
                // Leaves are compared with equals, so numbers of different boxed types differ.
                // Integer 1 and Long 1 are unequal, and so are Integer 1 and Double 1.0.
                return first == second
            }
        }

        @JvmStatic
        fun Decoder.asJsonDecoder(): JsonDecoder = this as? JsonDecoder
            ?: kotlin.error("This serializer can be used only with Json format." +
                    "Expected Decoder to be JsonDecoder, got ${this::class}")

        /**
         * Casts the given [Encoder] to [JsonEncoder] using check for Json serializers.
         */
        @JvmStatic
        fun Encoder.asJsonEncoder(): JsonEncoder = this as? JsonEncoder
            ?: kotlin.error("This serializer can be used only with Json format." +
                    "Expected Encoder to be JsonEncoder, got ${this::class}")

        /**
         * Suspends until the channel of this producer is closed, then runs [block].
         */
        @JvmStatic
        suspend fun ProducerScope<*>.awaitClose(block: () -> Unit) {
            // Only the producer block itself may call this. A child coroutine has a different Job
            // and fails the check.
            check(kotlin.coroutines.coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
            try {
                // invokeOnClose accepts one handler per channel, so no other close handler can be
                // registered on this producer.
                suspendCancellableCoroutine<Unit> { cont ->
                    invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                // Runs from finally, so block also runs when the producer is cancelled before the
                // channel closes.
                block()
            }
        }

        /**
         * pairs.size is only the initial capacity hint.
         */
        @JvmStatic
        fun bundleOf(vararg pairs: Pair<String, Any?>) = Bundle(pairs.size).apply {
            for ((key, value) in pairs) {
                when (value) {
                    // The key is still added, mapped to null.
                    null -> putString(key, null) // Any nullable type will suffice.

                    // Scalars
                    is Boolean -> putBoolean(key, value)
                    is Byte -> putByte(key, value)
                    is Char -> putChar(key, value)
                    is Double -> putDouble(key, value)
                    is Float -> putFloat(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Short -> putShort(key, value)

                    // References
                    is Bundle -> putBundle(key, value)
                    is CharSequence -> putCharSequence(key, value)
                    is Parcelable -> putParcelable(key, value)

                    // Scalar arrays
                    is BooleanArray -> putBooleanArray(key, value)
                    is ByteArray -> putByteArray(key, value)
                    is CharArray -> putCharArray(key, value)
                    is DoubleArray -> putDoubleArray(key, value)
                    is FloatArray -> putFloatArray(key, value)
                    is IntArray -> putIntArray(key, value)
                    is LongArray -> putLongArray(key, value)
                    is ShortArray -> putShortArray(key, value)

                    // Reference arrays
                    is Array<*> -> {
                        // The branch follows the array's runtime component type, not its elements.
                        // arrayOf<Any>("a") has component Object, matches none of the cases below
                        // and throws, even though every element is a String.
                        val componentType = value::class.java.componentType
                        @Suppress("UNCHECKED_CAST") // Checked by reflection.
                        when {
                            // A Parcelable component wins over Serializable when a class is both.
                            Parcelable::class.java.isAssignableFrom(componentType) -> {
                                putParcelableArray(key, value as Array<Parcelable>)
                            }

                            // String is tested before CharSequence so that String arrays are
                            // stored with putStringArray.
                            String::class.java.isAssignableFrom(componentType) -> {
                                putStringArray(key, value as Array<String>)
                            }

                            CharSequence::class.java.isAssignableFrom(componentType) -> {
                                putCharSequenceArray(key, value as Array<CharSequence>)
                            }
                            // Covers boxed arrays such as Array<Int>, whose component Integer is
                            // Serializable. They are stored as a single Serializable value.
                            Serializable::class.java.isAssignableFrom(componentType)->{
                                putSerializable(key, value as Array<Serializable>)
                            }
                            else -> {
                                val valueType = componentType.canonicalName
                                throw IllegalArgumentException(
                                    "Illegal value array type $valueType for key \"$key\"")
                            }
                        }
                    }

                    // Last resort. Also we must check this after Array<*> as all arrays are
                    // serializable.
                    is Serializable -> putSerializable(key, value)

                    is IBinder-> {
                        // Reached only by values that are not Serializable, because the
                        // Serializable branch comes first.
                        putBinder(key, value)
                    }
                    is Size-> {
                        o0.BundleSizes.putSize(this, key, value)
                    }
                    is SizeF-> {
                        o0.BundleSizes.putSizeF(this, key, value)
                    }

                    else -> {
                        val valueType = value.javaClass.canonicalName
                        throw IllegalArgumentException("Illegal value type $valueType for key \"$key\"")
                    }
                }
            }
        }

        @JvmStatic
        fun buildErrorResult(error: ValidationErrorCode, vararg values: String): PoolItem =
            PoolItem().apply {
                // The message is formatted with String.format. Extra values are ignored, and too
                // few for its placeholders throw.
                code = error.code
                // The message is only formatted when values are given.
                message = if (values.isNotEmpty()) error.message.format(*values) else error.message
            }


        /**
         * Returns the key held by [key], unwrapping nested [sh.WrappedKey]s; null for any other provider.
         */
        @JvmStatic
        fun getCacheKey(key: qh.KeyProvider): zg.CacheKey? {
            when (key) {
                is qh.KeyWrapper -> return key.key
                is sh.WrappedKey -> return getCacheKey(key.inner)
                else -> {
                    return null
                }
            }
        }

        /**
         * Returns the resolved value of a motion easing attr according to the current theme.
         *
         *
         * Motion easing attrs can contain a string in `cubic-bezier(...)` format where the
         * control points are in the 0-1 range, a string in `path(...)` format, or point to a
         * resource id (which is expected to be of type interpolator).
         *
         * @param context    the current context.
         * @param attr       the motion easing attribute to resolve from the current theme.
         * @param fallbackInterpolator the interpolator to fallback on if the motion easing attr could not be resolved.
         * @return a TimeInterpolator that represents the resolved motion easing attr.
         */
        @JvmStatic
        fun resolveMotionEasing(
            context: Context, @AttrRes attr: Int, fallbackInterpolator: TimeInterpolator?): TimeInterpolator?
        {
            val tv = TypedValue()
            if (context.theme.resolveAttribute(attr, tv, true)) {
                // With resolveRefs set to true, a reference to an @interpolator resource also
                // resolves to a string, with resourceId set. Any non-string value throws instead
                // of using the fallback.
                if (tv.type != TypedValue.TYPE_STRING) {
                    throw IllegalArgumentException(
                        "Motion easing theme attribute must be an @interpolator resource for "
                                + "?attr/motionEasing*Interpolator attributes or a string for "
                                + "?attr/motionEasing* attributes.")
                }
                val easingString = tv.string.toString()
                return if (!isFunctionSyntax(easingString, "cubic-bezier") && !isFunctionSyntax(easingString, "path")) {
                    // Theme value is not in cubic bezier or path curve format. Therefore theme attr is a resource
                    // id with value like @interpolator/mtrl_linear_out_slow_in.
                    AnimationUtils.loadInterpolator(context, tv.resourceId)
                } else if (isFunctionSyntax(easingString, "cubic-bezier")) {
                    // Theme value is a curve in cubic bezier format.
                    val controlPoints =
                        Pattern.compile(",").split(
                            easingString.substring("cubic-bezier(".length, easingString.length - 1))
                    // The body is split on "," and trailing empty pieces are dropped.
                    // "cubic-bezier(0.4, 0.0, 0.2, 1)" gives "0.4", " 0.0", " 0.2" and " 1".
                    // "cubic-bezier(0.1,0.2,0.3,)" gives only 3 pieces and throws.
                    if (controlPoints.size != 4) {
                        throw IllegalArgumentException(
                            "Motion easing theme attribute must have 4 control points if using bezier curve format; instead"
                                    + " got: "
                                    + controlPoints.size)
                    }
                    // The four values are x1, y1, x2, y2, and all of them, including the y values,
                    // must lie in 0..1.
                    PathInterpolator(
                        parseControlPoint(controlPoints, 0),
                        parseControlPoint(controlPoints, 1),
                        parseControlPoint(controlPoints, 2),
                        parseControlPoint(controlPoints, 3))
                } else if (isFunctionSyntax(easingString, "path")) {
                    // Theme value is a path.
                    val pathData = easingString.substring("path(".length, easingString.length - 1)
                    val path = Path()
                    val nodes = com.facebook.applinks.b_2.f(pathData)
                    try {
                        k0.PathNode.toPath(nodes, path)
                    } catch (e: RuntimeException) {
                        // Rethrows with the path text in the message and the parser's exception
                        // kept as the cause.
                        throw RuntimeException("Error in parsing $pathData", e)
                    }
                    PathInterpolator(path)
                } else {
                    throw IllegalArgumentException("Invalid motion easing type: $easingString")
                }
            }
            // Reached only when the attribute is not defined in the theme.
            return fallbackInterpolator
        }

        /**
         * Returns true if the resolvedString is of the type of the expectedType.
         *
         *
         * For example, if expectedType is 'cubic-bezier' and resolvedString is a string like
         * 'cubic-bezier(0.0, 0.0, 0.1, 0,1)' then the method returns true. Note if expectedType is 'path'
         * and resolvedString is a string like 'cubic-bezier(0.0, 0.0, 0.1, 0,1)' then the method will
         * return false.
         *
         * @param resolvedString the encoded part of the easing function to check the format of.
         * @param expectedType   the expected type of the easing function.
         */
        @JvmStatic
        fun isFunctionSyntax(resolvedString: String, expectedType: String): Boolean {
            // The "(" is part of the prefix, so "pathX(...)" does not match "path". A string
            // without a closing ")" matches neither type.
            return resolvedString.startsWith("$expectedType(") && resolvedString.endsWith(")")
        }

        /**
         * Parses the control point at the indexth index of controlPoints and validates it's value is
         * within the 0-1 bounds
         */
        @JvmStatic
        fun parseControlPoint(controlPoints: Array<String>, index: Int): Float {
            // toFloat ignores surrounding whitespace, so " 0.2" parses as 0.2. Non-numeric text
            // throws NumberFormatException.
            val point = controlPoints[index].toFloat()
            // Bounds are inclusive: 0 and 1 are accepted, -0.1 and 1.01 throw.
            if (point < 0 || point > 1) {
                throw IllegalArgumentException(
                    "Motion easing control point value must be between 0 and 1; instead got: "
                            + point)
            }
            return point
        }

        /**
         * Resolves a theme attribute to a constant integer value according to the current theme.
         *
         * @param context  The current context.
         * @param attrRes  The attribute to resolve.
         * @param fallback Returned as a fallback if the theme attribute is not defined in the current theme.
         * @return The resolved integer value, or the fallback if the attribute is not defined in the
         * current theme.
         */
        @JvmStatic
        fun getThemeInt(context: Context, @AttrRes attrRes: Int, fallback: Int): Int {
            val value = WorkQueryUtils.resolveAttribute(attrRes, context)
            // Only decimal integer values are returned. A value resolving to TYPE_INT_HEX, such as
            // 0x10, or any other type yields the fallback.
            return if (value != null && value.type == TypedValue.TYPE_INT_DEC) {
                value.data
            } else {
                fallback
            }
        }

        @JvmStatic
        fun getMessagingPrefs(context: Context): SharedPreferences {
            var applicationContext = context.applicationContext
            // applicationContext can be null, for example on a context that is not yet attached,
            // so the passed context is used instead.
            if (applicationContext == null) {
                applicationContext = context
            }

            return applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun applyLogLevel(tapjoyLogLevel: LogLevel) {
            val preferences = PrefsHolder.prefs
            // A stored log-level string blocks the local level. Missing prefs count as no stored
            // level, so the given level is applied.
            if (preferences?.getString("tapjoyLogLevel", null) != null) {
                TapjoyLog.log("Server-side logging enabled. Cannot override.")
                return
            } else {
                TapjoyLog.setLoggingLevel(tapjoyLogLevel, false)
            }
        }

        @JvmStatic
        fun createValidator(templateData: MiscUtils): ge.Validator? {
            val builder = s4.ValidatorBuilder(0)
            val errorMap = when (templateData) {
                is m4.BasicTemplateData -> {
                    builder.addBasicChecks(templateData.baseContent.textData)
                    builder.errors.toMap()
                }

                is m4.CarouselTemplateData -> with(templateData.carouselData) {
                    builder.addBasicChecks(baseContent.textData)
                    builder.addListSizeCheck(1, "PT_DEEPLINK_LIST", baseContent.deepLinkList)
                    builder.addImageListCheck(imageList, false, "PT_IMAGE_LIST")
                    builder.errors.toMap()
                }

                is m4.ManualCarouselTemplateData -> with(templateData.carouselData) {
                    builder.addBasicChecks(baseContent.textData)
                    builder.addListSizeCheck(1, "PT_DEEPLINK_LIST", baseContent.deepLinkList)
                    builder.addImageListCheck(imageList, false, "PT_IMAGE_LIST")
                    builder.errors.toMap()
                }

                is m4.RatingTemplateData -> with(templateData) {
                    builder.addBasicChecks(baseContent.textData)
                    builder.addListSizeCheck(1, "PT_DEEPLINK_LIST", baseContent.deepLinkList)
                    builder.addNonEmptyCheck(defaultDeepLink, "PT_RATING_DEFAULT_DL", "Default deeplink is missing or empty")
                    builder.errors.toMap()
                }

                is m4.FiveIconsTemplateData -> with(templateData) {
                    builder.addListSizeCheck(3, "PT_FIVE_DEEPLINK_LIST", deepLinkList)
                    builder.addImageListCheck(imageList, false, "PT_FIVE_IMAGE_LIST")
                    builder.errors.toMap()
                }

                is m4.ProductTemplateData -> with(templateData) {
                    builder.addBasicChecks(baseContent.textData)
                    builder.addImageListCheck(imageList, true, "PT_PRODUCT_THREE_IMAGE_LIST")
                    builder.addThreeItemCheck("PT_THREE_DEEPLINK_LIST", "Three required deeplinks not present", baseContent.deepLinkList)
                    builder.addNonEmptyCheck(displayActionLabel, "PT_PRODUCT_DISPLAY_ACTION", "Button label is missing or empty")
                    builder.addThreeItemCheck("PT_BIG_TEXT_LIST", "Three required product titles not present", bigTextList)
                    builder.addThreeItemCheck(
                        "PT_SMALL_TEXT_LIST",
                        "Three required product descriptions not present",
                        smallTextList
                    )
                    builder.errors.toMap()
                }

                is m4.BigImageTemplateData -> with(templateData) {
                    builder.addBasicChecks(baseContent.textData)
                    builder.addNonEmptyCheck(bigImageData.image.url, "PT_BIG_IMG", "Display Image is missing or empty")
                    builder.errors.toMap()
                }

                is m4.TextTemplateData -> {
                    builder.addBasicChecks(templateData.baseContent.textData)
                    builder.errors.toMap()
                }

                is m4.InputBoxTemplateData -> with(templateData) {
                    builder.addBasicChecks(textData)
                    builder.addNonEmptyCheck(feedbackText, "PT_INPUT_FEEDBACK", "Feedback Text is missing")
                    // The PT_ACTIONS entry goes straight into the builder's error map, not through
                    // an add* helper.
                    val errors = builder.errors
                    errors["PT_ACTIONS"] = n4.JsonArrayCheck(actions)
                    // toMap copies the entries, so later changes to the builder do not reach the
                    // validator.
                    builder.errors.toMap()
                }

                is m4.UncheckedTemplateData -> mapOf()

                else -> throw NoWhenBranchMatchedException()
            }

            // The template type's ordinal selects the validator.
            return when (templateData.type.ordinal) {
                // Reordering the constants of m4.TemplateType changes which validator each type
                // gets. Ordinals above 8 return null, and so do types with no constant at those
                // positions.
                0 -> s4.FieldValidator(
                    errorMap,
                    0
                )

                // Ordinals 1 and 2 share the same validator setup.
                1,
                2 -> s4.KeyValidator(
                    errorMap,
                    0
                ).also { it.validator = s4.FieldValidator(errorMap, 0) }

                3 -> s4.KeyValidator(
                    errorMap,
                    3
                ).also { it.validator = s4.FieldValidator(errorMap, 0) }

                4 -> s4.FieldValidator(
                    errorMap,
                    1
                )

                5 -> s4.KeyValidator(
                    errorMap,
                    2
                ).also { it.validator = s4.FieldValidator(errorMap, 0) }

                6 -> s4.KeyValidator(
                    errorMap,
                    4
                ).also { it.validator = s4.FieldValidator(errorMap, 0) }

                7 -> s4.FieldValidator(
                    errorMap,
                    0
                )

                8 -> s4.KeyValidator(
                    errorMap,
                    1
                ).also { it.validator = s4.FieldValidator(errorMap, 0) }

                else -> null
            }
        }
    }
}
