package com.garnelor.localdeep.infer

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * MoGe-2 inference session backed by ONNX Runtime.
 * The model is copied from assets into filesDir when missing.
 */
class OrtMoGe2Session private constructor(
    private val ortSession: OrtSession,
    private val env: OrtEnvironment
) : MoGe2Inference.InferenceSession {

    /**
     * image must hold 3 * height * width floats in channel-planar order, with batch size 1.
     */
    override fun run(image: FloatBuffer, width: Int, height: Int, numTokens: Int): MoGe2Inference.Output {
        // Create input tensor: [1, 3, H, W] float
        return OnnxTensor.createTensor(
            env, image,
            longArrayOf(1, 3, height.toLong(), width.toLong())
        ).use { imageTensor ->
            val numTokensBuffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            // A little-endian long fills all 8 bytes. The flip sets the limit to 8, so
            // asLongBuffer sees exactly one value.
            numTokensBuffer.putLong(numTokens.toLong())
            (numTokensBuffer as Buffer).flip()
            // An empty shape makes a scalar int64 tensor for num_tokens.
            OnnxTensor.createTensor(env, numTokensBuffer.asLongBuffer(), longArrayOf()).use { numTokensTensor ->
                ortSession.run(mapOf(
                    "image" to imageTensor,
                    "num_tokens" to numTokensTensor
                )).use { result ->
                    val pointsTensor = result["points"].get() as OnnxTensor
                    val maskTensor = result["mask"].get() as OnnxTensor
                    val scaleTensor = result["scale"].get() as OnnxTensor

                    // The output grid size comes from the model and can differ from the input
                    // height and width.
                    val maskH = pointsTensor.info.shape[1].toInt()
                    val maskW = pointsTensor.info.shape[2].toInt()

                    // points shape: [1, maskH, maskW, 3] → flatten to float array
                    // Only batch 0 is read: maskH * maskW * 3 floats. For example, 64 * 48 gives
                    // 9216 floats.
                    val pointsArr = FloatArray(maskH * maskW * 3)
                    pointsTensor.floatBuffer.get(pointsArr)

                    // mask shape: [1, maskH, maskW] → FloatArray
                    val maskArr = FloatArray(maskH * maskW)
                    maskTensor.floatBuffer.get(maskArr)

                    // scale → single float
                    val scale = scaleTensor.floatBuffer.get()

                    MoGe2Inference.Output(pointsArr, maskArr, scale)
                }
            }
        }
    }

    /**
     * Only the session is closed, because env comes from OrtEnvironment.getEnvironment().
     */
    fun close() {
        ortSession.close()
    }

    companion object {
        private const val MODEL_NAME = "moge2-vits.onnx"

        fun load(context: Context): OrtMoGe2Session {
            // Copy model from assets to filesDir if not present or too small
            val modelFile = File(context.filesDir, MODEL_NAME)
            // A file under 1,000,000 bytes counts as an incomplete copy and is copied again from
            // assets.
            if (!modelFile.exists() || modelFile.length() < 1_000_000) {
                context.assets.open(MODEL_NAME).use { input ->
                    modelFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
            }
            val env = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(2)
            }
            val session = env.createSession(modelFile.absolutePath, opts)
            return OrtMoGe2Session(session, env)
        }
    }
}
