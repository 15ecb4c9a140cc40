/*
 * A contract of four lifecycle dispatch methods, with no default bodies.
 */
package ai.evvetia.zerotalk

interface WidgetLifecycleBridge {
  fun dispatchOnline()
  fun dispatchPageHide()
  fun onPause()
  fun onResume()
}
