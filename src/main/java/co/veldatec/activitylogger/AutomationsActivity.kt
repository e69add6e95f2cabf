/*
 * Shows the stored automations as cards and lets the user add, enable or disable, delete, or run
 * each one right away. render builds the whole screen from AutomationStore on every call and
 * replaces the content view, so each change is saved first and render is then called again.
 * Buttons reload the list from the store before editing it, so they act on the saved state rather
 * than on the list drawn on screen. A manual run executes the task, stamps its last-run time and
 * appends a log entry marked manual.
 */
package co.veldatec.activitylogger

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Spinner
import android.widget.Toast

import java.util.UUID

/** Manage interval-based command automations. */
class AutomationsActivity : Activity() {

    /**
     * The spinner entries are built from this list in the same order, so a spinner position
     * indexes straight back into it.
     */
    private val types = ActionType.values().toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
        render()
    }

    private fun render() {
        val ctx: Context = this
        val screen = Ui.screen(ctx)

        Ui.row(screen, Ui.eyebrow(ctx, "qLog  /  Automations"), 0)
        Ui.row(screen, Ui.label(ctx, "Interval commands", 26, Ui.TEXT, true), 10)
        Ui.row(
            screen,
            Ui.label(
                ctx,
                "Run an action on a repeating interval. Each run is written to the log. " +
                    "Android's sandbox limits Shell; use Intent or USSD to drive phone features.",
                14,
                Ui.SUBTLE
            ), 6
        )

        // Each card is drawn from the list as loaded at this render, and its Run now button keeps
        // that captured task.
        AutomationStore.tasks(ctx).forEach { task ->
            Ui.row(screen, Ui.card(ctx).apply {
                addView(Ui.label(ctx, task.label, 17, Ui.TEXT, true))
                addView(Ui.label(
                    ctx,
                    "${task.type.name} · every ${task.intervalSeconds}s" +
                        if (task.enabled) "" else " · disabled",
                    13, Ui.ACCENT
                ).apply { Ui.gap(this, ctx, 4) })
                if (task.param.isNotBlank()) {
                    addView(Ui.label(ctx, task.param + if (task.param2.isNotBlank()) "  →  ${task.param2}" else "", 13, Ui.SUBTLE)
                        .apply { Ui.gap(this, ctx, 4) })
                }
                addView(Ui.button(ctx, if (task.enabled) "Disable" else "Enable") {
                    // Flips the stored flag, not the captured one, so a stale card still toggles
                    // the latest saved value.
                    val next = AutomationStore.tasks(ctx).map {
                        if (it.id == task.id) it.copy(enabled = !it.enabled) else it
                    }
                    AutomationStore.save(ctx, next)
                    render()
                }.apply { Ui.gap(this, ctx, 10) })
                addView(Ui.button(ctx, "Run now") {
                    // The result text, including any "error:" line from run, goes both into the
                    // log details and into the toast.
                    val result = AutomationRunner.run(ctx, task)
                    // No render follows, so the screen stays as drawn; only the stored lastRun
                    // changes.
                    AutomationStore.markRun(ctx, task.id, System.currentTimeMillis())
                    LogStore.append(
                        ctx, LogType.AUTOMATION_RUN, label = task.label,
                        details = "${task.type.name}: $result (manual)"
                    )
                    Toast.makeText(ctx, result, Toast.LENGTH_LONG).show()
                }.apply { Ui.gap(this, ctx, 8) })
                addView(Ui.button(ctx, "Delete") {
                    // Filtering by id means an id that is already gone leaves the list as it was.
                    AutomationStore.save(ctx, AutomationStore.tasks(ctx).filterNot { it.id == task.id })
                    render()
                }.apply { Ui.gap(this, ctx, 8) })
            }, 14)
        }

        // Add new.
        Ui.row(screen, Ui.card(ctx).apply {
            addView(Ui.label(ctx, "Add automation", 18, Ui.TEXT, true))
            val label = Ui.field(ctx, "Label").also { addView(it) }
            Ui.gap(label, ctx, 12)

            addView(Ui.label(ctx, "Action", 13, Ui.MUTED).also { Ui.gap(it, ctx, 12) })
            val typeSpinner = Ui.spinner(ctx, types.map { it.name }).also { addView(it) }

            val param = Ui.field(ctx, "Primary: Intent action / USSD code / text / shell / on|off")
                .also { addView(it) }
            Ui.gap(param, ctx, 12)
            val param2 = Ui.field(ctx, "Secondary: Intent data URI or target package (optional)")
                .also { addView(it) }
            Ui.gap(param2, ctx, 12)
            val interval = Ui.field(ctx, "Interval in seconds (min 15)").apply {
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
            }.also { addView(it) }
            Ui.gap(interval, ctx, 12)

            addView(Ui.button(ctx, "Add automation", true) {
                addTask(label.text.toString(), typeSpinner, param.text.toString(), param2.text.toString(), interval.text.toString())
            }.apply { Ui.gap(this, ctx, 16) })
        }, 20)

        setContentView(Ui.scroll(ctx, screen))
    }

    private fun addTask(label: String, typeSpinner: Spinner, param: String, param2: String, intervalText: String) {
        // Reads the chosen type by spinner position, relying on the spinner having been filled
        // from types in order.
        val type = types[typeSpinner.selectedItemPosition]
        // For example, "5" becomes 15, an empty or non-numeric entry falls back to 15, and "600"
        // stays 600.
        val interval = intervalText.toLongOrNull()?.coerceAtLeast(AutomationStore.MIN_INTERVAL_SECONDS)
            ?: AutomationStore.MIN_INTERVAL_SECONDS
        // A blank label falls back to the action name, such as USSD, and a new random id keeps
        // tasks that share a label apart.
        val task = ScheduledTask(
            id = UUID.randomUUID().toString(),
            label = label.ifBlank { type.name },
            type = type,
            param = param,
            param2 = param2,
            intervalSeconds = interval,
            enabled = true,
        )
        // Appends to the freshly loaded list, then render redraws so the new card appears and the
        // form starts empty again.
        AutomationStore.save(this, AutomationStore.tasks(this) + task)
        Toast.makeText(this, "Automation added.", Toast.LENGTH_SHORT).show()
        render()
    }
}
