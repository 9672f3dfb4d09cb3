/*
 * Collects facts about the host app package once, when the object is first accessed, and keeps
 * them in public nullable fields for other code to read. The init block takes its context from
 * LoggerFactory; without one, every field stays null. With a context, it opens the preference
 * store, runs a legacy-key migration, and then queries PackageManager in turn for the signing
 * hash, the versions, the installer, the SDK levels, two activity checks and the category. Most
 * queries catch their own failure, so that failure leaves only their own field null or at a
 * default.
 */
package app.cache

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import app.persistence.NotificationModule
import com.doradogames.conflictnations.worldwar3.R
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppInfo {
    var hasAdUnitActivity: Boolean? = null
    var minSdkVersion: Int? = null
    var targetSdkVersion: Int? = null
    var appCategory: String? = null
    var packageName: String? = null
    var signatureHash: String? = null
    var versionName: String? = null
    var versionCode: Int? = null
    var appVersionName: String? = null
    var sdkVersion: String? = null
    var platformName: String? = null
    var hasWebViewActivity: Boolean? = null
    var installerPackage: String? = null
    /**
     * Backed by the "tjcPrefrences" file and set only when a context exists at init.
     */
    var prefs: SharedPrefsStore? = null

    init {
        val context = LoggerFactory.getInstance().getContext()
        if (context != null) {

            prefs = SharedPrefsStore(context, "tjcPrefrences")

            val legacyPrefs = context.getSharedPreferences("fiverocks", 0)

            // Maps the legacy key "it" to "pref_installed" for the migration below.
            val params = mapOf("it" to "pref_installed")

            NotificationModule(prefs!!, legacyPrefs, params, mapOf()).migrate()

            val packageManager  = context.packageManager
            packageName = context.packageName

            var packageSignatures: Array<android.content.pm.Signature>? = null
            try {
                // API 28 added signingInfo, and older releases only report the signatures array,
                // so the flag passed to getPackageInfo depends on the release.
                if (Build.VERSION.SDK_INT >= 28) {
                    val pkgInfo = packageManager.getPackageInfo(packageName!!, PackageManager.GET_SIGNING_CERTIFICATES)
                    packageSignatures = pkgInfo?.signingInfo?.apkContentsSigners

                } else {
                    packageSignatures = packageManager.getPackageInfo(packageName!!, PackageManager.GET_SIGNATURES)?.signatures
                }
            } catch (ex: PackageManager.NameNotFoundException) {
            }
            // Only the first signer is hashed. SHA-1 gives 20 bytes, which Base64 without line
            // wraps turns into a 28-character string. No signers, or a package that is not found,
            // leave the hash null.
            signatureHash = if (packageSignatures == null || packageSignatures.isEmpty()) {
                null
            } else {
                val sigBytes = packageSignatures[0].toByteArray()
                try {
                    val md = MessageDigest.getInstance("SHA-1")
                    Base64.encodeToString(md.digest(sigBytes), Base64.NO_WRAP)
                } catch (e: NoSuchAlgorithmException) {
                    // Rethrown unchecked, so init fails outright instead of leaving the hash
                    // silently null.
                    throw RuntimeException(e)
                }
            }



            versionName = try {
                val pkgInfo = packageManager.getPackageInfo(packageName!!, 0)
                pkgInfo?.versionName
            } catch (ex: PackageManager.NameNotFoundException) {
                null
            }

            // On API 28 and later, toInt() cuts the 64-bit version code to its low 32 bits. Any
            // exception, not only a missing package, gives 0 rather than null.
            val c = try {
                val pkgInfo  = packageManager.getPackageInfo(packageName!!,0)
                if (Build.VERSION.SDK_INT >= 28) {
                    pkgInfo.longVersionCode.toInt()
                } else {
                    pkgInfo.versionCode
                }
            } catch (ex: Exception) {
                0
            }
            versionCode = c
            // API 30 replaced getInstallerPackageName with getInstallSourceInfo. A null or empty
            // installer name leaves installerPackage null, so an empty string is never stored.
            var installerPkgName: String? = null
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    val packageManager1 = context.packageManager
                    installerPkgName = packageManager1?.getInstallSourceInfo(packageName!!)?.installingPackageName
                } else {
                    val packageManager2 = context.packageManager
                    installerPkgName = packageManager2?.getInstallerPackageName(packageName!!)
                }
            } catch (ex: PackageManager.NameNotFoundException) {
            }
            if (installerPkgName != null && installerPkgName.isNotEmpty()) {
                installerPackage = installerPkgName
            }
            try{
                // Reads the same versionName as above in a separate call and stays null if that
                // call fails.
                appVersionName = packageManager.getPackageInfo(packageName!!,0).versionName
            }catch (e: PackageManager.NameNotFoundException){}

            targetSdkVersion = context.applicationInfo.targetSdkVersion

            val ver = Build.VERSION.SDK_INT

            val resource = context.applicationInfo.minSdkVersion

            minSdkVersion = resource

            // Each flag is false when its activity is not declared in the manifest; see
            // hasActivity.
            hasAdUnitActivity = hasActivity(packageManager, packageName!!, "com.tapjoy.TJAdUnitActivity")
            hasWebViewActivity = hasActivity(packageManager, packageName!!, "com.tapjoy.TJWebViewActivity")
            if (ver >= 26) {
                val info =
                    packageManager.getApplicationInfo(packageName!!, 0)
                // getCategoryTitle gives null for an undefined category, and appCategory then
                // stays null. Otherwise the localized title is stored in lowercase.
                val category =
                    ApplicationInfo.getCategoryTitle(context, info.category)
                if (category != null) {
                    appCategory = category.toString().lowercase()
                }
            }
        }
    }
    /**
     * Returns true only when the named activity resolves in this package and its theme is not
     * R.style.TranslucentTheme. A declared activity that uses that theme gives false, the same as
     * an undeclared one, and so does any exception.
     */
    fun hasActivity(manager: PackageManager, packageName: String, activity: String): Boolean {

        try {
            val info = manager.getActivityInfo(ComponentName(packageName, activity), 0)
            return info.themeResource != R.style.TranslucentTheme
        } catch (e: java.lang.Exception){
        }
        return false
    }
    }
