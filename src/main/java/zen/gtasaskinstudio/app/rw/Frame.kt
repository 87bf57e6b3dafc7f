package zen.gtasaskinstudio.app.rw

/**
 * Кадр (узел) иерархии: rotation + position + parent-индекс.
 * Имя и HAnim-массивы заполняются позже extension-парсерами.
 */
class Frame(val index: Int, val parent: Int, val rotation: FloatArray, val position: FloatArray, val flags: Int) {
    // RU: Имя кости из 0x253F2FE, если найдено. / EN: Bone name from 0x253F2FE when present.
    var name: String? = null
    // RU: RW bone id. / EN: RW bone id.
    var boneId: Int? = null
    // RU: Число узлов HAnim-анимации. / EN: Number of HAnim animation nodes.
    var hanimNodeCount: Int = 0
    // RU: id узлов HAnim-анимации по порядку. / EN: HAnim animation node ids in order.
    var hanimNodeIds: IntArray = intArrayOf()
    // RU: flags узлов HAnim-анимации по порядку. / EN: HAnim animation node flags in order.
    var hanimNodeFlags: IntArray = intArrayOf()
}
