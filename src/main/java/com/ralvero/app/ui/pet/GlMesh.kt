/*
 * Copies the vertex, normal and index arrays into direct buffers in native byte order, and keeps
 * the number of indices for drawing.
 */
package com.ralvero.app.ui.pet

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

internal class GlMesh(vertices: FloatArray, normals: FloatArray, indices: ShortArray) {
    /**
     * Each buffer is rewound to position 0 after put, so reads start at the first element.
     */
    val vertexBuffer: FloatBuffer = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(vertices); position(0) }
    val normalBuffer: FloatBuffer = ByteBuffer.allocateDirect(normals.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(normals); position(0) }
    val indexBuffer: ShortBuffer = ByteBuffer.allocateDirect(indices.size * Short.SIZE_BYTES).order(ByteOrder.nativeOrder()).asShortBuffer().apply { put(indices); position(0) }
    /**
     * This counts shorts, not triangles.
     */
    val indexCount: Int = indices.size
}
