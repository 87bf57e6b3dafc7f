/*
 * A three-layer perceptron that turns each of n feature rows into a probability distribution over
 * its outputs. Each row is standardized with mu and sd, passed through two ReLU hidden layers, and
 * ends in a softmax. The weight arrays are laid out by input row: w1 holds inputs*h1 values, and
 * the weight from i to j sits at i*h1+j, and likewise for w2 and w3. AutoWeights feeds it
 * WeightFeatures rows and reads one probability per skin bone.
 */
package zen.gtasaskinstudio.app.rig

import kotlin.math.exp

class WeightModel(
    private val mu: FloatArray, private val sd: FloatArray,
    private val w1: FloatArray, private val b1: FloatArray,
    private val w2: FloatArray, private val b2: FloatArray,
    private val w3: FloatArray, private val b3: FloatArray,
    val inputs: Int, private val h1: Int, private val h2: Int, val outputs: Int,
) {
    /**
     * Reads n rows of inputs floats from features and returns n rows of outputs floats in the same
     * order. The scratch arrays are allocated once and reused for every row.
     */
    fun predict(features: FloatArray, n: Int): FloatArray {
        val out = FloatArray(n * outputs)
        val x = FloatArray(inputs)
        val a = FloatArray(h1)
        val b = FloatArray(h2)
        val z = FloatArray(outputs)
        for (v in 0 until n) {
            for (i in 0 until inputs) x[i] = (features[v * inputs + i] - mu[i]) / sd[i]
            // Each layer's accumulator is seeded with its bias before the weighted sums are added.
            System.arraycopy(b1, 0, a, 0, h1)
            for (i in 0 until inputs) {
                val xi = x[i]
                // Zero inputs add nothing, so skipping them leaves the result unchanged. After
                // ReLU many activations are zero, which makes these skips common.
                if (xi == 0f) continue
                val o = i * h1
                for (j in 0 until h1) a[j] += xi * w1[o + j]
            }
            // ReLU is applied in place and clamps negative sums to zero.
            for (j in 0 until h1) if (a[j] < 0f) a[j] = 0f
            System.arraycopy(b2, 0, b, 0, h2)
            for (i in 0 until h1) {
                val ai = a[i]
                if (ai == 0f) continue
                val o = i * h2
                for (j in 0 until h2) b[j] += ai * w2[o + j]
            }
            for (j in 0 until h2) if (b[j] < 0f) b[j] = 0f
            System.arraycopy(b3, 0, z, 0, outputs)
            for (i in 0 until h2) {
                val bi = b[i]
                if (bi == 0f) continue
                val o = i * outputs
                for (j in 0 until outputs) z[j] += bi * w3[o + j]
            }
            // Subtracting the maximum keeps exp from overflowing without changing the ratios.
            // Example: logits [2, 1] become exp(0) = 1 and exp(-1) = 0.368, giving probabilities
            // 0.731 and 0.269.
            var mx = z[0]
            for (j in 1 until outputs) if (z[j] > mx) mx = z[j]
            var sum = 0f
            for (j in 0 until outputs) { z[j] = exp(z[j] - mx); sum += z[j] }
            val o = v * outputs
            for (j in 0 until outputs) out[o + j] = z[j] / sum
        }
        return out
    }

    companion object {
        /** No trained weights ship with the app, so AutoWeights runs its heuristic map alone. */
        val DEFAULT: WeightModel? = null
    }
}
