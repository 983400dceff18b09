/*
 * Holds one row in mutable fields. Each alias property reads and writes the same backing field as
 * its partner, so setting bands changes values and setting position changes type. Assigning bands
 * stores the given array reference itself.
 */
package unnamed

/**
 * One preset row of the preset table. The migration code and the custom EQ screen name some
 * columns differently: bands is values (the band columns), sortOrder is index (the sort column)
 * and position is type (the icon column; 14 marks a user preset).
 */
class EqPreset {
    var id: Int = 0
    var name: String = ""
    var type: Int = 0
    var index: Int = 0
    var values: IntArray = IntArray(0)

    var bands: IntArray
        get() = values
        set(value) {
            values = value
        }

    var sortOrder: Int
        get() = index
        set(value) {
            index = value
        }

    var position: Int
        get() = type
        set(value) {
            type = value
        }
}
