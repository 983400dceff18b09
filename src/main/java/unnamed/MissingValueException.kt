/*
 * Signals a missing value as a NoSuchElementException carrying only a message.
 */
package unnamed

import java.util.NoSuchElementException

class MissingValueException(message: String) : NoSuchElementException(message)
