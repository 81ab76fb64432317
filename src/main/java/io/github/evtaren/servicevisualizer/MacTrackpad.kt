/*
 * Adds macOS-only wheel and pinch listeners to a Swing component and turns their events into
 * callbacks. Each call to wheel keeps its own gesture state in captured locals. pinch builds a
 * reflective proxy and registers it with the JBR gesture utilities. Any failure in pinch is logged
 * and the zoom is left off. On other systems both calls return without adding anything.
 */
package io.github.evtaren.servicevisualizer

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.scroll.TouchScrollUtil
import java.awt.MouseInfo
import java.awt.Point
import java.awt.event.MouseWheelEvent
import java.lang.reflect.Proxy
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.exp

/**
 * Trackpad navigation on macOS.
 *
 * Wheel events are grouped into gestures by the time between them; a gesture whose first event
 * rotates by less than half a notch, or any shifted event, is treated as trackpad scrolling.
 * Pinch zoom is hooked up through the JBR's com.apple.eawt.event classes via reflection and a
 * dynamic proxy, so nothing here depends on them at compile time.
 */
object MacTrackpad {
    private val LOG = Logger.getInstance(MacTrackpad::class.java)

    /** A gesture opening with a rotation below this counts as trackpad scrolling. */
    private const val TRACKPAD_START = 0.5

    /** Events further apart than this start a new gesture. */
    private const val GESTURE_GAP_MS = 300L

    /** Pixels scrolled per unit of precise wheel rotation. */
    private const val PIXELS_PER_UNIT = 10.0

    /**
     * @param send handles the scroll; returns true when it was used, which consumes the event.
     */
    fun wheel(component: JComponent, send: (Wheel) -> Boolean) {
        // Off macOS no listener is added, so send is never called.
        if (!SystemInfo.isMac) return
        // last and trackpad persist across the events of this one listener. Because last starts at
        // zero, the very first event always opens a gesture.
        var last = 0L
        var trackpad = false
        component.addMouseWheelListener { e ->
            if (e.scrollType != MouseWheelEvent.WHEEL_UNIT_SCROLL) return@addMouseWheelListener
            val r = e.preciseWheelRotation
            if (r == 0.0) return@addMouseWheelListener
            // Events within 300 ms of the previous one keep the gesture's classification. For
            // example, a first rotation of 0.2 marks the gesture as trackpad, and later rotations
            // of 1.0 inside it stay trackpad.
            if (e.`when` - last > GESTURE_GAP_MS) {
                // A new gesture, judged by its first event: half a notch or more means a physical wheel.
                trackpad = abs(r) < TRACKPAD_START
            }
            // last is updated on every event, so a steady stream of events keeps one gesture going
            // however long it lasts.
            last = e.`when`
            // Shift scrolls horizontally; such events are treated as trackpad scrolling.
            if (e.isShiftDown) trackpad = true
            if (LOG.isDebugEnabled) LOG.debug("wheel $r shift=${e.isShiftDown} trackpad=$trackpad")
            // A rotation of 0.3 becomes 3 pixels, and the sign carries the direction.
            val pixels = r * PIXELS_PER_UNIT
            val swipe = Wheel(
                e.x, e.y,
                dx = if (e.isShiftDown) pixels else 0.0,
                dy = if (e.isShiftDown) 0.0 else pixels,
                ctrl = e.isControlDown,
                meta = e.isMetaDown,
                touch = trackpad || TouchScrollUtil.isTouchScroll(e),
            )
            // Events that send does not use are left unconsumed.
            if (send(swipe)) e.consume()
        }
    }

    /**
     * Carries a pixel delta on one axis only, plus the modifier state.
     */
    class Wheel(
        val x: Int, val y: Int,
        val dx: Double,
        val dy: Double,
        val ctrl: Boolean,
        val meta: Boolean,
        /** True when the event came from a trackpad or a touch scroll. */
        val touch: Boolean,
    )

    /**
     * @param zoom (x, y, factor) — x/y in the component's coordinates, as the wheel reports them.
     */
    fun pinch(component: JComponent, zoom: (x: Int, y: Int, factor: Double) -> Unit) {
        if (!SystemInfo.isMac) return
        /**
         * Any failure, such as the classes being absent, ends here with an info log, and pinch
         * zoom stays off.
         */
        runCatching {
            val magnificationListener = Class.forName("com.apple.eawt.event.MagnificationListener")
            // The proxy implements MagnificationListener and answers the Object methods itself,
            // because its handler receives those calls too.
            val listener = Proxy.newProxyInstance(
                MacTrackpad::class.java.classLoader,
                arrayOf(magnificationListener),
            ) { proxy, method, args ->
                when (method.name) {
                    // Zoom around the pointer, or around the component's centre when it is unknown.
                    "magnify" -> {
                        val magnification = args[0].javaClass.getMethod("getMagnification").invoke(args[0]) as Double
                        val point = MouseInfo.getPointerInfo()?.location?.also {
                            SwingUtilities.convertPointFromScreen(it, component)
                        } ?: Point(component.width / 2, component.height / 2)
                        // exp turns additive magnification into a factor: 0 gives 1, 0.1 gives
                        // about 1.105 and -0.1 about 0.905, so equal opposite pinches cancel.
                        zoom(point.x, point.y, exp(magnification))
                        null
                    }
                    "equals" -> proxy === args[0]
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "MacTrackpad"
                    else -> null
                }
            }
            val gestureUtilities = Class.forName("com.apple.eawt.event.GestureUtilities")
            gestureUtilities.getMethod(
                "addGestureListenerTo",
                JComponent::class.java,
                Class.forName("com.apple.eawt.event.GestureListener"),
            ).invoke(null, component, listener)
        }.onFailure { LOG.info("Trackpad pinch is off: $it") }
    }
}
