/*
 * Draws an animated pet in a rounded, optionally clickable box, using either a GLSurfaceView that
 * hosts ProceduralPetRenderer or a Compose Canvas fallback, chosen once per context. On the Canvas
 * path, one infinite transition supplies the float, breathe and blink values. Three Animatables
 * play a one-shot action whenever actionVersion, action or mode changes, and the draw lambda
 * combines both sets into a move, a scale and a rotation around the pet's centre. Species codes
 * are normalised and mapped to a PetVisual of colours and feature flags. Equipped items are
 * matched by normalised slot name to tint the scene, add sparkles and draw body, head and face
 * pieces. The GL path passes the same parameters to the renderer on every update and forwards
 * lifecycle pause and resume to the view.
 */
package com.ralvero.app.ui.pet

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import android.app.ActivityManager
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.View
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.sin

@Composable
fun AnimatedPetStage(
    speciesCode: String,
    modifier: Modifier = Modifier,
    height: Dp = 300.dp,
    equipped: Map<String, String> = emptyMap(),
    action: String = "IDLE",
    actionVersion: Long = 0,
    health: String = "HEALTHY",
    mode: PetMotionMode = PetMotionMode.STANDARD,
    clickable: Boolean = true,
    onClick: () -> Unit = {}
) {
    // Keyed on speciesCode, so the palette colours are parsed again only when the species changes,
    // not on every recomposition.
    val visual = remember(speciesCode) { petVisual(speciesCode) }
    val context = LocalContext.current
    // The GL check runs once per context; a stage never switches renderer while the same context
    // is in place.
    val useOpenGl = remember(context) { supportsPetOpenGl(context) }
    // One transition drives all three idle loops, so they start together, although their periods
    // (1500, 1200 and 3520 ms) drift apart over time.
    val transition = rememberInfiniteTransition(label = "pet-idle")
    // Only the float height is scaled by health; breathing and blinking keep full strength for
    // every health value.
    val healthFactor = when (health) {
        "SICK" -> 0.35f
        "SERIOUSLY_SICK" -> 0.15f
        "WEAK" -> 0.55f
        "TIRED" -> 0.75f
        else -> 1.0f
    }
    // Negative values move the pet up, because Canvas y grows downward. For example, STANDARD
    // while SICK gives -7 × 0.35 = -2.45 px. OFF, and any mode other than STANDARD or LIGHT, gives
    // 0, so the pet does not bob.
    val floatDistance = when (mode) {
        PetMotionMode.STANDARD -> -7f
        PetMotionMode.LIGHT -> -3f
        else -> 0f
    } * healthFactor
    // Runs 0 → floatDistance over 1.5 s and then reverses, so each full bob up and down takes 3 s.
    val float by transition.animateFloat(
        initialValue = 0f,
        targetValue = floatDistance,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pet-float"
    )
    // The scale factor goes up to 3.5% larger in STANDARD and 1.5% in LIGHT; otherwise both ends
    // are 1, and the breathing loop runs but changes nothing.
    val breathe by transition.animateFloat(
        initialValue = 1f,
        targetValue = when (mode) {
            PetMotionMode.STANDARD -> 1.035f
            PetMotionMode.LIGHT -> 1.015f
            else -> 1f
        },
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pet-breathe"
    )
    // Each cycle holds the eyes open for 3.4 s and shuts them over the last 120 ms; the reverse
    // opens them and holds them open again. In OFF mode both ends are 1, so the eyes stay fully
    // open.
    val blink by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (mode == PetMotionMode.OFF) 1f else 0.12f,
        animationSpec = infiniteRepeatable(
            animation = keyframes { durationMillis = 3520; 1f at 3400 },
            repeatMode = RepeatMode.Reverse
        ),
        label = "pet-blink"
    )
    // These three Animatables are remembered without keys, so they outlive individual actions; the
    // effect below is the only code that moves them.
    val actionScale = remember { Animatable(1f) }
    val actionOffset = remember { Animatable(0f) }
    val actionTilt = remember { Animatable(0f) }
    // Read during composition because MaterialTheme is not reachable from inside the Canvas draw
    // lambda.
    val surface = MaterialTheme.colorScheme.surface

    // Keying on actionVersion lets the same action replay when the caller bumps the counter. A new
    // key cancels the running sequence, so the pet is first put back at rest: a cancelled sequence
    // leaves no scale, tilt or offset behind.
    LaunchedEffect(actionVersion, action, mode) {
        actionScale.snapTo(1f); actionTilt.snapTo(0f); actionOffset.snapTo(0f)
        // Version 0 means no action has been requested, so the first composition shows the pet at
        // rest instead of playing the default action.
        if (mode == PetMotionMode.OFF || actionVersion == 0L) return@LaunchedEffect
        // Each animateTo suspends until it finishes, so the steps in a branch run one after
        // another.
        when (action) {
            "PET_HEAD" -> {
                // PET_HEAD squashes to 94%, overshoots to 109% and settles back, 440 ms in total.
                actionScale.animateTo(0.94f, tween(100))
                actionScale.animateTo(1.09f, tween(160))
                actionScale.animateTo(1f, tween(180))
            }
            "GREET" -> {
                // Snapping first makes each greeting swing from -10° to 12°, unlike the other
                // branches, which animate from rest.
                actionTilt.snapTo(-10f)
                actionTilt.animateTo(12f, tween(220))
                actionTilt.animateTo(0f, tween(260))
            }
            "STUDY_TOGETHER" -> {
                // STUDY_TOGETHER leans 9° and eases back slowly over 520 ms, with no overshoot.
                actionTilt.animateTo(9f, tween(220))
                actionTilt.animateTo(0f, tween(520))
            }
            else -> {
                // Every other action, including the default "IDLE" once the version is nonzero,
                // hops the pet 20 px up and then lands it over 320 ms.
                actionOffset.animateTo(-20f, tween(180))
                actionOffset.animateTo(0f, tween(320))
            }
        }
    }

    // The click modifier is added only when clickable, so a non-clickable stage gets no click
    // handling from the box.
    Box(
        modifier = modifier
            .height(height)
            .clip(RoundedCornerShape(28.dp))
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        if (useOpenGl) {
            OpenGlPetStage(
                speciesCode = speciesCode,
                equipped = equipped,
                action = action,
                actionVersion = actionVersion,
                health = health,
                mode = mode,
                clickable = clickable,
                onClick = onClick,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // The animated values are read inside the draw lambda, so each frame only redraws the
            // Canvas; no recomposition is needed.
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawStageBackground(visual, equipped, surface)
                // The pet sits at 58% of the height, moved by the idle float and the action hop.
                // For example, on a 600 px tall canvas the centre rests at y = 348 and reaches 321
                // when the float is at -7 and the hop at -20.
                val center = Offset(size.width / 2f, size.height * 0.58f + float + actionOffset.value)
                withTransform({
                    // Breathing and the action scale multiply. At the PET_HEAD peak in STANDARD
                    // mode this is at most 1.035 × 1.09 ≈ 1.128, measured around the same centre
                    // used for the tilt.
                    scale(breathe * actionScale.value, breathe * actionScale.value, center)
                    rotate(actionTilt.value, center)
                }) {
                    drawPet(
                        visual = visual,
                        center = center,
                        blink = blink,
                        equipped = equipped,
                        action = action
                    )
                }
            }
        }
    }
}

