/*
 * Draws a cartoon pet in 3D with OpenGL ES 2.0, building every body part, wearable and effect from
 * one shared sphere mesh and one shared cone mesh. update() stores the species, items, action,
 * health and motion mode in volatile fields, and each frame reads them on the GL thread.
 * onSurfaceCreated must run first: it compiles the lighting shaders, looks up their attribute and
 * uniform slots, builds both meshes and fixes the camera. onSurfaceChanged then sets the
 * projection. onDrawFrame turns the species into a cached colour-and-shape set and passes each
 * part to drawPart, which builds its matrices and issues one indexed draw. The matrix arrays are
 * scratch space shared by every draw.
 */
package com.ralvero.app.ui.pet

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal class ProceduralPetRenderer : GLSurfaceView.Renderer {
    @Volatile private var species = "dog"
    @Volatile private var equipped: Map<String, String> = emptyMap()
    @Volatile private var action = "IDLE"
    @Volatile private var actionVersion = 0L
    @Volatile private var healthState = "HEALTHY"
    @Volatile private var motionMode = PetMotionMode.STANDARD

    /**
     * Starts at a value no action version can equal, so the first frame always starts the action
     * clock. With the initial version of 0, the hop in drawScene still stays off.
     */
    private var lastActionVersion = Long.MIN_VALUE
    private var actionStartTime = 0L
    /**
     * Start of the idle clock that drives bounce, breathing, blinking and the orbiting effect; it
     * is never reset.
     */
    private val startTime = System.nanoTime()

    /**
     * Scratch matrices, overwritten for every part by drawPart; only the GL thread touches them.
     */
    private val projection = FloatArray(16)
    private val view = FloatArray(16)
    private val model = FloatArray(16)
    private val modelView = FloatArray(16)
    private val mvp = FloatArray(16)
    private val normal = FloatArray(16)
    private val inverse = FloatArray(16)

    /**
     * 0 means no usable program, either before onSurfaceCreated, after a failed link, or after
     * release(); onDrawFrame draws nothing then.
     */
    private var program = 0
    private var positionAttr = -1
    private var normalAttr = -1
    private var mvpUniform = -1
    private var modelUniform = -1
    private var normalUniform = -1
    private var colorUniform = -1
    private var lightUniform = -1

    /**
     * Null until onSurfaceCreated and again after release(); drawPart skips a null mesh.
     */
    private var sphere: GlMesh? = null
    private var cone: GlMesh? = null

    fun update(
        speciesCode: String,
        equippedItems: Map<String, String>,
        nextAction: String,
        nextActionVersion: Long,
        nextHealthState: String,
        nextMotionMode: PetMotionMode
    ) {
        this.species = speciesCode
        // toMap() makes a new map, so later changes to the caller's map cannot alter what a frame
        // draws.
        this.equipped = equippedItems.toMap()
        this.action = nextAction
        this.actionVersion = nextActionVersion
        this.healthState = nextHealthState
        this.motionMode = nextMotionMode
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Depth test lets the nearer part win wherever parts overlap. Culling drops triangles seen
        // from behind, which relies on both meshes being wound counter-clockwise from outside.
        // Blending is needed for the translucent shadow and lens colours.
        GLES20.glClearColor(0.95f, 0.95f, 1f, 1f)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // Per-vertex diffuse lighting from a point light. vLight is 0.32 of ambient plus up to
        // 0.68 from the light, so every surface ends between 0.32 and 1.0 of its colour. For
        // example, a normal 60 degrees off the light gets 0.32 + 0.5 * 0.68 = 0.66.
        program = linkProgram(
            """
    uniform mat4 uMvp;
    uniform mat4 uModel;
    uniform mat4 uNormal;
    uniform vec3 uLight;
    attribute vec3 aPosition;
    attribute vec3 aNormal;
    varying float vLight;
    void main() {
        vec3 worldPosition = (uModel * vec4(aPosition, 1.0)).xyz;
        vec3 worldNormal = normalize(mat3(uNormal) * aNormal);
        vec3 lightDirection = normalize(uLight - worldPosition);
        vLight = 0.32 + max(dot(worldNormal, lightDirection), 0.0) * 0.68;
        gl_Position = uMvp * vec4(aPosition, 1.0);
    }
""",
            """
    precision mediump float;
    uniform vec4 uColor;
    varying float vLight;
    void main() {
        gl_FragColor = vec4(uColor.rgb * vLight, uColor.a);
    }
"""
        )
        // Each name must match the shader source above; a missing name gives -1.
        positionAttr = GLES20.glGetAttribLocation(program, "aPosition")
        normalAttr = GLES20.glGetAttribLocation(program, "aNormal")
        mvpUniform = GLES20.glGetUniformLocation(program, "uMvp")
        modelUniform = GLES20.glGetUniformLocation(program, "uModel")
        normalUniform = GLES20.glGetUniformLocation(program, "uNormal")
        colorUniform = GLES20.glGetUniformLocation(program, "uColor")
        lightUniform = GLES20.glGetUniformLocation(program, "uLight")

        // The sphere has 15 rings of 21 vertices (315), with 14 * 20 * 2 = 560 triangles. The cone
        // has 42 side vertices, 1 base centre and 21 base rim vertices.
        sphere = createSphere(20, 14)
        cone = createCone(20)

        // The eye sits at z = 7.4 and looks straight down -z at height 0.2, with +y up, so the pet
        // is seen from the front.
        Matrix.setLookAtM(view, 0, 0f, 0.2f, 7.4f, 0f, 0.2f, 0f, 0f, 1f, 0f)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // coerceAtLeast(1) keeps a zero height from dividing by zero. A 1080x1920 surface gives
        // 0.5625.
        val aspect = width.toFloat() / height.coerceAtLeast(1).toFloat()
        // The field of view is 34 degrees vertically. The near plane at 0.1 and the far plane at
        // 40 enclose the whole scene around z 0.
        Matrix.perspectiveM(projection, 0, 34f, aspect, 0.1f, 40f)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // The clear still runs, so a failed shader build shows a plain background instead of stale
        // content.
        if (program == 0) return
        // Restart the action clock whenever a new action arrives.
        if (lastActionVersion != actionVersion) {
            lastActionVersion = actionVersion
            actionStartTime = System.nanoTime()
        }
        GLES20.glUseProgram(program)
        // The light sits at world coordinates up, left and in front of the pet; the vertex shader
        // measures each vertex's direction to this point.
        GLES20.glUniform3f(lightUniform, -3.8f, 6.4f, 7.2f)
        drawScene(petVisual(species))
    }

    private fun drawScene(visual: GlPetVisual) {
        // Seconds since the renderer was created; it drives the looping animations.
        val timeSeconds = (System.nanoTime() - startTime) / 1_000_000_000f
        // Seconds since the current action version was first seen; it drives the one-shot action
        // animations.
        val elapsed = (System.nanoTime() - actionStartTime) / 1_000_000_000f
        val animationsEnabled = motionMode != PetMotionMode.OFF
        val status = healthState

        // Scales the idle bounce. A SICK pet in STANDARD mode bounces 0.075 * 0.35 ≈ 0.026 instead
        // of 0.075. Unknown states count as healthy.
        val healthFactor = when (status) {
            "SICK" -> .35f; "WEAK" -> .55f; "TIRED" -> .75f; "SERIOUSLY_SICK" -> .15f; else -> 1f; }
        // Eye height: the sicker the pet, the narrower the eyes.
        val eyeScale = when (status) {
            "SICK" -> .075f; "WEAK" -> .10f; "TIRED" -> .12f; "SERIOUSLY_SICK" -> .045f; else -> .15f; }

        // Any mode other than OFF and LIGHT gets the full amplitude. The bounce period is 2π /
        // 2.05 ≈ 3.1 s.
        val idleBounce = if (animationsEnabled) sin(timeSeconds * 2.05f) * (if(motionMode==PetMotionMode.LIGHT) .035f else .075f) * healthFactor else 0f
        // Breathing scales only the body's width and height, by at most ±1.8%, or ±0.8% in LIGHT
        // mode.
        val breath = if (animationsEnabled) 1f + sin(timeSeconds * 2.55f) * (if(motionMode==PetMotionMode.LIGHT) .008f else .018f) else 1f
        // Eyes close briefly near the end of every 4.2 s cycle.
        val blink = if (animationsEnabled && (timeSeconds % 4.2f) > 4.05f) .035f else eyeScale
        // Half a sine over 0.65 s, so the hop peaks at 0.26 when elapsed is 0.325 and ends at 0.
        // Any new action, whatever its name, triggers it.
        val hop = if (animationsEnabled && actionVersion > 0L && elapsed < .65f)
            sin((elapsed / .65f) * Math.PI).toFloat() * .26f else 0f
        // The left arm swings from 0 to -55 degrees at 0.5 s and back to about -17 degrees at 0.9
        // s, then snaps to its -12 degree rest. The rest mirrors the right arm's +12.
        val greet = if (action == "GREET" && elapsed < .9f)
            sin(elapsed.coerceIn(0f, 1f) * Math.PI).toFloat() * -55f else -12f
        // Tilts the head, and round ears, forward by 10 degrees for the first 1.2 s.
        val study = if (action == "STUDY_TOGETHER" && elapsed < 1.2f) 10f else 0f
        // Every body-attached part is placed relative to bodyY, so the bounce and hop move them
        // together. Shadows and the backdrop stay fixed.
        val bodyY = -.10f + idleBounce + hop

        // Two flattened ground discs under the pet; they don't use bodyY, so they stay put while
        // the pet moves.
        drawPart(sphere, 0f, -1.82f, -.35f, 2.18f, .12f, 1.16f, glColor("#CFCBFF", .88f))
        drawPart(sphere, 0f, -1.70f, -.10f, 1.94f, .10f, 1.03f, glColor("#FFFFFF", .98f))
        // The any() check guards first(), which would throw when no key maps to SCENE. The
        // backdrop is a thin disc behind the pet at z = -1.
        if (equipped.keys.any { normalizedSlot(it) == "SCENE" }) {
            drawPart(sphere, 0f, .20f, -1.0f, 3.5f, 3.5f, .08f, outfitColor(equipped.entries.first { normalizedSlot(it.key) == "SCENE" }.value))
        }

        // Every tail except "none" gets the angled accent segment. Only "curl" and "fluffy" add
        // the round body-coloured tip.
        if (visual.tail != "none") {
            drawPart(sphere, .92f, bodyY - .05f, -.25f, .68f, .22f, .22f, visual.accent, rz = 28f)
            if (visual.tail == "curl" || visual.tail == "fluffy") {
                drawPart(sphere, 1.28f, bodyY + .20f, -.20f, .38f, .27f, .27f, visual.body)
            }
        }

        if (visual.dragon) {
            // Rotating -88 degrees about x turns each cone's +y apex towards -z, so the spikes
            // point backwards. They run down the back at heights 0.72, 0.24, -0.24 and -0.72 from
            // bodyY.
            for (i in 0..3) drawPart(cone, 0f, bodyY + .72f - i * .48f, -.64f, .16f, .34f, .16f, visual.accent, rx = -88f)
            // Three tail segments that step right and down, each smaller than the last.
            for (i in 0..2) drawPart(sphere, 1.22f + i * .30f, bodyY + .20f - i * .13f, -.18f, .38f - i * .06f, .23f - i * .03f, .23f - i * .03f, visual.body, rz = 20f)
        }
        if (visual.wings) {
            drawPart(sphere, -.78f, bodyY + .12f, -.38f, .58f, .86f, .15f, visual.accent, rz = -28f)
            drawPart(sphere, .78f, bodyY + .12f, -.38f, .58f, .86f, .15f, visual.accent, rz = 28f)
        }
        if (visual.shell) {
            drawPart(sphere, 0f, bodyY + .02f, -.48f, 1.02f, 1.18f, .42f, visual.accent)
            for (i in 0..4) {
                // 2π / 5, so the five spots are 72 degrees apart on an ellipse of radii 0.52 by
                // 0.58, behind the shell plate.
                val angle = i * 1.2566371f
                drawPart(sphere, cos(angle) * .52f, bodyY + sin(angle) * .58f, -.82f, .18f, .18f, .06f, visual.belly)
            }
        }
        if (visual.xuanwu) {
            for (i in 0..6) {
                // Seven spheres along an arc from -0.90 to 1.14 radians, each 0.10 further forward
                // than the last. A small head with two eyes ends the arc.
                val a = -.90f + i * .34f
                drawPart(sphere, -.25f + cos(a) * 1.02f, bodyY + .40f + sin(a) * .78f, -.72f + i * .10f, .18f, .25f, .18f, visual.belly)
            }
            drawPart(sphere, .76f, bodyY + 1.10f, .02f, .30f, .34f, .28f, visual.belly)
            drawPart(sphere, .68f, bodyY + 1.18f, .28f, .035f, .055f, .03f, visual.eye)
            drawPart(sphere, .84f, bodyY + 1.18f, .28f, .035f, .055f, .03f, visual.eye)
        }
        // Depth stays at 0.74; only width and height breathe.
        drawPart(sphere, 0f, bodyY, 0f, 0.92f * breath, 1.02f * breath, .74f, visual.body)
        drawPart(sphere, 0f, bodyY - .02f, .66f, .56f, .68f, .12f, visual.belly)

        drawPart(sphere, -.43f, bodyY - 1.02f, .03f, .25f, .64f, .25f, visual.body, rz = -4f)
        drawPart(sphere, .43f, bodyY - 1.02f, .03f, .25f, .64f, .25f, visual.body, rz = 4f)
        // Only the left arm follows greet; the right arm keeps its fixed rest angle.
        drawPart(sphere, -.88f, bodyY + .03f, .05f, .22f, .72f, .22f, visual.body, rz = greet)
        drawPart(sphere, .88f, bodyY + .03f, .05f, .22f, .72f, .22f, visual.body, rz = 12f)

        // The head rides 1.46 above the body, so it follows bounce and hop.
        val headY = bodyY + 1.46f
        // Gets the idle clock, not the action clock: the jewelry bob loops all the time.
        drawWearables(visual, bodyY, headY, timeSeconds)

        // A flat blue panel in front of the lower body for the first 3 s of STUDY_TOGETHER, longer
        // than the 1.2 s head tilt.
        if (action == "STUDY_TOGETHER" && elapsed < 3.0f) {
            drawPart(sphere, 0f, bodyY - .45f, .95f, .78f, .52f, .08f, floatArrayOf(.24f, .49f, 1f, 1f))
        }

        drawEars(visual, headY, study)
        // A positive x-rotation moves the front of the head downward, so study nods it forward.
        drawPart(sphere, 0f, headY, .05f, .79f, .75f, .72f, visual.body, rx = study)
        if (visual.stripes) {
            // Three forehead stripes fanned by rz = x * 25, about ±8 degrees at the sides. The
            // loop below reuses z as a vertical offset for two stripes across the body.
            for (x in listOf(-.32f, 0f, .32f)) drawPart(sphere, x, headY + .59f, .43f, .08f, .25f, .07f, visual.accent, rz = x * 25f)
            for (z in listOf(-.44f, .42f)) drawPart(sphere, 0f, bodyY + z, .69f, .56f, .07f, .04f, visual.accent)
        }
        if (visual.dragon) drawPart(sphere, 0f, headY - .13f, .74f, .40f, .22f, .32f, visual.belly)

        // blink replaces the health-based eye height during the closed phase.
        drawPart(sphere, -.29f, headY + .08f, .70f, .12f, blink, .06f, visual.eye)
        drawPart(sphere, .29f, headY + .08f, .70f, .12f, blink, .06f, visual.eye)
        // A beak wins over a snout. With neither, a small nose and two angled mouth strokes are
        // drawn.
        if (visual.beak) {
            drawPart(sphere, 0f, headY - .14f, .79f, .30f, .12f, .13f, visual.accent)
        } else if (visual.snout) {
            drawPart(sphere, 0f, headY - .14f, .78f, .30f, .18f, .12f, visual.belly)
            drawPart(sphere, -.10f, headY - .14f, .89f, .045f, .055f, .03f, visual.eye)
            drawPart(sphere, .10f, headY - .14f, .89f, .045f, .055f, .03f, visual.eye)
        } else {
            drawPart(sphere, 0f, headY - .15f, .76f, .09f, .07f, .07f, visual.eye)
            drawPart(sphere, -.075f, headY - .31f, .79f, .085f, .035f, .03f, visual.eye, rz = -24f)
            drawPart(sphere, .075f, headY - .31f, .79f, .085f, .035f, .03f, visual.eye, rz = 24f)
        }
        drawPart(sphere, -.48f, headY - .19f, .66f, .13f, .08f, .04f, visual.cheek)
        drawPart(sphere, .48f, headY - .19f, .66f, .13f, .08f, .04f, visual.cheek)

        // Six orbs spaced π/3 apart circle the pet on an ellipse of radii 1.35 by 1.10 at 1.2
        // rad/s, one lap every ≈5.2 s.
        if (equipped.keys.any { normalizedSlot(it) == "EFFECT" }) {
            for (i in 0..5) {
                val angle = timeSeconds * 1.2f + i * PI.toFloat() / 3f
                drawPart(sphere, cos(angle) * 1.35f, bodyY + .50f + sin(angle) * 1.10f, .10f, .08f, .08f, .08f, visual.accent)
            }
        }
    }

    private fun drawEars(visual: GlPetVisual, headY: Float, study: Float) {
        // Horns take priority over every ear type; anything other than "pointy" or "long" gets
        // round ears.
        if (visual.horns) {
            drawPart(cone, -.46f, headY + .72f, 0f, .24f, .58f, .24f, visual.accent, rz = -18f)
            drawPart(cone, .46f, headY + .72f, 0f, .24f, .58f, .24f, visual.accent, rz = 18f)
        } else if (visual.ear == "pointy") {
            drawPart(cone, -.48f, headY + .64f, 0f, .34f, .62f, .30f, visual.accent, rz = -14f)
            drawPart(cone, .48f, headY + .64f, 0f, .34f, .62f, .30f, visual.accent, rz = 14f)
        } else if (visual.ear == "long") {
            drawPart(sphere, -.42f, headY + .86f, -.02f, .26f, .72f, .20f, visual.accent, rz = -7f)
            drawPart(sphere, .42f, headY + .86f, -.02f, .26f, .72f, .20f, visual.accent, rz = 7f)
        } else {
            // Only round ears tilt with the study nod.
            drawPart(sphere, -.53f, headY + .52f, 0f, .35f, .35f, .28f, visual.accent, rx = study)
            drawPart(sphere, .53f, headY + .52f, 0f, .35f, .35f, .28f, visual.accent, rx = study)
        }
    }

    private fun drawWearables(visual: GlPetVisual, bodyY: Float, headY: Float, elapsed: Float) {
        // If several keys map to one slot, the first in the map's iteration order wins.
        val hat = equipped.entries.firstOrNull { normalizedSlot(it.key) == "HEAD" }?.value
        val body = equipped.entries.firstOrNull { normalizedSlot(it.key) == "BODY" }?.value
        val face = equipped.entries.firstOrNull { normalizedSlot(it.key) == "FACE" }?.value

        if (body != null) {
            val outfit = outfitColor(body)
            drawPart(sphere, 0f, bodyY - .12f, .76f, .84f, .60f, .16f, outfit)
            drawPart(sphere, -.76f, bodyY - .08f, .34f, .19f, .22f, .18f, outfit)
            drawPart(sphere, .76f, bodyY - .08f, .34f, .19f, .22f, .18f, outfit)
            drawPart(sphere, 0f, bodyY + .26f, .92f, .16f, .16f, .05f, glColor("#FFFFFF", .92f))
            // Outfit ids ending in 02 or 04 also get two accent-coloured buttons.
            if (body.endsWith("02") || body.endsWith("04")) {
                drawPart(sphere, -.34f, bodyY + .12f, .94f, .10f, .10f, .04f, visual.accent)
                drawPart(sphere, .34f, bodyY + .12f, .94f, .10f, .10f, .04f, visual.accent)
            }
        }
        if (hat != null) {
            val color = outfitColor(hat)
            when {
                // The branches test substrings in this order, so the first match chooses the
                // shape. Ids that match none get the default cap, and those also containing RARE
                // get a gold top.
                hat.contains("HAT_BASIC_06") -> {
                    drawPart(sphere, -.82f, headY + .04f, .10f, .22f, .40f, .18f, color)
                    drawPart(sphere, .82f, headY + .04f, .10f, .22f, .40f, .18f, color)
                    drawPart(sphere, 0f, headY + .70f, .02f, .82f, .10f, .16f, color)
                }
                hat.contains("HAT_BASIC_02") || hat.contains("HAT_BASIC_09") -> {
                    drawPart(sphere, 0f, headY + .72f, .03f, .78f, .18f, .66f, color)
                    drawPart(sphere, -.16f, headY + .92f, .08f, .12f, .16f, .12f, visual.accent)
                }
                hat.contains("HAT_BASIC_10") -> {
                    drawPart(cone, 0f, headY + 1.00f, .02f, .42f, .62f, .42f, color, rz = -12f)
                    drawPart(sphere, .33f, headY + 1.44f, .02f, .13f, .13f, .13f, glColor("#FFFFFF"))
                }
                else -> {
                    drawPart(sphere, 0f, headY + .76f, .02f, .72f, .24f, .64f, color)
                    drawPart(sphere, 0f, headY + .62f, .62f, .66f, .10f, .28f, color)
                    if (hat.contains("RARE")) drawPart(sphere, 0f, headY + 1.02f, .10f, .20f, .22f, .20f, glColor("#FFD970"))
                }
            }
        }
        if (face != null) {
            val color = outfitColor(face)
            when {
                face.contains("GLASSES") -> {
                    val accent = if (face.contains("RARE")) glColor("#FFD970") else color
                    drawPart(sphere, -.30f, headY + .08f, .82f, .25f, .22f, .045f, accent)
                    drawPart(sphere, .30f, headY + .08f, .82f, .25f, .22f, .045f, accent)
                    drawPart(sphere, 0f, headY + .08f, .85f, .13f, .045f, .04f, accent)
                    // The translucent lenses sit slightly in front of the frames and are drawn
                    // after them, so the frames show through.
                    drawPart(sphere, -.30f, headY + .08f, .87f, .17f, .15f, .025f, glColor("#EAF6FF", .45f))
                    drawPart(sphere, .30f, headY + .08f, .87f, .17f, .15f, .025f, glColor("#EAF6FF", .45f))
                }
                face.contains("JEWELRY") -> {
                    drawPart(sphere, 0f, headY - .66f, .80f, .44f, .06f, .035f, color)
                    // The pendant bobs ±0.025 with a period of π seconds.
                    drawPart(sphere, 0f, headY - .84f + sin(elapsed * 2f) * .025f, .85f, .16f, .16f, .06f,
                        if (face.contains("RARE")) glColor("#FFD970") else color)
                }
                else -> drawPart(sphere, 0f, headY - .08f, .84f, .58f, .18f, .06f, color)
            }
        }
    }

    private fun drawPart(
        mesh: GlMesh?,
        x: Float,
        y: Float,
        z: Float,
        sx: Float,
        sy: Float,
        sz: Float,
        color: FloatArray,
        rx: Float = 0f,
        ry: Float = 0f,
        rz: Float = 0f
    ) {
        // A null mesh means the surface isn't set up yet or has been released.
        if (mesh == null) return
        Matrix.setIdentityM(model, 0)
        // The calls post-multiply, so each vertex is first scaled, then rotated about x, y and z
        // in that order, and then moved. Rotations therefore turn a part about its own centre, and
        // the scale follows the part's local axes.
        Matrix.translateM(model, 0, x, y, z)
        Matrix.rotateM(model, 0, rz, 0f, 0f, 1f)
        Matrix.rotateM(model, 0, ry, 0f, 1f, 0f)
        Matrix.rotateM(model, 0, rx, 1f, 0f, 0f)
        Matrix.scaleM(model, 0, sx, sy, sz)
        // The model matrix goes to the shader on its own because lighting needs world positions,
        // while mvp gives the clip position.
        Matrix.multiplyMM(modelView, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0)
        // The inverse transpose keeps normals upright under the unequal scale factors; transposeM
        // can't work in place, hence the separate inverse.
        Matrix.invertM(inverse, 0, model, 0)
        Matrix.transposeM(normal, 0, inverse, 0)

        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(modelUniform, 1, false, model, 0)
        GLES20.glUniformMatrix4fv(normalUniform, 1, false, normal, 0)
        GLES20.glUniform4fv(colorUniform, 1, color, 0)
        // glVertexAttribPointer reads from the buffer's current position, so each buffer is
        // rewound first. The stride of 12 is three 4-byte floats.
        mesh.vertexBuffer.position(0)
        GLES20.glVertexAttribPointer(positionAttr, 3, GLES20.GL_FLOAT, false, 12, mesh.vertexBuffer)
        GLES20.glEnableVertexAttribArray(positionAttr)
        mesh.normalBuffer.position(0)
        GLES20.glVertexAttribPointer(normalAttr, 3, GLES20.GL_FLOAT, false, 12, mesh.normalBuffer)
        GLES20.glEnableVertexAttribArray(normalAttr)
        mesh.indexBuffer.position(0)
        // With unsigned short indices a mesh can hold at most 65536 vertices; the sphere uses 315.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, mesh.indexBuffer)
    }

    fun release() {
        // Must run on the GL thread with this context current. Once program is 0, onDrawFrame
        // stops drawing until onSurfaceCreated builds everything again.
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
        sphere = null
        cone = null
    }
}

