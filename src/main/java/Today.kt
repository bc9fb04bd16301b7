import java.time.LocalDate

/** Today as an epoch day, the day number that the api and the stores use. */
val todayJd: Int get() = LocalDate.now().toEpochDay().toInt()
