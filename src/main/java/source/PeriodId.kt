package source

// Names a media period by its uid in the timeline.
class PeriodId(val periodUid: Any)

class LoadInfo

/**
 * After a failed load, this type stays in MetricsListener.dataType.
 */
class LoadData(val dataType: Int)