/**
 * The shaders are GLSL ES 1.00, so the GL stage needs an OpenGL ES 2.0 device; anything older (or a
 * host that reports no GL version) draws on the Canvas instead.
 */
internal fun supportsPetOpenGl(context: Context): Boolean {
    // Any service that is not an ActivityManager also falls back to the Canvas.
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    // The upper 16 bits of reqGlEsVersion hold the major version, so 0x20000 is 2.0, and any 3.x
    // value also passes.
    return activityManager.deviceConfigurationInfo.reqGlEsVersion >= 0x20000
}

/**
 * Hosts one [ProceduralPetRenderer] in a continuously drawn GLSurfaceView; the renderer animates
 * from its own clock. The view takes the click itself, so the caller's box never sees it twice.
 */
@Composable
private fun OpenGlPetStage(
    speciesCode: String,
    equipped: Map<String, String>,
    action: String,
    actionVersion: Long,
    health: String,
    mode: PetMotionMode,
    clickable: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered without keys, so one renderer lives for the whole composition; new parameters
    // reach it through update, not by making a new renderer.
    val renderer = remember { ProceduralPetRenderer() }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holds the views built by the factory, so that the lifecycle observer and disposal can reach
    // them.
    val surfaceView = remember { mutableListOf<GLSurfaceView>() }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // GLSurfaceView must get the activity's pause and resume calls to stop and restart
                // its GL thread and release or recreate its surface.
                Lifecycle.Event.ON_PAUSE -> surfaceView.forEach { it.onPause() }
                Lifecycle.Event.ON_RESUME -> surfaceView.forEach { it.onResume() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // release() needs the GL context, so it is queued on the GL thread before the pause.
            surfaceView.forEach { view ->
                view.queueEvent { renderer.release() }
                view.onPause()
            }
            // Clearing the list drops the references, so a later lifecycle event can no longer
            // reach a view that has been disposed.
            surfaceView.clear()
        }
    }
    AndroidView(
        factory = { context ->
            GLSurfaceView(context).apply {
                // The context version has to be set before setRenderer; after that, the renderer
                // and GL thread are fixed for this view.
                setEGLContextClientVersion(2)
                // setRenderer may be called only once per view, which holds here because the
                // factory builds each view once.
                setRenderer(renderer)
                // Frames are drawn continuously because the renderer animates from its own clock;
                // no invalidate calls are needed.
                renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
                surfaceView += this
            }
        },
        modifier = modifier,
        update = { view ->
            renderer.update(speciesCode, equipped, action, actionVersion, health, mode)
            view.setOnClickListener(if (clickable) View.OnClickListener { onClick() } else null)
            view.isClickable = clickable
        }
    )
}