/**
 * Returns 0 if the shader can't be created or fails to compile, deleting the failed shader; no log
 * is read.
 */
private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    if (shader == 0) return 0
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    if (status[0] == 0) {
        GLES20.glDeleteShader(shader)
        return 0
    }
    return shader
}

/**
 * Returns 0 when either shader fails to compile or the program fails to link; onDrawFrame then
 * only clears the screen.
 */
private fun linkProgram(vertexSource: String, fragmentSource: String): Int {
    val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
    val fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
    if (vertexShader == 0 || fragmentShader == 0) {
        if (vertexShader != 0) GLES20.glDeleteShader(vertexShader)
        if (fragmentShader != 0) GLES20.glDeleteShader(fragmentShader)
        return 0
    }
    val program = GLES20.glCreateProgram()
    if (program == 0) return 0
    GLES20.glAttachShader(program, vertexShader)
    GLES20.glAttachShader(program, fragmentShader)
    GLES20.glLinkProgram(program)
    // The program keeps the compiled shaders; the handles themselves are no longer needed.
    GLES20.glDeleteShader(vertexShader)
    GLES20.glDeleteShader(fragmentShader)
    val status = IntArray(1)
    // The link status is read after the shaders are deleted, which is allowed because the program
    // still holds them.
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
    if (status[0] == 0) {
        GLES20.glDeleteProgram(program)
        return 0
    }
    return program
}

