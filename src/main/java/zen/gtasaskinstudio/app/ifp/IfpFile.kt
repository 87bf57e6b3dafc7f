/*
 * Parsed file: its header name and animations in file order.
 */
package zen.gtasaskinstudio.app.ifp

class IfpFile(val name: String, val animations: List<IfpAnimation>)