/**
 * Draws the backdrop: a radial glow tinted by the scene item, a shadow oval under the pet's feet,
 * and sparkles when an EFFECT item is equipped.
 */
private fun DrawScope.drawStageBackground(
    visual: PetVisual,
    equipped: Map<String, String>,
    surface: Color
) {
    // If several keys map to SCENE, the first one in the map's iteration order wins.
    val scene = equipped.entries.firstOrNull { it.key.normalizedSlot() == "SCENE" }
    // Without a scene item, the glow falls back to the species' accent colour.
    val sceneColor = scene?.let { outfitColor(it.value) } ?: visual.palette.accent
    drawRoundRect(
        brush = Brush.radialGradient(
            colors = listOf(sceneColor.copy(alpha = 0.28f), surface.copy(alpha = 0.96f)),
            center = Offset(size.width * 0.5f, size.height * 0.42f),
            radius = size.maxDimension * 0.72f
        ),
        cornerRadius = CornerRadius(44f, 44f)
    )
    // A faint shadow oval, centred horizontally from 27% to 73% of the width, near the feet of a
    // pet at rest.
    val grassColor = Color(0xFF172B4D).copy(alpha = 0.13f)
    drawOval(
        color = grassColor,
        topLeft = Offset(size.width * 0.27f, size.height * 0.79f),
        size = Size(size.width * 0.46f, size.height * 0.075f)
    )
    // Only the presence of an effect slot matters; which item is equipped does not change the
    // sparkles.
    if (equipped.keys.any { it.normalizedSlot() == "EFFECT" }) {
        repeat(8) { index ->
            val x = size.width * (0.18f + (index % 4) * 0.21f)
            val y = size.height * (0.18f + (index / 4) * 0.48f)
            // The sparkle radius cycles through 5, 6 and 7 px with index % 3, so neighbouring dots
            // differ in size.
            drawCircle(
                color = sceneColor.copy(alpha = 0.55f),
                radius = 5f + index % 3,
                center = Offset(x, y)
            )
        }
    }
}

/**
 * Paints the pet from back to front: tail, wings, shell and spikes first, then legs, arms, body,
 * outfit and book, then ears, head and face, and equipped items last. Later shapes cover earlier
 * ones, so moving a call changes what is visible. All offsets are fixed pixel distances from
 * center.
 */