/**
 * Unit sphere of radius 1 (normals equal positions), wound counter-clockwise from outside.
 */
private fun createSphere(segments: Int, rings: Int): GlMesh {
    val vertices = ArrayList<Float>()
    // Rings run from the top pole (theta 0, y = 1) to the bottom pole (theta π). Each ring has
    // segments + 1 vertices, so the seam column is duplicated.
    for (i in 0..rings) {
        val theta = PI.toFloat() * i / rings
        for (j in 0..segments) {
            val phi = 2f * PI.toFloat() * j / segments
            vertices += sin(theta) * cos(phi)
            vertices += cos(theta)
            vertices += sin(theta) * sin(phi)
        }
    }
    val indices = ArrayList<Short>()
    for (i in 0 until rings) {
        for (j in 0 until segments) {
            // a and a + 1 are neighbours on ring i; b and b + 1 sit below them on ring i + 1. With
            // 20 segments, a = 21i + j and b = a + 21. At the poles one triangle of each pair has
            // zero area.
            val a = i * (segments + 1) + j
            val b = a + segments + 1
            indices += listOf(a, a + 1, b, a + 1, b + 1, b).map { it.toShort() }
        }
    }
    val positions = vertices.toFloatArray()
    // On a unit sphere the outward normal equals the position, so a copy of the positions serves
    // as the normals.
    return GlMesh(positions, positions.copyOf(), indices.toShortArray())
}

