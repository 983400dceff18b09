// Stand-in for the outside promotion library's gift entry.
package unnamed

class GiftItem