private fun DrawScope.drawPet(
    visual: PetVisual,
    center: Offset,
    blink: Float,
    equipped: Map<String, String>,
    action: String
) {
    val p = visual.palette
    // The body sits 26 px below the centre and the head 62 px above it; with an 82 px head radius,
    // the head overlaps the top of the body.
    val body = center + Offset(0f, 26f)
    val head = center + Offset(0f, -62f)

    if (visual.tail != "none") {
        val tailBrush = Brush.linearGradient(
            colors = listOf(p.body, p.accent),
            start = body + Offset(48f, 0f),
            end = body + Offset(96f, 24f)
        )
        // A "curl" tail turns 24° upward; every other tail value except "none" draws the same bar
        // tilted 18° down.
        val angle = if (visual.tail == "curl") -24f else 18f
        withTransform({ rotate(angle, body + Offset(70f, 20f)) }) {
            drawRoundRect(
                brush = tailBrush,
                topLeft = body + Offset(48f, 2f),
                size = Size(74f, 25f),
                cornerRadius = CornerRadius(16f, 16f)
            )
        }
    }

    // The two wing ovals sit beyond each side of the body and are drawn before it, so the body
    // covers their inner edges.
    if (visual.wings) {
        drawOval(
            color = p.accent.copy(alpha = 0.78f),
            topLeft = body + Offset(-96f, -14f),
            size = Size(70f, 78f)
        )
        drawOval(
            color = p.accent.copy(alpha = 0.78f),
            topLeft = body + Offset(28f, -14f),
            size = Size(70f, 78f)
        )
    }
    if (visual.shell) {
        val shellBrush = Brush.radialGradient(
            colors = listOf(p.accent, p.body),
            center = body,
            radius = 100f
        )
        drawOval(shellBrush, topLeft = body + Offset(-88f, -58f), size = Size(176f, 132f))
    }
    // Seven neck circles follow a sine curve. For example, index 2 gives y = -34 - sin(1.4) × 23 ≈
    // -56.7. x runs from -62 to +64 px in steps of 21, ending under the separate head circle and
    // its two eye dots.
    if (visual.xuanwu) {
        repeat(7) { index ->
            val y = -34f - sin(index * 0.7f) * 23f
            drawCircle(
                color = p.belly,
                radius = 13f,
                center = body + Offset(-62f + index * 21f, y)
            )
        }
        drawCircle(color = p.belly, radius = 22f, center = body + Offset(69f, -53f))
        drawCircle(color = p.eye, radius = 3.5f, center = body + Offset(63f, -59f))
        drawCircle(color = p.eye, radius = 3.5f, center = body + Offset(76f, -59f))
    }
    if (visual.dragon) {
        // Four triangular spikes are stacked down the body's centre line, 34 px apart, each with
        // its tip 30 px above its base.
        repeat(4) { index ->
            val path = Path().apply {
                val x = body.x
                val y = body.y
                moveTo(x - 7f, y - 61f + index * 34f)
                lineTo(x, y - 91f + index * 34f)
                lineTo(x + 10f, y - 61f + index * 34f)
                close()
            }
            drawPath(path, color = p.accent)
        }
    }

    drawRoundRect(
        color = p.body.copy(alpha = 0.96f),
        topLeft = body + Offset(-52f, 54f),
        size = Size(30f, 74f),
        cornerRadius = CornerRadius(18f, 18f)
    )
    drawRoundRect(
        color = p.body.copy(alpha = 0.96f),
        topLeft = body + Offset(22f, 54f),
        size = Size(30f, 74f),
        cornerRadius = CornerRadius(18f, 18f)
    )
    // The left arm pivots at its shoulder and is raised to -48° only while GREET is the current
    // action; otherwise it rests at -16°, mirroring the right arm's 16°.
    withTransform({ rotate(if (action == "GREET") -48f else -16f, body + Offset(-57f, -5f)) }) {
        drawRoundRect(
            color = p.body.copy(alpha = 0.96f),
            topLeft = body + Offset(-79f, -8f),
            size = Size(28f, 76f),
            cornerRadius = CornerRadius(18f, 18f)
        )
    }
    withTransform({ rotate(16f, body + Offset(57f, -5f)) }) {
        drawRoundRect(
            color = p.body.copy(alpha = 0.96f),
            topLeft = body + Offset(51f, -8f),
            size = Size(28f, 76f),
            cornerRadius = CornerRadius(18f, 18f)
        )
    }

    // The belly highlight is centred up and to the left of the body, giving a lit-from-top-left
    // shading that matches the head.
    drawOval(
        brush = Brush.radialGradient(
            colors = listOf(p.belly, p.body),
            center = body + Offset(-22f, -30f),
            radius = 122f
        ),
        topLeft = body + Offset(-72f, -72f),
        size = Size(144f, 166f)
    )
    // The body outfit is a translucent band drawn over the body and under the head; its colour
    // comes from the item id, not from the species.
    equipped.entries.firstOrNull { it.key.normalizedSlot() == "BODY" }?.let { item ->
        drawRoundRect(
            color = outfitColor(item.value).copy(alpha = 0.82f),
            topLeft = body + Offset(-68f, -16f),
            size = Size(136f, 78f),
            cornerRadius = CornerRadius(30f, 30f)
        )
    }
    // The book is drawn for as long as the action stays STUDY_TOGETHER, not only during the tilt
    // animation.
    if (action == "STUDY_TOGETHER") {
        drawRoundRect(
            color = Color(0xFF4E8BFF),
            topLeft = body + Offset(-58f, 24f),
            size = Size(116f, 68f),
            cornerRadius = CornerRadius(10f, 10f)
        )
        drawLine(
            color = Color.White.copy(alpha = 0.8f),
            start = body + Offset(0f, 30f),
            end = body + Offset(0f, 85f),
            strokeWidth = 3f
        )
    }

    // Ears are drawn before the head, so the head circle hides their bases.
    drawEars(visual, head)
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(p.belly, p.body),
            center = head + Offset(-28f, -32f),
            radius = 126f
        ),
        radius = 82f,
        center = head
    )
    // Three vertical stripes go on the forehead and two horizontal bands on the body; both are
    // painted over the head and body shading.
    if (visual.stripes) {
        repeat(3) { index ->
            drawRoundRect(
                color = p.accent.copy(alpha = 0.68f),
                topLeft = head + Offset(-34f + index * 28f, -75f),
                size = Size(12f, 38f),
                cornerRadius = CornerRadius(8f, 8f)
            )
        }
        repeat(2) { index ->
            drawRoundRect(
                color = p.accent.copy(alpha = 0.62f),
                topLeft = body + Offset(-48f, -15f + index * 42f),
                size = Size(96f, 9f),
                cornerRadius = CornerRadius(7f, 7f)
            )
        }
    }

    // The eye's top edge stays fixed while its height scales with blink, so the eye closes upward;
    // at 0.12 it is about 3.4 px tall.
    drawOval(
        color = p.eye,
        topLeft = Offset(head.x - 42f, head.y - 8f),
        size = Size(22f, 28f * blink)
    )
    drawOval(
        color = p.eye,
        topLeft = Offset(head.x + 20f, head.y - 8f),
        size = Size(22f, 28f * blink)
    )
    drawCircle(color = p.cheek.copy(alpha = 0.68f), radius = 10f, center = head + Offset(-52f, 26f))
    drawCircle(color = p.cheek.copy(alpha = 0.68f), radius = 10f, center = head + Offset(52f, 26f))
    // A small dark dot in the eye colour, centred on the head 20 px below its middle.
    drawCircle(color = p.eye, radius = 7f, center = head + Offset(0f, 20f))
    // The control point lies 10 px below both ends, so the stroke curves downward into a smile.
    val mouth = Path().apply {
        moveTo(head.x - 12f, head.y + 35f)
        quadraticBezierTo(head.x, head.y + 45f, head.x + 12f, head.y + 35f)
    }
    drawPath(mouth, p.eye, style = Stroke(width = 4f))

    // The hat is a brim bar with a dome circle over it, both placed above the head circle and the
    // ears.
    equipped.entries.firstOrNull { it.key.normalizedSlot() == "HEAD" }?.let { item ->
        val color = outfitColor(item.value)
        drawRoundRect(
            color = color,
            topLeft = head + Offset(-65f, -112f),
            size = Size(130f, 44f),
            cornerRadius = CornerRadius(22f, 22f)
        )
        drawCircle(color = color.copy(alpha = 0.9f), radius = 38f, center = head + Offset(0f, -111f))
    }
    // Every FACE-slot alias draws the same shape: a tinted band across the eyes with two white
    // lens circles, covering the eyes drawn earlier.
    equipped.entries.firstOrNull { it.key.normalizedSlot() == "FACE" }?.let { item ->
        val color = outfitColor(item.value).copy(alpha = 0.75f)
        drawRoundRect(
            color = color,
            topLeft = head + Offset(-58f, -14f),
            size = Size(116f, 35f),
            cornerRadius = CornerRadius(18f, 18f)
        )
        drawCircle(Color.White.copy(alpha = 0.72f), radius = 17f, center = head + Offset(-31f, 2f))
        drawCircle(Color.White.copy(alpha = 0.72f), radius = 17f, center = head + Offset(31f, 2f))
    }
}