/**
 * Unit cone along +y: base circle of radius 1 at y = -1, apex at y = 1, closed by a base disk and
 * wound counter-clockwise from outside.
 */
private fun createCone(segments: Int): GlMesh {
    val vertices = ArrayList<Float>()
    val normals = ArrayList<Float>()
    // The side slopes 1 out per 2 up, so its outward normal is (2cos, 1, 2sin) normalised.
    val norm = kotlin.math.sqrt(5f)
    for (j in 0..segments) {
        val phi = 2f * PI.toFloat() * j / segments
        // Index 2j is an apex copy and 2j + 1 is the rim point at phi. Each apex copy takes its
        // rim's normal, so shading stays smooth around the side.
        vertices += listOf(0f, 1f, 0f, cos(phi), -1f, sin(phi))
        normals += listOf(2f * cos(phi) / norm, 1f / norm, 2f * sin(phi) / norm)
        normals += listOf(2f * cos(phi) / norm, 1f / norm, 2f * sin(phi) / norm)
    }
    val indices = ArrayList<Short>()
    for (j in 0 until segments) {
        // Each side triangle joins apex j with rim points j + 1 and j.
        indices += listOf(2 * j, 2 * (j + 1) + 1, 2 * j + 1).map { it.toShort() }
    }
    // With 20 segments the base centre is index 42 and the base rim starts at 43.
    val center = vertices.size / 3
    vertices += listOf(0f, -1f, 0f)
    normals += listOf(0f, -1f, 0f)
    val baseStart = vertices.size / 3
    // The base rim repeats the side rim positions with downward normals, so the base is lit flat
    // instead of like the side.
    for (j in 0..segments) {
        val phi = 2f * PI.toFloat() * j / segments
        vertices += listOf(cos(phi), -1f, sin(phi))
        normals += listOf(0f, -1f, 0f)
    }
    for (j in 0 until segments) {
        indices += listOf(center, baseStart + j, baseStart + j + 1).map { it.toShort() }
    }
    return GlMesh(vertices.toFloatArray(), normals.toFloatArray(), indices.toShortArray())
}

