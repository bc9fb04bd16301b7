/*
 * Describes a deed already placed in the plan as stacked lines: the title, then either its
 * weekdays or a single date, an optional time, and the gain. The date is an epoch day, shown as
 * the localized word for today or as day of month plus a month name. The gain comes from
 * effectiveGain applied to the deed's weight and the charge.
 */
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import planb.DimensionChargeDto
import planb.I18n
import planb.str
import planb.weekDayLabel

/** A deed put into the plan: its title, the day or the weekdays, the time, and what it will add. */
@Composable
internal fun PlannedBlock(planned: DeedPhase.Planned, charge: DimensionChargeDto) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(str("deed_zaplanirovano").format(planned.deed.title))
        // Weekdays take precedence; the single day is shown only when no weekdays are set.
        if (planned.weekDays.isNotEmpty()) {
            Text(str("deed_po_dnyam").format(planned.weekDays.joinToString(", ") { weekDayLabel(it) }))
        } else {
            val d = LocalDate.ofEpochDay(planned.day.toLong())
            // monthsGen is zero-based, so March (monthValue 3) uses index 2.
            Text(if (planned.day == todayJd) I18n.s.today else "${d.dayOfMonth} ${I18n.s.monthsGen[d.monthValue - 1]}")
        }
        // The minute of the day becomes zero-padded hours and minutes, so 545 shows as "09:05".
        // When minute is null, no time line is shown.
        planned.minute?.let { Text(str("deed_v_vremya").format("%02d:%02d".format(it / 60, it % 60))) }
        Text(str("deed_dast").format(deedAmount(effectiveGain(planned.deed.weight, charge))))
    }
}
