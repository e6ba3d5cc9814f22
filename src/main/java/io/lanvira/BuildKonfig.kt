package io.lanvira

// Generated at build time; holds the SDK version.
internal object BuildKonfig {
	/**
	 * Semantic version string in major.minor.patch form, such as 0.15.0.
	 */
	val sdkVersion: String = "0.15.0"
}
