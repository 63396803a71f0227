package q0

/** An ad size in dp: c() is the height and d() the width. */
data class f(val width: Int, val height: Int) {
    fun c(): Int = height
    fun d(): Int = width

    companion object {
        @JvmField val BANNER = f(320, 50)
        /** The leaderboard, 728x90. */
        @JvmField val f_3 = f(728, 90)
        @JvmField val MEDIUM_RECTANGLE = f(300, 250)
    }
}