/**
 * "#RRGGBB" to RGBA floats in 0..1, with the alpha given separately.
 */
private fun glColor(hex: String, alpha: Float = 1f): FloatArray {
    // parseColor throws IllegalArgumentException for strings it can't parse. Every caller here
    // passes a literal.
    val color = android.graphics.Color.parseColor(hex)
    return floatArrayOf(
        android.graphics.Color.red(color) / 255f,
        android.graphics.Color.green(color) / 255f,
        android.graphics.Color.blue(color) / 255f,
        alpha
    )
}

private fun normalizedSlot(key: String): String = key.normalizedSlot()

/**
 * The GL twin of the Canvas outfit colour: the same five colours, picked by the same id hash.
 */
private fun outfitColor(id: String): FloatArray {
    val palette = listOf("#4E8BFF", "#7C6BFF", "#2FD5B4", "#FF6FA5", "#FFC94D")
    // The same id always gives the same colour. For example, "A" has hashCode 65, and 65 % 5 = 0,
    // so it gets "#4E8BFF".
    return glColor(palette[kotlin.math.abs(id.hashCode()) % palette.size])
}

/**
 * Visuals already built, by species code: onDrawFrame asks for one every frame, and the colours are
 * parsed only the first time.
 */
private val glVisuals = java.util.concurrent.ConcurrentHashMap<String, GlPetVisual>()