/**
 * Horns take priority over any ear value. Otherwise "long" gives tall ovals, "pointy" gives
 * triangles, and every other value gives two round circles.
 */
private fun DrawScope.drawEars(visual: PetVisual, center: Offset) {
    val p = visual.palette
    when {
        visual.horns -> {
            val left = Path().apply {
                val x = center.x
                val y = center.y
                moveTo(x - 54f, y - 48f)
                lineTo(x - 78f, y - 122f)
                lineTo(x - 20f, y - 68f)
                close()
            }
            val right = Path().apply {
                val x = center.x
                val y = center.y
                moveTo(x + 54f, y - 48f)
                lineTo(x + 78f, y - 122f)
                lineTo(x + 20f, y - 68f)
                close()
            }
            drawPath(left, p.accent)
            drawPath(right, p.accent)
        }
        visual.ear == "long" -> {
            drawOval(p.ear, topLeft = center + Offset(-63f, -132f), size = Size(42f, 105f))
            drawOval(p.ear, topLeft = center + Offset(21f, -132f), size = Size(42f, 105f))
        }
        visual.ear == "pointy" -> {
            val left = Path().apply {
                val x = center.x
                val y = center.y
                moveTo(x - 70f, y - 42f)
                lineTo(x - 62f, y - 122f)
                lineTo(x - 10f, y - 68f)
                close()
            }
            val right = Path().apply {
                val x = center.x
                val y = center.y
                moveTo(x + 70f, y - 42f)
                lineTo(x + 62f, y - 122f)
                lineTo(x + 10f, y - 68f)
                close()
            }
            drawPath(left, p.ear)
            drawPath(right, p.ear)
        }
        else -> {
            drawCircle(p.ear, radius = 37f, center = center + Offset(-57f, -58f))
            drawCircle(p.ear, radius = 37f, center = center + Offset(57f, -58f))
        }
    }
}

