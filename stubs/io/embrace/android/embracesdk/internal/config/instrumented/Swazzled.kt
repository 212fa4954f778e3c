// Stand-in for the Embrace SDK's marker annotation (crash reporting SDK, not served by any registry
// here): it marks classes that Embrace's build plug-in rewrites, and does nothing by itself.
package io.embrace.android.embracesdk.internal.config.instrumented

annotation class Swazzled