/**
 * The GL twin of the Canvas species table, with the same colours (body, belly, accent, eye, cheek)
 * and shapes. Birds get a beak and the farm animals a snout.
 */
private fun petVisual(code: String): GlPetVisual = glVisuals.getOrPut(code) {
    // Parses the five hex colours once per species, while the cache entry is built.
    fun visual(body: String, belly: String, accent: String, eye: String, cheek: String) =
        GlPetVisual(glColor(body), glColor(belly), glColor(accent), glColor(eye), glColor(cheek))
    // The cache key is the raw code, while the match uses the normalised one. Each case accepts
    // several codes, and unmatched codes fall back to the last palette with a curled tail.
    when (code.normalizedSpeciesCode()) {
        "cat", "小猫" -> visual("#F6B44B", "#FFF1CE", "#F08A5D", "#26324A", "#FF86A9").copy(ear = "pointy", tail = "curl")
        "rabbit", "小兔" -> visual("#CFF5E7", "#FFFFFF", "#8AE0C2", "#26324A", "#FF91B5").copy(ear = "long", tail = "short")
        "cow", "小牛", "calf" -> visual("#E7C9A9", "#FFF4E7", "#A8795B", "#312E3E", "#F29C9C").copy(horns = true, snout = true)
        "pig", "小猪" -> visual("#FFB8C9", "#FFE3EB", "#FF8EAE", "#3E3544", "#FF7098").copy(ear = "pointy", tail = "curl", snout = true)
        "chicken", "小鸡", "chick" -> visual("#FFD75E", "#FFF4C7", "#FF9A55", "#343B51", "#FF8E72").copy(tail = "none", beak = true)
        "dragon", "龙", "青龙" -> visual("#65D6B2", "#DFFFF5", "#3AA68D", "#1F3440", "#FF8CA7").copy(tail = "curl", horns = true, wings = true, dragon = true)
        "phoenix", "凤凰" -> visual("#FF8A5B", "#FFE0A8", "#FF5D70", "#2F2842", "#FFB0B9").copy(ear = "pointy", tail = "fluffy", wings = true, beak = true)
        "qilin", "麒麟" -> visual("#B7A3FF", "#F3EDFF", "#7C6BFF", "#252B46", "#FF8DB8").copy(tail = "fluffy", horns = true)
        "duck", "小鸭" -> visual("#FFE06A", "#FFF5C8", "#FF9E4A", "#26324A", "#FF8B75").copy(tail = "short", beak = true)
        "baihu", "白虎" -> visual("#F5F7FB", "#FFFFFF", "#C8D1E1", "#1F2B42", "#FF94AD").copy(ear = "pointy", tail = "fluffy", stripes = true)
        "xuanwu", "玄武" -> visual("#3D6F72", "#B8E2D8", "#274C59", "#111B2C", "#FF9A7B").copy(tail = "none", shell = true, xuanwu = true)
        else -> visual("#D9B38C", "#FFF1DF", "#A97658", "#243044", "#FF92A8").copy(tail = "curl")
    }
}