/**
 * Maps a normalised species code, or one of its alternate names, to colours and feature flags; any
 * unknown code gets the default brown visual with round ears and a curl tail.
 */
private fun petVisual(code: String): PetVisual {
    return when (code.normalizedSpeciesCode()) {
        "cat", "小猫" -> PetVisual(
            palette("#F6B44B", "#FFF1CE", "#F08A5D", "#26324A", "#FF86A9", "#7C6BFF"),
            ear = "pointy", tail = "curl"
        )
        "rabbit", "小兔" -> PetVisual(
            palette("#CFF5E7", "#FFFFFF", "#8AE0C2", "#26324A", "#FF91B5", "#2FD5B4"),
            ear = "long", tail = "short"
        )
        "cow", "小牛", "calf" -> PetVisual(
            palette("#E7C9A9", "#FFF4E7", "#A8795B", "#312E3E", "#F29C9C", "#3D7EFF"),
            horns = true
        )
        "pig", "小猪" -> PetVisual(
            palette("#FFB8C9", "#FFE3EB", "#FF8EAE", "#3E3544", "#FF7098", "#8B5CF6"),
            ear = "pointy", tail = "curl"
        )
        "chicken", "小鸡", "chick" -> PetVisual(
            palette("#FFD75E", "#FFF4C7", "#FF9A55", "#343B51", "#FF8E72", "#FF7A59"),
            ear = "round", tail = "none"
        )
        "dragon", "龙", "青龙" -> PetVisual(
            palette("#65D6B2", "#DFFFF5", "#3AA68D", "#1F3440", "#FF8CA7", "#7C6BFF"),
            tail = "curl", horns = true, wings = true, dragon = true
        )
        "phoenix", "凤凰" -> PetVisual(
            palette("#FF8A5B", "#FFE0A8", "#FF5D70", "#2F2842", "#FFB0B9", "#FFC94D"),
            ear = "pointy", tail = "fluffy", wings = true
        )
        "qilin", "麒麟" -> PetVisual(
            palette("#B7A3FF", "#F3EDFF", "#7C6BFF", "#252B46", "#FF8DB8", "#FFC94D"),
            tail = "fluffy", horns = true
        )
        "duck", "小鸭" -> PetVisual(
            palette("#FFE06A", "#FFF5C8", "#FF9E4A", "#26324A", "#FF8B75", "#3D7EFF"),
            ear = "round", tail = "short"
        )
        "baihu", "白虎" -> PetVisual(
            palette("#F5F7FB", "#FFFFFF", "#C8D1E1", "#1F2B42", "#FF94AD", "#7C6BFF"),
            ear = "pointy", tail = "fluffy", stripes = true
        )
        "xuanwu", "玄武" -> PetVisual(
            palette("#3D6F72", "#B8E2D8", "#274C59", "#111B2C", "#FF9A7B", "#2FD5B4"),
            ear = "round", tail = "none", shell = true, xuanwu = true
        )
        else -> PetVisual(
            palette("#D9B38C", "#FFF1DF", "#A97658", "#243044", "#FF92A8", "#3D7EFF"),
            ear = "round", tail = "curl"
        )
    }
}

