/*
 * One named animation holding its sequences in file order.
 */
package zen.gtasaskinstudio.app.ifp

class IfpAnimation(val name: String, val sequences: List<IfpSequence>)
