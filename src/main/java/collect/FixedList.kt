package collect

// An immutable list.
open class FixedList(private val items: List<Any?>) : AbstractList<Any?>() {
    override val size: Int get() = items.size

    override fun get(index: Int): Any? = items[index]

    companion object {
        fun builder() = FixedListBuilder()

        // A fixed list is already immutable, so it is returned as it is.
        fun copyOf(items: Collection<Any?>): FixedList = items as? FixedList ?: ArrayFixedList(items.toList())
    }
}

class ArrayFixedList(items: List<Any?>) : FixedList(items)

class FixedListBuilder {
    private val items = ArrayList<Any?>()

    /**
     * Returns the builder itself so that adds can be chained.
     */
    fun add(item: Any?): FixedListBuilder {
        items.add(item)
        return this
    }

    /**
     * The items are copied, so later adds to the builder leave a built list as it was.
     */
    fun build() = ArrayFixedList(items.toList())
}