/**
 * The prefixes are removed once each, in this order. "pet_rare_cat" becomes "cat", but
 * "rare_pet_cat" becomes "pet_cat", which falls through to the default visual.
 */
internal fun String.normalizedSpeciesCode(): String = trim().lowercase()
    .removePrefix("pet_")
    .removePrefix("species_")
    .removePrefix("base_")
    .removePrefix("rare_")

/**
 * The arguments are in the order body, belly, ear, eye, cheek, accent; parseColor throws on a
 * string it cannot parse, so every entry must be a valid colour string such as #RRGGBB.
 */
private fun palette(
    body: String,
    belly: String,
    ear: String,
    eye: String,
    cheek: String,
    accent: String
): PetPalette = PetPalette(
    body = Color(android.graphics.Color.parseColor(body)),
    belly = Color(android.graphics.Color.parseColor(belly)),
    ear = Color(android.graphics.Color.parseColor(ear)),
    eye = Color(android.graphics.Color.parseColor(eye)),
    cheek = Color(android.graphics.Color.parseColor(cheek)),
    accent = Color(android.graphics.Color.parseColor(accent))
)

/**
 * The match ignores case. Aliases fold into five drawn slots (HEAD, BODY, FACE, SCENE, EFFECT),
 * and any other key is returned in uppercase, so it matches none of the slots the Canvas draws.
 */
internal fun String.normalizedSlot(): String = when (uppercase()) {
    "HAT", "HEAD" -> "HEAD"
    "CLOTHES", "SKIN", "BODY" -> "BODY"
    "FACE", "ACCESSORY", "GLASSES", "MASK", "JEWELRY", "BACK", "HAND" -> "FACE"
    "SCENE", "BACKGROUND" -> "SCENE"
    "EFFECT", "HALO" -> "EFFECT"
    else -> uppercase()
}

/**
 * Picks one of five fixed colours from the item id's hash, so the same id maps to the same colour
 * every time and across both drawing functions.
 */
private fun outfitColor(id: String): Color {
    val palette = listOf(
        Color(0xFF4E8BFF),
        Color(0xFF7C6BFF),
        Color(0xFF2FD5B4),
        Color(0xFFFF6FA5),
        Color(0xFFFFC94D)
    )
    return palette[kotlin.math.abs(id.hashCode()) % palette.size]
}
