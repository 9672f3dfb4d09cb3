package app.persistence

/** A tuple of workSpecId and progress. */
class WorkSpecProgress(@JvmField val workSpecId: String, @JvmField val progress: u2.i_2)
